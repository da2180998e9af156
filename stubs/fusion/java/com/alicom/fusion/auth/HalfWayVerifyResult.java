// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth;

/** The app's answer to a half-way check: true lets the SMS step go on to the code page. */
public interface HalfWayVerifyResult {
    void verifyResult(boolean success);
}
