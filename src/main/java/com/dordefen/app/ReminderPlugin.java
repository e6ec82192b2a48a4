/*
 * Capacitor plugin that exposes setDaily to the web layer. It requires hour 0–23, minute 0–59 and
 * an enabled flag, then hands them to ReminderScheduler.
 */
package com.dordefen.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReminderNative")
public class ReminderPlugin extends Plugin {

    @PluginMethod
    public void setDaily(PluginCall call) {
        Integer hour = call.getInt("hour");
        Integer minute = call.getInt("minute");
        Boolean enabled = call.getBoolean("enabled");
        if (hour == null || minute == null || enabled == null
                || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            // A missing field or an out-of-range value rejects the call before any setting or
            // alarm is touched.
            call.reject("invalid time");
            return;
        }
        ReminderScheduler.setDaily(getContext(), hour, minute, enabled);
        call.resolve();
    }
}
