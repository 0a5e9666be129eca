/*
 * Launches the Capacitor bridge activity with three app plugins registered.
 */
package pro.spanel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, which builds the bridge and its plugin set.
        registerPlugin(DeviceKeyPlugin.class);
        registerPlugin(PanelViewPlugin.class);
        registerPlugin(LiveUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
