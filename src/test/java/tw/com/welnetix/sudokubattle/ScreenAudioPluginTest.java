/*
 * Exercises ScreenAudio's keepAwake and speaker methods through the launched app, against
 * Robolectric's shadow AudioManager. Before each test, the earpiece and speaker are set up as both
 * communication and output devices before the app launches. The tests check the answers' on,
 * speaker and headset flags, the window's keep-screen-on flag, the selected communication device
 * and the device callbacks the shadow holds. Timing tests move the main looper's clock forward to
 * reach the plugin's delayed reapplications.
 */
package tw.com.welnetix.sudokubattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenAudioPluginTest {
    private static final String ON = "{\"on\":true}", OFF = "{\"on\":false}";
    /**
     * These exact instances are handed to the shadow and later compared with assertSame, so they
     * are created once per test instance.
     */
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private AudioManager am;
    private ShadowAudioManager audio;
    private LaunchedApp app;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void launch() {
        am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio = shadowOf(am);
        audio.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
        audio.setOutputDevices(Arrays.asList(earpiece, speaker));
        app = new LaunchedApp();
    }

    private boolean keptAwake() {
        // The flag is a bit in the window's layout flags, so it is tested by masking.
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void assertAnswer(JSObject answer, boolean on, boolean speaker, boolean headset) {
        // Compares the whole JSON text, so key order matters and no extra key may appear: on, no
        // speaker, headset gives {"on":true,"speaker":false,"headset":true}.
        assertEquals("{\"on\":" + on + ",\"speaker\":" + speaker + ",\"headset\":" + headset + "}", answer.toString());
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void keepAwakeSetsAndClearsTheFlag() throws Exception {
        assertTrue(app.call("keepAwake", ON).getBool("on"));
        assertTrue(keptAwake());

        assertFalse(app.call("keepAwake", OFF).getBool("on"));
        assertFalse(keptAwake());
    }

    @Test
    public void speakerForcesTheLoudspeakerThenReleasesIt() throws Exception {
        assertAnswer(app.call("speaker", ON), true, true, false);
        assertSame(speaker, am.getCommunicationDevice());

        assertAnswer(app.call("speaker", OFF), false, false, false);
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void destroyingTheActivityReleasesRoutingAndKeepAwake() throws Exception {
        app.call("keepAwake", ON);
        app.call("speaker", ON);

        app.controller.pause().stop().destroy();

        assertFalse(keptAwake());
        assertNull(am.getCommunicationDevice());
        // An empty list means the plugin unregistered the device callback it added for speaker
        // mode.
        assertTrue(deviceCallbacks().isEmpty());
    }

    // The rules and branches that the jobs rest on.

    @Test
    public void headsetOutputsAreRespected() throws Exception {
        // The headset is present before the call, so the callbacks are not notified. At the
        // Bluetooth step the flag is true, so the plugin's registered callback hears of the
        // arrival.
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), false);
        assertAnswer(app.call("speaker", ON), true, false, true);
        assertNull(am.getCommunicationDevice());
        app.call("speaker", OFF);

        // A Bluetooth headset that arrives while speaker mode is on drops the forced routing.
        audio.setOutputDevices(Arrays.asList(earpiece, speaker));
        assertAnswer(app.call("speaker", ON), true, true, false);
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), true);
        // Delivers the device callback posted to the main looper, which is where the forced
        // routing is dropped.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(am.getCommunicationDevice());

        // So does a USB sound card.
        audio.setOutputDevices(Arrays.asList(earpiece, speaker, device(AudioDeviceInfo.TYPE_USB_DEVICE)));
        assertAnswer(app.call("speaker", ON), true, false, true);
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void speakerAlreadyInUseIsReleasedAtOff() throws Exception {
        // The speaker is already selected before ON, yet OFF still clears it.
        am.setCommunicationDevice(speaker);
        assertAnswer(app.call("speaker", ON), true, true, false);
        assertAnswer(app.call("speaker", OFF), false, false, false);
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void withoutABuiltInSpeakerRoutingIsLeftAlone() throws Exception {
        audio.setAvailableCommunicationDevices(Collections.singletonList(earpiece));
        am.setCommunicationDevice(earpiece);
        // With no built-in speaker available, the answer reports no speaker and the earpiece
        // selection stays untouched.
        assertAnswer(app.call("speaker", ON), true, false, false);
        assertSame(earpiece, am.getCommunicationDevice());
    }

    @Test
    public void repeatedOnRegistersOnceAndReapplies() throws Exception {
        audio.setAvailableCommunicationDevices(Collections.singletonList(earpiece));
        // The first ON finds no speaker. The second ON, made after the speaker appears, must
        // select it without registering a second callback.
        app.call("speaker", ON);
        audio.setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));

        assertAnswer(app.call("speaker", ON), true, true, false);
        assertEquals(1, deviceCallbacks().size());
        app.call("speaker", OFF);
        assertTrue(deviceCallbacks().isEmpty());
    }

    @Test
    public void routingIsReappliedAt600And2000MsAfterTheLatestOn() throws Exception {
        app.call("speaker", ON);
        idleFor(300);
        app.call("speaker", ON);

        // The second ON at 300 ms moves the reapplications to 900 and 2300 ms. Reaching 899 leaves
        // routing cleared, which shows the 600 ms task from the first ON was dropped. 900 restores
        // the speaker, 2300 restores it again, and nothing runs after that.
        am.clearCommunicationDevice();
        idleFor(599);
        assertNull(am.getCommunicationDevice());
        idleFor(1);
        assertSame(speaker, am.getCommunicationDevice());

        am.clearCommunicationDevice();
        idleFor(1400);
        assertSame(speaker, am.getCommunicationDevice());

        am.clearCommunicationDevice();
        idleFor(10_000);
        assertNull(am.getCommunicationDevice());
    }

    @Test
    public void callsWithoutOnTurnOff() throws Exception {
        app.call("keepAwake", ON);
        app.call("speaker", ON);

        // Options without "on" are treated as off.
        assertFalse(app.call("keepAwake", "{}").getBool("on"));
        assertFalse(keptAwake());
        assertAnswer(app.call("speaker", "{}"), false, false, false);
        assertNull(am.getCommunicationDevice());
    }

    private Collection<?> deviceCallbacks() {
        // Reads the shadow's private callback list by reflection; its size is the number of
        // registered device callbacks.
        return ReflectionHelpers.getField(audio, "audioDeviceCallbacks");
    }
}
