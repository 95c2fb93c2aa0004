/*
 * Builds a dialer whose whole interface is made in code, with a keypad, recents, contacts and
 * settings. One render() pass throws away the view tree and rebuilds it from the current tab, the
 * drafted number and stored preferences. Shared state lives in fields: `typed`, `tab`, the contact
 * list read from the contacts provider, and a callback number taken from incoming intents. The
 * order of calls matters: onCreate and onNewIntent queue a callback, and onResume then asks for
 * permissions, loads contacts, turns the callback into either a call-back or a keypad draft, and
 * renders. Calling, previews, T9 scoring, normalizing and storage are handed to Dialer, Prefs,
 * Normalize, T9, Contacts and Ui, and setting changes end in render() so the screen shows them.
 */
package com.belvonia.gvisrael;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Dialer screen: keypad, recents, contacts and settings.
 */
public class MainActivity extends Activity {

    /**
     * Request code for the runtime permission prompt. onRequestPermissionsResult never checks it
     * and reloads either way.
     */
    private static final int REQ = 100;
    /**
     * Request code for the system contact picker opened for a speed-dial key. onActivityResult
     * acts only on this code.
     */
    private static final int REQ_PICK = 200;

    /**
     * Tab ids compared against `tab`. The settings tab has no bottom-nav item; it is reached from
     * the gear, and while it shows, the keypad item is drawn as selected.
     */
    private static final int TAB_DIAL = 0;
    private static final int TAB_RECENTS = 1;
    private static final int TAB_CONTACTS = 2;
    private static final int TAB_SETTINGS = 3;

    /**
     * Current tab. It survives rotation because the activity keeps the field only while the same
     * instance lives, and onStop resets it to the keypad when the screen is really left.
     */
    private int tab = TAB_DIAL;
    /**
     * Set once a permission prompt has been shown, so later onResume calls in this instance do not
     * prompt again. It is not saved, so a recreated activity may ask once more.
     */
    private boolean asked;
    /**
     * Speed-dial key (1-9) waiting for the contact picker result, or -1 when none.
     * onActivityResult resets it whether the pick succeeded or not.
     */
    private int pendingSdKey = -1;

    // UI refs
    private EditText numberField;
    private EditText searchField;
    /**
     * Non-null only while the contacts tab is built. render() nulls it, and refreshResults returns
     * early when it is null.
     */
    private LinearLayout results;        // contact results container
    /**
     * Non-null only on the keypad tab. onNumberTyped skips suggestions when it is null.
     */
    private LinearLayout suggestBox;     // T9 dial-pad suggestions
    /**
     * Non-null only on the keypad tab, so the preview step is skipped on other tabs.
     */
    private TextView liveInfo;           // shows where/how the typed number will go
    /**
     * The speed-dial bottom sheet currently shown, or null. dismissSheet closes it and clears the
     * field.
     */
    private Dialog sheet;

    /**
     * Each row holds a trimmed name (possibly empty), a normalized display number, and "1" or "0"
     * for starred. The list stays empty when READ_CONTACTS is missing or the query fails.
     */
    private final List<String[]> contacts = new ArrayList<>(); // [name, display, fav(0/1)]
    /**
     * Kept equal to the number field by its TextWatcher and stored in the instance state. onStop
     * clears it when leaving, and dial() clears it after a call.
     */
    private String typed = "";   // survives rotation
    /**
     * Hidden (INVISIBLE, so it still takes its space) while the field is empty.
     */
    private TextView deleteBtn;  // ⌫ button, visible once something is typed

