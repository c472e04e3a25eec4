/*
 * Reads and writes the autostart desktop entry that launches the program with the user's session.
 * checkStartUp and startUp find the same file through getAutostartFile. startUp builds the entry's
 * Exec line with getCommand from the running JVM's own launch data, so the entry runs the current
 * program again with the same JVM options, class path and arguments, and adds MINIMIZED if asked.
 */
package com.ralrino.tools.startup;

import com.ralrino.SystemOS;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Starts the program with the user's session, through a freedesktop autostart entry that runs the
 * same command as the running program. Started with MINIMIZED, the program starts minimised.
 */
@Component
public class StartUpHelper {

    private static final Logger LOGGER = Logger.getLogger(StartUpHelper.class);

    public static final String MINIMIZED = "--minimized";

    @Value("${app.name}")
    private String appName;

    /**
     * @return whether the program starts with the session, and whether it then starts minimised
     */
    public boolean[] checkStartUp() {
        File file = getAutostartFile();
        try {
            // Because of the short-circuit, the file is read only when it exists, so a missing
            // entry gives {false, false} without any I/O.
            boolean registered = file.isFile();
            return new boolean[]{registered, registered && FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(MINIMIZED)};
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return new boolean[]{false, false};
        }
    }

    /**
     * Writes or removes the autostart entry.
     */
    public void startUp(boolean start, boolean minimize) {
        if (!SystemOS.isLinux()) {
            LOGGER.warn("Starting with the system is supported on Linux only");
            return;
        }
        File file = getAutostartFile();
        try {
            if (start) {
                // FileUtils creates missing parent directories, so the autostart folder need not
                // exist beforehand.
                FileUtils.writeStringToFile(file, "[Desktop Entry]\nType=Application\nName=" + appName + "\nExec="
                        + getCommand(minimize) + "\nTerminal=false\nX-GNOME-Autostart-enabled=true\n", StandardCharsets.UTF_8);
            } else {
                // deleteQuietly throws nothing, so removing an entry that is not there does
                // nothing.
                FileUtils.deleteQuietly(file);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private File getAutostartFile() {
        // An unset or blank XDG_CONFIG_HOME falls back to ~/.config, as the XDG base directory
        // rules say.
        String config = StringUtils.defaultIfBlank(System.getenv("XDG_CONFIG_HOME"),
                System.getProperty("user.home") + File.separator + ".config");
        return new File(config, "autostart" + File.separator + "call-recorder.desktop");
    }

    /**
     * The command that started the running program (arguments are split at spaces), each part
     * quoted as an Exec key wants it.
     */
    private String getCommand(boolean minimize) {
        List<String> parts = new ArrayList<>();
        parts.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        parts.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        parts.add("-cp");
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Relative class path entries are made absolute against the current working directory,
            // since the session may start the entry from another directory.
            classPath.add(new File(entry).getAbsolutePath());
        }
        parts.add(String.join(File.pathSeparator, classPath));
        // Any MINIMIZED already on the command line is dropped, so the flag appears at most once
        // and only when minimize asks for it.
        for (String part : StringUtils.split(System.getProperty("sun.java.command"), ' ')) {
            if (!MINIMIZED.equals(part)) {
                parts.add(part);
            }
        }
        if (minimize) {
            parts.add(MINIMIZED);
        }
        List<String> quoted = new ArrayList<>();
        for (String part : parts) {
            // Backslashes are doubled first, so the escapes added later for quotes, backticks and
            // dollars are not doubled again. Each escape is doubled once more because the entry's
            // string value undoes one level. For example, a$b becomes "a\\$b", and % becomes %% so
            // it is not read as a field code.
            quoted.add('"' + part.replace("\\", "\\\\\\\\").replace("\"", "\\\\\"").replace("`", "\\\\`")
                    .replace("$", "\\\\$").replace("%", "%%") + '"');
        }
        return String.join(" ", quoted);
    }
}
