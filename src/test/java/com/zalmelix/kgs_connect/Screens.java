package com.zalmelix.kgs_connect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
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
}
