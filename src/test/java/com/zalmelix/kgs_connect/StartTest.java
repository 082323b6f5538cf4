/*
 * Checks Splash and the login screen under Robolectric, where the main thread's clock only moves
 * when a test runs it. The first test starts the stub server, runs the clock to just short of
 * Splash's 4 s timer and then past it, and reads the login screen's version once its progress bar
 * is gone. The second test, with no server, checks that a rotation partway through starts the
 * login screen once, and that Back before the timer ends starts nothing.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** J1: Splash opens the login screen after 4 s, and it shows the version that version.php answers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Stops any server a test started, forgets leftover snackbars and clears the Firebase apps, so
     * each test begins alike.
     */
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    @Test
    public void splashOpensLoginWhichShowsServerVersionInGreen() throws Exception
    {
        StubServer.start("api/parents/");
        Activity aSplash = Robolectric.buildActivity(Splash.class).setup().get();
        // At 3900 ms no activity may have started yet; the 200 ms that follow bring the clock to
        // 4100 ms, past the 4 s timer.
        Screens.idleFor(3900);
        assertEquals(null, Screens.next(aSplash));
        Screens.idleFor(200);

        Activity aLogin = Screens.next(aSplash);
        assertTrue(aLogin instanceof App);
        TextView tvVersion = aLogin.findViewById(R.id.tvVersion);
        // The version text is read only after the check has answered, which hides the progress
        // bar.
        assertTrue(Screens.waitFor(() -> aLogin.findViewById(R.id.pbVersion).getVisibility() == View.GONE));
        assertEquals("Version: 1.0.08.05.2024", tvVersion.getText().toString());
        assertEquals(Color.parseColor("#006600"), tvVersion.getCurrentTextColor());
    }

    @Test
    public void splashOpensLoginOnceAfterARotationAndNeverAfterBack() throws Exception
    {
        // The application's shadow records starts made by any activity, so it still sees them
        // across the recreate below.
        ShadowApplication saApp = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<Splash> cSplash = Robolectric.buildActivity(Splash.class).setup();
        Screens.idleFor(1000);
        cSplash.recreate();
        // Runs 4100 ms past the recreate at 1000 ms, well past either countdown; exactly one start
        // of App is expected.
        Screens.idleFor(4100);
        assertEquals(App.class.getName(), saApp.getNextStartedActivity().getComponent().getClassName());
        assertNull(saApp.getNextStartedActivity());

        ActivityController<Splash> cBack = Robolectric.buildActivity(Splash.class).setup();
        cBack.get().onBackPressed();
        assertTrue(cBack.get().isFinishing());
        // The clock runs only after the activity is destroyed, so a timer left running would show
        // up as a start.
        cBack.pause().stop().destroy();
        Screens.idleFor(4100);
        assertNull(saApp.getNextStartedActivity());
    }
}
