/*
 * Stored settings, per Google Voice account slot (0-2), plus the speed dials, the recent and missed
 * call lists and the count of unseen missed calls, all in one SharedPreferences file. Lists are
 * JSON arrays of [number, name], newest first, kept to MAX_LIST entries.
 */
package com.belvonia.gvisrael;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

final class Prefs {
    /** Local 03 access numbers offered in settings, digits only; DEFAULT_ACCESS[0] is the default. */
    static final String[] DEFAULT_ACCESS = { "12125550100", "13105550100" };
    private static final int MAX_LIST = 50;

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("gvisrael", Context.MODE_PRIVATE);
    }

    static int active(Context c) { return sp(c).getInt("active", 0); }
    static void setActive(Context c, int acc) { sp(c).edit().putInt("active", acc).apply(); }

    static String name(Context c, int acc) { return sp(c).getString("name" + acc, "חשבון " + (acc + 1)); }
    static void setName(Context c, int acc, String v) { sp(c).edit().putString("name" + acc, v).apply(); }

    static String label(Context c, int acc) { return sp(c).getString("label" + acc, ""); }
    static void setLabel(Context c, int acc, String v) { sp(c).edit().putString("label" + acc, v).apply(); }

    static boolean local03(Context c, int acc) { return sp(c).getBoolean("local03_" + acc, false); }
    static void setLocal03(Context c, int acc, boolean on) { sp(c).edit().putBoolean("local03_" + acc, on).apply(); }

    /** 0 = Google Voice direct, 1 = the SIM dialer, when Local 03 is off. */
    static int offMode(Context c, int acc) { return sp(c).getInt("offMode" + acc, 0); }
    static void setOffMode(Context c, int acc, int mode) { sp(c).edit().putInt("offMode" + acc, mode).apply(); }

    static String access(Context c, int acc) { return sp(c).getString("access" + acc, DEFAULT_ACCESS[0]); }
    static void setAccess(Context c, int acc, String v) { sp(c).edit().putString("access" + acc, v).apply(); }

    /** Commas between the access number and the dialled number: 1 or 2. */
    static int pause(Context c, int acc) { return sp(c).getInt("pause" + acc, 1); }
    static void setPause(Context c, int acc, int commas) { sp(c).edit().putInt("pause" + acc, commas).apply(); }

    static boolean hasSpeedDial(Context c, int key) { return !sdNumber(c, key).isEmpty(); }
    static String sdNumber(Context c, int key) { return sp(c).getString("sdNumber" + key, ""); }
    static String sdName(Context c, int key) { return sp(c).getString("sdName" + key, ""); }
    static void setSpeedDial(Context c, int key, String number, String name) {
        sp(c).edit().putString("sdNumber" + key, number).putString("sdName" + key, name).apply();
    }
    static void clearSpeedDial(Context c, int key) {
        sp(c).edit().remove("sdNumber" + key).remove("sdName" + key).apply();
    }

    static List<String[]> recents(Context c) { return list(c, "recents"); }
    static List<String[]> missed(Context c) { return list(c, "missed"); }
    static void addRecent(Context c, String number, String name) { add(c, "recents", number, name); }

    /** Records a missed call and raises the unseen count shown on the recents tab. */
    static void addMissed(Context c, String number, String name) {
        add(c, "missed", number, name);
        sp(c).edit().putInt("missedUnseen", missedUnseen(c) + 1).apply();
    }

    static int missedUnseen(Context c) { return sp(c).getInt("missedUnseen", 0); }
    static void clearMissedUnseen(Context c) { sp(c).edit().putInt("missedUnseen", 0).apply(); }

    private static List<String[]> list(Context c, String key) {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp(c).getString(key, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONArray e = a.getJSONArray(i);
                out.add(new String[] { e.getString(0), e.getString(1) });
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static void add(Context c, String key, String number, String name) {
        List<String[]> old = list(c, key);
        JSONArray a = new JSONArray();
        a.put(new JSONArray().put(number).put(name == null ? "" : name));
        for (int i = 0; i < old.size() && a.length() < MAX_LIST; i++)
            a.put(new JSONArray().put(old.get(i)[0]).put(old.get(i)[1]));
        sp(c).edit().putString(key, a.toString()).apply();
    }
}
