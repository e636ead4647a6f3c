/*
 * Abstract base for server-side browsing. It defines load-type codes and empty hooks for the root
 * name, root path and download. Its ServerFile comparator matches the local one, except that it
 * recognises special folders by name alone.
 */
package com.fenvitor.fragment;

import android.text.TextUtils;

import com.fenvitor.model.ServerFile;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public abstract class BaseServerFragment extends BaseFragment {

    /**
     * Load-type codes 0 to 2, declared as instance constants, so they can only be read through a
     * fragment instance.
     */
    protected final int TYPE_LOAD_REFRESH = 0;
    protected final int TYPE_LOAD_PARENT = 1;
    protected final int TYPE_LOAD_CHILD = 2;

    public void setRootFolderName(String name) {

    }

    public void setRootFolderPath(String path) {

    }

    public void downloadServerFile() {

    }

    protected Comparator<ServerFile> mServerFileComparator = new Comparator<ServerFile>() {
        @Override
        public int compare(ServerFile o1, ServerFile o2) {
            if (o1.isDirectory() && !o2.isDirectory()) {
                return -1;
            }
            if (!o1.isDirectory() && o2.isDirectory()) {
                return 1;
            }

            if (o1.isDirectory() && o2.isDirectory()) {
                // Special folders are matched by bare name, so a directory called Music at any
                // depth counts, and this list also includes Tutorials; two such folders, or two
                // ordinary ones, fall through to the sort mode.
                boolean media1 = TextUtils.equals(o1.getName(), "Videos")
                        || TextUtils.equals(o1.getName(), "Music")
                        || TextUtils.equals(o1.getName(), "Photos")
                        || TextUtils.equals(o1.getName(), "Documents")
                        || TextUtils.equals(o1.getName(), "Tutorials");

                boolean media2 = TextUtils.equals(o2.getName(), "Videos")
                        || TextUtils.equals(o2.getName(), "Music")
                        || TextUtils.equals(o2.getName(), "Photos")
                        || TextUtils.equals(o2.getName(), "Documents")
                        || TextUtils.equals(o2.getName(), "Tutorials");
                if (media1 && !media2) {
                    return -1;
                }
                if (media2 && !media1) {
                    return 1;
                }
            }
            // Same four sort modes as the local comparator, with modes 2 and 3 reading
            // ServerFile.lastModified; an unknown mode treats every pair as equal.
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

}
