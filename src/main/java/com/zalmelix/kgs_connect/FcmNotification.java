package com.zalmelix.kgs_connect;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a pushed message: from the extras when the app opens through Splash, else from the
 * message kept in the preferences. The kept message is cleared once shown.
 */
public class FcmNotification extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fcm_notification);

        SharedPreferences spInfo = getSharedPreferences(App.APP_INFO, MODE_PRIVATE);
        String sTitle = getIntent().getStringExtra("Title");
        String sMessage = getIntent().getStringExtra("Message");
        String sDateTime = getIntent().getStringExtra("DateTime");
        if (sTitle == null || sMessage == null)
        {
            sTitle = spInfo.getString("NotificationTitle", "");
            sMessage = spInfo.getString("NotificationMessage", "");
            sDateTime = spInfo.getString("NotificationDateTime", "");
        }

        ((TextView) findViewById(R.id.tvTitle)).setText(sTitle);
        ((TextView) findViewById(R.id.tvMessage)).setText(sMessage);
        ((TextView) findViewById(R.id.tvDateTime)).setText(sDateTime);

        spInfo.edit().putString("NotificationTitle", "").putString("NotificationMessage", "").putString("NotificationDateTime", "").apply();
    }
}
