package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does between the app's screens: runs the main thread while the app's
 * background tasks finish, and starts each activity that a screen asks for.
 */
public class Screens
{
    /** Runs the main thread until the condition holds, at most 15 s. */
    public static boolean waitFor(BooleanSupplier bsDone) throws InterruptedException
    {
        for (int i = 0; i < 300; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (bsDone.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the main thread's clock run, as a timer such as Splash's would. */
    public static void idleFor(long lMillis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
    }

    /** Starts the activity that the given one asked for last, or answers null. */
    public static Activity next(Activity aFrom)
    {
        Intent iNext = shadowOf(aFrom).getNextStartedActivity();
        if (iNext == null || iNext.getComponent() == null) return null;
        try
        {
            Class<? extends Activity> cNext = Class.forName(iNext.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cNext, iNext).setup().get();
        } catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that a screen shows, one a line. */
    public static String texts(View vRoot)
    {
        StringBuilder sbTexts = new StringBuilder();
        if (vRoot.getVisibility() != View.VISIBLE) return "";
        if (vRoot instanceof TextView && ((TextView) vRoot).getText().length() > 0)
        {
            sbTexts.append(((TextView) vRoot).getText()).append('\n');
        }
        if (vRoot instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) vRoot).getChildCount(); i++)
            {
                sbTexts.append(texts(((ViewGroup) vRoot).getChildAt(i)));
            }
        }
        return sbTexts.toString();
    }

    /** Waits while the main thread's clock runs on, 100 ms a step, as a snackbar's animation or a playing video needs. */
    public static boolean waitWithClockRunning(BooleanSupplier bsDone) throws InterruptedException
    {
        return waitFor(() -> {
            idleFor(100);
            return bsDone.getAsBoolean();
        });
    }

    /** Types a username and password into the login screen and taps Login. */
    public static void logIn(App aLogin, String sUsername, String sPassword)
    {
        ((EditText) aLogin.findViewById(R.id.etUsername)).setText(sUsername);
        ((EditText) aLogin.findViewById(R.id.etPassword)).setText(sPassword);
        aLogin.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in on a fresh login screen, as a parent does, and answers that screen once it has finished. */
    public static App logIn(String sUsername, String sPassword) throws InterruptedException
    {
        App aLogin = Robolectric.buildActivity(App.class).setup().get();
        logIn(aLogin, sUsername, sPassword);
        assertTrue(waitFor(aLogin::isFinishing));
        return aLogin;
    }

    /** Grants what Student asks for on opening: the pictures and the notifications. */
    public static void grantPictureAndNotificationPermissions()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The first of the list's rows with a text that ends in sText, or null. */
    public static View row(ViewGroup vgList, String sText)
    {
        for (int i = 0; i < vgList.getChildCount(); i++)
        {
            if (texts(vgList.getChildAt(i)).contains(sText + "\n")) return vgList.getChildAt(i);
        }
        return null;
    }

    /** The texts of each row of a reversed list such as the app's, top to bottom, as scrolling through it binds them. */
    public static List<String> rows(RecyclerView rvList) throws InterruptedException
    {
        List<String> lRows = new ArrayList<>();
        for (int i = rvList.getAdapter().getItemCount() - 1; i >= 0; i--)
        {
            final int iRow = i;
            rvList.scrollToPosition(iRow);
            assertTrue(waitFor(() -> rvList.findViewHolderForAdapterPosition(iRow) != null));
            lRows.add(texts(rvList.findViewHolderForAdapterPosition(iRow).itemView));
        }
        return lRows;
    }

    /** The snackbars' text views under the root, oldest first; with bShownOnly only those on screen. */
    public static List<TextView> snackbarTexts(View vRoot, boolean bShownOnly)
    {
        List<TextView> lFound = new ArrayList<>();
        if (vRoot.getId() == R.id.snackbar_text && (!bShownOnly || vRoot.isShown())) lFound.add((TextView) vRoot);
        for (int i = 0; vRoot instanceof ViewGroup && i < ((ViewGroup) vRoot).getChildCount(); i++)
        {
            lFound.addAll(snackbarTexts(((ViewGroup) vRoot).getChildAt(i), bShownOnly));
        }
        return lFound;
    }

    /** The text of the newest snackbar under the root, or null; with bShownOnly only of those on screen. */
    public static String snackbar(View vRoot, boolean bShownOnly)
    {
        List<TextView> lTexts = snackbarTexts(vRoot, bShownOnly);
        return lTexts.isEmpty() ? null : lTexts.get(lTexts.size() - 1).getText().toString();
    }

    /** The text of the newest snackbar on screen under the root, or null. */
    public static String snackbar(View vRoot)
    {
        return snackbar(vRoot, true);
    }

    /** The text of the newest snackbar on screen in the activity's window, or null. */
    public static String snackbar(Activity aScreen)
    {
        return snackbar(aScreen.getWindow().getDecorView(), true);
    }

    /**
     * Material keeps one SnackbarManager for the process, which Robolectric does not reset: a snackbar left by an earlier test
     * would hold its queue. It also holds a snackbar that waits behind the one on screen only weakly, so a garbage collection
     * while the first slides out drops the second unseen. This drops the manager, so that the next snackbar shows at once; a
     * test calls it before each action whose snackbar it reads after another.
     */
    public static void forgetSnackbars() throws Exception
    {
        Field fSnackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        fSnackbars.setAccessible(true);
        fSnackbars.set(null, null);
    }

    /** FileProvider keeps, for the process, the storage roots it read first; each test has its own storage, so it reads them again. */
    public static void forgetFileProviderRoots() throws Exception
    {
        Field fRoots = FileProvider.class.getDeclaredField("sCache");
        fRoots.setAccessible(true);
        ((Map<?, ?>) fRoots.get(null)).clear();
    }

    /** As on a phone, the public folders such as Download and Pictures lie in the external storage that the app's FileProvider shares. */
    public static void putPublicFoldersInExternalStorage() throws Exception
    {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        forgetFileProviderRoots();
    }
}
