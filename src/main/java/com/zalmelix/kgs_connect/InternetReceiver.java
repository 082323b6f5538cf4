/*
 * Logs whether the active network is available and connected each time a broadcast arrives; it
 * changes no state, and any exception is swallowed, so a failure only skips the log line.
 */
package com.zalmelix.kgs_connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
                Log.e("eSchool", "Internet Connected");
            } else  {
                Log.e("eSchool", "Internet Disconnected");
            }
        } catch (Exception e) {}
    }
}
