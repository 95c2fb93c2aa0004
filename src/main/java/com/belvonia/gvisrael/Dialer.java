/*
 * Works out where a number goes for the active account (Local 03 through Google Voice, Google Voice
 * direct, or the SIM dialer) and hands the call or message to the app that does it.
 */
package com.belvonia.gvisrael;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class Dialer {
    static final String GV = "com.google.android.apps.googlevoice";

    /** The route of one number: what to show, what to dial (null when nothing), and whether by SIM. */
    static final class Plan {
        String desc;
        String tel;
        boolean sim;
    }

    private Dialer() {}

    static Plan preview(Context c, String raw) {
        int acc = Prefs.active(c);
        String clean = Normalize.clean(raw);
        String local = Normalize.israeliLocal(raw);
        Plan p = new Plan();
        if (Prefs.local03(c, acc) && local != null) {
            p.desc = "לוקאל 03 דרך Google Voice · " + Prefs.name(c, acc);
            p.tel = Prefs.access(c, acc) + (Prefs.pause(c, acc) == 2 ? ",," : ",") + local;
        } else if (Prefs.offMode(c, acc) == 1) {
            p.desc = "חייגן הסים (בלי Voice)";
            p.tel = clean;
            p.sim = true;
        } else {
            p.desc = "Google Voice ישיר · " + Prefs.name(c, acc);
            p.tel = intl(raw);
        }
        if (p.tel.isEmpty()) p.tel = null;
        return p;
    }

    /** Calls the number on the active account's route. */
    static void placeCall(Context c, String raw) {
        Plan p = preview(c, raw);
        if (p.tel == null) return;
        Intent i = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", p.tel, null));
        start(c, p.sim ? i : i.setPackage(GV), "לא ניתן להתקשר");
    }

    /** Calls a missed number back, the same way as a typed one. */
    static void callback(Context c, String clean) {
        placeCall(c, clean);
    }

    /** Opens a message to the number: in Google Voice, or the default SMS app on the SIM route. */
    static void sendSms(Context c, String raw) {
        boolean sim = preview(c, raw).sim;
        Intent i = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("smsto", sim ? Normalize.clean(raw) : intl(raw), null));
        start(c, sim ? i : i.setPackage(GV), "לא ניתן לפתוח הודעה");
    }

    /** Israeli numbers in +972 form, anything else cleaned. */
    private static String intl(String raw) {
        String local = Normalize.israeliLocal(raw);
        return local != null ? "+972" + local.substring(1) : Normalize.clean(raw);
    }

    private static void start(Context c, Intent i, String failure) {
        try {
            c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Toast.makeText(c, GV.equals(i.getPackage()) ? "Google Voice לא מותקן" : failure,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
