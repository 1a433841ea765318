package com.pelleren.samsung.af;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensOnTheCountryChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(SamsungAfrica.fontBold);
        View splash = activity.getSupportFragmentManager().findFragmentById(R.id.splashFragment).getView();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnCountry1).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.contentSelected).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.contentLogin).getVisibility());
    }
}
