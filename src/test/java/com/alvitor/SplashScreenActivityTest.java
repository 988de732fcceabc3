/*
 * Robolectric tests of the launch screen. Each test publishes a config, with optional overrides,
 * on a fresh server and then builds the activity. With no override, the splash starts MapsActivity
 * and finishes. With latest_version set to 2 it shows an update prompt, whose summary and buttons
 * are checked, and the forced flag hides the option to defer.
 */
package com.alvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The config must be published before the activity is built, because it is read during launch.
     */
    private SplashScreenActivity launch(Object... config) throws Exception {
        TestSupport.publish(config);
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @Test
    public void upToDateOpensTheMapAndFinishes() throws Exception {
        SplashScreenActivity splash = launch();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building MapsActivity from the captured intent checks that the intent alone is enough to
        // start the map screen.
        assertNotNull(Robolectric.buildActivity(MapsActivity.class, next).setup().get().findViewById(R.id.map));
    }

    @Test
    public void newVersionPromptShowsBodyAndLaterOpensTheMap() throws Exception {
        SplashScreenActivity splash = launch("latest_version", "2");
        TextView summary = splash.findViewById(R.id.new_version_summary);
        // The config body holds a literal backslash-n; the summary shows a line separator in its
        // place.
        assertEquals("Bug fixes" + System.getProperty("line.separator") + "New map icons", summary.getText().toString());

        splash.findViewById(R.id.download_now_btn).performClick();
        // The download button starts an intent whose data is the config's new_version_url.
        assertEquals("https://example.org/download", shadowOf(splash).getNextStartedActivity().getDataString());

        splash.findViewById(R.id.later_btn).performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void forcedUpdateHidesLater() throws Exception {
        SplashScreenActivity splash = launch("latest_version", "2", "new_version_forced", true);
        assertEquals(View.GONE, splash.findViewById(R.id.later_btn).getVisibility());
    }
}
