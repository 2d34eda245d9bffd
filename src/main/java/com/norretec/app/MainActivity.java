/*
 * Launches the Capacitor bridge with ScreenTimePlugin, registered before super.onCreate builds the
 * bridge.
 */
package com.norretec.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ScreenTimePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
