/*
 * Ranks contacts against the digits typed on the keypad: the number containing the digits, or the
 * name spelled on the keypad (Latin and Hebrew letters as MainActivity.letters() shows them).
 */
package com.belvonia.gvisrael;

final class T9 {
    private static final String[] KEYS = {
            "", "", "abcאבג", "defדהו", "ghiזחט", "jklיכלך", "mnoמנסםן", "pqrsעפצףץ", "tuvקרש", "wxyzת" };

    private T9() {}

    /** The digits of what was typed; null gives "". */
    static String searchKey(String typed) {
        return typed == null ? "" : typed.replaceAll("\\D", "");
    }

    /** 0 for a run, the skipped name characters for an in-order match, MAX_VALUE for none. */
    static int score(String name, String number, String typed) {
        String key = searchKey(typed);
        if (searchKey(number).contains(key)) return 0;
        String pad = keypad(name);
        if (pad.contains(key)) return 0;
        int best = Integer.MAX_VALUE;
        for (int start = pad.indexOf(key.charAt(0)); start >= 0; start = pad.indexOf(key.charAt(0), start + 1)) {
            int k = 1, gaps = 0;
            for (int i = start + 1; i < pad.length() && k < key.length(); i++) {
                if (pad.charAt(i) == key.charAt(k)) k++;
                else gaps++;
            }
            if (k == key.length()) best = Math.min(best, gaps);
        }
        return best;
    }

    /** Each letter as its keypad digit; other characters stay as they are. */
    private static String keypad(String name) {
        StringBuilder b = new StringBuilder();
        String s = name == null ? "" : name.toLowerCase();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            char d = ch;
            for (int k = 2; k < KEYS.length; k++) if (KEYS[k].indexOf(ch) >= 0) d = (char) ('0' + k);
            b.append(d);
        }
        return b.toString();
    }
}
