// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One sign-in. It checks the app's auth token, then runs a scene of pages in a full-screen dialog
 * on the app's activity: the one-tap page when the SIM is ready and has a line number, otherwise
 * the SMS pages. Auth tokens read "fusion-auth:<package name>:<expiry epoch ms>"; verify tokens
 * handed to the app read "fusion-verify:<phone number digits>:<random uuid>".
 */
public class AlicomFusionBusiness {
    private static final String NODE_NUMBER = "number_auth";
    private static final String NODE_SMS = "sms_verify";
    private static final String NODE_UP_SMS = "up_sms";
    // The number the up-SMS page asks the user to text.
    private static final String UP_SMS_NUMBER = "1069000000";
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    // Whether the SDK brings its own copy of the analytics SDK, and the channel it reports under.
    private static boolean supplyUmSdk;
    private static String umChannel;

    private String packageName;
    private String schemeCode;
    private AlicomFusionAuthToken authToken;
    private AlicomFusionAuthCallBack callBack;
    private Activity activity;
    private String templateId;
    private AlicomFusionAuthUICallBack uiCallBack;
    // Non-null while a scene is shown; pages are swapped inside pageHolder.
    private Dialog dialog;
    private FrameLayout pageHolder;
    private AlicomFusionVerifyCodeView codeView;
    // Digits of the number being verified.
    private String phoneNumber = "";

    public static void useSDKSupplyUMSDK(boolean supply, String channel) {
        supplyUmSdk = supply;
        umChannel = channel;
    }

    public void initWithToken(Context context, String schemeCode, AlicomFusionAuthToken token) {
        packageName = context.getPackageName();
        this.schemeCode = schemeCode;
        authToken = token;
        AlicomFusionLog.d("init scheme=" + schemeCode + ", analytics supplied=" + supplyUmSdk + " channel=" + umChannel);
    }

    // The token is checked once the app can hear the answer.
    public void setAlicomFusionAuthCallBack(AlicomFusionAuthCallBack callBack) {
        this.callBack = callBack;
        // onSDKTokenUpdate blocks while the app fetches a new token, so the check runs off the
        // caller's thread.
        new Thread(() -> checkToken(callBack), "fusion-token-check").start();
    }

    // A token that is not accepted gets one refresh through the app before the check fails.
    private void checkToken(AlicomFusionAuthCallBack callBack) {
        String problem = tokenProblem(authToken);
        if (problem != null) {
            AlicomFusionLog.d("auth token not accepted (" + problem + "), asking for a new one");
            authToken = callBack.onSDKTokenUpdate();
            problem = tokenProblem(authToken);
        }
        if (problem == null) {
            callBack.onSDKTokenAuthSuccess();
        } else {
            callBack.onSDKTokenAuthFailure(authToken, new AlicomFusionEvent("TOKEN_INVALID", problem));
        }
    }

    // Null when the token is for this app and not expired, else what is wrong with it.
    private String tokenProblem(AlicomFusionAuthToken token) {
        if (TextUtils.isEmpty(schemeCode)) {
            return "scheme code missing";
        }
        String value = token == null ? null : token.getAuthToken();
        String prefix = "fusion-auth:" + packageName + ":";
        if (value == null || !value.startsWith(prefix)) {
            return "token is not for " + packageName;
        }
        try {
            if (Long.parseLong(value.substring(prefix.length())) <= System.currentTimeMillis()) {
                return "token expired";
            }
        } catch (NumberFormatException e) {
            return "token expiry unreadable";
        }
        return null;
    }

