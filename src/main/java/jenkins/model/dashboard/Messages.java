/*
 * Reads the plug-in's texts from the resource bundle named after this class, with one static
 * accessor for each key; the only key with a placeholder is filled in through MessageFormat.
 */
package jenkins.model.dashboard;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of {@code Messages.properties}, one method a key.
 */
public final class Messages {

    /**
     * Loaded once, when the class is initialised, for the default locale; a missing bundle fails
     * that initialisation, and a missing key makes getString throw MissingResourceException.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.class.getName());

    private Messages() {
    }

    /**
     * Key {@code Dashboard.DisplayName}: Dashboard.
     */
    public static String Dashboard_DisplayName() {
        return BUNDLE.getString("Dashboard.DisplayName");
    }

    /**
     * Key {@code RecentTab.DisplayName}: Recent.
     */
    public static String RecentTab_DisplayName() {
        return BUNDLE.getString("RecentTab.DisplayName");
    }

    /**
     * Key {@code RecentTab.RunningBadge}: {0} running.
     */
    public static String RecentTab_RunningBadge(Object arg0) {
        return MessageFormat.format(BUNDLE.getString("RecentTab.RunningBadge"), arg0);
    }

    /**
     * Key {@code RecentTab.LessThanAMinute}: less than a minute.
     */
    public static String RecentTab_LessThanAMinute() {
        return BUNDLE.getString("RecentTab.LessThanAMinute");
    }
}
