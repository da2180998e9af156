// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth.error;

/** What happened at a step of the scene: a code and a message for people. */
public class AlicomFusionEvent {
    private final String errorCode;
    private final String errorMsg;

    public AlicomFusionEvent(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
