package tw.com.welnetix.sudokubattle;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered as "ScreenAudio":
 *   - keepAwake({ on:boolean })  → keeps device from sleeping while on
 *   - speaker({ on:boolean })    → forces the *built-in loudspeaker* for apps that use
 *                                   the communication stream (e.g. WebRTC/voice). If a
 *                                   headset/Bluetooth is connected, any forced routing is
 *                                   released so audio goes to that device instead.
 *
 * While speaker mode is on, the routing is re-applied after short delays and whenever
 * the audio mode or the set of audio devices changes.
 */
@CapacitorPlugin(name = "ScreenAudio")
public class ScreenAudioPlugin extends Plugin {

    /**
     * All routing state changes run on this main-thread handler, so the fields need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AudioManager am;
    private AudioDeviceCallback devCb;
    private Object modeCb; // OnModeChangedListener (API 31+); held as Object so older APIs never reference the type
    private boolean voiceOn = false;
    private boolean forced = false;

    /**
     * A single Runnable instance lets removeCallbacks cancel every pending re-apply from earlier
     * start() calls.
     */
    private final Runnable reapply = this::apply;

    @Override
    public void load() {
        am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // ---------------------------------------------------------------- keepAwake
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // A missing "on" counts as false, so a call with no arguments clears the flag.
        final boolean on = call.getBoolean("on", false);
        // Window flags must be changed on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                Window w = getActivity().getWindow();
                if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                call.resolve(result(on));
            } catch (Exception e) {
                call.reject("keepAwake failed", e);
            }
        });
    }

    // ------------------------------------------------------------------ speaker
    @PluginMethod
    public void speaker(PluginCall call) {
        final boolean on = call.getBoolean("on", false);
        main.post(() -> {
            try {
                // Without an AudioManager the call still resolves, reporting off, rather than
                // rejecting.
                if (am == null) { call.resolve(result(false)); return; }
                if (on) start(); else stop();

                JSObject r = result(on);
                r.put("speaker", forced);              // true → loudspeaker is the device that ended up active
                r.put("headset", headsetConnected());  // raw physical fact, independent of routing
                call.resolve(r);
            } catch (Exception e) {
                call.reject("speaker failed", e);
            }
        });
    }

    private static JSObject result(boolean on) {
        JSObject r = new JSObject();
        r.put("on", on);
        return r;
    }

    // -------------------------------------------------------------- core logic

    private void start() {
        // Repeated speaker(on) calls skip this block so listeners are never registered twice, but
        // they still re-apply and reschedule.
        if (!voiceOn) {
            voiceOn = true;

            // Device set changes (e.g. USB card hot-plugged after start) → re-apply.
            devCb = new AudioDeviceCallback() {
                @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a)   { apply(); }
                @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) { apply(); }
            };
            am.registerAudioDeviceCallback(devCb, main);

            // Re-assert whenever the audio mode changes (API 31+).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioManager.OnModeChangedListener ml = mode -> main.post(this::apply);
                try {
                    am.addOnModeChangedListener(main::post, ml);
                    // Stored only after registration succeeds, so stop() removes only a listener
                    // that was actually added.
                    modeCb = ml;
                } catch (Exception ignore) { /* mode listener is optional */ }
            }
        }

        apply();

        // Re-assert after the mic/playback path has opened.
        main.removeCallbacks(reapply);
        // Because earlier retries were cancelled just above, at most two re-applies are pending,
        // at 600 ms and 2000 ms after the latest start.
        main.postDelayed(reapply, 600);
        main.postDelayed(reapply, 2000);
    }

    private void stop() {
        // Cancel retries first; apply() would bail once voiceOn is false, but this drops them
        // outright.
        main.removeCallbacks(reapply);
        if (voiceOn) {
            voiceOn = false;
            if (devCb != null) {
                try { am.unregisterAudioDeviceCallback(devCb); } catch (Exception ignore) {}
                devCb = null;
            }
            if (modeCb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { am.removeOnModeChangedListener((AudioManager.OnModeChangedListener) modeCb); } catch (Exception ignore) {}
                modeCb = null;
            }
        }
        // Runs even if already stopped; release() does nothing unless routing is marked forced.
        release();
    }

    /** Force the loudspeaker iff no headset/USB/Bluetooth device is available. */
    private void apply() {
        if (!voiceOn || am == null) return;
        try {
            // Checked first, so plugging in a headset mid-session drops the forced routing via the
            // device callback.
            if (headsetConnected()) { release(); return; } // respect the user's headset
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo current = am.getCommunicationDevice();
                // Already on the speaker: mark it forced anyway, so release() clears it later.
                if (current != null && current.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    forced = true;
                    return;
                }
                AudioDeviceInfo builtinSpeaker = null;
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        continue;
                    }
                    builtinSpeaker = d;
                    break;
                }
                // No built-in speaker is offered, so routing is left alone and forced stays
                // unchanged.
                if (builtinSpeaker == null) {
                    return;
                }
                // forced is set only on success; a failed attempt is retried on the next delayed,
                // device or mode event.
                if (am.setCommunicationDevice(builtinSpeaker)) {
                    forced = true;
                }
            } else {
                if (!am.isSpeakerphoneOn()) am.setSpeakerphoneOn(true);
                forced = true;
            }
        } catch (Exception ignore) {
            // Best-effort: never crash the app over routing.
        }
    }

    /** Undo whatever we forced and return routing to the system default. */
    private void release() {
        if (!forced || am == null) return;
        // Cleared before the call, so a failing clear is not attempted again.
        forced = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            } else {
                am.setSpeakerphoneOn(false);
            }
        } catch (Exception ignore) {}
    }

    private boolean headsetConnected() {
        if (am == null) return false;
        AudioDeviceInfo[] outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : outs) {
            switch (d.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_HEARING_AID:
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void handleOnDestroy() {
        // Each step is guarded separately so a failure in one still lets the other and super run.
        try { stop(); }                                 catch (Exception ignore) {}
        try { getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        catch (Exception ignore) {}
        super.handleOnDestroy();
    }
}
