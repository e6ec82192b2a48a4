/*
 * Checks that the main activity's Capacitor bridge registers the timer and reminder plugins under
 * their web ids. It also checks that the app's custom-scheme links resolve to the main activity
 * and reach the bridge unchanged as its intent URI.
 */
package com.dordefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithBothPlugins() {
        // WebSide builds and fully sets up a fresh MainActivity, so the bridge has already started
        // when its plugins are looked up by id.
        Bridge bridge = new WebSide().activity.getBridge();
        assertTrue(bridge.getPlugin("TimerNative").getInstance() instanceof TimerPlugin);
        assertTrue(bridge.getPlugin("ReminderNative").getInstance() instanceof ReminderPlugin);
    }

    @Test
    public void appLinksOpenMainActivity() {
        // Both widget links take the same path: each must resolve inside the app package to
        // MainActivity before an activity is launched with it.
        for (String link : new String[] {"mytime://widget/open", "mytime://widget/stop"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.dordefen.app");
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertEquals(MainActivity.class.getName(), info.activityInfo.name);
            // setup() runs the activity through create, start and resume, so by the time its URI
            // is read the bridge has taken the launch intent.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            assertEquals(link, activity.getBridge().getIntentUri().toString());
        }
    }
}
