// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth;

import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView;

/** Lets the app style each page before it is shown. All calls come on the main thread. */
public interface AlicomFusionAuthUICallBack {
    // The one-tap page: the app fills the model's builder, which the page is built from.
    void onPhoneNumberVerifyUICustomView(String templateId, String node, FusionNumberAuthModel fusionNumberAuthModel);

    // The SMS code pages, already built; the app may restyle the views.
    void onSMSCodeVerifyUICustomView(String templateId, String node, boolean isSupportAutoInputAuthCode, AlicomFusionVerifyCodeView fusionVerifyCodeView);

    // The up-SMS page, where the user sends verifySMSContent from verifyPhoneNumber.
    void onSMSSendVerifyUICustomView(String templateId, String node, AlicomFusionUpSMSView sendSMSUIView, String verifySMSContent, String verifyPhoneNumber);
}
