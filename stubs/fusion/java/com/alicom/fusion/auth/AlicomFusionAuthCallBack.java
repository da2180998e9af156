// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

/**
 * The app's side of a sign-in. The token calls come on a background thread; the calls made from
 * the pages (verify, half-way, finish, phone number) come on the main thread.
 */
public interface AlicomFusionAuthCallBack {
    // Asked once when the auth token is not accepted; may block while the app fetches a new one.
    AlicomFusionAuthToken onSDKTokenUpdate();

    void onSDKTokenAuthSuccess();

    void onSDKTokenAuthFailure(AlicomFusionAuthToken alicomFusionAuthToken, AlicomFusionEvent fusionEvent);

    // The number is verified; verifyToken is for the app's server.
    void onVerifySuccess(String verifyToken, String node, AlicomFusionEvent event);

    // A number was entered for SMS: the app checks verifyToken and answers through needSMSAuth.
    void onHalfWayVerifySuccess(String node, String verifyToken, AlicomFusionEvent event, HalfWayVerifyResult needSMSAuth);

    void onVerifyFailed(AlicomFusionEvent event, String node);

    void onVerifyInterrupt(AlicomFusionEvent event);

    // The scene has ended, by the user closing it or by continueSceneWithTemplateId(id, true).
    void onTemplateFinish(AlicomFusionEvent event);

    void onAuthEvent(AlicomFusionEvent event);

    // A number the app already knows for the SMS step, or "" to let the user type it.
    String onGetPhoneNumberForVerification(String node, AlicomFusionEvent event);
}
