/*
 * Robolectric test that launches the main activity and checks its Capacitor bridge: the web view
 * in the layout, the ScreenAudio plugin registration and the start URL.
 */
package tw.com.welnetix.sudokubattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsTheBridgeWithScreenAudio() {
        MainActivity activity = new LaunchedApp().activity;

        Bridge bridge = activity.getBridge();
        // assertSame needs the identical object, so the bridge must drive the layout's own web
        // view.
        assertSame(bridge.getWebView(), activity.findViewById(com.getcapacitor.android.R.id.webview));
        // The plugin is looked up by its registered name.
        assertTrue(bridge.getPlugin("ScreenAudio").getInstance() instanceof ScreenAudioPlugin);
        assertEquals("https://localhost", bridge.getWebView().getUrl());
    }
}
