package com.ralrino.record.window;

import com.ralrino.conversation.ConversationType;
import com.ralrino.service.SettingService;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the window of a conversation program on the X display and raises or lowers it. A window is
 * known by its id; null when none is shown. Windows are looked up with xwininfo and restacked
 * through the X library.
 */
@Component
public class WindowFinder {

    private static final Logger LOGGER = Logger.getLogger(WindowFinder.class);

    /** A line of "xwininfo -root -tree": id, title and class of a window with a title. */
    private static final Pattern WINDOW = Pattern.compile("^\\s*(0x\\p{XDigit}+) \"(.*)\": \\((.*)\\)", Pattern.MULTILINE);

    @Autowired
    private SettingService settingService;

    /**
     * Whether windows can be looked up here: an X display and xwininfo.
     */
    public boolean canFindWindows() {
        return System.getenv("DISPLAY") != null && new File("/usr/bin/xwininfo").canExecute();
    }

    /**
     * The id of the first shown window with one of the type's window names in its title or one of
     * its window classes.
     */
    public String getConversation(ConversationType type) {
        String info = find(type);
        return info == null ? null : StringUtils.substringBetween(info, "Window id: ", " ");
    }

    /**
     * The place and size on the screen of the type's window; null when none is shown.
     */
    public Rectangle getArea(ConversationType type) {
        String info = find(type);
        return info == null ? null : new Rectangle(value(info, "Absolute upper-left X:"), value(info, "Absolute upper-left Y:"),
                value(info, "Width:"), value(info, "Height:"));
    }

    /**
     * What xwininfo tells of the type's first shown window; null when none is shown.
     */
    private String find(ConversationType type) {
        if (type == null || !canFindWindows()) {
            return null;
        }
        List<String> names = settingService.getRecordWindowNames(type);
        List<String> classes = settingService.getRecordWindowClasses(type);
        Matcher window = WINDOW.matcher(run("xwininfo", "-root", "-tree"));
        while (window.find()) {
            String title = window.group(2);
            String windowClass = window.group(3);
            if (names.stream().anyMatch(title::contains)
                    || classes.stream().anyMatch(name -> windowClass.contains("\"" + name + "\""))) {
                String info = run("xwininfo", "-id", window.group(1));
                if (info.contains("IsViewable")) {
                    return info;
                }
            }
        }
        return null;
    }

    public void moveToTop(String window) {
        if (window != null) {
            restack(window, true);
        }
    }

    public void moveToBack(String window) {
        if (window != null) {
            restack(window, false);
        }
    }

    /** The X library calls that raise and lower a window. */
    private interface Xlib extends Library {

        Pointer XOpenDisplay(String name);

        int XRaiseWindow(Pointer display, NativeLong window);

        int XLowerWindow(Pointer display, NativeLong window);

        int XCloseDisplay(Pointer display);
    }

    private static void restack(String window, boolean top) {
        Xlib xlib = Native.load("X11", Xlib.class);
        Pointer display = xlib.XOpenDisplay(null);
        NativeLong id = new NativeLong(Long.decode(window));
        if (top) {
            xlib.XRaiseWindow(display, id);
        } else {
            xlib.XLowerWindow(display, id);
        }
        xlib.XCloseDisplay(display);
    }

    private static int value(String info, String name) {
        return Integer.parseInt(StringUtils.substringBefore(StringUtils.substringAfter(info, name), "\n").trim());
    }

    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            return IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            return "";
        }
    }
}
