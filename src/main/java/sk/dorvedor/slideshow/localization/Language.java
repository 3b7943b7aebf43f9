/*
 * Lists the interface languages; the locale's language code, en for ENGLISH, picks the strings
 * file Localization loads.
 */
package sk.dorvedor.slideshow.localization;

import java.util.Locale;

/**
 * Languages of the user interface; each has strings_&lt;code&gt;.properties in localization/.
 */
public enum Language {
    ENGLISH(Locale.ENGLISH);

    private final Locale locale;

    Language(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
