/*
 * Phone number cleaning: clean() keeps what a dialler can dial, israeliLocal() gives the Israeli
 * domestic form (0 + national number) or null for a number that is not Israeli.
 */
package com.belvonia.gvisrael;

final class Normalize {
    private Normalize() {}

    /** Digits, '*', '#' and one '+' before the first digit; null gives "". */
    static String clean(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        boolean digitSeen = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') { b.append(ch); digitSeen = true; }
            else if (ch == '*' || ch == '#') b.append(ch);
            else if (ch == '+' && !digitSeen && b.indexOf("+") < 0) b.append(ch);
        }
        return b.toString();
    }

    /** +972 / 00972 / 972 / 0 followed by an 8 or 9 digit national number gives "0" + it. */
    static String israeliLocal(String s) {
        String c = clean(s);
        String national;
        if (c.startsWith("+972")) national = c.substring(4);
        else if (c.startsWith("00972")) national = c.substring(5);
        else if (c.startsWith("972")) national = c.substring(3);
        else if (c.startsWith("0")) national = c.substring(1);
        else return null;
        return national.matches("[1-9]\\d{7,8}") ? "0" + national : null;
    }
}
