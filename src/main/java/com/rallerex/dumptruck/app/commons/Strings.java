package com.rallerex.dumptruck.app.commons;

import java.util.Comparator;

/**
 * String helpers.
 */
public final class Strings {

    /**
     * Natural order: runs of the digits 0-9 are compared by their numeric value ("file2" before
     * "file10"), everything else character by character with only the ASCII letters A-Z folded to
     * lower case. Leading zeros do not count, so "a01" and "a1" compare equal. Both strings must
     * be non-null.
     */
    private static final Comparator<String> NATURAL_IGNORE_CASE_ASCII = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            int i1 = 0, i2 = 0;
            int len1 = s1.length(), len2 = s2.length();
            while (i1 < len1 && i2 < len2) {
                char c1 = s1.charAt(i1);
                char c2 = s2.charAt(i2);
                if (isDigit(c1) && isDigit(c2)) {
                    // Skip leading zeros, then the longer run is the bigger number; runs of the
                    // same length compare digit by digit. No parsing, so any length works.
                    while (i1 < len1 && s1.charAt(i1) == '0') i1++;
                    while (i2 < len2 && s2.charAt(i2) == '0') i2++;
                    int start1 = i1, start2 = i2;
                    while (i1 < len1 && isDigit(s1.charAt(i1))) i1++;
                    while (i2 < len2 && isDigit(s2.charAt(i2))) i2++;
                    int run1 = i1 - start1, run2 = i2 - start2;
                    if (run1 != run2) {
                        return run1 - run2;
                    }
                    for (int k = 0; k < run1; k++) {
                        int diff = s1.charAt(start1 + k) - s2.charAt(start2 + k);
                        if (diff != 0) {
                            return diff;
                        }
                    }
                } else {
                    int diff = toLowerAscii(c1) - toLowerAscii(c2);
                    if (diff != 0) {
                        return diff;
                    }
                    i1++;
                    i2++;
                }
            }
            // One string is a prefix of the other (in the above sense): the shorter rest is first.
            return (len1 - i1) - (len2 - i2);
        }
    };

    private Strings() {
    }

    /**
     * Returns the shared natural, ASCII case-insensitive comparator (see NATURAL_IGNORE_CASE_ASCII).
     */
    public static Comparator<String> getNaturalComparatorIgnoreCaseAscii() {
        return NATURAL_IGNORE_CASE_ASCII;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static char toLowerAscii(char c) {
        return (c >= 'A' && c <= 'Z') ? (char) (c + ('a' - 'A')) : c;
    }
}
