/*
 * Maps file names to MIME types and list icons, opens, shares, copies, deletes and measures local
 * files, and turns remote ServerFile entries into HTTP URLs. The static lookup tables are filled
 * once in the class initializer through add(). getMIMEType then supplies the type for openFile's
 * playback choice and for the intents that openFile and buildSendFile build. Both of those get
 * shareable URIs from getUriForFile. The static ip and port fields are shared state that
 * getHttpUrlByServerFile reads, and for ip also rewrites.
 */
package com.fenvitor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.afap.utils.NetworkUtil;
import com.baidu.player.VideoPlayActivity;
import com.music.PlayMusicUtils;
import com.music.model.Music;
import com.music.service.MusicService;
import com.fenvitor.App;
import com.fenvitor.R;
import com.fenvitor.model.ServerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileUtils {

    /**
     * Host used for SMB-over-HTTP URLs. It is shared by all callers and may be overwritten by
     * getHttpUrlByServerFile.
     */
    public static String ip = "127.0.0.1";
    /**
     * Port of the local HTTP endpoint for SMB URLs. It starts at 0, and the URL uses whatever
     * value a caller last stored.
     */
    public static int port;

    private static final Map<String, String> mimeTypeToExtensionMap = new HashMap<>();
    private static final Map<String, String> extensionToMimeTypeMap = new HashMap<>();
    /**
     * Kept apart from the MIME tables, so an extension can have an icon without a MIME type (bak,
     * log) or a MIME type without an icon (htm).
     */
    private static final Map<String, Integer> extensisonToIconMap = new HashMap<>();

    static {

        add("video/*", "avi");
        add("video/*", "flv");
        add("video/*", "m4v");
        add("video/*", "mkv");
        add("video/*", "mov");
        add("video/*", "mp4");
        add("video/*", "mpg");
        add("video/*", "rm");
        add("video/*", "rmvb");
        add("video/*", "3gp");
        add("video/*", "vob");
        add("video/*", "wmv");

        add("audio/*", "aac");
        add("audio/*", "m4a");
        add("audio/*", "mp3");
        add("audio/*", "mpa");
        add("audio/*", "ogg");
        add("audio/*", "wav");
        add("audio/*", "wma");

        add("image/*", "bmp");
        add("image/*", "gif");
        add("image/*", "jpg");
        add("image/*", "jpeg");
        add("image/*", "png");
        add("image/*", "svg");
        add("image/*", "tiff");

        add("application/msword", "doc");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        add("application/pdf", "pdf");
        add("application/vnd.ms-powerpoint", "ppt");
        add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        add("text/plain", "txt");
        add("application/vnd.ms-excel", "xls");
        add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        add("application/vnd.android.package-archive", "apk");

        add("text/css", "css");
        add("text/html", "htm");
        add("text/html", "html");
        add("image/ico", "ico");
        add("application/vnd.ms-powerpoint", "pps");
        add("application/rar", "rar");
        add("application/x-shockwave-flash", "swf");
        add("application/xhtml+xml", "xhtml");
        add("text/xml", "xml");
        add("application/zip", "zip");

        // 文件后缀名对应的图标
        Integer iconOther = R.mipmap.file_other;
        Integer iconVideo = R.mipmap.file_video;
        Integer iconPic = R.mipmap.file_pic;
        Integer iconDoc = R.mipmap.file_doc;
        extensisonToIconMap.put("aac", iconOther);
        extensisonToIconMap.put("apk", iconOther);
        extensisonToIconMap.put("avi", iconVideo);
        extensisonToIconMap.put("bak", iconOther);
        extensisonToIconMap.put("bmp", iconPic);
        extensisonToIconMap.put("cad", iconOther);
        extensisonToIconMap.put("cer", iconOther);
        extensisonToIconMap.put("css", iconOther);
        extensisonToIconMap.put("doc", iconDoc);
        extensisonToIconMap.put("docx", iconDoc);
        extensisonToIconMap.put("flash", iconVideo);
        extensisonToIconMap.put("flv", iconVideo);
        extensisonToIconMap.put("gif", iconPic);
        extensisonToIconMap.put("html", iconOther);
        extensisonToIconMap.put("ico", iconPic);
        extensisonToIconMap.put("jpg", iconPic);
        extensisonToIconMap.put("jpeg", iconPic);
        extensisonToIconMap.put("log", iconOther);
        extensisonToIconMap.put("m4a", iconOther);
        extensisonToIconMap.put("m4v", iconOther);
        extensisonToIconMap.put("mkv", iconVideo);
        extensisonToIconMap.put("mov", iconVideo);
        extensisonToIconMap.put("mp3", R.mipmap.file_music);
        extensisonToIconMap.put("mp4", iconVideo);
        extensisonToIconMap.put("mpa", iconOther);
        extensisonToIconMap.put("mpg", iconOther);
        extensisonToIconMap.put("ogg", iconOther);
        extensisonToIconMap.put("pdf", iconDoc);
        extensisonToIconMap.put("png", iconPic);
        extensisonToIconMap.put("pps", iconOther);
        extensisonToIconMap.put("ppt", iconDoc);
        extensisonToIconMap.put("pptx", iconDoc);
        extensisonToIconMap.put("rar", iconOther);
        extensisonToIconMap.put("rm", iconVideo);
        extensisonToIconMap.put("rmvb", iconVideo);
        extensisonToIconMap.put("svg", iconPic);
        extensisonToIconMap.put("swf", iconVideo);
        extensisonToIconMap.put("3gp", iconVideo);
        extensisonToIconMap.put("tiff", iconPic);
        extensisonToIconMap.put("txt", iconDoc);
        extensisonToIconMap.put("vob", iconOther);
        extensisonToIconMap.put("wav", iconVideo);
        extensisonToIconMap.put("wmv", iconVideo);
        extensisonToIconMap.put("xhtml", iconOther);
        extensisonToIconMap.put("xlr", iconOther);
        extensisonToIconMap.put("xls", iconDoc);
        extensisonToIconMap.put("xlsx", iconDoc);
        extensisonToIconMap.put("xml", iconOther);
        extensisonToIconMap.put("zip", iconOther);
    }

    /**
     * The MIME-to-extension entry is written only when the type is new, while the
     * extension-to-MIME entry is always written. A later add for the same extension therefore
     * replaces its type.
     */
    private static void add(String mimeType, String extension) {
        if (!mimeTypeToExtensionMap.containsKey(mimeType)) {
            mimeTypeToExtensionMap.put(mimeType, extension);
        }
        extensionToMimeTypeMap.put(extension, mimeType);
    }

    /**
     * Shorthand used by openFile when setting the view intent's type.
     */
    private static String getMIMEType(File f) {
        return getMIMEType(f.getName());
    }

    public static String getMIMEType(String name) {
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex < 0) {
            return "*/*";
        }
        String extension = name.substring(dotIndex + 1, name.length()).toLowerCase(Locale.getDefault());
        String type = extensionToMimeTypeMap.get(extension);
        if (type == null) {
            type = "*/*";
        }
        return type;
    }

    /**
     * Uses the same extension extraction as getMIMEType, but looks it up in the icon table. A name
     * with no dot or an unlisted extension gets R.mipmap.file_other, so Photo.JPG yields file_pic
     * and data.bin yields file_other.
     */
    public static int getIconByFileName(String name) {
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex < 0) {
            return R.mipmap.file_other;
        }
        String extension = name.substring(dotIndex + 1, name.length()).toLowerCase(Locale.getDefault());
        if (extensisonToIconMap.get(extension) == null) {
            return R.mipmap.file_other;
        }
        return extensisonToIconMap.get(extension);
    }

    /**
     * 打开文件
     *
     * @param file      文件
     * @param playMedia 是否播放音视频
     */
    public static void openFile(File file, Context context, boolean playMedia) {

        // Audio plays in-app only when playMedia is set. The file becomes a one-item playlist
        // handed to PlayMusicUtils.
        if (playMedia && getMIMEType(file.getName()).startsWith("audio")) {
            List<Music> musics = new ArrayList<>();
            musics.add(Music.parseFromFile(file));
            new PlayMusicUtils(context, musics).startPlay();
        } else if (playMedia && getMIMEType(file.getName()).startsWith("video")) {
            // Before video starts, music that is playing is paused by sending ACTION_PAUSE to
            // MusicService. The null check skips this when App holds no service reference.
            if (App.getInstance().mMusicService != null && App.getInstance().mMusicService.isPlay()) {
                Intent intentPause = new Intent(context, MusicService.class);
                intentPause.setAction(Music.ACTION_PAUSE);
                context.startService(intentPause);
            }
            // VideoPlayActivity receives the absolute path under the url extra.
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra("url", file.getAbsolutePath());
            context.startActivity(intent);
        } else {
            // Everything else, including audio and video when playMedia is false, goes to
            // whichever app handles ACTION_VIEW for the file's MIME type.
            try {
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 the data is a FileProvider content URI, so the receiving app
                    // needs read access granted through this flag.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.setDataAndType(getUriForFile(context, file), FileUtils.getMIMEType(file));
                context.startActivity(intent);
            } catch (Exception e) {
                // Any failure, such as no app matching the type or a FileProvider error, shows a
                // short message and logs it instead of propagating.
                T.showShort(context.getString(R.string.tip_no_activity_openfile));
                LogUtil.e("FileUtils", "打开文件失败");
            }
        }
    }

    /**
     * Picks the largest binary unit the size reaches and formats it with two decimals. For
     * example, 512 gives 512.00B, 1536 gives 1.50K, 1048576 gives 1.00M and 3221225472 gives
     * 3.00G. Negative sizes fall into the bytes branch.
     */
    public static String FormatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#0.00");
        String fileSizeString;
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "K";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * 验证文件名是否合法
     */
    public static boolean checkFileName(String filename) {
        // The pattern requires a first character that is neither whitespace nor any of \ / : * ? "
        // < > |. Middle characters must be a plain space or outside that set, and the last
        // character must also not be a dot. So at least two characters are needed: "a b.txt"
        // passes, while "a", "file." and " x" fail.
        if (TextUtils.isEmpty(filename) || filename.length() > 255
                || !filename.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns {total bytes, subfolder count, file count} for everything below the given folder,
     * recursing into each subfolder; the folder itself is not counted. For example, a folder
     * holding a 100-byte file and one subfolder with two 10-byte files gives {120, 1, 3}.
     */
    public static long[] getFolderSize(File file) {
        long[] size = new long[3];
        long folderSize = 0;
        long folderCount = 0;
        long fileCount = 0;
        try {
            File[] fileList = file.listFiles();
            // listFiles returns null for a path that is not a directory or cannot be read. That
            // exception, like any other at this level, is caught below and this call returns {0,
            // 0, 0}. A subfolder that fails this way contributes zeros but is still counted as one
            // folder.
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {

                    long[] fileSizes = getFolderSize(fileList[i]);

                    folderCount += 1;
                    // Adds the nested folders reported by the recursive call on top of the one
                    // counted for this subfolder.
                    folderCount += fileSizes[1];

                    folderSize += fileSizes[0];

                    fileCount += fileSizes[2];

                } else {
                    fileCount += 1;
                    folderSize += fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            size[0] = 0;
            size[1] = 0;
            size[2] = 0;
            return size;
        }
        size[0] = folderSize;
        size[1] = folderCount;
        size[2] = fileCount;
        return size;
    }


    /**
     * Removes a file, or a directory depth-first: children are deleted before the directory
     * itself, because File.delete fails on a non-empty directory. Paths that are neither a file
     * nor a directory, such as missing ones, are left untouched, and each delete result is
     * ignored.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            // A null listing (unreadable directory) or an empty one goes straight to deleting the
            // directory.
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }

    /**
     * 复制文件或文件夹到目标目录
     */
    public static void copyFile(File srcFile, File desDirectory) {

        // The copy keeps the source's name inside the target directory.
        File desFile = new File(desDirectory, srcFile.getName());

        if (srcFile.isFile()) {
            if (desFile.exists()) {
                // An existing file is never overwritten; the copy is renamed through
                // getUniqueFile. For example, a.png becomes a(1).png, or a(2).png if that is also
                // taken.
                desFile = getUniqueFile(desFile, 1);
            }
            try {
                if (srcFile.exists()) {  //文件存在时
                    InputStream inputStream = new FileInputStream(srcFile); //读入原文件
                    FileOutputStream outputStream = new FileOutputStream(desFile);
                    // Copies in 4 KiB chunks until read returns -1.
                    byte[] buffer = new byte[1024 * 4];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }
                    inputStream.close();
                    outputStream.close();
                }
            } catch (IOException e) {

            }

        } else {
            // Anything that is not a regular file is treated as a folder. A folder with the same
            // name in the target is merged into rather than renamed, and each child is copied into
            // it recursively.
            if (!desFile.exists()) {
                desFile.mkdirs();
            }
            File[] files = srcFile.listFiles();
            // files is null when the source cannot be listed; then only the target folder is
            // created.
            for (int i = 0; files != null && i < files.length; i++) {
                copyFile(files[i], desFile);
            }
        }
    }

    /**
     * Builds name(count).ext in the original's parent folder and raises count until that name is
     * free, recursing once per taken name. The split uses the last dot, so a.tar.gz gives
     * a.tar(1).gz, and a name without a dot such as notes gives notes(1).
     */
    public static File getUniqueFile(File file, int count) {
        String name = file.getName();
        String noExtensionName = name;
        if (name.indexOf(".") != -1) {
            // 切割掉后缀名之后的文件名 例如：注册流程.png变成注册流程
            noExtensionName = name.substring(0, name.lastIndexOf("."));
        }

        // 如果名称中含有后缀名
        if (name.indexOf(".") != -1) {
            // 去掉后缀名的文件名+(count)+后缀名
            noExtensionName = noExtensionName
                    + "("
                    + count
                    + ")"
                    + name.substring(name.lastIndexOf("."),
                    name.length());
        } else {// 如果不含有后缀名 直接在名字后面+(count)
            noExtensionName += "(" + count + ")";
        }
        File newFile = new File(file.getParentFile(), noExtensionName);
        if (newFile.exists()) {
            return getUniqueFile(file, count + 1);
        }
        return newFile;
    }

    /**
     * Applies the same numbering scheme to remote entries, resolving each candidate under parent
     * and retrying while its exists() returns true. Any exception, including one from exists(),
     * yields null, so callers must handle that.
     */
    public static ServerFile getUniqueServerFile(ServerFile file, int count, ServerFile parent) {
        String name = file.getName();
        String noExtensionName = name;
        try {
            if (file.isFile()) {
                if (name.indexOf(".") != -1) {
                    // 切割掉后缀名之后的文件名 例如：注册流程.png变成注册流程
                    noExtensionName = name.substring(0, name.lastIndexOf("."));
                }

                // 如果名称中含有后缀名
                if (name.indexOf(".") != -1) {
                    // 去掉后缀名的文件名+(count)+后缀名
                    noExtensionName = noExtensionName
                            + "("
                            + count
                            + ")"
                            + name.substring(name.lastIndexOf("."),
                            name.length());
                } else {// 如果不含有后缀名 直接在名字后面+(count)
                    noExtensionName += "(" + count + ")";
                }
            } else {
                // A folder name's final character, expected to be the trailing slash, is cut and
                // re-appended after the counter, so docs/ becomes docs(1)/.
                noExtensionName = name.substring(0, name.length() - 1) + "(" + count + ")" + "/"; //必须以'/'结尾
            }

            ServerFile newFile = new ServerFile(parent, noExtensionName);
            if (newFile.exists()) {
                return getUniqueServerFile(file, count + 1, parent);
            }
            return newFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The URI under which another app may read the file. From API 24 a file:// URI may not leave
     * the app, so the FileProvider's is used.
     */
    private static Uri getUriForFile(Context context, File file) {
        // The authority built here must match the one the FileProvider is registered under;
        // otherwise FileProvider.getUriForFile throws IllegalArgumentException.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file)
                : Uri.fromFile(file);
    }

    public static Intent buildSendFile(List<File> fileList) {
        boolean isSendMultiFile = false;
        ArrayList<Uri> fileUris = new ArrayList<>();
        String mimetype = "*/*";

        for (File file : fileList) {
            if (file.isDirectory()) {
                continue;
            }
            // This is overwritten on each file, so it only matters in the single-file case, where
            // it is that file's type.
            mimetype = getMIMEType(file.getName());
            fileUris.add(getUriForFile(App.getInstance(), file));
        }
        if (fileUris.size() == 0) {
            return null;
        }
        if (fileUris.size() > 1) {
            isSendMultiFile = true;
        }

        Intent intent;
        if (isSendMultiFile) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
        }
        // Receivers need this to read FileProvider content URIs on API 24 and later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (isSendMultiFile) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else {
            intent.setType(mimetype);
            intent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
        }
        return intent;
    }

    /**
     * SMB goes through the local HTTP port with a URL-encoded path, FTP through the
     * device's port 120. Any other type gives "".
     */
    public static String getHttpUrlByServerFile(ServerFile item) {
        if (item.getType() == ServerFile.TYPE_SMB) {
            // When the shared ip does not start with this prefix, it is replaced by the device's
            // mobile IP. The replacement persists for later calls and is queried again on each
            // call while it still lacks the prefix.
            if (!ip.startsWith("192.168.10")) {
                ip = NetworkUtil.getMobileIp(App.getInstance());
            }
            String httpUrl = "http://" + ip + ":" + port + "/smb/";
            // Drops the first six characters of the stored path and form-encodes the rest as a
            // single component. Slashes therefore become %2F and spaces +, so a b/c becomes
            // a+b%2Fc.
            String path = item.getPath().substring(6); ///网络访问路径-文件路径
            try {
                path = URLEncoder.encode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If the encoding fails, the unencoded path is used.
                e.printStackTrace();
            }
            httpUrl = httpUrl + path;
            LogUtil.i("FileUtils", "Smb转Http文件地址:" + httpUrl);
            return httpUrl;
        } else if (item.getType() == ServerFile.TYPE_FTP) {
            // FTP files are fetched through fixed port 120 on the server IP kept in preferences,
            // and only spaces are escaped.
            String httpUrl = "http://" + new SPUtils().getServerIP() + ":" + 120 + item.getPath().replaceAll(" ", "%20");
            LogUtil.i("FileUtils", "FTP文件地址:" + httpUrl);
            return httpUrl;
        }
        return "";
    }

    /**
     * Path-based copy that reports its outcome. It returns false when the source is missing, not a
     * regular file or unreadable, or when any exception occurs, and true once all bytes are
     * written. An existing file at newPath is truncated and overwritten, unlike the File-based
     * copyFile, which renames.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            if (!oldFile.exists()) {
                LogUtil.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                LogUtil.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                LogUtil.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }
            FileInputStream fileInputStream = new FileInputStream(oldPath);    //读入原文件
            FileOutputStream fileOutputStream = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int byteRead;
            while ((byteRead = fileInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, byteRead);
            }
            fileInputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
