/*
 * Adds local-file behaviour to the base fragment. A filter hides hidden files unless the setting
 * allows them. A comparator orders folders before files, puts the app's four media folders ahead
 * of other folders, and then applies the stored sort mode. A background task deletes the current
 * selection behind a progress dialog. The media directories are resolved once from App when the
 * class is initialised.
 */
package com.fenvitor.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvitor.App;
import com.fenvitor.model.ServerFile;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.ProgressUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class BaseLocalFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Static fields resolved once at class initialisation, so App.getInstance() must already
     * return a working instance by then.
     */
    public static final File VideoDir = App.getInstance().getVideoDir();
    public static final File MusicDir = App.getInstance().getMusicDir();
    public static final File PhotoDir = App.getInstance().getPhotosDir();
    public static final File DocumentDir = App.getInstance().getDocumentsDir();
    public static final File TempDir = App.getInstance().getTempDir();


    public void openOrDownloadFile(ServerFile sf) {

    }


    public FileFilter mLocFileFilter = new FileFilter() {
        public boolean accept(File pathname) {
            // Re-reads the setting on every call, so toggling show-hidden takes effect on the next
            // listing without rebuilding the filter.
            return getSPUtils().isShowHidden() ? true : !pathname.isHidden();
        }
    };

    protected Comparator<File> mLocFileComparator = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            if (o1.isDirectory() && !o2.isDirectory()) {
                return -1;
            }
            if (!o1.isDirectory() && o2.isDirectory()) {
                return 1;
            }

            if (o1.isDirectory() && o2.isDirectory()) {
                // Media folders are matched by exact absolute path, so a folder with the same name
                // elsewhere is not promoted; two media folders, or two ordinary ones, fall through
                // to the sort mode.
                boolean media1 = TextUtils.equals(o1.getAbsolutePath(), VideoDir.getAbsolutePath())
                        || TextUtils.equals(o1.getAbsolutePath(), MusicDir.getAbsolutePath())
                        || TextUtils.equals(o1.getAbsolutePath(), PhotoDir.getAbsolutePath())
                        || TextUtils.equals(o1.getAbsolutePath(), DocumentDir.getAbsolutePath());
                boolean media2 = TextUtils.equals(o2.getAbsolutePath(), VideoDir.getAbsolutePath())
                        || TextUtils.equals(o2.getAbsolutePath(), MusicDir.getAbsolutePath())
                        || TextUtils.equals(o2.getAbsolutePath(), PhotoDir.getAbsolutePath())
                        || TextUtils.equals(o2.getAbsolutePath(), DocumentDir.getAbsolutePath());
                if (media1 && !media2) {
                    return -1;
                }
                if (media2 && !media1) {
                    return 1;
                }
            }
            // Sort modes: 0 is name A-Z and 1 is name Z-A using a Collator for Locale.CHINA, 2 is
            // newest first and 3 is oldest first, and any other value treats the pair as equal.
            // For example, in mode 2 with o1 modified at 200 and o2 at 100, Long.compare(100, 200)
            // is negative, so o1 sorts first.
            switch (getSPUtils().getSort()) {
                case 0:
                    return Collator.getInstance(Locale.CHINA).compare(o1.getName(), o2.getName());
                case 1:
                    return -Collator.getInstance(Locale.CHINA).compare(o1.getName(), o2.getName());
                case 2:
                    return Long.compare(o2.lastModified(), o1.lastModified());
                case 3:
                    return Long.compare(o1.lastModified(), o2.lastModified());
                default:
                    return 0;
            }
        }
    };


    protected class DeleteLocTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onPreExecute() {
            ProgressUtils.show("", getActivity(), false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            ProgressUtils.getDialog().setMessage("Deleting:" + values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Walks the selection from last to first, publishing each path before its delete so
            // the dialog names the file in progress; the result of FileUtils.delete is not checked
            // and the task always reports true.
            for (int i = mSelectedLocFileList.size() - 1; i >= 0; i--) {
                publishProgress(mSelectedLocFileList.get(i).getAbsolutePath());
                FileUtils.delete(mSelectedLocFileList.get(i));
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            ProgressUtils.dismiss();
            // Clears the selection, then tells the listener with true that it changed.
            mSelectedLocFileList.clear();
            mListener.OnSelectedFileChanged(true);
        }
    }
}
