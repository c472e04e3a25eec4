package com.ralrino;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the files of the recordings.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Shows the file selected in the system's file manager. Where the file manager cannot select
     * a file, the folder holding it is opened.
     */
    public static void openSelected(File file) throws IOException {
        if (SystemOS.isWindows()) {
            new ProcessBuilder("explorer", "/select," + file.getAbsolutePath()).start();
        } else if (SystemOS.isMac()) {
            new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
        } else {
            Desktop.getDesktop().open(file.getAbsoluteFile().getParentFile());
        }
    }

    /**
     * The MIME type told by the file name, e.g. audio/mpeg for .mp3.
     */
    public static String getMimeType(File file) {
        return StringUtils.defaultString(URLConnection.guessContentTypeFromName(file.getName()), "application/octet-stream");
    }
}
