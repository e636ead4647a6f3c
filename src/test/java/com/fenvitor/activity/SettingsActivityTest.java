/*
 * Drives the settings screen and its advanced screen through their views, and checks each choice
 * against the value SPUtils reads back. Before launch, a 2048-byte file is written under the temp
 * directory so the cache row has a known size to show. Clearing that cache is awaited because the
 * label changes later. The Wi-Fi and advanced rows are checked by the intents they start, and the
 * advanced screen is launched with the intent that was captured.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.settings.AdvancedSettingsActivity;
import com.fenvitor.utils.SPUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The settings and advanced settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    @Test
    public void playerCacheWifiSortAndHiddenFiles() throws Exception {
        App app = App.getInstance();
        // A nested folder makes clearing remove more than the top level, and the test later checks
        // that the temp directory has no entries at all.
        File cached = new File(app.getAllTempDir(), "sub/cached.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        SettingsActivity settings = TestSupport.launch(SettingsActivity.class);
        SPUtils sp = new SPUtils();

        // The default-player switch is saved.
        CheckBox player = settings.findViewById(R.id.ck_player);
        assertFalse(player.isChecked());
        player.performClick();
        assertTrue(sp.isDefaultPlayer());
        player.performClick();
        assertFalse(sp.isDefaultPlayer());

        // The cache size is shown; clearing empties MOSAIC/Temp.
        TextView cache = settings.findViewById(R.id.settings_cache_text);
        String label = app.getString(R.string.settings_cache);
        // 2048 bytes over 1024 gives 2, which is shown with two decimals as 2.00K after two
        // spaces.
        assertEquals(label + "  (2.00K)", cache.getText().toString());
        settings.findViewById(R.id.settings_cache).performClick();
        // Clearing finishes later, so the label is polled rather than read at once; an emptied
        // directory shows 0.00B.
        TestSupport.waitFor(() -> cache.getText().toString().equals(label + "  (0.00B)"), 20000);
        assertEquals(0, app.getAllTempDir().list().length);

        // The Wi-Fi row opens the system Wi-Fi settings.
        settings.findViewById(R.id.settings_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // Advanced: the sort order and the hidden-files choice are saved.
        settings.findViewById(R.id.settings_advanced).performClick();
        Intent advancedIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AdvancedSettingsActivity.class.getName(), advancedIntent.getComponent().getClassName());
        AdvancedSettingsActivity advanced = TestSupport.launch(AdvancedSettingsActivity.class, advancedIntent);
        Spinner sort = advanced.findViewById(R.id.settings_sort);
        assertEquals(4, sort.getCount());
        assertEquals(0, sort.getSelectedItemPosition());
        // The stored sort is the spinner position itself: position 2 of the 4 entries reads back
        // as 2.
        sort.setSelection(2);
        // The selection listener runs only once the looper is idle, so the saved sort and the
        // result code are checked after this.
        TestSupport.idle();
        assertEquals(2, sp.getSort());
        assertEquals(Activity.RESULT_OK, shadowOf(advanced).getResultCode());
        assertFalse(sp.isShowHidden());
        advanced.findViewById(R.id.showhidden_yes).performClick();
        assertTrue(sp.isShowHidden());
        advanced.findViewById(R.id.showhidden_no).performClick();
        assertFalse(sp.isShowHidden());
    }
}
