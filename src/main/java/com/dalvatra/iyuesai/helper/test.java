/*
 * Compares dotted numeric version strings one segment at a time and turns two of those comparisons
 * into a bit flag. __compareVersion asks __compare whether the base version is above the current
 * one, and only if not, whether the now version is. __compare walks both strings in step, using
 * __getValue to parse one dot-free segment and report where it stopped.
 */
package com.dalvatra.iyuesai.helper;

public class test {
    /**
     * Returns 1 when baseVersion compares above curVersion, otherwise 2 when nowVersion does,
     * otherwise 0. Because of the else-if, both bits are never set together; for example, cur
     * "1.2" with base "1.3" gives 1.
     */
    public static int __compareVersion(String curVersion, String nowVersion, String baseVersion) {
        int retCode = 0;
        if (__compare(baseVersion, curVersion) == 1) {
            retCode |= 1;
        } else if (__compare(nowVersion, curVersion) == 1) {
            retCode |= 2;
        }
        return retCode;
    }

    private static int __compare(String version1, String version2) {
        // A null or empty argument on either side is rejected before any parsing.
        if (version1 == null || version1.length() == 0 || version2 == null || version2.length() == 0) {
            throw new IllegalArgumentException("Invalid parameter!");
        }
        int index1 = 0;
        int index2 = 0;
        while (index1 < version1.length() && index2 < version2.length()) {
            int[] number1 = __getValue(version1, index1);
            int[] number2 = __getValue(version2, index2);
            if (number1[0] < number2[0]) {
                return -1;
            } else if (number1[0] > number2[0]) {
                return 1;
            } else {
                // Skips past the dot that ended each segment, so the next loop pass starts on the
                // following segment.
                index1 = number1[1] + 1;
                index2 = number2[1] + 1;
            }
        }
        if (index1 == version1.length() && index2 == version2.length()) {
            return 0;
        }
        // When one string still has segments left after the other has run out, the string with
        // segments left compares greater, so "1.2.0" against "1.2" returns 1.
        if (index1 < version1.length()) {
            return 1;
        } else {
            return -1;
        }
    }

    private static int[] __getValue(String version, int index) {
        int[] value_index = new int[2];
        StringBuilder sb = new StringBuilder();
        while (index < version.length() && version.charAt(index) != '.') {
            sb.append(version.charAt(index));
            index++;
        }
        // An empty segment, as in "1..2", or a non-digit character makes parseInt throw
        // NumberFormatException.
        value_index[0] = Integer.parseInt(sb.toString());
        // Position of the terminating dot, or the string length if the segment ran to the end.
        value_index[1] = index;
        return value_index;
    }

    /**
     * The regex splits on the ASCII and full-width comma, period, colon and semicolon, and on the
     * hyphen; '[' is not in the set, so it stays inside a piece.
     */
    public static void main(String[] args) {
        "sdf,dfg[ert.opp;pp".split("[,.\\-:;，。：；]");
    }
}