    /**
     * A fresh start reads a possible callback from the launching intent. A restore takes the draft
     * from the bundle instead and does not read the intent. No views are built here; the first
     * render happens in onResume.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (b == null) takeCallback(getIntent()); else typed = b.getString("typed", "");
    }

    /**
     * Saves the draft so a rotation keeps the digits already typed.
     */
    @Override protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putString("typed", typed);
    }

    /**
     * setIntent makes getIntent return the new intent. The queued callback is then handled by the
     * onResume that follows.
     */
    @Override protected void onNewIntent(Intent i) {   // may carry a callback request
        super.onNewIntent(i);
        setIntent(i);
        takeCallback(i);
    }

    // A "call this back" request from an intent queues the number here.
    private String pendingCallback;

    /**
     * Copies the extra into pendingCallback and removes it from the intent, so reading the same
     * intent again does not queue the number twice. An intent without the extra leaves any number
     * already queued unchanged.
     */
    private void takeCallback(Intent i) {
        if (i == null) return;
        String num = i.getStringExtra("callback_number");
        if (num != null) {
            pendingCallback = num;
            i.removeExtra("callback_number");   // don't re-handle it later
        }
    }

    /**
     * isChangingConfigurations tells a rotation apart from leaving. Only a real leave clears the
     * draft and tab, so the next onResume opens on an empty keypad.
     */
    @Override protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) {   // leaving the screen: start fresh next time
            typed = "";
            tab = TAB_DIAL;
        }
    }

    /**
     * Runs on every return to the screen. Contacts load only while the list is empty, so a user
     * with no phone contacts triggers a query on each resume.
     */
    @Override protected void onResume() {
        super.onResume();
        requestPerms();
        if (contacts.isEmpty()) loadContacts();
        // The callback is cleared before use so it is handled once. This happens before render()
        // so a drafted number shows on the first draw.
        if (pendingCallback != null) {          // place the queued callback for a missed call now
            String num = pendingCallback;
            pendingCallback = null;
            if (isMissed(num)) callBack(num);
            else {                              // any other number is drafted on the keypad
                // A number not among the missed calls is only drafted. The dial tab is forced so
                // the draft is visible, and render() then puts it into the field.
                typed = Normalize.clean(num);
                tab = TAB_DIAL;
            }
        }
        render();
    }

    /** True if this number is in the recorded missed calls. */
    private boolean isMissed(String number) {
        // Compares digit-only forms, so formatting differences such as dashes or spaces still
        // match. A number with no digits returns false instead of matching stored entries that
        // also have no digits. Missed entries keep the number at index 0.
        String d = digits(Normalize.clean(number));
        if (d.isEmpty()) return false;
        for (String[] e : Prefs.missed(this)) if (digits(e[0]).equals(d)) return true;
        return false;
    }

    /** Place a call-back and record it in the recents. */
    private void callBack(String number) {
        // Nothing happens when the cleaned number is empty. The recents name comes from the loaded
        // contacts first, and Contacts.nameByNumber is tried only when that finds nothing.
        String clean = Normalize.clean(number);
        if (clean.isEmpty()) return;
        Dialer.callback(this, clean);
        String nm = nameFor(clean);
        Prefs.addRecent(this, clean, nm.isEmpty() ? Contacts.nameByNumber(this, clean) : nm);
    }

    /**
     * Reloads whatever was granted or denied, because loadContacts checks READ_CONTACTS itself.
     * The re-render then swaps the permission hint for favorites or results.
     */
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] g) {
        loadContacts();   // re-fetch so the new READ_CONTACTS grant is honored
        render();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All five conditions must hold: the picker code, a confirmed result, a data intent with a
        // URI, and a pending key of 1 or more. Otherwise nothing is saved.
        if (requestCode == REQ_PICK && resultCode == RESULT_OK && data != null
                && data.getData() != null && pendingSdKey >= 1) {
            String[] p = readPickedContact(data.getData());
            if (p != null) {
                // p[1] is the normalized number and p[0] the name, matching the order
                // readPickedContact returns.
                Prefs.setSpeedDial(this, pendingSdKey, p[1], p[0]);
                toast("חיוג מהיר נשמר למקש " + pendingSdKey);
            }
        }
        // Cleared even on cancel, so a later picker result cannot be saved to a stale key.
        pendingSdKey = -1;
        render();
    }

    /** Reads [displayName, number] for a contact URI picked via the system dialog. */
    private String[] readPickedContact(Uri uri) {
        // Reads only the first row. The name is trimmed, or "" if null, and the number goes
        // through normForDisplay. It returns null for an empty cursor, a missing number or any
        // exception, and the cursor is closed in every case.
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
            if (c != null && c.moveToFirst()) {
                String nm = c.getString(0) == null ? "" : c.getString(0).trim();
                String num = c.getString(1);
                if (num != null && !num.isEmpty()) return new String[] { nm, normForDisplay(num) };
            }
        } catch (Throwable ignore) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /** Asks once for contacts, calling and (API 33+) notification permissions. */
    private void requestPerms() {
        // Only missing permissions are requested. `asked` is set only when something was
        // requested, so if everything is already granted the check simply runs again on the next
        // resume.
        if (asked) return;
        List<String> need = new ArrayList<>();
        if (!granted(Manifest.permission.READ_CONTACTS)) need.add(Manifest.permission.READ_CONTACTS);
        if (!granted(Manifest.permission.CALL_PHONE)) need.add(Manifest.permission.CALL_PHONE);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not requested on
        // older releases.
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS))
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!need.isEmpty()) {
            asked = true;
            requestPermissions(need.toArray(new String[0]), REQ);
        }
    }

    private boolean granted(String p) {
        // Returns true only for PERMISSION_GRANTED; denied or never asked both count as false.
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------- Main render ----------------

    private void render() {
        // View references are nulled first so that handlers and watchers see null for any view not
        // rebuilt on this tab and skip their work.
        searchField = null; results = null; numberField = null;
        suggestBox = null; liveInfo = null; deleteBtn = null;  // views are rebuilt below

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.SCREENBG);
        root.addView(topBar());

        if (tab == TAB_DIAL) {
            // The keypad screen takes weight 1 itself. The other tabs go into a ScrollView with
            // height 0 and weight 1, so the top bar and bottom nav stay pinned and only the middle
            // scrolls.
            root.addView(dialScreen());   // fixed height (no scroll), keypad fills remaining space
        } else {
            ScrollView sc = new ScrollView(this);
            sc.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            sc.setFillViewport(true);
            LinearLayout content = Ui.col(this);
            int p = Ui.dp(this, 10);
            content.setPadding(p, p, p, p);
            if (tab == TAB_RECENTS) buildRecents(content);
            else if (tab == TAB_CONTACTS) buildContacts(content);
            else buildSettings(content);
            sc.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            sc.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            root.addView(sc);
        }

        root.addView(bottomNav());
        // Replaces the whole view tree. On the keypad, the draft comes back from `typed` in
        // dialScreen.
        setContentView(root);
    }

    // ---- Top bar: always-visible "Local 03" toggle + settings ----

    private View topBar() {
        // The active account and its flag are read once per render. The click handler flips the
        // captured value and re-renders, so the label and colors always come from stored state.
        final int acc = Prefs.active(this);
        final boolean on = Prefs.local03(this, acc);

        LinearLayout bar = Ui.rowH(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(this, 8);
        bar.setPadding(p, p, p, Ui.dp(this, 4));

        TextView toggle = Ui.button(this,
                (on ? "●  " : "○  ") + "לוקאל 03 · " + Prefs.name(this, acc),
                14, on ? Ui.GREEN2 : Ui.CARD, on ? Ui.YELLOW : Ui.GREY,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    Prefs.setLocal03(MainActivity.this, acc, !on);
                    render();
                }});
        toggle.setSingleLine(true);
        // Width 0 with weight 1 makes the toggle take the space the gear does not use.
        toggle.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView gear = Ui.circle(this, "⚙", 19, 42, Ui.CARD, Ui.MUTE,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // Settings has no bottom-nav entry, so this gear is the only way to reach it.
                    tab = TAB_SETTINGS;
                    render();
                }});

        bar.addView(toggle);
        bar.addView(gear);
        return bar;
    }

    // ---------------- Dial screen ----------------

    private View dialScreen() {
        LinearLayout wrap = Ui.col(this);
        // Height 0 with weight 1 stretches the keypad screen between the top bar and the bottom
        // nav.
        wrap.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        int p = Ui.dp(this, 10);
        wrap.setPadding(p, 0, p, Ui.dp(this, 4));

        // Number field, kept LTR and fed by the built-in keypad.
        LinearLayout field = Ui.rowH(this);
        // Forced left-to-right so digits and the delete key keep their order inside the
        // right-to-left layout.
        field.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        field.setGravity(Gravity.CENTER_VERTICAL);
        numberField = new EditText(this);
        numberField.setTextColor(Ui.WHITE);
        numberField.setTextSize(32);
        numberField.setGravity(Gravity.CENTER);
        numberField.setTextDirection(View.TEXT_DIRECTION_LTR);
        numberField.setBackgroundColor(Color.TRANSPARENT);
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        // The soft keyboard never opens, so input comes only from the on-screen keys, while the
        // phone input type keeps the field numeric.
        numberField.setShowSoftInputOnFocus(false);             // keep the built-in keypad
        numberField.setSingleLine(true);
        numberField.setHint("");
        numberField.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Fires for every change, including setText during restore, backspace, long-press clear
        // and the reset after a call, so `typed`, the delete key, the preview and the suggestions
        // stay in step with the field.
        numberField.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                typed = s.toString();
                onNumberTyped(typed);
            }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        // Delete the last character (visible only once something's been typed). Long-press clears all.
        deleteBtn = Ui.circle(this, "⌫", 20, 48, Ui.SCREENBG, Ui.MUTE, new View.OnClickListener() {
            @Override public void onClick(View v) { backspace(); }
        });
        deleteBtn.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
            // Setting "" goes through the watcher, which then hides this key and shows the idle
            // hint.
            numberField.setText(""); return true; }});
        field.addView(numberField);
        field.addView(deleteBtn);
        field.setLayoutParams(Ui.stacked(this, 6));
        wrap.addView(field);

        // Live info: where/how this number will be dialed
        liveInfo = Ui.label(this, "", 13, Ui.CYAN, false);
        liveInfo.setGravity(Gravity.CENTER);
        // Two minimum lines keep the height the same between the one-line idle hint and the
        // two-line preview, so the keypad below does not jump.
        liveInfo.setMinLines(2);
        liveInfo.setLayoutParams(Ui.stacked(this, 0));
        wrap.addView(liveInfo);

        // T9 suggestions (compact, shown once digits are typed)
        suggestBox = Ui.col(this);
        wrap.addView(suggestBox, Ui.stacked(this, 2));

        // Keypad (4 rows) — equal rows that fill all remaining height
        LinearLayout pad = Ui.col(this);
        pad.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Each of the four rows gets weight 1, and each key has width 0 and weight 1, so the keys
        // form an even grid filling the space left over.
        pad.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        String[][] keys = {
                {"1","2","3"},
                {"4","5","6"},
                {"7","8","9"},
                {"*","0","#"}
        };
        for (String[] r : keys) {
            LinearLayout row = Ui.rowH(this);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            row.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            for (final String k : r) {
                // A tap appends the key's symbol, and the long-press handler comes from
                // longPressFor, which gives none for "*" and "#".
                View b = Ui.dialKey(this, k, letters(k),
                        new View.OnClickListener() { @Override public void onClick(View v) { append(k); }},
                        longPressFor(k));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
                int m = Ui.dp(this, 2);
                lp.setMargins(m, m, m, m);
                b.setLayoutParams(lp);
                row.addView(b);
            }
            pad.addView(row);
        }
        wrap.addView(pad);

        // Call + SMS
        LinearLayout callRow = Ui.rowH(this);
        callRow.setGravity(Gravity.CENTER);
        TextView smsBtn = Ui.circle(this, "✉", 22, 58, Ui.SMSBTN, Ui.WHITE,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // Both buttons read the field at click time, not when the screen was built.
                    sms(numberField.getText().toString()); }});
        TextView call = Ui.circle(this, "📞", 26, 72, Ui.CALLBTN, Ui.WHITE,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    dial(numberField.getText().toString()); }});
        callRow.addView(smsBtn);
        callRow.addView(call);
        callRow.setLayoutParams(Ui.stacked(this, 2));
        wrap.addView(callRow);

        // Restore drafted digits after (re)creation, cursor at the end.
        if (typed == null || typed.isEmpty()) onNumberTyped("");  // show the idle hint
        else {
            numberField.setText(typed);
            numberField.setSelection(numberField.getText().length());
        }

        return wrap;
    }

    /** Long-press a key: 0 -> "+" (international), 1-9 -> speed dial. */
    private View.OnLongClickListener longPressFor(final String key) {
        // Returning true consumes the long press, so the key's ordinary tap does not also append
        // "0" after the "+".
        if (key.equals("0")) return new View.OnLongClickListener() {
            public boolean onLongClick(View v) { numberField.append("+"); return true; }
        };
        // Digits 1-9 parse to the speed-dial key number. Any other key falls through to null.
        if (key.matches("[1-9]")) return new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                onSpeedDialKey(Integer.parseInt(key)); return true; }
        };
        return null;
    }

    /**
     * Sub-label under each key; "1", "*" and "#" get "".
     */
    private static String letters(String k) {
        switch (k) {
            case "2": return "ABC אבג";
            case "3": return "DEF דהו";
            case "4": return "GHI זחט";
            case "5": return "JKL יכל";
            case "6": return "MNO מנס";
            case "7": return "PQRS עפצ";
            case "8": return "TUV קרש";
            case "9": return "WXYZ ת";
            case "0": return "+";
            default: return "";
        }
    }

    /** Runs whenever the number field changes — from typing OR programmatic set. */
    private void onNumberTyped(String s) {
        // ⌫ only matters once there's something to delete
        if (deleteBtn != null) deleteBtn.setVisibility((s == null || s.isEmpty()) ? View.INVISIBLE : View.VISIBLE);

        // Live "where this will go" preview, from the raw digits you typed.
        if (liveInfo != null) {
            // The preview shows only when the cleaned text is non-empty, but Dialer.preview gets
            // the raw text. The second line appears only when the plan has a tel value, and p.sim
            // picks the text color.
            if (s != null && !Normalize.clean(s).isEmpty()) {
                Dialer.Plan p = Dialer.preview(this, s);
                liveInfo.setText("↪ " + p.desc + (p.tel != null ? "\n" + Ui.ltr(p.tel) : ""));
                liveInfo.setTextColor(p.sim ? Ui.ORANGE : Ui.CYAN);
            } else {
                // Idle hint shown when nothing dialable is typed.
                liveInfo.setText("Google Voice ← ישראל");
                liveInfo.setTextColor(Ui.MUTE);
            }
        }

        // T9 suggestions under the number
        if (suggestBox == null) return;
        // Suggestions are rebuilt from scratch on each change, with at most three rows.
        suggestBox.removeAllViews();
        List<String[]> sug = t9Matches(s, 3);
        for (final String[] c : sug) suggestBox.addView(compactRow(c[0], c[1]));
    }

    /** Top contacts for the current typed digits, ranked by T9 score (lowest first). */
    private List<String[]> t9Matches(String typed, int max) {
        // An empty T9 search key, for example from empty input, gives no suggestions.
        // Integer.MAX_VALUE from T9.score means no match, so that contact is dropped.
        List<String[]> out = new ArrayList<>();
        if (T9.searchKey(typed).isEmpty()) return out;
        List<Object[]> scored = new ArrayList<>();
        for (String[] c : contacts) {
            int gaps = T9.score(c[0], c[1], typed);
            if (gaps != Integer.MAX_VALUE) scored.add(new Object[] { gaps, c });
        }
        // Lower scores sort first, and Collections.sort is stable, so equal scores keep the load
        // order (by display name). Example: scores A=2, B=0, C=MAX give B then A, with C left out.
        Collections.sort(scored, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Integer.compare((int) a[0], (int) b[0]);   // best match first
            }
        });
        // Stops at `max` or when the scored list runs out, whichever comes first. The parameter
        // `typed` hides the field of the same name.
        for (int i = 0; i < scored.size() && out.size() < max; i++) out.add((String[]) scored.get(i)[1]);
        return out;
    }

    /** A compact single-line suggestion row: name (if any) and number. */
    private View compactRow(String name, String number) {
        // The name and three spaces appear only when a name exists. A tap dials the number shown.
        TextView row = Ui.label(this,
                (name != null && !name.isEmpty() ? name + "   " : "") + Ui.ltr(number),
                16, Ui.WHITE, false);
        row.setSingleLine(true);
        row.setBackground(Ui.box(this, Ui.CARD, 0, Ui.LINE));
        row.setClickable(true);
        int p = Ui.dp(this, 12);
        int py = Ui.dp(this, 9);
        row.setPadding(p, py, p, py);
        row.setLayoutParams(Ui.stacked(this, 3));
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dial(number); }});
        return row;
    }

    // ---------------- Recents ----------------

    private void buildRecents(LinearLayout parent) {
        // The warning and settings button appear only while notification access is off; the missed
        // and recent lists follow either way.
        if (!notificationAccess()) {
            parent.addView(Ui.label(this, "⚠ גישה להתראות לא מאושרת", 17, 0xFFFF5252, true));
            parent.addView(Ui.label(this,
                    "כדי לקלוט שיחות שלא נענו מ-Google Voice, אשרו גישה להתראות.", 14, Ui.MUTE, false));
            TextView btn = Ui.button(this, "פתח הגדרות גישה להתראות", 16, Ui.GREEN, Ui.YELLOW,
                    new View.OnClickListener() { @Override public void onClick(View v) {
                        openNotificationAccess(); }});
            btn.setLayoutParams(Ui.stacked(this, 8));
            parent.addView(btn);
        }
        List<String[]> missed = Prefs.missed(this);
        parent.addView(Ui.label(this, "שיחות שלא נענו", 18, Ui.YELLOW, true));
        if (missed.isEmpty()) parent.addView(Ui.label(this, "אין שיחות שלא נענו.", 14, Ui.MUTE, false));
        // Stored entries keep the number at index 0 and the name at index 1, so they are passed in
        // swapped order to match callLogRow's parameters.
        for (String[] e : missed) parent.addView(callLogRow(e[1], e[0], true));

        List<String[]> rec = Prefs.recents(this);
        parent.addView(Ui.label(this, "שיחות אחרונות", 18, Ui.YELLOW, true));
        if (rec.isEmpty()) parent.addView(Ui.label(this, "אין שיחות אחרונות.", 14, Ui.MUTE, false));
        for (String[] e : rec) parent.addView(callLogRow(e[1], e[0], false));
    }

    private View callLogRow(String name, String number, boolean missed) {
        // A stored empty name is filled from the loaded contacts, and stays "" when none matches.
        String nm = (name == null || name.isEmpty()) ? nameFor(number) : name;
        TextView row = Ui.label(this,
                (missed ? "✖ " : "") + (!nm.isEmpty() ? nm + "   " : "") + Ui.ltr(number),
                18, missed ? 0xFFFF8A80 : Ui.WHITE, false);
        row.setBackground(Ui.box(this, Ui.CARD, 0, Ui.LINE));
        row.setClickable(true);
        int p = Ui.dp(this, 12);
        int py = Ui.dp(this, 12);
        row.setPadding(p, py, p, py);
        row.setMinHeight(Ui.dp(this, 50));
        row.setLayoutParams(Ui.stacked(this, 5));
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // A missed row places a call-back, which also records it in the recents, while an
            // ordinary row uses the normal dial path.
            if (missed) callBack(number);   // missed → place a call-back
            else dial(number);              // ordinary recent → normal dial
        }});
        return row;
    }

    // ---------------- Contacts ----------------

    private void buildContacts(LinearLayout parent) {
        searchField = new EditText(this);
        searchField.setHint("חיפוש איש קשר או מספר");
        searchField.setTextColor(Ui.WHITE);
        searchField.setHintTextColor(Ui.MUTE);
        searchField.setTextSize(20);
        searchField.setTextDirection(View.TEXT_DIRECTION_RTL);
        searchField.setBackground(Ui.box(this, Ui.CARD, 1, Ui.GREY));
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        int p = Ui.dp(this, 10);
        searchField.setPadding(p, p, p, p);
        searchField.setLayoutParams(Ui.stacked(this, 4));
        // Every keystroke re-filters the list; the initial refreshResults("") below fills it
        // before any typing.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                refreshResults(s.toString()); }
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        parent.addView(searchField);

        results = Ui.col(this);
        parent.addView(results);
        refreshResults("");
    }

    /**
     * Returns at once when the contacts tab is not built. The query is trimmed, so whitespace
     * alone counts as empty.
     */
    private void refreshResults(String q) {
        if (results == null) return;
        results.removeAllViews();
        q = (q == null) ? "" : q.trim();
        // Empty query: up to 20 starred contacts, or a hint when there are none. The hint text
        // depends on whether READ_CONTACTS is granted.
        if (q.isEmpty()) {
            // Show favorites only when not searching
            List<String[]> fav = new ArrayList<>();
            for (String[] c : contacts) if ("1".equals(c[2])) fav.add(c);
            if (!fav.isEmpty()) {
                results.addView(Ui.label(this, "מועדפים", 16, Ui.YELLOW, true));
                int n = 0;
                for (String[] c : fav) { results.addView(contactRow(c[0], c[1])); if (++n >= 20) break; }
            }
            if (fav.isEmpty()) {
                if (granted(Manifest.permission.READ_CONTACTS))
                    results.addView(Ui.label(this, "הקלידו לחיפוש באנשי הקשר.", 14, Ui.MUTE, false));
                else
                    results.addView(Ui.label(this, "לאישור גישה לאנשי הקשר פתחו שוב את האפליקציה.", 14, Ui.MUTE, false));
            }
            return;
        }
        // A contact matches when its name contains the query, ignoring case, or its number's
        // digits contain the query's digits. Example: "Dan" has no digits, so only names match;
        // "054 1" gives "0541" and matches numbers whose digits contain it. Output stops at 60
        // rows.
        String qd = digits(q);
        String ql = q.toLowerCase();
        int n = 0;
        for (String[] c : contacts) {
            boolean hit = (!c[0].isEmpty() && c[0].toLowerCase().contains(ql))
                    || (!qd.isEmpty() && digits(c[1]).contains(qd));
            if (!hit) continue;
            results.addView(contactRow(c[0], c[1]));
            if (++n >= 60) break;
        }
        if (n == 0)
            results.addView(Ui.label(this, "אין תוצאות.", 14, Ui.MUTE, false));
    }

    /**
     * Same shape as the suggestion row but larger; a tap dials the number.
     */
    private View contactRow(String name, String number) {
        TextView row = Ui.label(this,
                (name != null && !name.isEmpty() ? name + "   " : "") + Ui.ltr(number),
                19, Ui.WHITE, false);
        row.setBackground(Ui.box(this, Ui.CARD, 0, Ui.LINE));
        row.setClickable(true);
        int p = Ui.dp(this, 12);
        int py = Ui.dp(this, 12);
        row.setPadding(p, py, p, py);
        row.setMinHeight(Ui.dp(this, 52));
        row.setLayoutParams(Ui.stacked(this, 5));
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dial(number); }});
        return row;
    }

    // ---------------- Settings ----------------

    private void buildSettings(LinearLayout parent) {
        // Index of the active account. Every per-account setting below reads and writes through
        // it.
        final int a = Prefs.active(this);

        parent.addView(Ui.label(this, "הגדרות", 20, Ui.CYAN, true));

        // 3 account slots (switchable + editable name/label)
        parent.addView(Ui.label(this, "חשבונות Google Voice", 17, Ui.CYAN, true));
        LinearLayout accRow = Ui.rowH(this);
        // Three account slots. A tap makes a slot active and re-renders, a long press opens its
        // edit dialog, and the label line appears only when one is stored.
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            boolean active = (i == a);
            TextView s = Ui.button(this, Prefs.name(this, i)
                    + (Prefs.label(this, i).isEmpty() ? "" : "\n" + Ui.ltr(Prefs.label(this, i))),
                    14, active ? Ui.GREEN2 : Ui.CARD, active ? Ui.YELLOW : Ui.GREY,
                    new View.OnClickListener() { @Override public void onClick(View v) {
                        Prefs.setActive(MainActivity.this, idx); render(); }});
            s.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
                editAccount(idx); return true; }});
            s.setLayoutParams(Ui.lp(this, 0, WRAP_CONTENT, 1, 3));
            accRow.addView(s);
        }
        parent.addView(accRow);
        parent.addView(Ui.label(this, "לחיצה ארוכה על חשבון לעריכת שם ומספר", 13, Ui.MUTE, false));

        // Open the Google Voice app, or its Messages page.
        LinearLayout voiceRow = Ui.rowH(this);
        TextView open = Ui.button(this, "החלף חשבון ב-Voice", 15, Ui.BLUE, Ui.GREY,
                new View.OnClickListener() { @Override public void onClick(View v) { openGv(); }});
        TextView msgs = Ui.button(this, "הודעות Voice", 15, Ui.BLUE, Ui.GREY,
                new View.OnClickListener() { @Override public void onClick(View v) { openGvMessages(); }});
        // Both buttons get weight 1 so they share the row evenly.
        open.setLayoutParams(Ui.lp(this, 0, WRAP_CONTENT, 1, 3));
        msgs.setLayoutParams(Ui.lp(this, 0, WRAP_CONTENT, 1, 3));
        voiceRow.addView(open);
        voiceRow.addView(msgs);
        voiceRow.setLayoutParams(Ui.stacked(this, 6));
        parent.addView(voiceRow);

        // Dial route when Local 03 is off
        parent.addView(Ui.label(this, "כשלוקאל 03 כבוי, דרך החיוג:", 16, Ui.MUTE, false));
        // Stored route mode 0 or 1 for this account; the matching choice is drawn as selected.
        int off = Prefs.offMode(this, a);
        parent.addView(choice("Google Voice ישיר (+972)", off == 0,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    Prefs.setOffMode(MainActivity.this, a, 0); render(); }}));
        parent.addView(choice("חייגן הסים הרגיל (בלי Voice)", off == 1,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    Prefs.setOffMode(MainActivity.this, a, 1); render(); }}));

        // Access number for this account
        parent.addView(Ui.label(this, "מספר גישה ללוקאל 03:", 16, Ui.MUTE, false));
        final String access = Prefs.access(this, a);
        LinearLayout accessRow = Ui.rowH(this);
        // One button per default access number; the one equal to the stored value is highlighted.
        for (final String num : Prefs.DEFAULT_ACCESS) {
            boolean sel = num.equals(access);
            TextView b = Ui.button(this, Ui.ltr(num), 14, sel ? Ui.GREEN2 : Ui.CARD,
                    sel ? Ui.YELLOW : Ui.GREY, new View.OnClickListener() { @Override public void onClick(View v) {
                        Prefs.setAccess(MainActivity.this, a, num); render(); }});
            b.setSingleLine(true);
            b.setTextDirection(View.TEXT_DIRECTION_LTR);
            int bp = Ui.dp(this, 3), bpy = Ui.dp(this, 10);
            b.setPadding(bp, bpy, bp, bpy);
            b.setLayoutParams(Ui.lp(this, 0, WRAP_CONTENT, 1, 2));
            accessRow.addView(b);
        }
        parent.addView(accessRow);
        // Custom (any number)
        boolean custom = true;
        // Custom means the stored value equals none of the defaults, and then the button shows
        // that value and offers editing.
        for (String d : Prefs.DEFAULT_ACCESS) if (d.equals(access)) custom = false;
        TextView cb = Ui.button(this, custom ? "מותאם: " + Ui.ltr(access) + "  (עריכה)" : "הקלדת מספר גישה ידני",
                15, custom ? Ui.GREEN2 : Ui.CARD, custom ? Ui.YELLOW : Ui.GREY,
                new View.OnClickListener() { @Override public void onClick(View v) { editAccess(a); }});
        cb.setLayoutParams(Ui.stacked(this, 4));
        parent.addView(cb);

        // Pause mode (one or two commas)
        int pause = Prefs.pause(this, a);
        LinearLayout prow = Ui.rowH(this);
        TextView p1 = Ui.button(this, "פסיק אחד · 2ש׳", 14, pause == 1 ? Ui.GREEN2 : Ui.CARD,
                pause == 1 ? Ui.YELLOW : Ui.GREY, new View.OnClickListener() { @Override public void onClick(View v) {
                    Prefs.setPause(MainActivity.this, a, 1); render(); }});
        TextView p2 = Ui.button(this, "שני פסיקים · 4ש׳", 14, pause == 2 ? Ui.GREEN2 : Ui.CARD,
                pause == 2 ? Ui.YELLOW : Ui.GREY, new View.OnClickListener() { @Override public void onClick(View v) {
                    Prefs.setPause(MainActivity.this, a, 2); render(); }});
        p1.setLayoutParams(Ui.lp(this, 0, WRAP_CONTENT, 1, 3));
        p2.setLayoutParams(Ui.lp(this, 0, WRAP_CONTENT, 1, 3));
        prow.addView(p1); prow.addView(p2);
        prow.setLayoutParams(Ui.stacked(this, 4));
        parent.addView(prow);

        // Speed dial (1-9)
        parent.addView(Ui.label(this, "חיוג מהיר (לחיצה ארוכה על מקש 1-9 בלוח החיוג)", 17, Ui.CYAN, true));
        for (int k = 1; k <= 9; k++) {
            final int key = k;
            // An assigned key shows the optional name and the number; an empty key shows a
            // placeholder. A tap opens the same sheet a long press on the keypad would open for an
            // empty key.
            String sub = Prefs.hasSpeedDial(this, k) ? (Prefs.sdName(this, k).isEmpty() ? "" : Prefs.sdName(this, k) + "  ")
                    + Ui.ltr(Prefs.sdNumber(this, k)) : "ריק";
            TextView sd = Ui.button(this, "מקש " + k + ":  " + sub, 15,
                    Prefs.hasSpeedDial(this, k) ? Ui.GREEN2 : Ui.CARD,
                    Prefs.hasSpeedDial(this, k) ? Ui.YELLOW : Ui.GREY,
                    new View.OnClickListener() { @Override public void onClick(View v) { openSpeedDialSheet(key); }});
            sd.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            sd.setLayoutParams(Ui.stacked(this, 4));
            parent.addView(sd);
        }

        // Notification access (to capture missed Google Voice calls)
        parent.addView(Ui.label(this, "גישה להתראות (לקליטת שיחות שלא נענו): "
                        + (notificationAccess() ? "מאושרת ✔" : "לא מאושרת"),
                15, notificationAccess() ? Ui.GREEN : Ui.ORANGE, true));
        // Opens the listener settings so access can be granted; the status label above reflects it
        // on the next render.
        TextView nb = Ui.button(this, "פתח הגדרות גישה להתראות", 15, Ui.CARD, Ui.GREY,
                new View.OnClickListener() { @Override public void onClick(View v) { openNotificationAccess(); }});
        nb.setLayoutParams(Ui.stacked(this, 4));
        parent.addView(nb);
    }

    private TextView choice(String txt, boolean on, View.OnClickListener l) {
        // Radio-style row: the marker and colors follow `on`, and the click listener is supplied
        // by the caller.
        TextView b = Ui.button(this, (on ? "◉  " : "○  ") + txt, 17, on ? Ui.GREEN2 : Ui.CARD,
                on ? Ui.YELLOW : Ui.GREY, l);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setLayoutParams(Ui.stacked(this, 5));
        return b;
    }

    /**
     * Only three items: settings has no entry, and only the recents item carries a count, the
     * number of unseen missed calls.
     */
    private View bottomNav() {
        LinearLayout nav = Ui.rowH(this);
        nav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        nav.setBackgroundColor(Ui.NAVBG);
        nav.addView(navItem("לוח מקשים", TAB_DIAL, 0));
        nav.addView(navItem("אחרונים", TAB_RECENTS, Prefs.missedUnseen(this)));
        nav.addView(navItem("אנשי קשר", TAB_CONTACTS, 0));
        nav.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return nav;
    }

    private View navItem(String txt, final int t, int badge) {
        // Settings shares the keypad item's highlight, since it has no item of its own.
        boolean sel = (tab == t) || (t == TAB_DIAL && tab == TAB_SETTINGS);
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER);
        col.setClickable(true);
        col.setFocusable(true);
        int p = Ui.dp(this, 10);
        col.setPadding(0, p, 0, p);
        TextView tv = Ui.label(this, txt, 14, sel ? Ui.NAVSEL : Ui.NAVOFF, sel);
        tv.setGravity(Gravity.CENTER);
        // unseen-missed badge on the Recents tab
        if (badge > 0) {
            String b = " " + badge + " ";
            SpannableString ss = new SpannableString(txt + "  " + b);
            int start = ss.length() - b.length();
            ss.setSpan(new BackgroundColorSpan(0xFFD50000), start, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Ui.WHITE), start, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(ss);
        }
        tv.setGravity(Gravity.CENTER);
        col.addView(tv);
        col.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            tab = t;
            // Opening recents resets the unseen count before render(), so the badge is gone on the
            // new draw.
            if (t == TAB_RECENTS) Prefs.clearMissedUnseen(MainActivity.this);
            render();
        }});
        col.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return col;
    }

    // ---------------- Speed-dial bottom sheet ----------------

    private void onSpeedDialKey(int key) {
        // An assigned key dials at once; an empty key opens the sheet to set it up.
        if (Prefs.hasSpeedDial(this, key)) dial(Prefs.sdNumber(this, key));
        else openSpeedDialSheet(key);
    }

    private void openSpeedDialSheet(final int key) {
        LinearLayout sh = Ui.col(this);
        sh.setBackground(sheetBg());
        int p = Ui.dp(this, 16);
        sh.setPadding(p, p, p, p);
        sh.addView(Ui.label(this, "חיוג מהיר · מקש " + key, 19, Ui.CYAN, true));

        // An assigned key offers dial, edit and remove; an empty key offers typing or picking.
        // Each action dismisses the sheet before acting, so a new dialog never opens on top of it.
        if (Prefs.hasSpeedDial(this, key)) {
            final String sn = Prefs.sdNumber(this, key);
            final String snm = Prefs.sdName(this, key);
            sh.addView(Ui.label(this, (snm.isEmpty() ? "" : snm + "   ") + Ui.ltr(sn),
                    18, Ui.WHITE, true));
            sh.addView(sheetBtn("חייג עכשיו", Ui.GREEN, new Runnable() { public void run() {
                dismissSheet(); dial(sn); }}));
            sh.addView(sheetBtn("עריכת מספר ושם", Ui.CARD, new Runnable() { public void run() {
                dismissSheet(); typeSpeedDialDialog(key, sn, snm); }}));
            sh.addView(sheetBtn("הסרת החיוג המהיר", Ui.CARD, new Runnable() { public void run() {
                // The key is cleared before render() so the settings list shows it as empty.
                Prefs.clearSpeedDial(MainActivity.this, key); dismissSheet(); render(); }}));
        } else {
            sh.addView(Ui.label(this, "המקש פנוי. בחרו כיצד להגדיר:", 15, Ui.MUTE, false));
            sh.addView(sheetBtn("הקלדת מספר ושם ידנית", Ui.GREEN, new Runnable() { public void run() {
                dismissSheet(); typeSpeedDialDialog(key, "", ""); }}));
            sh.addView(sheetBtn("בחירה מאנשי הקשר", Ui.CARD, new Runnable() { public void run() {
                dismissSheet(); pickContactForSpeedDial(key); }}));
        }
        sh.addView(sheetBtn("ביטול", Ui.CARD, new Runnable() { public void run() { dismissSheet(); }}));

        sheet = new Dialog(this);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet.setContentView(sh);
        Window w = sheet.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded sheetBg show, and bottom gravity
            // with full width makes the dialog sit like a bottom sheet.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(MATCH_PARENT, WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
        }
        sheet.show();
    }

    private GradientDrawable sheetBg() {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Ui.CARD);
        float r = Ui.dp(this, 20);
        // setCornerRadii takes x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded.
        g.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        return g;
    }

    private TextView sheetBtn(final String txt, final int color, final Runnable r) {
        TextView b = Ui.button(this, txt, 17, color, Ui.GREY, new View.OnClickListener() {
            @Override public void onClick(View v) { r.run(); } });
        b.setLayoutParams(Ui.stacked(this, 8));
        return b;
    }

    private void dismissSheet() {
        // Any failure while dismissing is ignored, and the field is cleared either way so a later
        // call does nothing.
        if (sheet != null) { try { sheet.dismiss(); } catch (Throwable ignored) {} sheet = null; }
    }

    private void typeSpeedDialDialog(final int key, String num, String name) {
        LinearLayout pad = Ui.col(this);
        int p = Ui.dp(this, 12);
        pad.setPadding(p, p, p, p);
        final EditText n = new EditText(this);
        n.setHint("מספר לחיוג");
        n.setInputType(InputType.TYPE_CLASS_PHONE);
        n.setText(num);
        final EditText nm = new EditText(this);
        nm.setHint("שם (אופציונלי)");
        nm.setText(name);
        pad.addView(n);
        pad.addView(nm);
        new AlertDialog.Builder(this).setTitle("חיוג מהיר למקש " + key)
                .setView(pad)
                .setPositiveButton("שמירה", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dd, int w) {
                        // An empty cleaned number shows a message and saves nothing; the dialog
                        // still closes. The name is trimmed and may be empty.
                        String clean = Normalize.clean(n.getText().toString());
                        if (clean.isEmpty()) { toast("אין מספר"); return; }
                        Prefs.setSpeedDial(MainActivity.this, key, clean, nm.getText().toString().trim());
                        toast("נשמר למקש " + key);
                        render();
                    }})
                .setNegativeButton("ביטול", null).show();
    }

    private void pickContactForSpeedDial(int key) {
        // Set before starting the picker so onActivityResult knows which key the result is for. If
        // the picker cannot start, the key is reset at once.
        pendingSdKey = key;
        try {
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(i, REQ_PICK);
        } catch (Throwable t) {
            pendingSdKey = -1;
            toast("לא ניתן לפתוח את אנשי הקשר");
        }
    }

    // ---------------- Actions ----------------

    private void append(String d) {
        // Appends through the field, so the watcher updates `typed` and the preview.
        numberField.append(d);
    }

    private void backspace() {
        String s = numberField.getText().toString();
        // Removes only the last character, and an empty field stays empty. setText replaces the
        // text, so the cursor is moved back to the end afterwards.
        if (!s.isEmpty()) numberField.setText(s.substring(0, s.length() - 1));
        numberField.setSelection(numberField.getText().length());
    }

    private void dial(String num) {
        String clean = Normalize.clean(num);
        // Stops with a message when nothing dialable remains. Dialer.placeCall gets the raw text,
        // while the recents store the cleaned number with the contact's name, or "".
        if (clean.isEmpty()) { toast("אין מספר לחיוג"); return; }
        Dialer.placeCall(this, num);
        Prefs.addRecent(this, clean, nameFor(clean));
        typed = "";   // a call was placed; don't redraft the dialed number
        // The field may be null when dialing from another tab; clearing it fires the watcher,
        // which also empties `typed`.
        if (numberField != null) numberField.setText("");
    }

    /** Sends an SMS to this number through Dialer. */
    private void sms(String num) {
        // Checks only that a cleaned number exists; Dialer.sendSms gets the raw text.
        if (Normalize.clean(num).isEmpty()) { toast("אין מספר"); return; }
        Dialer.sendSms(this, num);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    private String digits(String s) {
        // Removes every non-digit; null gives "". Example: "+972-50" becomes "97250".
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    // ---------------- Contacts ----------------

    private String nameFor(String number) {
        // Linear scan for the first contact whose number has the same digits. It returns "" when
        // none matches or the list is empty.
        String d = digits(number);
        for (String[] c : contacts) if (digits(c[1]).equals(d)) return c[0];
        return "";
    }

    private void loadContacts() {
        // Cleared first, so a revoked permission or a failed query leaves an empty list instead of
        // stale rows.
        contacts.clear();
        if (!granted(Manifest.permission.READ_CONTACTS)) return;
        HashSet<String> seen = new HashSet<>();
        Cursor c = null;
        try {   // any permission/provider failure must not crash the UI
            c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.STARRED },
                    null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (c == null) return;
            while (c.moveToNext()) {
                String name = c.getString(0);
                String num = c.getString(1);
                String fav = c.getString(2);
                if (num == null || num.isEmpty()) continue;
                String display = normForDisplay(num);
                // Rows with the same trimmed name and the same digits in the normalized number are
                // kept once; the same number under different names stays as separate rows.
                String key = (name == null ? "" : name.trim()) + "|" + digits(display);
                if (!seen.add(key)) continue;
                // STARRED "1" marks a favorite; any other value, including null, counts as "0".
                contacts.add(new String[] { name == null ? "" : name.trim(), display,
                        "1".equals(fav) ? "1" : "0" });
            }
        } catch (Throwable ignored) {
        } finally {
            if (c != null) c.close();
        }
    }

    private String normForDisplay(String num) {
        // Prefers the Israeli local form and falls back to the cleaned number when
        // Normalize.israeliLocal returns null.
        String n = Normalize.israeliLocal(num);
        return n != null ? n : Normalize.clean(num);
    }

    // ---------------- Settings dialogs ----------------

    private void editAccount(final int idx) {
        LinearLayout pad = Ui.col(this);
        int p = Ui.dp(this, 12);
        pad.setPadding(p, p, p, p);
        final EditText nm = new EditText(this);
        nm.setHint("שם החשבון");
        nm.setText(Prefs.name(this, idx));
        final EditText lb = new EditText(this);
        lb.setHint("מספר לתזכורת");
        lb.setInputType(InputType.TYPE_CLASS_PHONE);
        lb.setText(Prefs.label(this, idx));
        pad.addView(nm);
        pad.addView(lb);
        new AlertDialog.Builder(this).setTitle("עריכת חשבון " + (idx + 1))
                .setView(pad)
                .setPositiveButton("שמירה", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dd, int w) {
                        Prefs.setName(MainActivity.this, idx, nm.getText().toString().trim());
                        Prefs.setLabel(MainActivity.this, idx, lb.getText().toString().trim());
                        render();
                    }})
                .setNegativeButton("ביטול", null).show();
    }

    private void editAccess(final int idx) {
        final EditText e = new EditText(this);
        e.setInputType(InputType.TYPE_CLASS_PHONE);
        e.setText(Prefs.access(this, idx));
        e.setSelection(e.getText().length());
        new AlertDialog.Builder(this).setTitle("מספר גישה ידני").setView(e)
                .setPositiveButton("שמירה", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dd, int w) {
                        String v = Normalize.clean(e.getText().toString());
                        // Only 5 to 15 digits after cleaning are accepted, so a value still
                        // holding "+" or shorter than five digits is rejected and nothing is
                        // stored. The screen re-renders either way.
                        if (v.matches("\\d{5,15}")) { Prefs.setAccess(MainActivity.this, idx, v);
                            toast("נשמר: " + v); }
                        else toast("מספר לא תקין");
                        render();
                    }})
                .setNegativeButton("ביטול", null).show();
    }

    // ---------------- Open Google Voice ----------------

    /** Opens the Messages page in the Google Voice app, or the app itself as a fallback. */
    private void openGvMessages() {
        try {
            // The intent is limited to the Voice app's package, so no browser handles the page. If
            // no activity resolves, or anything throws, the code falls back to launching the app.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://voice.google.com/messages"))
                    .setPackage("com.google.android.apps.googlevoice").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (i.resolveActivity(getPackageManager()) != null) { startActivity(i); return; }
        } catch (Throwable ignored) {}
        openGv();   // fall back to the Voice app
    }

    private void openGv() {
        // Launch the Google Voice app's main screen.
        Intent i = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.googlevoice");
        // getLaunchIntentForPackage returns null when the app is not installed, which shows a
        // message instead.
        if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); }
        else toast("Google Voice לא מותקן");
    }

    // ---------------- Notification access (missed-call detection) ----------------

    private boolean notificationAccess() {
        boolean ok = false;
        try {
            // Reads the secure setting that lists enabled notification listeners and checks it for
            // this package name as a substring. Any failure, or a missing value, counts as not
            // granted.
            String en = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            ok = en != null && en.contains(getPackageName());
        } catch (Throwable ignored) {}
        return ok;
    }

    private void openNotificationAccess() {
        // Tries the listener settings screen first, then the general settings screen; if both
        // fail, nothing happens.
        try { startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)); }
        catch (Throwable e) { try { startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Throwable ignored) {} }
    }
}
