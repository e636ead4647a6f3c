package com.fenvitor;

/**
 * Values shared between screens that are found at run time.
 */
public class Constant {

    /**
     * FTP path of the device's inner storage: the first non-empty top-level folder, set by
     * FTPFragment.findDrivePath. Until then the root paths are built on the FTP root.
     */
    public static String SERVER_INNERSTORAGE_FTP = "";

    /**
     * FTP path of the USB disk: the second non-empty top-level folder, set by MainFragment. Null
     * while no USB disk was found, so the USB probe fails.
     */
    public static String SERVER_USBSTORAGE_FTP = null;
}
