/*
 * Robolectric tests open the Contact screen from Home's drawer against StubServer. They check that
 * its map fragment survives a pause and resume, where the camera is placed, that the email button
 * launches a chooser wrapping the feedback email, and that the share submenu lists an app
 * registered with Robolectric's package manager and sends it the store link. Each test starts the
 * server itself, because the rule only stops it afterwards.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.NoticesTest.home;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.SubMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J15: HomeContact shows the school on the map, writes a feedback email and shares the app. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    @Test
    public void mapStaysWhenTheParentLeavesTheScreenAndReturns() throws Exception
    {
        StubServer.start("api/parents/");
        // HomeTest.login returns the activity's controller, which is needed to drive pause and
        // resume below.
        ActivityController<Home> acHome = HomeTest.login("03001234567", "secret1", 0);
        acHome.get().navigationView.getMenu().performIdentifierAction(R.id.iContact, 0);
        // Polls until the screen's texts end with the map label and the school's place lines,
        // which shows the Contact screen has bound.
        assertTrue(Screens.waitFor(() -> Screens.texts(acHome.get().findViewById(R.id.flScreen)).endsWith("\nMap\nKohinoor City\nFaisalabad, Pakistan\n")));
        // The parent switches to another app and back: the map is still there.
        acHome.pause().resume();
        // After resuming, the test idles 100 ms and then expects the same texts, without waiting
        // again.
        Screens.idleFor(100);
        assertTrue(Screens.texts(acHome.get().findViewById(R.id.flScreen)).endsWith("\nMap\nKohinoor City\nFaisalabad, Pakistan\n"));
    }

    @Test
    public void contactShowsTheSchoolOnTheMapWritesAnEmailAndSharesTheApp() throws Exception
    {
        StubServer.start("api/parents/");
        // An app on the phone that takes shared text.
        ComponentName cnChat = new ComponentName("com.example.chat", "com.example.chat.Share");
        IntentFilter ifText = new IntentFilter(Intent.ACTION_SEND);
        ifText.addCategory(Intent.CATEGORY_DEFAULT);
        ifText.addDataType("text/plain");
        // Robolectric's package manager knows no other apps, so a chat activity and its plain-text
        // send filter are registered; otherwise the share submenu would have nothing to list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cnChat);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cnChat, ifText);

        Home aHome = home("1", "Y", 0);
        aHome.navigationView.getMenu().performIdentifierAction(R.id.iContact, 0);
        assertTrue(Screens.waitFor(() -> Screens.texts(aHome.findViewById(R.id.flScreen)).endsWith("\nMap\nKohinoor City\nFaisalabad, Pakistan\n")));
        // The map is a child fragment of the fragment tagged "Contact", not of Home's own fragment
        // manager.
        SupportMapFragment fMap = (SupportMapFragment) aHome.getSupportFragmentManager().findFragmentByTag("Contact")
                .getChildFragmentManager().findFragmentById(R.id.fMap);
        // A one-element array lets the callback lambda store the map, since a lambda cannot assign
        // to a local variable.
        GoogleMap[] oMap = new GoogleMap[1];
        fMap.getMapAsync(map -> oMap[0] = map);
        assertTrue(Screens.waitFor(() -> oMap[0] != null));
        CameraPosition cpCamera = oMap[0].getCameraPosition();
        // Position is compared within 1e-9 degrees; the zoom must be exactly 14.
        assertEquals(31.413562, cpCamera.target.latitude, 1e-9);
        assertEquals(73.121563, cpCamera.target.longitude, 1e-9);
        assertEquals(14f, cpCamera.zoom, 0f);

        aHome.findViewById(R.id.fabEmail).performClick();
        // The started activity is a chooser, and the email intent is carried in its EXTRA_INTENT.
        Intent iEmail = shadowOf(aHome).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@school.example"}, iEmail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Campus Portal App - Feedback", iEmail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The share item lists the chat app; choosing it sends the app's store link.
        Menu mOptions = shadowOf(aHome).getOptionsMenu();
        // Opening the share item fills its submenu, which must hold exactly one entry: the chat
        // app registered above.
        mOptions.performIdentifierAction(R.id.iShare, 0);
        SubMenu smShare = mOptions.findItem(R.id.iShare).getSubMenu();
        assertEquals(1, smShare.size());
        smShare.performIdentifierAction(smShare.getItem(0).getItemId(), 0);
        // Choosing that entry starts an intent aimed straight at the chat component, with the link
        // as its EXTRA_TEXT.
        Intent iShare = shadowOf(aHome).getNextStartedActivity();
        assertEquals(cnChat, iShare.getComponent());
        assertEquals("https://play.google.com/store/apps/details?id=com.zalmelix.kgs_connect", iShare.getStringExtra(Intent.EXTRA_TEXT));
    }
}
