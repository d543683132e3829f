/*
 * Keeps two lookup maps between ISO country codes and country names, with the names localized to
 * WistimApp.locale. Both maps are built in the static initializer and rebuilt by reloadCountries.
 * The getters return copies or sorted lists, so callers cannot change the shared maps.
 */
package ro.calmevan.wistim.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ro.calmevan.wistim.WistimApp;

public final class Countries {

    private static Map<String, String> names;
    /**
     * Reverse of names, from display name to code; if two codes share a display name, the code put
     * last wins.
     */
    private static Map<String, String> codes;

    static {
        initialize();
    }

    private Countries() {

    }

    public static Map<String, String> getNames() {
        return new HashMap<>(names);
    }

    public static Map<String, String> getCodes() {
        return new HashMap<>(codes);
    }

    public static List<String> getNamesList() {
        // Sorted by String natural order, not locale collation, so accented names can sort after
        // plain "Z".
        List<String> copy = new ArrayList<>(names.values());
        Collections.sort(copy);
        return copy;
    }

    public static List<String> getCodesList() {
        List<String> copy = new ArrayList<>(codes.values());
        Collections.sort(copy);
        return copy;
    }

    public static String getCountryName(String code) {
        // An unknown code returns null; keys are the upper-case two-letter codes from
        // Locale.getISOCountries, so "FR" matches but "fr" does not.
        if (names.containsKey(code)) {
            return names.get(code);
        }
        return null;
    }

    public static String getCountryCode(String country) {
        if (codes.containsKey(country)) {
            return codes.get(country);
        }
        return null;
    }

    /**
     * Reloads the countries list using the current app locale.
     */
    public static void reloadCountries() {
        initialize();
    }

    private static void initialize() {
        // New maps are built and assigned, so a reload drops every name from the previous locale.
        names = new HashMap<>();
        codes = new HashMap<>();

        String[] countryCodes = Locale.getISOCountries();
        for (String code : countryCodes) {
            Locale locale = new Locale("", code);
            String name = locale.getDisplayCountry(WistimApp.locale);
            names.put(code, name);
            codes.put(name, code);
        }
    }
}
