/*
 * Stands in for the page in the web view. Each call posts a JSON message to the bridge's
 * androidBridge JavaScript interface, drains the loopers and reads back the last script the bridge
 * evaluated.
 */
package com.dordefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Plays the web front end: posts calls to the bridge's message handler and reads the answers. */
final class WebSide {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * Incremented before each post, so the first call of a WebSide gets callbackId 1 and the next
     * ones follow in order.
     */
    private int callbackId;

    /** Posts a call and returns what the bridge evaluated in the web view last. */
    String call(String pluginId, String methodName, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\""
                + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        idle();
        return lastJs();
    }

    String lastJs() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * Three passes over every looper let work that one looper posts to another finish within one
     * idle.
     */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }
}
