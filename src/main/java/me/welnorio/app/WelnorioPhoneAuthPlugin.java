/*
 * Runs a phone-number login flow for a Capacitor app. `start` checks its options and the
 * phone-state permission, then claims the single active call. A worker thread fetches an auth
 * token from the backend, initialises the fusion SDK with it, and starts the auth scene on the
 * main thread once the SDK accepts the token. The SDK's UI callbacks restyle each page it shows.
 * Its verify callbacks post tokens back to the backend, and the outcome settles the held call.
 * `resolveActive` and `rejectActive` are the two exits: each clears the shared call state, cancels
 * the timeout and tears down the SDK instance.
 */
package me.welnorio.app;

import android.Manifest;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alicom.fusion.auth.AlicomFusionAuthCallBack;
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack;
import com.alicom.fusion.auth.AlicomFusionBusiness;
import com.alicom.fusion.auth.AlicomFusionLog;
import com.alicom.fusion.auth.HalfWayVerifyResult;
import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the plugin with Capacitor under the given name and maps the permission alias
 * "phoneState" to READ_PHONE_STATE. `start` checks that alias and `phoneStatePermissionCallback`
 * re-checks it.
 */
@CapacitorPlugin(
        name = "WelnorioPhoneAuth",
        permissions = {
                @Permission(alias = "phoneState", strings = { Manifest.permission.READ_PHONE_STATE })
        }
)
public class WelnorioPhoneAuthPlugin extends Plugin {
    private static final String TAG = "WelnorioPhoneAuth";
    // Template used when the call passes no templateId or an empty one. The same id is used to
    // start, continue and stop the SDK scene for the whole run.
    private static final String DEFAULT_TEMPLATE_ID = "100001";
    // ARGB palette shared by the SDK builder calls on the number page and by the manual restyling
    // helpers for the SMS pages.
    private static final int COLOR_TEXT = 0xEBF0F0F2;
    private static final int COLOR_TEXT_SUB = 0xB3787880;
    private static final int COLOR_ACCENT_BRIGHT = 0xFFE0E0E8;
    private static final int COLOR_SURFACE = 0x990C0C0E;
    private static final int COLOR_STROKE = 0x1FFFFFFF;
    // Applied to every character of the consent text, including link color, by `stylePrivacyText`,
    // so that text keeps one color whatever spans the SDK put on it.
    private static final int COLOR_PRIVACY_FORCE = 0xFFFFFFFF;

    // Bound to the main looper. The timeout runnable and the scene start run through it, so both
    // touch views and flags on the UI thread even when triggered from SDK or worker threads.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The one call in progress. Non-null means a run is active, and `start` rejects any second
    // call. The resolve and reject helpers null it before settling, so a call is settled at most
    // once.
    @Nullable
    private PluginCall activeCall;
    // Created fresh by `initFusion` for each run and nulled by `destroyFusion`. The many null
    // checks let SDK callbacks that arrive after teardown do nothing instead of calling into a
    // destroyed instance.
    @Nullable
    private AlicomFusionBusiness fusionBusiness;
    // Stored with its trailing slashes removed, so `postJson` can append paths that begin with "/"
    // without producing a double slash.
    private String bffBaseUrl;
    private String currentTemplateId = DEFAULT_TEMPLATE_ID;
    // Comes from the token response and is passed to `initWithToken`. A token refresh may replace
    // it, but only with a non-empty value.
    private String currentSchemeCode = "";
    // Kept from `start` until `loginWithToken` sends it, then reset to empty by either settle
    // helper.
    private String pendingDisplayName = "";
    // JSON text of the agreements array. It defaults to "[]" so that `loginWithToken` can always
    // parse it back into an array.
    private String pendingAgreementsJson = "[]";
    // Ensures `startSceneIfReady` opens the scene only once per run, even if token-auth success is
    // reported more than once.
    private boolean sceneStarted;
    // True while the backend login request for a verify token is in flight. It stops
    // `onTemplateFinish` from treating the page closing during that request as a user cancel.
    private boolean phoneAuthCompleting;
    // Set once the backend login succeeds. `onTemplateFinish` then tears down the SDK rather than
    // rejecting; `resolveActive` leaves it set, while `rejectActive` clears it.
    private boolean phoneAuthCompleted;
    // Held so that the pending timeout can be removed from the handler when the call settles or a
    // new timeout is armed.
    @Nullable
    private Runnable activeTimeoutRunnable;
    // Filled lazily by `getBrandTypeface`. It is never reset, so the font is loaded at most once
    // per plugin instance.
    @Nullable
    private Typeface brandTypeface;
    private static final int COLOR_VOID = 0xFF000000;
    private static final int COLOR_ACCENT = 0xFFC8C8D0;

