/*
 * Reads the language from the "language" setting, loads the "messages" bundle for it and keeps
 * that bundle in an observable property. setLocale saves the new language and swaps the bundle,
 * which notifies the listeners added through addListener and anyone bound to resourceProperty.
 */
package com.ralrino.i18n;

import com.ralrino.service.SettingService;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.springframework.stereotype.Component;

/**
 * The language of the program, kept in the "language" setting, and its bundle of messages.
 */
@Component
public class LocaleResolver {

    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    private final SettingService settingService;

    private final ObjectProperty<ResourceBundle> resource = new SimpleObjectProperty<>();

    public LocaleResolver(SettingService settingService) {
        this.settingService = settingService;
        resource.set(getBundle(getLocale()));
    }

    public Locale getLocale() {
        String language = settingService.getSettingValue("language");
        // Only the language code is stored, e.g. "de" gives new Locale("de"); a missing setting
        // gives English.
        return language == null ? DEFAULT_LOCALE : new Locale(language);
    }

    public void setLocale(Locale locale) {
        settingService.setSetting("language", locale.getLanguage());
        // If no messages file exists for the language, getBundle throws MissingResourceException
        // and the property keeps the old bundle.
        resource.set(getBundle(locale));
    }

    /**
     * The messages in the current language.
     */
    public ResourceBundle getResource() {
        return resource.get();
    }

    public ReadOnlyObjectProperty<ResourceBundle> resourceProperty() {
        return resource;
    }

    /**
     * Called with the new bundle whenever the language changes.
     */
    public void addListener(Consumer<ResourceBundle> listener) {
        // Listeners are called only when the new bundle differs from the old one, and there is no
        // way to remove them.
        resource.addListener((observable, oldValue, newValue) -> listener.accept(newValue));
    }

    private static ResourceBundle getBundle(Locale locale) {
        // The no-fallback control skips the JVM's default locale: a language without its own file
        // gets the base messages.properties, not the file of the system language.
        return ResourceBundle.getBundle("messages", locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }
}
