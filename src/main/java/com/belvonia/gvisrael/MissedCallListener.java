/*
 * Sees Google Voice's missed-call notifications, stores the caller in the missed list and posts
 * this app's own notification, whose tap opens MainActivity to call the number back.
 */
package com.belvonia.gvisrael;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Everything it stores or posts comes from Google Voice notifications; a missed call recorded here
 * appears in Prefs.missed() and raises the unseen count.
 */
public class MissedCallListener extends NotificationListenerService {
    private static final String CHANNEL = "missed";
    /**
     * An optional '+', a digit, at least five digits, spaces, brackets, dots or hyphens, then a
     * digit, so a match is at least seven characters with a digit at each end; in "Missed call ·
     * (054) 123-4567" it starts at "054" because '(' is not a digit.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\s().-]{5,}\\d");

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        // Other apps are ignored even when they post a missed-call category.
        if (!Dialer.GV.equals(sbn.getPackageName())) return;
        Notification n = sbn.getNotification();
        Bundle x = n.extras;
        String title = x == null ? "" : String.valueOf(x.getCharSequence(Notification.EXTRA_TITLE, ""));
        String text = x == null ? "" : String.valueOf(x.getCharSequence(Notification.EXTRA_TEXT, ""));
        // Joining title and text lets the keyword and the number sit in either one.
        String all = title + "\n" + text;
        // A voicemail notice holding a number but neither phrase nor the category is dropped here.
        if (!"missed_call".equals(n.category) && !all.contains("Missed call") && !all.contains("שיחה שלא נענתה"))
            return;
        Matcher m = PHONE.matcher(all);
        if (!m.find()) return;
        String number = Normalize.clean(m.group());
        // A title that itself holds a phone-like run is the number, not a name, so the name is
        // left empty.
        String name = PHONE.matcher(title).find() ? "" : title.trim();
        // Stored before notifying; addMissed also adds one to the unseen count.
        Prefs.addMissed(this, number, name);
        notifyMissed(number, name);
    }

    private void notifyMissed(String number, String name) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Runs on every call; Android treats a repeat creation with the same id as an update, so
        // only one channel exists.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "שיחות שלא נענו",
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(this, MainActivity.class).putExtra("callback_number", number)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The number's hash as request code keeps each number's pending intent apart, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(this, number.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Same hash as id: a second miss from one number replaces its notification, while
        // different numbers stack.
        nm.notify(number.hashCode(), new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("שיחה שלא נענתה")
                .setContentText((name.isEmpty() ? "" : name + " · ") + number + " · הקישו לחיוג חוזר")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
