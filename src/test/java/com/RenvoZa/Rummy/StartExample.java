package com.RenvoZa.Rummy;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: Robolectric plays Android, the host that creates MainActivity, and the
 * Unity stand-in plays the engine, which calls onCloseLogoActivity once the game has loaded.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup unityView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity started; splash shown: " + (unityView.getChildCount() == 1));
        activity.onCloseLogoActivity();
        TestSupport.waitFor(() -> unityView.getChildCount() == 0);
        System.out.println("Splash faded and removed.");
    }
}
