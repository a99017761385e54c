/*
 * Checks MainActivity's startup screen. After setup, the content view's first child is the
 * UnityPlayer, whose first child shows the splash drawable, and the activity is the static
 * instance. onCloseLogoActivity fades the splash to alpha 0 and removes it, and the test idles the
 * main looper until it is gone.
 */
package com.RenvoZa.Rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startsWithSplashOverUnityViewThenFadesItOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer unityView = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView splash = (ImageView) unityView.getChildAt(0);
        int splashId = activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName());
        // The drawable is matched by the resource id it was created from, not by object identity.
        assertEquals(splashId, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertSame(activity, MainActivity.GetInstance());
        assertNotNull(activity.GetANGcmService());

        activity.onCloseLogoActivity();
        TestSupport.waitFor(() -> unityView.getChildCount() == 0);
        assertEquals(0, splash.getImageAlpha());
    }
}
