/*
 * Enumerates the four Chaster user roles and turns role strings into them, falling back to
 * UNSPECIFIED. key() supplies the lowercase form used in team names.
 */
package dev.ralnetix.prefix;

import java.util.Locale;

/**
 * The role of a Chaster user. Missing or unrecognised roles resolve to {@link #UNSPECIFIED}.
 */
public enum UserRole {

    KEYHOLDER,
    WEARER,
    SWITCH,
    UNSPECIFIED;

    /** Parse a Chaster role string, or {@code UNSPECIFIED} when it is missing or unrecognised. */
    public static UserRole parse(String value) {
        if (value == null) {
            return UNSPECIFIED;
        }
        try {
            // Trimming and upper-casing make " keyholder " and "Switch" parse; an empty string
            // makes valueOf throw, so it falls back to UNSPECIFIED.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Unknown roles fall back to UNSPECIFIED.
            return UNSPECIFIED;
        }
    }

    /** The lowercase key of this role (e.g. used in team names). */
    public String key() {
        // For example, SWITCH gives "switch".
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether this role can act as a keyholder: {@link #KEYHOLDER} or {@link #SWITCH}. */
    public boolean canKeyhold() {
        return this == KEYHOLDER || this == SWITCH;
    }
}
