/*
 * Tracks the running version and whether a newer build is advertised. setLatest stores the update
 * button text and the build address in settings. hasNewVersion binds to the "build" setting and
 * re-runs compare, which takes a version from the address's file name and compares it part by part
 * with app.version. openLatestBuild opens that stored address in the desktop browser.
 */
package com.ralrino.service;

import com.ralrino.config.LocaleMessageSource;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VersionServiceImpl implements VersionService {

    @Autowired
    private SettingService settingService;
    @Autowired
    private LocaleMessageSource messageSource;
    /**
     * The dot-separated parts of this value are the left side of every compare, so compare returns
     * a negative result when this version is older.
     */
    @Value("${app.version}")
    private String appVersion;

    private final static Logger LOGGER = Logger.getLogger(VersionServiceImpl.class);

    /**
     * Stays null until the first hasNewVersion call, then every caller gets this same binding.
     */
    private BooleanBinding hasNewVersion;

    @Override
    public String getVersion() {
        return appVersion;
    }

    @Override
    public StringProperty updateMessageProperty() {
        // Resolves the button.update.to message with the stored build-version text as its
        // argument.
        return messageSource.messageProperty("button.update.to", settingService.getPropertyString("build-version"));
    }

    @Override
    public void setLatest(String build, String url) {
        // "build-version" is the update button's text. "build" holds the address that
        // openLatestBuild opens, whose file name gives the version hasNewVersion compares.
        settingService.setSetting("build-version", build);
        settingService.setSetting("build", url);
    }

    /**
     * Takes the text between the last '-' and the last '.' of the path's file name:
     * ".../app-1.4.2.zip" gives "1.4.2". With no '-', the result starts at the file name's first
     * character.
     */
    private String getVersionFromURL(String url) {
        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // If the address does not parse as a URL, the whole string is treated as the file name.
        String fileName = parsedUrl != null ? FilenameUtils.getName(parsedUrl.getPath()) : url;
        int firstIndex = fileName.lastIndexOf("-");
        int lastIndex = fileName.lastIndexOf(".");

        return fileName.substring(firstIndex + 1, lastIndex);
    }

    /**
     * A blank value returns 1, so hasNewVersion stays false when no build is stored. Parts compare
     * as numbers, not text: "1.2" against "-1.10.zip" is equal at index 0, then 2 < 10 gives a
     * negative result. Missing parts count as 0, so "1.2" equals "1.2.0".
     */
    @Override
    public int compare(String value) {
        if (StringUtils.isBlank(value)) {
            return 1;
        }
        List<String> parts = Arrays.asList(StringUtils.split(getVersion(), "."));
        String otherVersion = getVersionFromURL(value);
        List<String> otherParts = Arrays.asList(StringUtils.split(otherVersion, "."));
        for (int i = 0; i < Math.max(parts.size(), otherParts.size()); i++) {
            int result = NumberUtils.compare(getInt(parts, i), getInt(otherParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public void openLatestBuild() {
        try {
            // Any IO or URI syntax failure is only logged, so the caller gets no signal that the
            // browser did not open.
            Desktop.getDesktop().browse(new URI(settingService.getSettingValue("build")));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public BooleanBinding hasNewVersion() {
        // Created once and cached. It is re-evaluated whenever the "build" setting property
        // changes.
        if (hasNewVersion == null) {
            hasNewVersion = Bindings.createBooleanBinding(() ->
                            compare(settingService.getSettingValue("build")) < 0,
                    new Observable[]{settingService.getPropertyString("build")});
        }
        return hasNewVersion;
    }

    private int getInt(List<String> list, int index) {
        // An index past the end or a non-numeric part reads as 0.
        return list.size() > index && NumberUtils.isNumber(list.get(index)) ? Integer.parseInt(list.get(index)) : 0;
    }
}