    // The SDK calls these hooks as it builds each page. The number page is configured through its
    // builder before display. The two SMS pages are restyled by hand afterwards on the UI thread,
    // because their views are only reachable once built.
    private final AlicomFusionAuthUICallBack authUICallBack = new AlicomFusionAuthUICallBack() {
        @Override
        public void onPhoneNumberVerifyUICustomView(String templateId, String node, FusionNumberAuthModel fusionNumberAuthModel) {
            Typeface typeface = getBrandTypeface();
            // The switch-login entry is hidden by the builder below, so this handler only logs if
            // the SDK calls it anyway.
            fusionNumberAuthModel.setSwitchLoginBack(() -> Log.i(TAG, "switch login ignored because hidden"));
            // One builder chain hides the navigation bar, logo, switch-account entry and country
            // code. It then places the slogan, number, login button and privacy row by vertical
            // offsets (92, 178, 258, 332). The string paths name drawable resources.
            // `setPrivacyState(false)` starts the consent box unticked, so the user has to tick it
            // before the login button proceeds.
            fusionNumberAuthModel.getBuilder()
                    .setPageBackgroundPath("phone_auth_bg")
                    .setStatusBarColor(COLOR_VOID)
                    .setBottomNavColor(COLOR_VOID)
                    .setLightColor(true)
                    .setStatusBarHidden(false)
                    .setNavHidden(true)
                    .setNavReturnHidden(true)
                    .setLogoHidden(true)
                    .setSloganText("WELNORIO")
                    .setSloganTextColor(COLOR_ACCENT_BRIGHT)
                    .setSloganTextSizeDp(30)
                    .setSloganTypeface(typeface)
                    .setSloganOffsetY(92)
                    .setNumberColor(COLOR_TEXT)
                    .setNumberSizeDp(24)
                    .setNumberLayoutGravity(Gravity.CENTER)
                    .setNumberFieldOffsetX(0)
                    .setNumFieldOffsetY(178)
                    .setLogBtnText("本机号码一键登录")
                    .setLogBtnTextColor(COLOR_ACCENT_BRIGHT)
                    .setLogBtnTextSizeDp(17)
                    .setLogBtnTypeface(Typeface.DEFAULT_BOLD)
                    .setLogBtnBackgroundPath("phone_auth_login_btn")
                    .setLogBtnMarginLeftAndRight(38)
                    .setLogBtnHeight(52)
                    .setLogBtnLayoutGravity(Gravity.CENTER)
                    .setLogBtnOffsetY(258)
                    .hiddenSwtichLogin(true)
                    .hiddenLoginText(true)
                    .hiddenNumberCountry(true)
                    .setSwitchAccHidden(true)
                    .setSwitchAccText("")
                    .setSwitchAccTextColor(Color.TRANSPARENT)
                    .setSwitchAccTextSizeDp(0)
                    .setSwitchOffsetY(480)
                    .setSwitchOffsetY_B(480)
                    .setAppPrivacyColor(COLOR_TEXT_SUB, COLOR_ACCENT_BRIGHT)
                    .setPrivacyBefore("我已阅读并同意")
                    .setPrivacyEnd("")
                    .setVendorPrivacyPrefix("《")
                    .setVendorPrivacySuffix("》")
                    .setPrivacyTextSizeDp(11)
                    .setPrivacyMargin(32)
                    .setProtocolLayoutGravity(Gravity.CENTER)
                    .setProtocolGravity(Gravity.CENTER)
                    .setPrivacyOffsetY(332)
                    .setCheckboxHidden(false)
                    .setUncheckedImgPath("phone_auth_consent_unchecked")
                    .setCheckedImgPath("phone_auth_consent_checked")
                    .setCheckBoxWidth(22)
                    .setCheckBoxHeight(22)
                    .setPrivacyState(false);

            // Drops any custom XML views registered on the model so that only the builder layout
            // shows. A failure here is ignored and leaves the page as already configured.
            try {
                fusionNumberAuthModel.removeAuthRegisterXmlConfig();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSMSCodeVerifyUICustomView(String templateId, String node, boolean isSupportAutoInputAuthCode, AlicomFusionVerifyCodeView fusionVerifyCodeView) {
            Log.i(TAG, "onSMSCodeVerifyUICustomView node=" + node + ", autoInput=" + isSupportAutoInputAuthCode);
            // View changes must run on the main thread. Styling errors are caught and logged so
            // that a layout mismatch cannot break the SDK's own flow on this page.
            getActivity().runOnUiThread(() -> {
                try {
                    styleSmsVerifyPageRepeated(fusionVerifyCodeView);
                } catch (Exception e) {
                    Log.w(TAG, "customize sms verify ui failed", e);
                }
            });
        }

        @Override
        public void onSMSSendVerifyUICustomView(String templateId, String node, AlicomFusionUpSMSView sendSMSUIView, String verifySMSContent, String verifyPhoneNumber) {
            Log.i(TAG, "onSMSSendVerifyUICustomView node=" + node);
            getActivity().runOnUiThread(() -> {
                try {
                    styleUpSmsPageRepeated(sendSMSUIView);
                } catch (Exception e) {
                    Log.w(TAG, "customize up sms ui failed", e);
                }
            });
        }
    };

    // Loads the bundled font from assets on first use. If loading fails it falls back to the
    // system serif face, and caches that fallback too, so a missing asset is tried only once.
    private Typeface getBrandTypeface() {
        if (brandTypeface == null) {
            try {
                brandTypeface = Typeface.createFromAsset(getContext().getAssets(), "marcellus.ttf");
            } catch (Exception e) {
                Log.w(TAG, "load marcellus font failed", e);
                brandTypeface = Typeface.SERIF;
            }
        }
        return brandTypeface;
    }

    // Reads all options first, then checks in order: a missing backend URL, a call already in
    // progress, and the permission. When the permission is not yet granted, the same call is
    // parked with Capacitor and the flow resumes in the permission callback.
    @PluginMethod
    public void start(PluginCall call) {
        String baseUrl = call.getString("bffBaseUrl", "");
        String templateId = call.getString("templateId", DEFAULT_TEMPLATE_ID);
        String displayName = call.getString("displayName", "");
        JSArray agreements = call.getArray("agreements");
        if (TextUtils.isEmpty(baseUrl)) {
            call.reject("BFF 地址缺失");
            return;
        }
        // A second `start` while one run is live is rejected at once and leaves the first run
        // untouched.
        if (activeCall != null) {
            call.reject("手机认证正在进行中");
            return;
        }
        if (getPermissionState("phoneState") != PermissionState.GRANTED) {
            requestPermissionForAlias("phoneState", call, "phoneStatePermissionCallback");
            return;
        }

        startWithPermission(call, baseUrl, templateId, displayName, agreements);
    }

    // Capacitor invokes this by name after the permission dialog. A denial rejects the call. A
    // grant re-reads the options from the same call and continues the normal path.
    @PermissionCallback
    private void phoneStatePermissionCallback(PluginCall call) {
        if (getPermissionState("phoneState") != PermissionState.GRANTED) {
            call.reject("需要电话状态权限才能使用手机号一键验证");
            return;
        }

        String baseUrl = call.getString("bffBaseUrl", "");
        String templateId = call.getString("templateId", DEFAULT_TEMPLATE_ID);
        String displayName = call.getString("displayName", "");
        startWithPermission(call, baseUrl, templateId, displayName, call.getArray("agreements"));
    }

    // Claims the call and resets all per-run flags before any network work, so callbacks from a
    // previous run cannot see stale values. It arms a two-minute timeout (120000 ms) that rejects
    // the call if nothing settles it first. The token fetch runs on a new thread because Android
    // forbids network I/O on the main thread. `initFusion` then runs on that same worker thread.
    private void startWithPermission(PluginCall call, String baseUrl, String templateId, String displayName, JSONArray agreements) {
        activeCall = call;
        sceneStarted = false;
        phoneAuthCompleting = false;
        phoneAuthCompleted = false;
        bffBaseUrl = trimTrailingSlash(baseUrl);
        // An empty templateId coming through the permission path falls back to the default, the
        // same as an absent one.
        currentTemplateId = TextUtils.isEmpty(templateId) ? DEFAULT_TEMPLATE_ID : templateId;
        pendingDisplayName = displayName == null ? "" : displayName.trim();
        // Agreements are stored as JSON text and parsed back into an array in `loginWithToken`
        // when the login body is built.
        pendingAgreementsJson = agreements == null ? "[]" : agreements.toString();
        startActiveTimeout("手机认证超时，请确认已开启移动数据网络后重试", 120000);

        new Thread(() -> {
            try {
                JSONObject tokenResponse = fetchAuthToken();
                String authToken = tokenResponse.optString("auth_token", "");
                currentSchemeCode = tokenResponse.optString("scheme_code", "");
                // Both the token and the scheme code are needed by `initWithToken`, so a response
                // missing either one ends the run with a reject.
                if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(currentSchemeCode)) {
                    rejectActive("获取认证令牌失败");
                    return;
                }
                initFusion(authToken);
            } catch (Exception e) {
                Log.w(TAG, "start phone auth failed", e);
                rejectActive("手机认证启动失败");
            }
        }).start();
    }

    // Returns the package name and signature digest: the same two values `fetchAuthToken` sends to
    // the backend. This lets the web side check what the backend will see.
    @PluginMethod
    public void getPackageInfo(PluginCall call) {
        JSObject result = new JSObject();
        result.put("packageName", getContext().getPackageName());
        result.put("packageSign", PackageSignature.getMd5(getContext()));
        call.resolve(result);
    }

    // Builds a new SDK instance for this run from the fetched token and scheme code, then
    // registers the callback set that drives the rest of the flow. Every path through those
    // callbacks ends in `resolveActive`, `rejectActive`, or a continue/stop call on the scene.
    private void initFusion(String authToken) {
        AlicomFusionBusiness.useSDKSupplyUMSDK(true, "umeng");
        AlicomFusionLog.setLogEnable(false);
        fusionBusiness = new AlicomFusionBusiness();

        AlicomFusionAuthToken tokenModel = new AlicomFusionAuthToken();
        tokenModel.setAuthToken(authToken);
        fusionBusiness.initWithToken(getContext(), currentSchemeCode, tokenModel);
        fusionBusiness.setAlicomFusionAuthCallBack(new AlicomFusionAuthCallBack() {
            // The refresh fetches a new token from the backend. If that fails, the SDK receives an
            // empty token. The scheme code is updated only when the response carries a non-empty
            // one.
            @Override
            public AlicomFusionAuthToken onSDKTokenUpdate() {
                AlicomFusionAuthToken token = new AlicomFusionAuthToken();
                CountDownLatch latch = new CountDownLatch(1);
                final String[] authTokenValue = {""};
                // The SDK expects a synchronous answer, so block until the refreshed token arrives.
                new Thread(() -> {
                    try {
                        JSONObject response = fetchAuthToken();
                        authTokenValue[0] = response.optString("auth_token", "");
                        String schemeCode = response.optString("scheme_code", "");
                        if (!TextUtils.isEmpty(schemeCode)) {
                            currentSchemeCode = schemeCode;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "refresh token failed", e);
                    } finally {
                        latch.countDown();
                    }
                }).start();

                try {
                    // The wait has no time limit. An interrupt is swallowed, and whatever value
                    // the array holds at that moment (possibly empty) is returned.
                    latch.await();
                } catch (InterruptedException ignored) {
                }
                token.setAuthToken(authTokenValue[0]);
                return token;
            }

            // SDK callbacks may arrive off the main thread, so the scene start is posted to the
            // main handler. There `startSceneIfReady` checks that the run is still live.
            @Override
            public void onSDKTokenAuthSuccess() {
                mainHandler.post(() -> startSceneIfReady());
            }

            // The backend token was refused by the SDK, so the run ends and the logged event code
            // explains why.
            @Override
            public void onSDKTokenAuthFailure(AlicomFusionAuthToken alicomFusionAuthToken, AlicomFusionEvent fusionEvent) {
                Log.w(TAG, "SDK token auth failure: " + eventMessage(fusionEvent));
                rejectActive("认证令牌校验失败，请检查号码认证方案和包签名配置");
            }

            // Gives the final verify token for the number, from one-tap or SMS. The backend login
            // is blocking network I/O, so it runs on a new thread.
            @Override
            public void onVerifySuccess(String verifyToken, String node, AlicomFusionEvent event) {
                Log.i(TAG, "onVerifySuccess node=" + node + " event=" + eventMessage(event));
                new Thread(() -> verifyAndResolve(verifyToken, node)).start();
            }

            // Mid-flow check: the backend verify endpoint's success flag is reported to the SDK on
            // the UI thread. Any exception reports false, leaving the next step to the SDK.
            @Override
            public void onHalfWayVerifySuccess(String node, String verifyToken, AlicomFusionEvent event, HalfWayVerifyResult needSMSAuth) {
                Log.i(TAG, "onHalfWayVerifySuccess node=" + node + " event=" + eventMessage(event));
                new Thread(() -> {
                    boolean success = false;
                    try {
                        JSONObject response = verifyToken(verifyToken);
                        success = response.optBoolean("success", false);
                    } catch (Exception e) {
                        Log.w(TAG, "halfway verify failed", e);
                    }
                    boolean finalSuccess = success;
                    getActivity().runOnUiThread(() -> needSMSAuth.verifyResult(finalSuccess));
                }).start();
            }

            // Continuing the scene with false leaves the user inside the SDK flow to try again.
            // The call is not rejected here; the timeout or template finish ends it.
            @Override
            public void onVerifyFailed(AlicomFusionEvent event, String node) {
                Log.w(TAG, "verify failed: node=" + node + " event=" + eventMessage(event));
                if (fusionBusiness != null) {
                    fusionBusiness.continueSceneWithTemplateId(currentTemplateId, false);
                }
            }

            // Interruptions do not end the run. The active timeout or `onTemplateFinish` still
            // settles the call.
            @Override
            public void onVerifyInterrupt(AlicomFusionEvent event) {
                Log.w(TAG, "verify interrupt(ignored): " + eventMessage(event));
            }

            // Fires when the SDK page set closes. The scene is always stopped first. If the login
            // already succeeded, is still in flight, or the call is already settled, no reject
            // happens, and a finished run with no call left also tears down the SDK. Any other
            // close means the user left the flow, so the call is rejected as cancelled.
            @Override
            public void onTemplateFinish(AlicomFusionEvent event) {
                Log.i(TAG, "onTemplateFinish event=" + eventMessage(event) + ", completing=" + phoneAuthCompleting + ", completed=" + phoneAuthCompleted + ", active=" + (activeCall != null));
                if (fusionBusiness != null) {
                    fusionBusiness.stopSceneWithTemplateId(currentTemplateId);
                }
                if (phoneAuthCompleted || phoneAuthCompleting || activeCall == null) {
                    if (phoneAuthCompleted && activeCall == null) {
                        destroyFusion();
                    }
                    return;
                }
                rejectActive("手机认证已取消");
            }

            @Override
            public void onAuthEvent(AlicomFusionEvent event) {
            }

            // No number is supplied to the SDK for verification; it is given an empty string.
            @Override
            public String onGetPhoneNumberForVerification(String node, AlicomFusionEvent event) {
                return "";
            }
        });
    }

    // Runs on the main thread. It does nothing when the run has already settled, the SDK is gone,
    // or the scene was already started. The flag is set before the SDK call, so a failed start is
    // not retried and instead ends the run with a reject.
    private void startSceneIfReady() {
        if (activeCall == null || fusionBusiness == null || sceneStarted) {
            return;
        }
        sceneStarted = true;
        try {
            fusionBusiness.startSceneWithTemplateId(getActivity(), currentTemplateId, authUICallBack);
        } catch (Exception e) {
            Log.w(TAG, "start fusion scene failed", e);
            rejectActive("手机认证页面启动失败");
        }
    }

    // The SDK may rebuild its views after the callback, so the styling is reapplied a few times.
    private void styleSmsVerifyPageRepeated(AlicomFusionVerifyCodeView view) {
        // The delayed passes run 80, 240 and 600 ms after the first one. Repeating is harmless
        // because every helper sets absolute values and reuses tagged views instead of adding new
        // ones.
        styleSmsVerifyPage(view);
        if (view != null && view.getRootRl() != null) {
            view.getRootRl().postDelayed(() -> styleSmsVerifyPage(view), 80);
            view.getRootRl().postDelayed(() -> styleSmsVerifyPage(view), 240);
            view.getRootRl().postDelayed(() -> styleSmsVerifyPage(view), 600);
        }
    }

    // Same repeated-pass scheme as the SMS verify page, applied to the page that asks the user to
    // send an SMS.
    private void styleUpSmsPageRepeated(AlicomFusionUpSMSView view) {
        styleUpSmsPage(view);
        if (view != null && view.getRootRl() != null) {
            view.getRootRl().postDelayed(() -> styleUpSmsPage(view), 80);
            view.getRootRl().postDelayed(() -> styleUpSmsPage(view), 240);
            view.getRootRl().postDelayed(() -> styleUpSmsPage(view), 600);
        }
    }

    // Styles up to three sub-views of the SMS page: number input, code entry and auto-input. Each
    // is optional. `styleTextTree` runs first as a blanket pass and the specific styling follows,
    // so on repeat passes the section titles and buttons get their own looks back after the
    // blanket reset. Layout is chained by BELOW rules from each section title, and the title is
    // then placed as the top of a vertically centred block.
    private void styleSmsVerifyPage(AlicomFusionVerifyCodeView view) {
        if (view == null) {
            return;
        }
        if (view.getRootRl() != null) {
            view.getRootRl().setBackgroundColor(Color.BLACK);
            styleTextTree(view.getRootRl(), COLOR_TEXT_SUB);
        }
        if (view.getContentRL() != null) {
            view.getContentRL().setBackgroundColor(Color.TRANSPARENT);
        }
        if (view.getTitleRl() != null) {
            view.getTitleRl().setBackgroundColor(Color.BLACK);
            // The title bar grows by the status bar height so its content sits below it. For
            // example, a 63 px status bar at density 2.625 gives 63 + 126 = 189 px.
            int statusBarHeight = getStatusBarHeight();
            RelativeLayout titleRl = view.getTitleRl();
            titleRl.setPadding(titleRl.getPaddingLeft(), statusBarHeight, titleRl.getPaddingRight(), titleRl.getPaddingBottom());
            ViewGroup.LayoutParams params = titleRl.getLayoutParams();
            if (params != null) {
                params.height = statusBarHeight + dp(48);
                titleRl.setLayoutParams(params);
            }
        }
        // The SDK's title text and back arrow are hidden. The section title added below takes the
        // place of the heading.
        hideSdkTitle(view.getTitleContentTV());
        hideView(view.getReturnImg());

        if (view.getInputView() != null) {
            styleInputRoot(view.getInputView().getInputNumberRootRL());
            styleInputRoot(view.getInputView().getInputNumberContentRL());
            // The country label is overwritten with a fixed code; the input hint and the button
            // text are set the same way.
            styleLabel(view.getInputView().getmCountryTV(), "+86", COLOR_TEXT, 15, false);
            styleEditText(view.getInputView().getInputNumberET(), "请输入手机号");
            styleActionText(view.getInputView().getInputNumberRequestCodeTV(), "获取验证码");
            // Vertical chain: section title, then the number row 18 dp below it, then the
            // request-code button 28 dp below the row. Anchoring clears the SDK's own vertical
            // rules on each view.
            TextView inputSectionTitle = ensureSectionTitle(view.getInputView().getInputNumberRootRL(), "手机验证码登录", "welnorio_title_sms_input");
            configureInputNumberRow(view.getInputView().getInputNumberContentRL());
            anchorBelow(view.getInputView().getInputNumberContentRL(), inputSectionTitle, 18);
            anchorBelow(view.getInputView().getInputNumberRequestCodeTV(), view.getInputView().getInputNumberContentRL(), 28);
            configureActionButton(view.getInputView().getInputNumberRequestCodeTV(), 38, 52);
            if (view.getInputView().getPrivacyRL() != null) {
                view.getInputView().getPrivacyRL().setBackgroundColor(Color.TRANSPARENT);
            }
            stylePrivacyCheckbox(view.getInputView().getAgreePrivacy());
            if (view.getInputView().getPrivacyTV() != null) {
                stylePrivacyText(view.getInputView().getPrivacyTV());
                watchPrivacyText(view.getInputView().getPrivacyTV());
                restylePrivacyTextSoon(view.getInputView().getPrivacyTV());
            }
            // A spacer goes under the request button and the privacy row is re-anchored 12 dp
            // under it. If the spacer cannot be made, the privacy row hangs off the button
            // directly.
            TextView inputProbe = addInvisibleSpacerBelow(view.getInputView().getInputNumberRootRL(),
                    view.getInputView().getInputNumberRequestCodeTV(), "welnorio_probe_sms_input", 8);
            reanchorBelow(view.getInputView().getPrivacyRL(), inputProbe != null ? inputProbe : view.getInputView().getInputNumberRequestCodeTV(), 12);
            // The block from the title down is treated as 320 dp tall and centred in the root,
            // with at least 24 dp above it.
            positionCenteredBlockStart(view.getInputView().getInputNumberRootRL(), inputSectionTitle, 320, 24);
        }

        if (view.getSendVerifyCodeView() != null) {
            if (view.getSendVerifyCodeView().getSendsmsRootRl() != null) {
                view.getSendVerifyCodeView().getSendsmsRootRl().setBackgroundColor(Color.BLACK);
                styleTextTree(view.getSendVerifyCodeView().getSendsmsRootRl(), COLOR_TEXT_SUB);
            }
            styleInputRoot(view.getSendVerifyCodeView().getInputVerifyCodeRl());
            RelativeLayout verifyRow = view.getSendVerifyCodeView().getInputVerifyCodeRl();
            if (verifyRow != null) {
                // The code row is fixed at 56 dp tall. Clipping is turned off on the row and its
                // parent, so the 52 dp boxes and their margins are not cut at the edges.
                ViewGroup.LayoutParams rowParams = verifyRow.getLayoutParams();
                if (rowParams != null) {
                    rowParams.height = dp(56);
                    verifyRow.setLayoutParams(rowParams);
                }
                verifyRow.setClipChildren(false);
                if (verifyRow.getParent() instanceof ViewGroup) {
                    ((ViewGroup) verifyRow.getParent()).setClipChildren(false);
                }
            }
            // Chain on the code page: section title, then the hint 14 dp below, then the code row
            // 24 dp below, then the send button 28 dp below the row.
            styleLabel(view.getSendVerifyCodeView().getSendSmsHint(), null, COLOR_TEXT_SUB, 13, false);
            TextView sendSectionTitle = ensureSectionTitle(view.getSendVerifyCodeView().getSendsmsRootRl(), "手机验证码登录", "welnorio_title_sms_code");
            anchorBelow(view.getSendVerifyCodeView().getSendSmsHint(), sendSectionTitle, 14);
            anchorBelow(view.getSendVerifyCodeView().getInputVerifyCodeRl(), view.getSendVerifyCodeView().getSendSmsHint(), 24);
            // Each of the six code boxes gets the same 44×52 dp rounded style.
            styleVerifyCodeBox(view.getSendVerifyCodeView().getFirstCode());
            styleVerifyCodeBox(view.getSendVerifyCodeView().getSecondCode());
            styleVerifyCodeBox(view.getSendVerifyCodeView().getThirdCode());
            styleVerifyCodeBox(view.getSendVerifyCodeView().getFourCode());
            styleVerifyCodeBox(view.getSendVerifyCodeView().getFivthCode());
            styleVerifyCodeBox(view.getSendVerifyCodeView().getSixthCode());
            styleActionText(view.getSendVerifyCodeView().getSendSmsCode(), null);
            anchorBelow(view.getSendVerifyCodeView().getSendSmsCode(), view.getSendVerifyCodeView().getInputVerifyCodeRl(), 28);
            configureActionButton(view.getSendVerifyCodeView().getSendSmsCode(), 38, 52);
            addInvisibleSpacerBelow(view.getSendVerifyCodeView().getSendsmsRootRl(), view.getSendVerifyCodeView().getSendSmsCode(), "welnorio_probe_sms_code", 8);
            // This block is treated as 260 dp tall for centring, again with at least 24 dp above
            // it.
            positionCenteredBlockStart(view.getSendVerifyCodeView().getSendsmsRootRl(), sendSectionTitle, 260, 24);
        }

        // The auto-input view is not chained like the others. Its message area is instead centred
        // vertically and lifted 60 dp.
        if (view.getAutoInputView() != null) {
            styleInputRoot(view.getAutoInputView().getAutoInputRootRL());
            styleInputRoot(view.getAutoInputView().getAutoInputMsgRL());
            styleLabel(view.getAutoInputView().getAutoInputPhoneNumTV(), null, COLOR_TEXT, 18, true);
            styleLabel(view.getAutoInputView().getAutoInputPhoneHintTV(), null, COLOR_TEXT_SUB, 13, false);
            styleActionText(view.getAutoInputView().getAutoInputRequestCodeTV(), null);
            addInvisibleSpacerBelow(view.getAutoInputView().getAutoInputRootRL(), view.getAutoInputView().getAutoInputRequestCodeTV(), "welnorio_probe_sms_auto", 8);
            centerStageContent(view.getAutoInputView().getAutoInputRootRL(), view.getAutoInputView().getAutoInputMsgRL(), 60);
        }
    }

    // Restyles the page that asks the user to send an SMS. Chain: remind row, then the receiving
    // number 16 dp below, then the SMS content 12 dp below, then the send button 24 dp below, then
    // the already-sent button 14 dp below, then a spacer. The remind row heads a 330 dp block
    // centred with at least 72 dp above it.
    private void styleUpSmsPage(AlicomFusionUpSMSView view) {
        if (view == null) {
            return;
        }
        if (view.getRootRl() != null) {
            view.getRootRl().setBackgroundColor(Color.BLACK);
            styleTextTree(view.getRootRl(), COLOR_TEXT_SUB);
        }
        if (view.getTitleRl() != null) {
            view.getTitleRl().setBackgroundColor(Color.BLACK);
            int statusBarHeight = getStatusBarHeight();
            RelativeLayout titleRl = view.getTitleRl();
            titleRl.setPadding(titleRl.getPaddingLeft(), statusBarHeight, titleRl.getPaddingRight(), titleRl.getPaddingBottom());
            ViewGroup.LayoutParams params = titleRl.getLayoutParams();
            if (params != null) {
                params.height = statusBarHeight + dp(48);
                titleRl.setLayoutParams(params);
            }
        }
        hideView(view.getReturnImg());
        hideSdkTitle(view.getTitleContentTV());
        styleLabel(view.getSmsRemindTV(), null, COLOR_TEXT_SUB, 13, false);
        styleLabel(view.getSmsContentTV(), null, COLOR_TEXT, 16, false);
        styleLabel(view.getReceiveSmsNumberTV(), null, COLOR_TEXT, 16, true);
        styleActionText(view.getSendSmsTV(), null);
        styleActionText(view.getHadSenTSmsTV(), null);
        configureActionButton(view.getSendSmsTV(), 38, 52);
        configureActionButton(view.getHadSenTSmsTV(), 38, 52);
        styleInputRoot(view.getRemindRl());
        styleInputRoot(view.getSmsContentRl());
        styleInputRoot(view.getReceiveSmsNumberRl());
        anchorBelow(view.getReceiveSmsNumberRl(), view.getRemindRl(), 16);
        anchorBelow(view.getSmsContentRl(), view.getReceiveSmsNumberRl(), 12);
        anchorBelow(view.getSendSmsTV(), view.getSmsContentRl(), 24);
        anchorBelow(view.getHadSenTSmsTV(), view.getSendSmsTV(), 14);
        addInvisibleSpacerBelow(view.getRootRl(), view.getHadSenTSmsTV(), "welnorio_probe_up_sms", 8);
        positionCenteredBlockStart(view.getRootRl(), view.getRemindRl(), 330, 72);
    }

    // Adds (or reuses, by tag) an empty view below the given one to reserve spacing in the SDK layout.
    private TextView addInvisibleSpacerBelow(RelativeLayout root, View after, String tag, int topMarginDp) {
        // Returns null when either view is missing; callers then anchor to the original view.
        if (root == null || after == null) {
            return null;
        }
        // A BELOW rule needs a real view id, so the anchor gets a generated one if it has none.
        if (after.getId() == View.NO_ID) {
            after.setId(View.generateViewId());
        }
        // Reusing the spacer found by its tag keeps repeated styling passes from stacking up
        // copies in the root.
        View view = root.findViewWithTag(tag);
        TextView probe;
        if (view instanceof TextView) {
            probe = (TextView) view;
        } else {
            probe = new TextView(getContext());
            probe.setTag(tag);
            root.addView(probe);
        }
        probe.setText("");
        probe.setTextColor(Color.TRANSPARENT);
        probe.setTextSize(1);
        probe.setIncludeFontPadding(false);
        probe.setGravity(Gravity.CENTER);
        probe.setBackgroundColor(Color.TRANSPARENT);
        if (probe.getId() == View.NO_ID) {
            probe.setId(View.generateViewId());
        }
        // Full width minus 32 dp on each side, 12 dp tall, with the given top gap below the
        // anchor.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(12)
        );
        params.addRule(RelativeLayout.BELOW, after.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.leftMargin = dp(32);
        params.rightMargin = dp(32);
        params.topMargin = dp(topMarginDp);
        probe.setLayoutParams(params);
        probe.bringToFront();
        return probe;
    }

    // Walks the view tree depth-first. Every TextView, EditText included, gets the given color,
    // the default typeface and no font padding. EditTexts also get the input look, and their
    // existing hint is kept because a null hint is passed.
    private void styleTextTree(View view, int color) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(color);
            textView.setIncludeFontPadding(false);
            textView.setTypeface(Typeface.DEFAULT);
        }
        if (view instanceof EditText) {
            styleEditText((EditText) view, null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleTextTree(group.getChildAt(index), color);
            }
        }
    }

    private void styleInputRoot(View root) {
        if (root == null) {
            return;
        }
        root.setBackgroundColor(Color.TRANSPARENT);
    }

    // Makes the consent text visible and opaque in one color. Existing foreground and
    // text-appearance spans are stripped so that SDK colors cannot show through. A whole-text
    // color span is added, then per-protocol spans on top. Text that is already Spannable is
    // edited in place. Otherwise a copy is made and set back on the view.
    private void stylePrivacyText(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setAlpha(1f);
        textView.setTextColor(COLOR_PRIVACY_FORCE);
        textView.setLinkTextColor(COLOR_PRIVACY_FORCE);
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setIncludeFontPadding(false);
        CharSequence text = textView.getText();
        // Empty text needs no spans; the view-level colors set above are enough.
        if (text == null || text.length() == 0) {
            return;
        }
        Spannable spannable;
        if (text instanceof Spannable) {
            spannable = (Spannable) text;
        } else {
            spannable = new SpannableString(text);
        }
        for (ForegroundColorSpan span : spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class)) {
            spannable.removeSpan(span);
        }
        for (TextAppearanceSpan span : spannable.getSpans(0, spannable.length(), TextAppearanceSpan.class)) {
            spannable.removeSpan(span);
        }
        spannable.setSpan(
                new ForegroundColorSpan(COLOR_PRIVACY_FORCE),
                0,
                spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        applyProtocolColorStrategies(spannable);
        if (!(text instanceof Spannable)) {
            textView.setText(spannable);
        }
    }

    // Colors each 《...》 protocol name; the second one is bold in the accent color.
    private void applyProtocolColorStrategies(Spannable spannable) {
        // Scans for the bracket pair U+300A … U+300B. `end` is moved past the closing bracket so
        // the span covers it. For "A《X》B《Y》", the first name gets the base color and the second
        // gets bold accent. An opening bracket with no closing one stops the scan.
        String raw = spannable.toString();
        int index = 0;
        int start = 0;
        while (start < raw.length()) {
            int begin = raw.indexOf('\u300A', start);
            if (begin < 0) {
                break;
            }
            int end = raw.indexOf('\u300B', begin + 1);
            if (end < 0) {
                break;
            }
            end += 1;
            if (index == 0) {
                spannable.setSpan(
                        new ForegroundColorSpan(COLOR_PRIVACY_FORCE),
                        begin,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } else if (index == 1) {
                spannable.setSpan(
                        new TextAppearanceSpan(null, Typeface.BOLD, -1, ColorStateList.valueOf(COLOR_ACCENT_BRIGHT), null),
                        begin,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            } else {
                spannable.setSpan(
                        new ForegroundColorSpan(COLOR_PRIVACY_FORCE),
                        begin,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            index++;
            start = end;
        }
    }

    // The tag marks a view that already has a watcher, so repeated passes attach only one. Setting
    // it replaces any tag the SDK may have put on this view.
    private void watchPrivacyText(TextView textView) {
        if (textView == null || "welnorio_privacy_watched".equals(textView.getTag())) {
            return;
        }
        textView.setTag("welnorio_privacy_watched");
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text the SDK writes later, such as after the consent state changes, is
                // restyled right away.
                stylePrivacyText(textView);
            }
        });
    }

    // Restyles on the next frame and again at 120 and 360 ms, covering text the SDK sets shortly
    // after the view appears.
    private void restylePrivacyTextSoon(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.post(() -> stylePrivacyText(textView));
        textView.postDelayed(() -> stylePrivacyText(textView), 120);
        textView.postDelayed(() -> stylePrivacyText(textView), 360);
    }

    // INVISIBLE rather than GONE: the title keeps its space, so views laid out against it do not
    // shift.
    private void hideSdkTitle(TextView textView) {
        if (textView == null) {
            return;
        }
        textView.setText("");
        textView.setVisibility(View.INVISIBLE);
    }

    // GONE plus zero width and height, so neighbours placed against this view collapse into its
    // spot.
    private void hideView(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = 0;
            params.height = 0;
            view.setLayoutParams(params);
        }
    }

    // Tinting is removed so the selector drawable shows its own checked and unchecked images. The
    // box is kept at least 22 dp square.
    private void stylePrivacyCheckbox(CompoundButton checkbox) {
        if (checkbox == null) {
            return;
        }
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setAlpha(1f);
        checkbox.setButtonTintList(null);
        checkbox.setButtonDrawable(R.drawable.phone_auth_consent_selector);
        checkbox.setMinWidth(dp(22));
        checkbox.setMinHeight(dp(22));
    }

    // Creates the heading once per root, found again later by its tag. Only horizontal placement
    // is set here; the vertical position comes from the block-positioning call. An id is ensured
    // so other views can anchor below it.
    private TextView ensureSectionTitle(RelativeLayout root, String text, String tag) {
        if (root == null) {
            return null;
        }
        View existing = root.findViewWithTag(tag);
        TextView title;
        if (existing instanceof TextView) {
            title = (TextView) existing;
        } else {
            title = new TextView(getContext());
            title.setTag(tag);
            root.addView(title);
        }
        title.setText(text);
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(Color.TRANSPARENT);
        if (title.getId() == View.NO_ID) {
            title.setId(View.generateViewId());
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.leftMargin = dp(32);
        params.rightMargin = dp(32);
        title.setLayoutParams(params);
        title.bringToFront();
        return title;
    }

    // The number row becomes a 48 dp rounded surface with 32 dp side margins and no padding.
    // Margins are changed only when the layout params support them.
    private void configureInputNumberRow(RelativeLayout row) {
        if (row == null) {
            return;
        }
        row.setPadding(0, 0, 0, 0);
        row.setBackground(makeRoundedBg(COLOR_SURFACE, COLOR_STROKE, 10));
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params != null) {
            params.height = dp(48);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = dp(32);
                margins.rightMargin = dp(32);
            }
            row.setLayoutParams(params);
        }
    }

    // Sets height and equal side margins. With 38 dp margins and 52 dp height, a button spans the
    // width less 76 dp.
    private void configureActionButton(TextView button, int horizontalMarginDp, int heightDp) {
        if (button == null) {
            return;
        }
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params != null) {
            params.height = dp(heightDp);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = dp(horizontalMarginDp);
                margins.rightMargin = dp(horizontalMarginDp);
            }
            button.setLayoutParams(params);
        }
    }

    // Only views inside a RelativeLayout can take the rule. The old vertical rules are cleared
    // first because a leftover rule such as ALIGN_PARENT_BOTTOM would conflict with BELOW. The
    // bottom margin is reset for the same reason.
    private void anchorBelow(View target, View anchor, int topMarginDp) {
        if (target == null || anchor == null) {
            return;
        }
        if (!(target.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        if (anchor.getId() == View.NO_ID) {
            anchor.setId(View.generateViewId());
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
        clearVerticalRules(params);
        params.addRule(RelativeLayout.BELOW, anchor.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = dp(topMarginDp);
        params.bottomMargin = 0;
        target.setLayoutParams(params);
    }

    // Finds a container height: the root's own height, else its parent's, else screen height minus
    // the status bar and a 48 dp title bar. The first pass often runs before layout, when heights
    // are 0, so the later delayed passes can use the real size. Clipping and top padding are
    // dropped on the root so a block near the top is not cut off.
    private void positionCenteredBlockStart(RelativeLayout root, View block, int blockHeightDp, int marginTopDp) {
        if (root != null) {
            root.setPadding(root.getPaddingLeft(), 0, root.getPaddingRight(), root.getPaddingBottom());
            root.setClipChildren(false);
            root.setClipToPadding(false);
            if (root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).setClipChildren(false);
            }
        }
        if (root == null || block == null || !(block.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        int containerHeight = root.getHeight();
        if (containerHeight <= 0 && root.getParent() instanceof View) {
            containerHeight = ((View) root.getParent()).getHeight();
        }
        if (containerHeight <= 0) {
            containerHeight = getContext().getResources().getDisplayMetrics().heightPixels - getStatusBarHeight() - dp(48);
        }

        // Top offset = max(minimum margin, (container − block) / 2). At density 3 with a 2000 px
        // container and a 320 dp block: (2000 − 960) / 2 = 520, which beats 72, so the offset is
        // 520 px.
        int topOffset = Math.max(dp(marginTopDp), (containerHeight - dp(blockHeightDp)) / 2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) block.getLayoutParams();
        clearVerticalRules(params);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = topOffset;
        params.bottomMargin = 0;
        block.setLayoutParams(params);
    }

    // Removes every rule that sets vertical position, so exactly one new rule decides it.
    private void clearVerticalRules(RelativeLayout.LayoutParams params) {
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.BELOW);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ABOVE);
        params.removeRule(RelativeLayout.CENTER_VERTICAL);
        params.removeRule(RelativeLayout.CENTER_IN_PARENT);
    }

    // Centres a title in its parent, 48 dp tall with an 8 dp top margin. The parent-top rule is
    // dropped so it cannot override the centring.
    private void positionTitleText(TextView title) {
        if (title == null) {
            return;
        }
        title.setGravity(Gravity.CENTER);
        if (title.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.topMargin = dp(8);
            params.height = dp(48);
            title.setLayoutParams(params);
        }
    }

    // A null text keeps whatever text the SDK set and changes only color, size and weight.
    private void styleLabel(TextView label, String text, int color, int sizeSp, boolean bold) {
        if (label == null) {
            return;
        }
        if (text != null) {
            label.setText(text);
        }
        label.setTextColor(color);
        label.setTextSize(sizeSp);
        label.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        label.setIncludeFontPadding(false);
    }

    // Shared look for SDK action buttons: accent text, 15 sp bold, centred, a gradient background
    // and 12 dp padding. A null text keeps the SDK's text.
    private void styleActionText(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        if (text != null) {
            textView.setText(text);
        }
        textView.setTextColor(COLOR_ACCENT_BRIGHT);
        textView.setTextSize(15);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(makeButtonBg());
        textView.setPadding(dp(12), dp(12), dp(12), dp(12));
    }

    // Built fresh on each call so buttons never share one drawable's state. It is a faint diagonal
    // gradient from top-left to bottom-right, with 14 dp corners and a 1 dp stroke.
    private GradientDrawable makeButtonBg() {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { 0x1FC8C8D0, 0x0FC8C8D0 }
        );
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), 0x33C8C8D0);
        return bg;
    }

    // Single-line input on a rounded surface. It has 14 dp side padding and no vertical padding,
    // so the text is centred by the view height.
    private void styleEditText(EditText editText, String hint) {
        if (editText == null) {
            return;
        }
        if (hint != null) {
            editText.setHint(hint);
        }
        editText.setTextColor(COLOR_TEXT);
        editText.setHintTextColor(COLOR_TEXT_SUB);
        editText.setTextSize(16);
        editText.setSingleLine(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_SURFACE);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), COLOR_STROKE);
        editText.setBackground(bg);
        editText.setPadding(dp(14), 0, dp(14), 0);
    }

    // Each code box is 44 × 52 dp with 6 dp on either side, so six boxes take 6 × 56 = 336 dp of
    // width.
    private void styleVerifyCodeBox(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.setTextColor(COLOR_TEXT);
        editText.setHintTextColor(COLOR_TEXT_SUB);
        editText.setTextSize(20);
        editText.setGravity(Gravity.CENTER);
        editText.setIncludeFontPadding(false);
        editText.setPadding(0, 0, 0, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_SURFACE);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), COLOR_STROKE);
        editText.setBackground(bg);
        ViewGroup.LayoutParams params = editText.getLayoutParams();
        if (params != null) {
            params.width = dp(44);
            params.height = dp(52);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.leftMargin = dp(6);
                margins.rightMargin = dp(6);
            }
            editText.setLayoutParams(params);
        }
    }

    // Centres the content vertically, then lifts it with a negative top margin. With 60 dp at
    // density 3 that is −180 px. Clipping is turned off so the lifted content is not cut.
    private void centerStageContent(RelativeLayout root, View content, int marginTopDp) {
        if (root != null) {
            root.setPadding(root.getPaddingLeft(), 0, root.getPaddingRight(), root.getPaddingBottom());
            root.setClipChildren(false);
            root.setClipToPadding(false);
            if (root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).setClipChildren(false);
            }
        }
        if (content == null || !(content.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.topMargin = -dp(marginTopDp);
        content.setLayoutParams(params);
    }

    // Unlike `anchorBelow`, this drops only ALIGN_PARENT_BOTTOM and keeps the view's other rules,
    // such as its horizontal placement.
    private void reanchorBelow(View target, View anchor, int topMarginDp) {
        if (target == null || anchor == null) {
            return;
        }
        if (!(target.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        if (anchor.getId() == View.NO_ID) {
            anchor.setId(View.generateViewId());
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.BELOW, anchor.getId());
        params.bottomMargin = 0;
        params.topMargin = dp(topMarginDp);
        target.setLayoutParams(params);
    }

    // Tints an image to the main text color and makes sure it is shown.
    private void styleBackIcon(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setColorFilter(COLOR_TEXT);
        imageView.setVisibility(View.VISIBLE);
    }

    // Rounded fill with a 1 dp stroke; the radius is given in dp and converted here.
    private GradientDrawable makeRoundedBg(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    // Converts dp to pixels at the current screen density, rounded. For example, 48 dp at density
    // 2.75 gives 132 px.
    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    // Reads the platform's status bar height resource. Falls back to 24 dp when it is missing or
    // the lookup fails.
    private int getStatusBarHeight() {
        try {
            int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return getContext().getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception ignored) {
        }
        return dp(24);
    }

    // Re-arming replaces the previous timeout, so only one is ever pending. On the main thread it
    // rejects with the given message, but only while a call is still held.
    private void startActiveTimeout(String message, long millis) {
        cancelActiveTimeout();
        activeTimeoutRunnable = () -> {
            if (activeCall != null) {
                Log.w(TAG, "phone auth timeout");
                rejectActive(message);
            }
        };
        mainHandler.postDelayed(activeTimeoutRunnable, millis);
    }

    private void cancelActiveTimeout() {
        if (activeTimeoutRunnable != null) {
            mainHandler.removeCallbacks(activeTimeoutRunnable);
            activeTimeoutRunnable = null;
        }
    }

    // Formats an SDK event for logs. It copes with a null event and falls back to `toString` if
    // the getters throw.
    private String eventMessage(AlicomFusionEvent event) {
        if (event == null) {
            return "<null>";
        }
        try {
            return "code=" + event.getErrorCode() + ", message=" + event.getErrorMsg();
        } catch (Exception ignored) {
            return event.toString();
        }
    }

    // Runs on a worker thread. `phoneAuthCompleting` is set before the request, so a page close
    // during it is not taken as a cancel. On success it marks completion, tells the SDK to
    // continue with true, and resolves with the backend fields. On a false flag it continues with
    // false and rejects. Settling and scene calls are done on the UI thread.
    private void verifyAndResolve(String verifyToken, String node) {
        phoneAuthCompleting = true;
        try {
            JSONObject response = loginWithToken(verifyToken);
            boolean success = response.optBoolean("success", false);
            getActivity().runOnUiThread(() -> {
                if (!success) {
                    phoneAuthCompleting = false;
                    if (fusionBusiness != null) {
                        fusionBusiness.continueSceneWithTemplateId(currentTemplateId, false);
                    }
                    rejectActive("手机号码校验未通过");
                    return;
                }
                phoneAuthCompleted = true;
                if (fusionBusiness != null) {
                    fusionBusiness.continueSceneWithTemplateId(currentTemplateId, true);
                }
                // `optJSONObject` yields null when the session or user field is absent, so those
                // keys may hold null in the result.
                JSObject result = new JSObject();
                result.put("phoneNumber", response.optString("phone_number", ""));
                result.put("requestId", response.optString("request_id", ""));
                result.put("session", response.optJSONObject("session"));
                result.put("user", response.optJSONObject("user"));
                result.put("passwordRequired", response.optBoolean("password_required", false));
                resolveActive(result);
            });
        } catch (Exception e) {
            Log.w(TAG, "verify token failed", e);
            // `postJson` throws IllegalStateException carrying the server's detail or a
            // status-based message, and that text is passed to the web side. Any other failure,
            // such as a network or parse error, gets a generic retry message.
            String message = e instanceof IllegalStateException && !TextUtils.isEmpty(e.getMessage())
                    ? e.getMessage()
                    : "手机号码校验失败，请检查网络后重试";
            // When the SDK is already gone there is no scene to continue, so the call is rejected
            // straight from this worker thread.
            if (fusionBusiness != null) {
                getActivity().runOnUiThread(() -> {
                    phoneAuthCompleting = false;
                    // A timeout or another reject may have destroyed the SDK before this runs.
                    if (fusionBusiness != null) {
                        fusionBusiness.continueSceneWithTemplateId(currentTemplateId, false);
                    }
                    rejectActive(message);
                });
            } else {
                phoneAuthCompleting = false;
                rejectActive(message);
            }
        }
    }

    // Asks the backend for an SDK auth token and scheme code. It identifies the app by platform,
    // package name and signature digest.
    private JSONObject fetchAuthToken() throws Exception {
        JSONObject body = new JSONObject();
        body.put("platform", "Android");
        body.put("package_name", getContext().getPackageName());
        body.put("package_sign", PackageSignature.getMd5(getContext()));
        return postJson("/api/phone-auth/token", body);
    }

    // Used by the mid-flow callback. The backend only checks the token, and the caller reads the
    // success flag from the response.
    private JSONObject verifyToken(String verifyToken) throws Exception {
        JSONObject body = new JSONObject();
        body.put("verify_token", verifyToken);
        return postJson("/api/phone-auth/verify", body);
    }

    // The display name is sent only when non-empty. The agreements text, stored as JSON in
    // `startWithPermission`, is parsed back into an array for the body.
    private JSONObject loginWithToken(String verifyToken) throws Exception {
        JSONObject body = new JSONObject();
        body.put("verify_token", verifyToken);
        if (!TextUtils.isEmpty(pendingDisplayName)) {
            body.put("display_name", pendingDisplayName);
        }
        body.put("agreements", new JSONArray(pendingAgreementsJson));
        return postJson("/api/phone-auth/login", body);
    }

    // Sends the payload as UTF-8 JSON by POST, with a 10 s connect timeout and a 15 s read
    // timeout. The body is read from the input stream on 2xx, otherwise from the error stream.
    // Lines are joined without separators, which still parses as JSON.
    private JSONObject postJson(String path, JSONObject payload) throws Exception {
        URL url = new URL(bffBaseUrl + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] data = payload.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(data);
        }

        int statusCode = connection.getResponseCode();
        InputStream stream = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
        // A non-2xx answer with no body has no error stream; it gets the status-based message.
        if (stream == null) {
            stream = new ByteArrayInputStream(new byte[0]);
        }
        StringBuilder responseText = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                responseText.append(line);
            }
        }
        connection.disconnect();
        // On failure the server's "detail" string is preferred. Without one, status 500 and above
        // gets a service-unavailable message and any other failure status gets a verify-failed
        // message, for example 403. Either way an IllegalStateException is thrown.
        if (statusCode < 200 || statusCode >= 300) {
            String friendly = "";
            try {
                JSONObject errorPayload = new JSONObject(responseText.toString());
                friendly = errorPayload.optString("detail", "").trim();
            } catch (Exception ignored) {
            }
            if (TextUtils.isEmpty(friendly)) {
                friendly = statusCode >= 500
                        ? "手机号认证服务暂不可用，请稍后重试"
                        : "手机号码校验未通过，请重试";
            }
            throw new IllegalStateException(friendly);
        }
        // A 2xx body that is empty or not a JSON object makes this parse throw, and the caller
        // treats that as a failure.
        return new JSONObject(responseText.toString());
    }

    // Strips every trailing slash, not just one. An empty string comes back empty.
    private String trimTrailingSlash(String value) {
        String trimmed = value;
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    // The timeout is cancelled first so it cannot reject a call being resolved. The call is
    // detached before teardown so later callbacks find no active call. `phoneAuthCompleted` is
    // left set, so a late `onTemplateFinish` returns without rejecting. The SDK is destroyed
    // before the result reaches the web side.
    private void resolveActive(JSObject result) {
        cancelActiveTimeout();
        PluginCall call = activeCall;
        activeCall = null;
        phoneAuthCompleting = false;
        pendingDisplayName = "";
        pendingAgreementsJson = "[]";
        destroyFusion();
        if (call != null) {
            call.resolve(result);
        }
    }

    // Same teardown as `resolveActive`, but it clears the completed flag as well. Calling it again
    // after the call is settled finds no call and only repeats the teardown, which does nothing
    // once the SDK is null.
    private void rejectActive(String message) {
        cancelActiveTimeout();
        PluginCall call = activeCall;
        activeCall = null;
        phoneAuthCompleting = false;
        phoneAuthCompleted = false;
        pendingDisplayName = "";
        pendingAgreementsJson = "[]";
        destroyFusion();
        if (call != null) {
            call.reject(message);
        }
    }

    // Teardown errors from the SDK are ignored. The field is nulled either way, so every guarded
    // callback after this becomes a no-op.
    private void destroyFusion() {
        if (fusionBusiness != null) {
            try {
                fusionBusiness.destory();
            } catch (Exception ignored) {
            }
            fusionBusiness = null;
        }
    }
}
