package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: does what Android does when the app is launched. It points the app at
 * the stub server (STUB_SERVER, else one it starts itself), starts Splash, lets its timer run,
 * starts each activity that the app asks for, and prints the screen it lands on.
 * Run by start.sh with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        String sServer = System.getenv("STUB_SERVER");
        if (sServer == null || sServer.isEmpty()) StubServer.start("api/parents/");
        else StubServer.use(sServer);

        Activity aScreen = Robolectric.buildActivity(Splash.class).setup().get();
        Screens.idleFor(4000);
        for (Activity aNext = Screens.next(aScreen); aNext != null; aNext = Screens.next(aScreen))
        {
            aScreen = aNext;
            final Activity aShown = aScreen;
            // The login screen has settled once its version check has answered.
            Screens.waitFor(() -> aShown.findViewById(R.id.pbVersion) == null || aShown.findViewById(R.id.pbVersion).getVisibility() != View.VISIBLE);
        }
        System.out.println("== Screen: " + aScreen.getClass().getSimpleName());
        System.out.println(Screens.texts(aScreen.getWindow().getDecorView()));
        StubServer.stop();
    }
}
