/*
 * Holds the user-interface label strings in shared static fields, filled in one language chosen
 * from the JVM default locale. init() must run before any field is read, since every field stays
 * null until then. Each of the three language methods assigns the same thirteen fields, so a
 * repeated init() replaces every value.
 */
package daltevia.javafx;

import java.util.Locale;

/**
 * Diverse strings are collected here
 *
 */
class Localization {

    /**
     * These fields are mutable and visible package-wide; any reader sees whichever language init()
     * last loaded.
     */
    static String dispTrue;
    static String dispFalse;
    static String matchBegin;
    static String matchAny;
    static String dispCaseSensitive;
    static String dispKeepEmpty;
    static String dispReset;
    static String matchPattern;
    static String dispOptions;
    static String dispSave;
    static String dispLoad;
    static String dispNew;
    static String matchExact;

    static void init() {
        final Locale locale = Locale.getDefault();

        // Locale.equals compares language, country and variant exactly, so a locale such as de_AT
        // or fr_BE matches none of these constants and falls through to English.
        if (locale.equals(Locale.GERMANY) || locale.equals(Locale.GERMAN)) {
            initGerman();
        } else if (locale.equals(Locale.FRENCH) || locale.equals(Locale.FRANCE)
            || locale.equals(Locale.CANADA_FRENCH)) {
            initFrench();
        } else {
            // English is the fallback for every locale not matched above.
            initEnglish();
        }
    }

    /**
     * Each language method has to set all thirteen fields, so that switching languages leaves no
     * value from the previous one behind.
     */
    private static void initGerman() {
        dispTrue = "wahr"; //$NON-NLS-1$
        dispFalse = "falsch"; //$NON-NLS-1$
        matchBegin = "Anfang"; //$NON-NLS-1$
        matchAny = "irgendwo"; //$NON-NLS-1$
        matchExact = "exakt"; //$NON-NLS-1$
        dispCaseSensitive = "Groß- und Kleinschreibung"; //$NON-NLS-1$
        dispKeepEmpty = "mit Nullwerten"; //$NON-NLS-1$
        dispReset = "zurücksetzen"; //$NON-NLS-1$
        matchPattern = "Musterabgleich"; //$NON-NLS-1$
        dispOptions = "erweitert"; //$NON-NLS-1$
        dispSave = "speichern"; //$NON-NLS-1$
        dispLoad = "laden"; //$NON-NLS-1$
        dispNew = "neu"; //$NON-NLS-1$
    }

    private static void initEnglish() {
        dispTrue = "true"; //$NON-NLS-1$
        dispFalse = "false"; //$NON-NLS-1$
        matchBegin = "begin"; //$NON-NLS-1$
        matchAny = "any"; //$NON-NLS-1$
        matchExact = "exact"; //$NON-NLS-1$
        dispCaseSensitive = "case sensitive"; //$NON-NLS-1$
        dispKeepEmpty = "keep empties"; //$NON-NLS-1$
        dispReset = "reset"; //$NON-NLS-1$
        matchPattern = "Pattern matching"; //$NON-NLS-1$
        dispOptions = "advanced"; //$NON-NLS-1$
        dispSave = "save"; //$NON-NLS-1$
        dispLoad = "load"; //$NON-NLS-1$
        dispNew = "new"; //$NON-NLS-1$
    }

    private static void initFrench() {
        dispTrue = "vrai"; //$NON-NLS-1$
        dispFalse = "faux"; //$NON-NLS-1$
        matchBegin = "Début"; //$NON-NLS-1$
        matchAny = "Quelque part"; //$NON-NLS-1$
        matchExact = "exact"; //$NON-NLS-1$
        dispCaseSensitive = "Majuscule et minuscule"; //$NON-NLS-1$
        dispKeepEmpty = "vide acceptée"; //$NON-NLS-1$
        dispReset = "annuler"; //$NON-NLS-1$
        matchPattern = "recoupement de type"; //$NON-NLS-1$
        dispOptions = "élargi"; //$NON-NLS-1$
        dispSave = "enregistrer"; //$NON-NLS-1$
        dispLoad = "charger"; //$NON-NLS-1$
        dispNew = "neuf"; //$NON-NLS-1$
    }

}
