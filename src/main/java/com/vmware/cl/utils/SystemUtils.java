/*
 * Static helpers that classify the host OS by a substring match on the os.name system property,
 * rereading it on each call; for example, "Windows 10" contains "Windows". Remote file system
 * mounts count as supported only on Linux.
 */
package com.vmware.cl.utils;

public final class SystemUtils {
    /**
     * Matches a drive letter and colon followed by anything, for example C:\data.
     */
    public static final String WINDOWS_DRIVE_LETTER_REGEX = "[a-zA-Z]:.*";

    public static final String OS_NAME_PROPERTY_KEY = "os.name";
    public static final String OS_NAME_WINDOWS = "Windows";
    public static final String OS_NAME_LINUX = "Linux";
    public static final String OS_NAME_MAC = "Mac";

    private SystemUtils () {};

    public static boolean isServerWindows() {
        return System.getProperty(OS_NAME_PROPERTY_KEY).contains(OS_NAME_WINDOWS);
    }

    public static boolean isServerLinux() {
        return System.getProperty(OS_NAME_PROPERTY_KEY).contains(OS_NAME_LINUX);
    }

    public static boolean isServerMac() {
        return System.getProperty(OS_NAME_PROPERTY_KEY).contains(OS_NAME_MAC);
    }

    public static boolean isRemoteFileSystemMountSupported() {
        return isServerLinux();
    }
}
