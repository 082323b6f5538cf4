/*
 * Saves each pushed message and shows it as a notification. The notification payload's title and
 * body win over the data fields, a message without both is dropped, and a local 12-hour timestamp
 * is added. Each notification gets its own id from App.aiNotification.
 */
package com.zalmelix.kgs_connect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the school's pushed messages. Each is kept in the preferences, where App.onResume finds
 * it, and posted as a notification that opens Splash with its Title, Message and DateTime.
 */
public class MessagingService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String sToken)
    {
        // Only the static App.sTokenId is updated; nothing is saved to storage here.
        App.sTokenId = sToken;
    }

    @Override
    public void onMessageReceived(RemoteMessage rmMessage)
    {
        String sTitle = rmMessage.getData().get("Title");
        String sMessage = rmMessage.getData().get("Message");
        if (rmMessage.getNotification() != null)
        {
            sTitle = rmMessage.getNotification().getTitle();
            sMessage = rmMessage.getNotification().getBody();
        }
        // A message lacking a title or a text is neither saved nor shown.
        if (sTitle == null || sMessage == null) return;
        // Locale.US keeps the digits and the AM/PM marker in English whatever the phone's
        // language.
        String sDateTime = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(new Date());

        // Each message overwrites the one kept before, so only the latest is stored.
        getSharedPreferences(App.APP_INFO, Context.MODE_PRIVATE).edit().putString("NotificationTitle", sTitle)
                .putString("NotificationMessage", sMessage).putString("NotificationDateTime", sDateTime).apply();

        Intent iSplash = new Intent(this, Splash.class);
        iSplash.putExtra("Title", sTitle);
        iSplash.putExtra("Message", sMessage);
        iSplash.putExtra("DateTime", sDateTime);
        iSplash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A new request code per notification keeps an earlier pending intent's extras from being
        // overwritten by FLAG_UPDATE_CURRENT, and a new notification id keeps older notifications
        // on screen.
        int iNotification = App.aiNotification.incrementAndGet();
        PendingIntent piSplash = PendingIntent.getActivity(this, iNotification, iSplash, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nmManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists changes nothing, so calling this for each
            // message is harmless.
            nmManager.createNotificationChannel(new NotificationChannel(App.LOG_TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // setAutoCancel removes the notification once it is tapped.
        nmManager.notify(iNotification, new NotificationCompat.Builder(this, App.LOG_TAG).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(sTitle).setContentText(sMessage).setAutoCancel(true).setContentIntent(piSplash).build());
    }
}
