/*
 * Converts text to title case: the first character, and each one after a delimiter, is
 * title-cased, while every other non-delimiter character is lower-cased and delimiters are copied
 * unchanged. toTitleCase uses whitespace as the delimiters, and toTitleCaseWithDelimiters takes a
 * caller's own set.
 */
package com.bramelia.android.textbook;

public class TitleCase {

    public static String toTitleCase(String str) {
        return toTitleCaseWithDelimiters(str, null);
    }

    /**
     * Null input returns null, and an empty string or an empty delimiter array returns the input
     * as is. Example: "hELLO wORLD" gives "Hello World".
     */
    public static String toTitleCaseWithDelimiters(String str, char[] delimiters) {

        if (str == null) {
            return null;
        }

        int strLen = str.length();
        if (strLen == 0 || (delimiters != null && delimiters.length == 0)) {
            return str;
        }

        StringBuffer stringBuffer = new StringBuffer(strLen);
        boolean capitalizeNext = true;

        for (int i = 0; i < strLen; i++) {
            char ch = str.charAt(i);

            if (isDelimiter(ch, delimiters)) {
                stringBuffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                stringBuffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                stringBuffer.append(Character.toLowerCase(ch));
            }
        }
        return stringBuffer.toString();
    }

    /**
     * A null array makes any whitespace a delimiter; otherwise only an exact match with one of the
     * given chars counts.
     */
    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

}
