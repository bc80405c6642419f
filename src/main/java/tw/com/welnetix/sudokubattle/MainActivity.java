package tw.com.welnetix.sudokubattle;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Plugins are registered before super.onCreate because Capacitor builds its bridge there, and
 * plugins registered afterwards are not picked up.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the audio plugin
        registerPlugin(ScreenAudioPlugin.class);

        // Conditionally register the billing plugin if its class exists
        try {
            // Try to load the PlayBilling plugin class via reflection
            Class<?> billingClazz =
                Class.forName("tw.com.welnetix.sudokubattle.PlayBillingPlugin");
            // If found, register it with Capacitor
            registerPlugin((Class) billingClazz);
        } catch (ClassNotFoundException ignore) {
            // If the class is missing from this build, we simply do nothing
        }

        // Invoke the superclass implementation to finish Capacitor-driven lifecycle setup
        super.onCreate(savedInstanceState);
    }
}
