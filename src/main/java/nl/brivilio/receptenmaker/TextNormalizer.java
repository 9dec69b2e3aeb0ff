package nl.brivilio.receptenmaker;

import java.text.Normalizer;

/**
 * Makes search text accent-insensitive: "Crème brûlée" and "creme brulee" compare equal after
 * lower-casing.
 */
public final class TextNormalizer {

    private TextNormalizer() {
    }

    public static String normalize(String text) {
        // NFD splits a letter from its accents, which are then dropped as combining marks.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
