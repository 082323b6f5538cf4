/*
 * Tests pushed messages and the offline screen. push hands a built RemoteMessage to a freshly
 * created MessagingService, which stores the title and message in the "AppInfo" preferences and
 * posts a notification; the tests then follow the notification's tap intent through Splash, or the
 * login screen, into FcmNotification, which shows the message and empties the stored pair. The
 * last test checks the Offline layout and that InternetReceiver, found through the manifest, logs
 * connectivity changes under the "eSchool" tag, read back by lastLog.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J5 pushed messages and FcmNotification, J6 Offline and InternetReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private final Context cApp = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the messaging service writes, read here to see what was kept.
     */
    private final SharedPreferences spInfo = cApp.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);

    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /** Delivers a pushed message to the app's messaging service, as Firebase does. */
    static void push(RemoteMessage.Builder rmbMessage)
    {
        // create() runs the service's onCreate before the message is delivered by a direct call.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(rmbMessage.build());
    }

    @Test
    public void tappedNotificationOpensSplashThenShowsMessage() throws Exception
    {
        push(new RemoteMessage.Builder("x").addData("Title", "Sports Day").addData("Message", "Sports day is on Friday."));
        assertEquals("Sports Day", spInfo.getString("NotificationTitle", ""));
        assertEquals("Sports day is on Friday.", spInfo.getString("NotificationMessage", ""));

        // App.aiNotification holds the id the notification was posted under.
        Notification nShown = shadowOf(cApp.getSystemService(NotificationManager.class)).getNotification(App.aiNotification.get());
        assertEquals("Sports Day", shadowOf(nShown).getContentTitle().toString());
        // The intent the notification fires when tapped.
        Intent iTap = shadowOf(nShown.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), iTap.getComponent().getClassName());
        String sDateTime = iTap.getStringExtra("DateTime");
        // The date-time extra has the form dd-MM-yyyy hh:mm with AM or PM, checked by pattern
        // since it depends on the clock.
        assertTrue(sDateTime.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));

        Activity aSplash = Robolectric.buildActivity(Splash.class, iTap).setup().get();
        // Four seconds of idle clock let Splash move on to its next screen.
        Screens.idleFor(4000);
        Activity aShown = Screens.next(aSplash);
        assertTrue(aShown instanceof FcmNotification);
        // The screen's texts, each followed by a newline: title, the date-time from the tap
        // intent, then the message.
        assertEquals("Sports Day\n" + sDateTime + "\nSports day is on Friday.\n", Screens.texts(aShown.findViewById(android.R.id.content)));
        // With "x" as default a missing key would show as "x"; an empty result means both keys are
        // stored as empty strings.
        assertEquals("", spInfo.getString("NotificationTitle", "x") + spInfo.getString("NotificationMessage", "x"));
    }

    @Test
    public void messageWithoutTextIsIgnoredAndKeptOneOpensFromLoginScreen() throws Exception
    {
        push(new RemoteMessage.Builder("x").addData("Title", "Fee Reminder"));
        // A message without a Message entry is not stored.
        assertEquals("", spInfo.getString("NotificationTitle", ""));
        assertNull(shadowOf(LoginTest.start()).getNextStartedActivity());

        push(new RemoteMessage.Builder("x").addData("Title", "Fee Reminder").addData("Message", "Please pay the fee by the 10th."));
        // With a stored pair, the login screen itself opens FcmNotification.
        App aLogin = LoginTest.start();
        Activity aShown = Screens.next(aLogin);
        assertTrue(aShown instanceof FcmNotification);
        assertTrue(Screens.texts(aShown.findViewById(android.R.id.content)).startsWith("Fee Reminder\n"));
        assertEquals("", spInfo.getString("NotificationTitle", "x") + spInfo.getString("NotificationMessage", "x"));
    }

    @Test
    public void offlineShowsItsLayoutAndReceiverLogsConnectivity() throws Exception
    {
        Activity aOffline = Robolectric.buildActivity(Offline.class).setup().get();
        assertEquals("No internet connection\n", Screens.texts(aOffline.findViewById(android.R.id.content)));
        // getActivityInfo throws NameNotFoundException unless Offline is declared in the manifest,
        // so this line checks the declaration.
        cApp.getPackageManager().getActivityInfo(new ComponentName(cApp, Offline.class), 0);

        Intent iChange = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The first receiver the manifest gives for the connectivity action must be
        // InternetReceiver.
        assertEquals(InternetReceiver.class.getName(), cApp.getPackageManager().queryBroadcastReceivers(iChange, 0).get(0).activityInfo.name);
        cApp.sendBroadcast(iChange);
        // Idling lets the delivered broadcast reach the receiver before the log is read.
        Screens.idleFor(0);
        assertEquals("Internet Connected", lastLog());
        // No active network, so the next broadcast reports a disconnection.
        shadowOf(cApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        cApp.sendBroadcast(iChange);
        Screens.idleFor(0);
        assertEquals("Internet Disconnected", lastLog());
    }

    static String lastLog()
    {
        java.util.List<ShadowLog.LogItem> liLogs = ShadowLog.getLogsForTag("eSchool");
        // Null when nothing was logged under the tag; otherwise the newest message.
        return liLogs.isEmpty() ? null : liLogs.get(liLogs.size() - 1).msg;
    }
}
