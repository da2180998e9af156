// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth;

import android.util.Log;

/** The SDK's log switch; off means the SDK logs nothing. */
public final class AlicomFusionLog {
    private static volatile boolean logEnable;

    private AlicomFusionLog() {
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    static void d(String message) {
        if (logEnable) {
            Log.d("AlicomFusion", message);
        }
    }
}
