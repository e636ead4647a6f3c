/*
 * Drives the help screen and each screen it opens, checking the intents handed to a PDF viewer,
 * the video player, mail, the dialer and the browser, along with the feedback form's check for
 * empty fields. click taps a view, lets the main looper run and returns the next started intent,
 * or null if none was started; open asserts that intent's target class before launching it. The
 * first test sets the app's own player on; the second turns it off and checks that tutorials then
 * go to another app.
 */
package com.fenvitor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.player.VideoPlayActivity;
import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.TestSupport;
import com.fenvitor.activity.help.ContactUsActivity;
import com.fenvitor.activity.help.FAQActivity;
import com.fenvitor.activity.help.FeedbackActivity;
import com.fenvitor.activity.help.ManualActivity;
import com.fenvitor.activity.help.PdfGuideActivity;
import com.fenvitor.activity.help.TutorialActivity;
import com.fenvitor.utils.SPUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The help screen and the screens it opens; the feedback form's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * The application instance, looked up again before each test.
     */
    private App app;

    @Rule
    public final TestRule setUpAndTearDown = TestSupport.setUpAndTearDown();

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
    }

    /** clicks the view and returns the activity intent it started */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling first lets work posted by the click run before the started intent is read. A null
        // result is what the feedback test uses to show that save started nothing.
        TestSupport.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return TestSupport.launch(type, intent);
    }

    @Test
    public void helpShowsItsScreensAndHandsOffToOtherApps() throws IOException {
        // With the app's own player on, tutorials open in VideoPlayActivity.
        new SPUtils().setDefaultPlayer(true);
        HelpActivity help = TestSupport.launch(HelpActivity.class);
        assertEquals("Version: 1.0", ((TextView) help.findViewById(R.id.help_version_text)).getText().toString());

        // quick start guide: copied to MOSAIC/Documents and opened in a PDF viewer
        Intent pdf = click(help, R.id.help_guide_quick);
        // The bundled PDF is copied into the app's Documents folder. Its length is compared with
        // the byte count the asset stream reports as available.
        File copy = new File(app.getDocumentsDir(), "Mosaic-Quick Start Guide.pdf");
        try (InputStream asset = app.getAssets().open("Mosaic-Quick Start Guide.pdf")) {
            assertEquals(asset.available(), copy.length());
        }
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The viewer gets a content URI rather than a file path. Its path still ends with the
        // copy's folder and name.
        assertEquals("content", pdf.getData().getScheme());
        assertTrue(pdf.getData().getPath().endsWith("/MOSAIC/Documents/Mosaic-Quick Start Guide.pdf"));

        // tutorials play in the video player
        TutorialActivity tutorials = open(TutorialActivity.class, click(help, R.id.help_tutorials));
        ListView list = tutorials.findViewById(R.id.listview);
        // There are five tutorials. The click on position 2 picks the third, which matches the
        // "3." at the start of the expected file name.
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        Intent video = shadowOf(tutorials).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        // The spaces in the file name appear percent-encoded as %20 in the URL.
        assertEquals("http://videos.example/tutorials/Android/3.%20Connecting%20to%20the%20Internet%20-%20Android.mp4",
                video.getStringExtra("url"));

        // FAQ page
        FAQActivity faq = open(FAQActivity.class, click(help, R.id.help_faq));
        assertEquals("file:///android_asset/faq.html", shadowOf((android.webkit.WebView) faq.findViewById(R.id.webview))
                .getLastLoadedUrl());

        // feedback: a tip while a field is empty, a mail once all are filled
        FeedbackActivity feedback = open(FeedbackActivity.class, click(help, R.id.help_submit_question));
        int[] fields = {R.id.feedback_firstname, R.id.feedback_lastname, R.id.feedback_email, R.id.feedback_phone,
                R.id.feedback_questions};
        String[] values = {"Ann", "Lee", "ann@example.com", "5550101", "How do I share a folder?"};
        // The loop fills every field except the last, so the question stays empty for the first
        // save.
        for (int i = 0; i < fields.length - 1; i++) {
            ((EditText) feedback.findViewById(fields[i])).setText(values[i]);
        }
        // With a field empty, save starts no activity and only shows the empty-input tip.
        assertNull(click(feedback, R.id.save));
        assertEquals(app.getString(R.string.tip_input_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_questions)).setText(values[4]);
        Intent mail = click(feedback, R.id.save);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + app.getString(R.string.support_email)), mail.getData());
        // The mail body puts each field on its own line as "label: value", in the order of the
        // form.
        assertEquals("firstname: Ann\nlastname: Lee\nemail: ann@example.com\nphone: 5550101\n"
                + "questions: How do I share a folder?", mail.getStringExtra(Intent.EXTRA_TEXT));

        // contact us: mail, phone, Facebook, Twitter
        ContactUsActivity contact = open(ContactUsActivity.class, click(help, R.id.help_contact_us));
        Intent email = click(contact, R.id.contact_email);
        Intent phone = click(contact, R.id.contact_phone);
        Intent facebook = click(contact, R.id.contact_facebook);
        Intent twitter = click(contact, R.id.contact_twitter);
        // One tap per contact button. Mail uses SENDTO, phone uses DIAL, and the two social links
        // use VIEW.
        assertArrayEquals(new String[]{Intent.ACTION_SENDTO, Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW},
                new String[]{email.getAction(), phone.getAction(), facebook.getAction(), twitter.getAction()});
        assertEquals("mailto:" + app.getString(R.string.support_email), email.getDataString());
        assertEquals("tel:" + app.getString(R.string.support_telephone), phone.getDataString());
        assertEquals(app.getString(R.string.support_facebook), facebook.getDataString());
        assertEquals(app.getString(R.string.support_twitter), twitter.getDataString());

        // the manual and the PDF guide screens
        ManualActivity manual = TestSupport.launch(ManualActivity.class);
        assertEquals(app.getString(R.string.help_manual), manual.getSupportActionBar().getTitle().toString());
        assertTrue(hasText(manual, app.getString(R.string.help_manual_text)));
        PdfGuideActivity guide = TestSupport.launch(PdfGuideActivity.class);
        assertEquals(app.getString(R.string.help_manual), guide.getSupportActionBar().getTitle().toString());
        assertTrue(hasText(guide, app.getString(R.string.help_pdf_text)));
    }

    private static boolean hasText(Activity activity, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // Searches the whole window for views that show the text; the search succeeds if at least
        // one is found.
        activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void tutorialsOpenInAnotherAppWhenTheOwnPlayerIsOff() {
        // With the own player off, a tutorial is handed to another app instead.
        new SPUtils().setDefaultPlayer(false);
        TutorialActivity tutorials = TestSupport.launch(TutorialActivity.class);
        ListView list = tutorials.findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(tutorials).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("http://videos.example/tutorials/Android/1.%20Connecting%20to%20MOSAIC%20-%20android.mp4",
                view.getDataString());
    }
}
