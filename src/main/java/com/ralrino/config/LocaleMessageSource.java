/*
 * Resolves message keys against the bundle that LocaleResolver currently supplies and formats
 * arguments with MessageFormat in the current locale. Besides one-off lookups, it hands out string
 * properties that recompute themselves whenever the resolver's resource property or any observable
 * argument changes. Bound labels therefore follow a switch of language.
 */
package com.ralrino.config;

import com.ralrino.i18n.LocaleResolver;

import java.text.MessageFormat;
import java.util.MissingResourceException;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * The program's texts in the current language. Arguments fill the message's {0}, {1}... places;
 * an observable argument gives its value.
 */
@Component
public class LocaleMessageSource {

    private static final Logger LOGGER = Logger.getLogger(LocaleMessageSource.class);

    private final LocaleResolver localeResolver;

    public LocaleMessageSource(LocaleResolver localeResolver) {
        this.localeResolver = localeResolver;
    }

    /**
     * @return the message, or the key when there is no such message
     */
    public String getMessage(String key, Object... args) {
        String message;
        try {
            // ResourceBundle.getString throws MissingResourceException for an unknown key; the
            // early return skips formatting, so arguments are ignored for missing keys.
            message = localeResolver.getResource().getString(key);
        } catch (MissingResourceException e) {
            LOGGER.warn("No message " + key);
            return key;
        }
        // Without arguments the raw text is returned unformatted, so apostrophes and braces in it
        // stay as written instead of being parsed by MessageFormat.
        if (args == null || args.length == 0) {
            return message;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Unwraps observables to their current value, e.g. a property holding 3 fills {0} with
            // 3 formatted for the locale, not with the property's toString.
            values[i] = args[i] instanceof ObservableValue ? ((ObservableValue<?>) args[i]).getValue() : args[i];
        }
        return new MessageFormat(message, localeResolver.getLocale()).format(values);
    }

    public String getLanguage() {
        return localeResolver.getLocale().getLanguage();
    }

    /**
     * The message as a property that follows the language and the observable arguments.
     */
    public StringProperty messageProperty(String key, Object... args) {
        return new MessageProperty(key, false, args);
    }

    /**
     * As messageProperty, in upper case.
     */
    public StringProperty messageUpperProperty(String key, Object... args) {
        return new MessageProperty(key, true, args);
    }

    /**
     * Listens weakly, so it lives only as long as its users.
     */
    private class MessageProperty extends SimpleStringProperty implements InvalidationListener {
        private final String key;
        private final boolean upperCase;
        private final Object[] args;

        MessageProperty(String key, boolean upperCase, Object[] args) {
            this.key = key;
            this.upperCase = upperCase;
            this.args = args;
            // One weak wrapper serves every subscription, so neither the resolver nor an argument
            // holds this property strongly.
            InvalidationListener listener = new WeakInvalidationListener(this);
            localeResolver.resourceProperty().addListener(listener);
            for (Object arg : args) {
                if (arg instanceof Observable) {
                    ((Observable) arg).addListener(listener);
                }
            }
            // Computes the first value at once, since nothing fires until a later change.
            invalidated(null);
        }

        @Override
        public void invalidated(Observable observable) {
            // Reads the observable arguments again now, so the new text carries their latest
            // values; StringUtils.upperCase keeps a null as null.
            String message = getMessage(key, args);
            set(upperCase ? StringUtils.upperCase(message) : message);
        }
    }
}