    // Called on the main thread.
    public void startSceneWithTemplateId(Activity activity, String templateId, AlicomFusionAuthUICallBack uiCallBack) {
        this.activity = activity;
        this.templateId = templateId;
        this.uiCallBack = uiCallBack;
        // A theme without frame or title, so the dialog covers the activity.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
        FrameLayout frame = new FrameLayout(activity);
        pageHolder = new FrameLayout(activity);
        frame.addView(pageHolder, MATCH, MATCH);
        // The close control sits above every page, whatever the app hides on them.
        TextView close = new TextView(activity);
        close.setText("关闭");
        close.setTextSize(15);
        close.setTextColor(Color.WHITE);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        close.setPadding(padding, padding, padding, padding);
        close.setOnClickListener(v -> finishScene(cancelEvent()));
        frame.addView(close, new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.END));
        dialog.setContentView(frame);
        // The back key cancels the dialog, which ends the scene like the close control.
        dialog.setOnCancelListener(d -> finishScene(cancelEvent()));

        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        String line = telephony.getSimState() == TelephonyManager.SIM_STATE_READY ? telephony.getLine1Number() : null;
        if (TextUtils.isEmpty(line)) {
            showSmsPages();
        } else {
            showNumberPage(digits(line), telephony.getSimOperatorName());
        }
        dialog.show();
    }

    // true ends the scene; false moves it on to the SMS pages. A scene the user has already
    // closed (say while the app's login request was in flight) stays closed.
    public void continueSceneWithTemplateId(String templateId, boolean isEnd) {
        if (dialog == null) {
            return;
        }
        if (isEnd) {
            finishScene(new AlicomFusionEvent("SCENE_END", "流程结束"));
        } else {
            showSmsPages();
        }
    }

    // Takes the pages down without telling the app.
    public void stopSceneWithTemplateId(String templateId) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        pageHolder = null;
        codeView = null;
    }

    public void destory() {
        stopSceneWithTemplateId(templateId);
        callBack = null;
        uiCallBack = null;
        activity = null;
        authToken = null;
    }

    private void finishScene(AlicomFusionEvent event) {
        stopSceneWithTemplateId(templateId);
        callBack.onTemplateFinish(event);
    }

    private void showNumberPage(String number, String operatorName) {
        phoneNumber = number;
        FusionNumberAuthModel model = new FusionNumberAuthModel();
        uiCallBack.onPhoneNumberVerifyUICustomView(templateId, NODE_NUMBER, model);
        String vendorName = (operatorName == null ? "" : operatorName) + "认证服务条款";
        showPage(model.createPage(dialog, mask(number), vendorName, this::oneTap, this::showSmsPages));
    }

    // The carrier confirms the number over the mobile data connection; without it one-tap fails.
    private void oneTap() {
        NetworkInfo mobile = activity.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) {
            verified(NODE_NUMBER);
        } else {
            callBack.onVerifyFailed(new AlicomFusionEvent("NO_MOBILE_DATA", "移动数据网络未开启"), NODE_NUMBER);
        }
    }

    // Opens the SMS pages at the number step: typed by the user, or the number the app supplies.
    private void showSmsPages() {
        if (codeView == null) {
            codeView = new AlicomFusionVerifyCodeView(activity);
            wireSmsPages(codeView);
        }
        AlicomFusionVerifyCodeView view = codeView;
        String known = callBack.onGetPhoneNumberForVerification(NODE_SMS, new AlicomFusionEvent("SMS_START", "进入短信验证"));
        if (TextUtils.isEmpty(known)) {
            showStep(view, view.getInputView().getInputNumberRootRL());
        } else {
            phoneNumber = digits(known);
            view.getAutoInputView().getAutoInputPhoneNumTV().setText("+86 " + mask(phoneNumber));
            showStep(view, view.getAutoInputView().getAutoInputRootRL());
        }
        uiCallBack.onSMSCodeVerifyUICustomView(templateId, NODE_SMS, false, view);
        showPage(view.getRootRl());
    }

    private void wireSmsPages(AlicomFusionVerifyCodeView view) {
        AlicomFusionVerifyCodeView.InputView input = view.getInputView();
        input.getInputNumberRequestCodeTV().setOnClickListener(v -> {
            String number = digits(input.getInputNumberET().getText().toString());
            if (number.isEmpty()) {
                toast("请输入手机号");
            } else if (!input.getAgreePrivacy().isChecked()) {
                toast("请先阅读并同意服务条款");
            } else {
                requestCode(number);
            }
        });
        view.getAutoInputView().getAutoInputRequestCodeTV().setOnClickListener(v -> requestCode(phoneNumber));
        AlicomFusionVerifyCodeView.SendVerifyCodeView send = view.getSendVerifyCodeView();
        // Any six digits pass: this stand-in sends no real SMS.
        send.getSendSmsCode().setOnClickListener(v -> {
            if (send.getCode().matches("\\d{6}")) {
                verified(NODE_SMS);
            } else {
                toast("请输入6位验证码");
            }
        });
        send.getUpSmsTV().setOnClickListener(v -> showUpSms());
        // Back from the code step returns to the number step; from there it ends the scene.
        view.getReturnImg().setOnClickListener(v -> {
            if (send.getSendsmsRootRl().getVisibility() == View.VISIBLE) {
                showSmsPages();
            } else {
                finishScene(cancelEvent());
            }
        });
    }

    // The app checks the number first; only its yes moves on to the code step.
    private void requestCode(String number) {
        phoneNumber = number;
        callBack.onHalfWayVerifySuccess(NODE_SMS, newVerifyToken(), new AlicomFusionEvent("NUMBER_SUBMITTED", "号码已提交"), passed -> {
            // The answer may arrive after the scene has ended.
            if (dialog == null) {
                return;
            }
            if (passed) {
                AlicomFusionVerifyCodeView.SendVerifyCodeView send = codeView.getSendVerifyCodeView();
                send.getSendSmsHint().setText("验证码已发送至 +86 " + mask(phoneNumber));
                send.clearCode();
                showStep(codeView, send.getSendsmsRootRl());
            } else {
                toast("手机号码校验未通过，请检查号码");
            }
        });
    }

    private void showUpSms() {
        String content = "FV" + ThreadLocalRandom.current().nextInt(100000, 1000000);
        AlicomFusionUpSMSView upSmsView = new AlicomFusionUpSMSView(activity, mask(phoneNumber), UP_SMS_NUMBER, content);
        upSmsView.getSendSmsTV().setOnClickListener(v -> activity.startActivity(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + UP_SMS_NUMBER)).putExtra("sms_body", content)));
        // The stand-in cannot see the outbox, so it takes the user's word that the text was sent.
        upSmsView.getHadSenTSmsTV().setOnClickListener(v -> verified(NODE_UP_SMS));
        upSmsView.getReturnImg().setOnClickListener(v -> showPage(codeView.getRootRl()));
        uiCallBack.onSMSSendVerifyUICustomView(templateId, NODE_UP_SMS, upSmsView, content, phoneNumber);
        showPage(upSmsView.getRootRl());
    }

    private void verified(String node) {
        callBack.onVerifySuccess(newVerifyToken(), node, new AlicomFusionEvent("SUCCESS", "号码验证成功"));
    }

    private String newVerifyToken() {
        return "fusion-verify:" + phoneNumber + ":" + UUID.randomUUID();
    }

    private void showPage(View page) {
        pageHolder.removeAllViews();
        pageHolder.addView(page, MATCH, MATCH);
    }

    private static void showStep(AlicomFusionVerifyCodeView view, View step) {
        View[] steps = {
                view.getInputView().getInputNumberRootRL(),
                view.getAutoInputView().getAutoInputRootRL(),
                view.getSendVerifyCodeView().getSendsmsRootRl()
        };
        for (View each : steps) {
            each.setVisibility(each == step ? View.VISIBLE : View.GONE);
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private static AlicomFusionEvent cancelEvent() {
        return new AlicomFusionEvent("USER_CANCEL", "用户取消");
    }

    private static String digits(String value) {
        return value.replaceAll("\\D", "");
    }

    // 13800138000 shows as 138****8000.
    private static String mask(String number) {
        return number.length() < 7 ? number : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }
}
