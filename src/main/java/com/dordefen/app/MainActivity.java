/*
 * Capacitor bridge activity; both native plugins are registered before super.onCreate so the
 * bridge it builds already includes them.
 */
package com.dordefen.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TimerPlugin.class);          // 后台计时 & 通知
        registerPlugin(ReminderPlugin.class);       // 每日定时提醒
        super.onCreate(savedInstanceState);
    }
}
