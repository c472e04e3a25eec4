package com.ralrino;

/**
 * The operating system the program runs on.
 */
public final class SystemOS {

    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

    private SystemOS() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /**
     * "windows", "mac" or "linux", as sent to the licence server.
     */
    public static String getOs() {
        return isWindows() ? "windows" : isMac() ? "mac" : "linux";
    }
}
