/*
 * Drives MainActivity under Robolectric as a user would: views are found by the text they show,
 * keys, tabs and dialog buttons are clicked, and the checks read the Intent the activity started,
 * the latest toast, the visible screen text and what Prefs stored. A fake provider serves both the
 * contact list and number lookups from PHONE, and setUp registers it and grants the three
 * permissions before each test. Each test seeds Prefs first and then calls start(), since the
 * activity reads them as it comes up; settings tests destroy and restart it to show values
 * persist. The listener and tile tests run those services directly against the same Prefs file.
 */
package com.belvonia.gvisrael;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** What the dialer does, driven through MainActivity's screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The phone's contacts: name, number, starred. */
    static final String[][] PHONE = {
            { "Dana", "+972 52-111-1111", "1" }, { "דני", "00972527777777", "0" },
            { "Avi", "054-9999999", "0" }, { "Bob", "+1 (212) 555-0100", "0" } };

    /** Answers the contacts provider's phone list and phone lookup from PHONE. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * The projection the caller asked for becomes the cursor's columns, so the rows below must
         * match its width.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // A first path segment of "phone_lookup" marks Contacts.nameByNumber's lookup;
            // anything else is treated as the phone list.
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            for (String[] r : PHONE) {
                String d = r[1].replaceAll("\\D", "");
                // A contact matches when its digits end with the looked-up digits minus their
                // first one: looking up "0521111111" gives "521111111", which Dana's
                // "972521111111" ends with, so 0 and 972 prefixes meet; "0500000000" matches no
                // one.
                if (lookup && !d.endsWith(uri.getLastPathSegment().replaceAll("\\D", "").substring(1))) continue;
                // Lookup rows carry only the name; list rows carry name, number and starred, so
                // the list projection must have exactly these three columns in this order.
                c.addRow(lookup ? new Object[] { r[0] } : new Object[] { r[0], r[1], r[2] });
            }
            // May be empty, which Contacts.nameByNumber turns into "".
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are accepted and do nothing; the tests only read contacts.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void setUp() {
        // Registered under the contacts authority, so every contacts query made by the app lands
        // in PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // Granted by default; individual tests deny what they need to see missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    private void start(Intent launch) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    private void start() { start(new Intent(app, MainActivity.class)); }

    private TextView find(String text) { return shown(activity.getWindow().getDecorView(), text); }

    /**
     * Fails the test naming the text instead of returning null.
     */
    private TextView shown(View root, String text) {
        TextView v = search(root, text, false);
        assertNotNull("no view shows " + text, v);
        return v;
    }

    /**
     * Depth-first, parent before children; the first TextView whose text equals (exact) or
     * contains the text wins.
     */
    private TextView search(View v, String text, boolean exact) {
        if (v instanceof TextView && (exact ? plain(((TextView) v).getText()).equals(text)
                : plain(((TextView) v).getText()).contains(text))) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = search(((ViewGroup) v).getChildAt(i), text, exact);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Strips U+200E marks so expected strings compare equal with or without them.
     */
    private static String plain(CharSequence s) { return s.toString().replace("\u200e", ""); }

    private String screen() { return dump(activity.getWindow().getDecorView()); }

    private String dump(View v) {
        StringBuilder b = new StringBuilder();
        // Only TextViews that are themselves VISIBLE contribute, one text per line, which lets
        // tests check that two texts follow each other.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView) b.append(plain(((TextView) v).getText())).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** A keypad key or button showing exactly this text: the key's digit sits in the first view of its column. */
    private View key(String k) { return clickable(k, true); }

    /** A bottom tab: its label sits inside the clickable column, beside the badge. */
    private View tab(String t) { return clickable(t, false); }

    private View clickable(String text, boolean exact) {
        // Climbs from the matching view through its parents to the first clickable one, since
        // labels sit inside clickable rows, keys or tabs.
        for (View v = search(activity.getWindow().getDecorView(), text, exact); v != null; v = (View) v.getParent())
            if (v.isClickable()) return v;
        throw new AssertionError(text);
    }

    private void type(String digits) {
        // Each character must be shown exactly on one key, e.g. "0" does not also match "03".
        for (char c : digits.toCharArray()) key(String.valueOf(c)).performClick();
    }

    /**
     * Runs work the activity posted to the main looper, such as what a dialog button click
     * schedules, before the next check.
     */
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Consumes the next started Intent, so each is checked once; null when nothing more was
     * started.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    private void assertCall(String tel, String pkg) {
        Intent i = started();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        // The scheme-specific part of the tel: URI is the exact string dialled, commas included.
        assertEquals(tel, i.getData().getSchemeSpecificPart());
        assertEquals(pkg, i.getPackage());
    }

    @Test public void startShowsKeypadAndAsksPermissionsOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.POST_NOTIFICATIONS);
        start();
        String s = screen();
        assertTrue(s, s.contains("○  לוקאל 03 · חשבון 1") && s.contains("Google Voice ← ישראל")
                && s.contains("✉") && s.contains("📞") && s.contains("אחרונים"));
        // All three permissions are requested together in one request.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test public void typingEditsTheNumberAndPreviewsTheRoute() {
        start();
        type("0541234567");
        // "0541234567" is Israeli, so the direct route shows it as "+972541234567".
        assertTrue(screen().contains("Google Voice ישיר · חשבון 1\n+972541234567"));
        find("⌫").performClick();
        assertEquals("054123456", field().getText().toString());
        find("⌫").performLongClick();
        assertTrue(screen().contains("Google Voice ← ישראל"));
        // A long press on 0 starts the number with '+', as the "+1212" check shows.
        key("0").performLongClick();
        type("1212");
        assertTrue(screen().contains("+1212"));
        // Changed in Prefs behind the screen's back; the next key press redraws the preview on the
        // SIM route, which keeps the number cleaned as "+12125".
        Prefs.setOffMode(activity, 0, 1);
        type("5");
        TextView live = find("חייגן הסים");
        assertTrue(plain(live.getText()).endsWith("+12125"));
        assertEquals(Ui.ORANGE, live.getCurrentTextColor());
    }

    @Test public void t9SuggestsRankedContactsAndATapDials() {
        start();
        // On the keypad "Dana" is "3262", which contains "326"; "דני" is "365" and "Avi" "284",
        // and no number holds "326", so Dana alone is listed.
        type("326");
        String s = screen();
        assertTrue(s.contains("Dana   0521111111") && !s.contains("דני   ") && !s.contains("Avi   "));
        find("⌫").performLongClick();
        type("36");
        s = screen();
        // For "36", "דני" ("365") holds it as a run and scores 0, while Dana ("3262") needs one
        // skipped '2' and scores 1, so דני comes first.
        assertTrue(s, s.indexOf("דני   0527777777") >= 0 && s.indexOf("דני   0527777777") < s.indexOf("Dana   0521111111"));
        find("⌫").performLongClick();
        type("0549");
        find("Avi   0549999999").performClick();
        assertCall("+972549999999", Dialer.GV);
        // The tapped contact's name goes into recents with the call.
        assertEquals("Avi", Prefs.recents(activity).get(0)[1]);
    }

    @Test public void callGoesToGoogleVoiceAndIntoRecentsAndEmptyToasts() {
        start();
        find("📞").performClick();
        // With an empty field nothing is started, only a toast.
        assertEquals("אין מספר לחיוג", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        type("0521111111");
        find("📞").performClick();
        assertCall("+972521111111", Dialer.GV);
        assertEquals("Dana", Prefs.recents(activity).get(0)[1]);
        assertTrue(screen().contains("Google Voice ← ישראל"));
    }

    @Test public void smsOpensAMessageOnTheRoute() {
        start();
        find("✉").performClick();
        assertEquals("אין מספר", ShadowToast.getTextOfLatestToast());
        type("0541234567");
        find("✉").performClick();
        Intent i = started();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("+972541234567", i.getData().getSchemeSpecificPart());
        assertEquals(Dialer.GV, i.getPackage());
        Prefs.setOffMode(activity, 0, 1);
        find("✉").performClick();
        i = started();
        // On the SIM route the message goes to the cleaned number with no package, leaving the
        // choice to the default SMS app.
        assertEquals("0541234567", i.getData().getSchemeSpecificPart());
        assertNull(i.getPackage());
    }

    @Test public void local03ToggleRoutesThroughTheAccessNumber() {
        start();
        find("לוקאל 03 · חשבון 1").performClick();
        assertTrue(Prefs.local03(activity, 0));
        assertTrue(screen().contains("●  לוקאל 03 · חשבון 1"));
        // Two commas put ",," between the access number and the local form.
        Prefs.setPause(activity, 0, 2);
        type("0541234567");
        assertTrue(screen().contains("לוקאל 03 דרך Google Voice · חשבון 1\n12125550100,,0541234567"));
        find("📞").performClick();
        assertCall("12125550100,,0541234567", Dialer.GV);
        find("לוקאל 03 · חשבון 1").performClick();
        // A second click turns it back off.
        assertFalse(Prefs.local03(activity, 0));
    }

    @Test public void recentsListsMissedFirstAndClearsTheBadge() {
        Prefs.addRecent(app, "0527777777", "");
        // Both additions raise the unseen count to 2, which the tab badge shows.
        Prefs.addMissed(app, "0541234567", "Dana");
        Prefs.addMissed(app, "0549999999", "");
        start();
        // The badge clears, and the count resets, once the recents tab is opened.
        assertTrue(screen().contains("אחרונים   2"));
        tab("אחרונים").performClick();
        String s = screen();
        assertFalse(s.contains("אחרונים   2"));
        assertEquals(0, Prefs.missedUnseen(activity));
        // Notification access is not granted here, so the warning row appears.
        assertTrue(s, s.contains("⚠ גישה להתראות לא מאושרת"));
        // Newest missed first, then recents; the second missed entry was stored without a name but
        // is shown as "Avi", looked up from contacts.
        assertTrue(s.indexOf("✖ Avi   0549999999") < s.indexOf("✖ Dana   0541234567")
                && s.indexOf("✖ Dana") < s.indexOf("דני   0527777777"));
        find("✖ Avi").performClick();
        assertCall("+972549999999", Dialer.GV);
        assertEquals("Avi", Prefs.recents(activity).get(0)[1]);
        find("דני   0527777777").performClick();
        assertCall("+972527777777", Dialer.GV);
    }

    @Test public void contactsTabShowsFavouritesAndSearches() {
        start();
        tab("אנשי קשר").performClick();
        String s = screen();
        // Before any search only starred contacts show, so Avi is absent.
        assertTrue(s.contains("מועדפים") && s.contains("Dana   0521111111") && !s.contains("Avi"));
        EditText search = field();
        // The search matches numbers, Latin names and Hebrew names alike.
        search.setText("999");
        assertTrue(screen().contains("Avi   0549999999"));
        search.setText("bo");
        assertTrue(screen().contains("Bob   +12125550100"));
        search.setText("דנ");
        find("דני   0527777777").performClick();
        assertCall("+972527777777", Dialer.GV);
        field().setText("zzz");
        assertTrue(screen().contains("אין תוצאות."));
    }

    /** The screen's first text field: the number on the keypad, the search on the contacts tab. */
    private EditText field() {
        return edit(activity.getWindow().getDecorView());
    }

    private EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test public void settingsAreStoredAndSurviveARestart() {
        start();
        find("⚙").performClick();
        // The click makes account 2 active; the long press opens its edit dialog, whose field row
        // holds name then label.
        key("חשבון 2").performClick();
        key("חשבון 2").performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup pad = (ViewGroup) edit(d.getWindow().getDecorView()).getParent();
        ((EditText) pad.getChildAt(0)).setText("עבודה");
        ((EditText) pad.getChildAt(1)).setText("+1 555 0100");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        find("חייגן הסים הרגיל").performClick();
        find("13105550100").performClick();
        find("שני פסיקים").performClick();
        find("הקלדת מספר גישה ידני").performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        edit(d.getWindow().getDecorView()).setText("+97235550000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // That access number is rejected with a toast, and the chosen "13105550100" stays.
        assertEquals("מספר לא תקין", ShadowToast.getTextOfLatestToast());
        assertEquals("13105550100", Prefs.access(activity, 1));
        // The activity is destroyed and rebuilt, so the checks below read only what Prefs kept.
        controller.pause().stop().destroy();
        start();
        find("⚙").performClick();
        String s = screen();
        assertTrue(s, s.contains("עבודה\n+1 555 0100") && s.contains("◉  חייגן הסים הרגיל")
                && s.contains("○  לוקאל 03 · עבודה"));
        assertEquals(1, Prefs.active(activity));
        assertEquals(2, Prefs.pause(activity, 1));
        find("הקלדת מספר גישה ידני").performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        edit(d.getWindow().getDecorView()).setText("035550000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A valid typed access number is shown as a custom one.
        assertTrue(screen().contains("מותאם: 035550000"));
    }

    @Test public void speedDialKeysSetDialAndClear() {
        start();
        // A long press on an empty key opens the setup dialog; on a set key it dials.
        key("2").performLongClick();
        find2("הקלדת מספר ושם ידנית").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup pad = (ViewGroup) edit(d.getWindow().getDecorView()).getParent();
        ((EditText) pad.getChildAt(0)).setText("054-1234567");
        ((EditText) pad.getChildAt(1)).setText("אמא");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The number is stored cleaned.
        assertEquals("0541234567", Prefs.sdNumber(activity, 2));
        key("2").performLongClick();
        assertCall("+972541234567", Dialer.GV);
        controller.pause().stop().destroy();
        start();
        find("⚙").performClick();
        find("מקש 2:  אמא  0541234567").performClick();
        find2("הסרת החיוג המהיר").performClick();
        assertFalse(Prefs.hasSpeedDial(activity, 2));
        assertTrue(screen().contains("מקש 2:  ריק"));
    }

    /** A view in the latest dialog showing this text. */
    private TextView find2(String text) { return shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text); }

    private static StatusBarNotification posted(String pkg, String category, String title, String text) {
        // The builder's channel id is never read by the listener.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "x")
                .setCategory(category).setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, 0);
    }

    @Test public void missedCallIsCapturedNotifiedAndCalledBack() {
        MissedCallListener l = Robolectric.buildService(MissedCallListener.class).create().get();
        l.onNotificationPosted(posted("com.whatsapp", "missed_call", "Dana", "054-1234567"));
        l.onNotificationPosted(posted(Dialer.GV, null, "Dana", "New voicemail from 054-1234567"));
        // Ignored in turn: a foreign package, a voicemail text without the keyword, and a keyword
        // with no number, so nothing is stored yet.
        l.onNotificationPosted(posted(Dialer.GV, null, "Dana", "Missed call"));
        assertTrue(Prefs.missed(app).isEmpty());
        l.onNotificationPosted(posted(Dialer.GV, null, "Dana", "Missed call · (054) 123-4567"));
        // The title is the number, so the entry gets no name and is listed newest.
        l.onNotificationPosted(posted(Dialer.GV, "missed_call", "+972 52 111 1111", "שיחה"));
        List<String[]> missed = Prefs.missed(app);
        assertEquals("+972521111111", missed.get(0)[0]);
        assertEquals("", missed.get(0)[1]);
        assertEquals("0541234567", missed.get(1)[0]);
        assertEquals("Dana", missed.get(1)[1]);
        assertEquals(2, Prefs.missedUnseen(app));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Two different numbers give two notification ids, so both remain.
        assertEquals(2, all.size());
        Notification mine = null;
        for (Notification n : all) if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Dana")) mine = n;
        Intent tap = shadowOf(mine.contentIntent).getSavedIntent();
        assertEquals("0541234567", tap.getStringExtra("callback_number"));

        // Launching with the tap's intent calls the number right away and records it in recents.
        start(tap);
        assertCall("+972541234567", Dialer.GV);
        assertEquals("0541234567", Prefs.recents(app).get(0)[0]);
        controller.pause();
        // A new intent to the running activity only puts the number in the field, cleaned to
        // "035550000", and starts no call.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("callback_number", "03-5550000"));
        controller.resume();
        assertNull(started());
        assertEquals("035550000", field().getText().toString());
    }

    @Test public void callBackNamesTheCallerFromContacts() {
        Prefs.addMissed(app, "0521111111", "");
        Prefs.addMissed(app, "0500000000", "");
        start();
        tab("אחרונים").performClick();
        find("0521111111").performClick();
        assertEquals("Dana", Prefs.recents(app).get(0)[1]);
        assertEquals("Dana", Contacts.nameByNumber(app, "0521111111"));
        find("0500000000").performClick();
        // An unknown number stays unnamed, and without contacts permission the lookup gives "".
        assertEquals("", Prefs.recents(app).get(0)[1]);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("", Contacts.nameByNumber(app, "0521111111"));
    }

    @Test public void tileFlipsLocal03OfTheActiveAccount() {
        // Account 2 is the third slot, shown as "חשבון 3"; the tile changes only that slot's Local
        // 03.
        Prefs.setActive(app, 2);
        Local03Tile tile = Robolectric.buildService(Local03Tile.class).create().get();
        tile.onStartListening();
        tile.onClick();
        assertTrue(Prefs.local03(app, 2));
        assertFalse(Prefs.local03(app, 0));
        start();
        type("0541234567");
        // The default pause of one comma gives "12125550100,0541234567".
        assertTrue(screen().contains("●  לוקאל 03 · חשבון 3") && screen().contains("12125550100,0541234567"));
        tile.onClick();
        assertFalse(Prefs.local03(app, 2));
    }
}
