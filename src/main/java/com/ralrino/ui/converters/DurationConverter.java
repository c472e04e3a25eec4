/*
 * Converts whole seconds to and from "hh:mm:ss" text.
 */
package com.ralrino.ui.converters;

import javafx.util.StringConverter;

import org.springframework.stereotype.Component;

/**
 * Shows a length in seconds as "hh:mm:ss", for example 3725 as "01:02:05".
 */
@Component
public class DurationConverter extends StringConverter<Number> {

    @Override
    public String toString(Number length) {
        long seconds = length.longValue();
        // Hours do not wrap: 90000 seconds gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    @Override
    public Number fromString(String text) {
        long seconds = 0;
        for (String part : text.split(":")) {
            // Folds the parts in base 60: "1:02:05" gives (1*60+2)*60+5 = 3725, and a bare "45"
            // gives 45.
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds;
    }
}
