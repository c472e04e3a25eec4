package com.ralrino.record.window;

import com.ralrino.conversation.ConversationType;
import com.ralrino.service.SettingService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the window of a conversation program and raises or lowers it. A window is known by its
 * title; null when none is found. Windows are looked up with xprop on the X display.
 */
@Component
public class WindowFinder {

    private static final Logger LOGGER = Logger.getLogger(WindowFinder.class);

    @Autowired
    private SettingService settingService;

    /**
     * Whether windows can be looked up here: an X display and xprop.
     */
    public boolean canFindWindows() {
        return System.getenv("DISPLAY") != null && new File("/usr/bin/xprop").canExecute();
    }

    /**
     * The title of the first window with one of the type's window names in its title or one of
     * its window classes.
     */
    public String getConversation(ConversationType type) {
        if (!canFindWindows()) {
            return null;
        }
        List<String> names = settingService.getRecordWindowNames(type);
        List<String> classes = settingService.getRecordWindowClasses(type);
        String list = run("xprop", "-root", "_NET_CLIENT_LIST");
        for (String id : StringUtils.substringAfter(list, "#").split(",")) {
            String window = run("xprop", "-id", id.trim(), "WM_NAME", "WM_CLASS");
            String title = StringUtils.substringBetween(window, "WM_NAME(STRING) = \"", "\"");
            if (title == null) {
                title = StringUtils.defaultString(StringUtils.substringBetween(window, "WM_NAME(UTF8_STRING) = \"", "\""));
            }
            String windowClass = StringUtils.substringAfter(window, "WM_CLASS(STRING) = ");
            String currentTitle = title;
            if (names.stream().anyMatch(currentTitle::contains)
                    || classes.stream().anyMatch(name -> windowClass.contains("\"" + name + "\""))) {
                return title;
            }
        }
        return null;
    }

    public void moveToTop(String window) {
    }

    public void moveToBack(String window) {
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
