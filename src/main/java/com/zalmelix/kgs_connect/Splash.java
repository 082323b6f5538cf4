/*
 * Shows the splash layout for four seconds with the screen woken and the keyguard dismissed. It
 * then opens FcmNotification when the launching intent carries both Title and Message extras, or
 * App otherwise, and closes itself.
 */
package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Splash extends Activity {
    /**
     * Holds the delayed launch so that onDestroy can cancel it.
     */
    public Handler hHandler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        FirebaseApp.initializeApp(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Runs after 4000 ms. DateTime is copied even when it is absent, in which case
        // getStringExtra gives null.
        hHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // This method will be executed once the timer is over
                if (getIntent().getExtras() != null && getIntent().hasExtra("Title") && getIntent().hasExtra("Message")) {
                    Intent notificationIntent = new Intent(getApplicationContext(), FcmNotification.class);
                    notificationIntent.putExtra("Title", getIntent().getStringExtra("Title"));
                    notificationIntent.putExtra("Message", getIntent().getStringExtra("Message"));
                    notificationIntent.putExtra("DateTime", getIntent().getStringExtra("DateTime"));
                    startActivity(notificationIntent);
                }
                else {
                    Intent intent = new Intent(getApplicationContext(), App.class);
                    startActivity(intent);
                }
                finish();
            }
        }, 4000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable, so leaving the splash before four seconds does not start
        // the next screen.
        hHandler.removeCallbacksAndMessages(null);
    }
}
