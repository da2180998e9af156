// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth.numberauth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The one-tap page's model: the app fills the builder in onPhoneNumberVerifyUICustomView and the
 * page is built from it. Offsets are dp from the top of the page, sizes are dp.
 */
public class FusionNumberAuthModel {
    /** Called when the user taps the switch-login entry, before the SDK moves to the SMS pages. */
    public interface SwitchLoginBack {
        void onSwitchLogin();
    }

    private final Builder builder = new Builder();
    private SwitchLoginBack switchLoginBack;
    // The stock layout adds a carrier attribution line at the bottom of the page.
    private boolean xmlConfigRegistered = true;

    public Builder getBuilder() {
        return builder;
    }

    public void setSwitchLoginBack(SwitchLoginBack switchLoginBack) {
        this.switchLoginBack = switchLoginBack;
    }

    public void removeAuthRegisterXmlConfig() {
        xmlConfigRegistered = false;
    }

    /**
     * Applies the bar settings to the dialog's window and builds the page. onLogin runs when login
     * is tapped with the privacy box checked; onSwitch after the switch entry is tapped.
     */
    public View createPage(Dialog dialog, String maskedNumber, String vendorName, Runnable onLogin, Runnable onSwitch) {
        Builder b = builder;
        Context context = dialog.getContext();
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(b.statusBarColor);
        window.setNavigationBarColor(b.bottomNavColor);
        if (b.statusBarHidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Light colour means light status bar icons, so dark icons only when it is off.
        window.getDecorView().setSystemUiVisibility(b.lightColor ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        RelativeLayout page = new RelativeLayout(context);
        page.setBackground(drawable(context, b.pageBackgroundPath));

        TextView slogan = text(context, b.sloganText, b.sloganTextColor, b.sloganTextSizeDp, b.sloganTypeface);
        add(page, slogan, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, b.sloganOffsetY, Gravity.CENTER);

        TextView number = text(context, maskedNumber, b.numberColor, b.numberSizeDp, null);
        number.setTranslationX(dp(context, b.numberFieldOffsetX));
        add(page, number, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, b.numFieldOffsetY, b.numberLayoutGravity);

        TextView login = text(context, b.logBtnText, b.logBtnTextColor, b.logBtnTextSizeDp, b.logBtnTypeface);
        login.setGravity(Gravity.CENTER);
        login.setBackground(drawable(context, b.logBtnBackgroundPath));
        RelativeLayout.LayoutParams loginParams = add(page, login, ViewGroup.LayoutParams.MATCH_PARENT, dp(context, b.logBtnHeight), b.logBtnOffsetY, b.logBtnLayoutGravity);
        loginParams.leftMargin = dp(context, b.logBtnMarginLeftAndRight);
        loginParams.rightMargin = loginParams.leftMargin;

        if (!b.switchHidden) {
            TextView switchEntry = text(context, b.switchAccText, b.switchAccTextColor, b.switchAccTextSizeDp, null);
            switchEntry.setOnClickListener(v -> {
                if (switchLoginBack != null) {
                    switchLoginBack.onSwitchLogin();
                }
                onSwitch.run();
            });
            add(page, switchEntry, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, b.switchOffsetY, Gravity.CENTER);
        }

        LinearLayout privacyRow = new LinearLayout(context);
        privacyRow.setGravity(b.protocolLayoutGravity | Gravity.CENTER_VERTICAL);
        CheckBox agree = new CheckBox(context);
        agree.setChecked(b.privacyState);
        agree.setVisibility(b.checkboxHidden ? View.GONE : View.VISIBLE);
        Drawable checked = drawable(context, b.checkedImgPath);
        Drawable unchecked = drawable(context, b.uncheckedImgPath);
        if (checked != null && unchecked != null) {
            StateListDrawable button = new StateListDrawable();
            button.addState(new int[] { android.R.attr.state_checked }, checked);
            button.addState(new int[0], unchecked);
            agree.setButtonDrawable(button);
        }
        privacyRow.addView(agree, new LinearLayout.LayoutParams(dp(context, b.checkBoxWidth), dp(context, b.checkBoxHeight)));
        // The vendor's terms name is coloured apart from the rest of the line.
        SpannableStringBuilder privacyText = new SpannableStringBuilder(b.privacyBefore);
        int vendorStart = privacyText.length();
        privacyText.append(b.vendorPrivacyPrefix).append(vendorName).append(b.vendorPrivacySuffix);
        privacyText.setSpan(new ForegroundColorSpan(b.privacyVendorColor), vendorStart, privacyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyText.append(b.privacyEnd);
        TextView privacy = text(context, privacyText, b.privacyBaseColor, b.privacyTextSizeDp, null);
        privacy.setGravity(b.protocolGravity);
        // Tapping the line ticks the box too, as the box alone is a small target.
        privacy.setOnClickListener(v -> agree.toggle());
        privacyRow.addView(privacy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams privacyParams = add(page, privacyRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, b.privacyOffsetY, Gravity.CENTER);
        privacyParams.leftMargin = dp(context, b.privacyMargin);
        privacyParams.rightMargin = privacyParams.leftMargin;

        login.setOnClickListener(v -> {
            if (agree.isChecked()) {
                onLogin.run();
            } else {
                Toast.makeText(context, "请先阅读并同意服务条款", Toast.LENGTH_SHORT).show();
            }
        });

        if (xmlConfigRegistered) {
            TextView attribution = text(context, "认证服务由运营商提供", b.privacyBaseColor, 12, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.bottomMargin = dp(context, 24);
            page.addView(attribution, params);
        }
        return page;
    }

    // Places a view offsetYDp below the top of the page, left, right or centred after gravity.
    private static RelativeLayout.LayoutParams add(RelativeLayout page, View view, int width, int height, int offsetYDp, int gravity) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = dp(page.getContext(), offsetYDp);
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        params.addRule(horizontal == Gravity.LEFT ? RelativeLayout.ALIGN_PARENT_LEFT
                : horizontal == Gravity.RIGHT ? RelativeLayout.ALIGN_PARENT_RIGHT
                : RelativeLayout.CENTER_HORIZONTAL);
        page.addView(view, params);
        return params;
    }

    private static TextView text(Context context, CharSequence value, int color, int sizeDp, Typeface typeface) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        return view;
    }

    // Drawables are named by the app and looked up in its own package; null when there is none.
    private static Drawable drawable(Context context, String name) {
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getDrawable(id);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The page settings. Every setter returns the builder. This plain page has no navigation bar,
     * logo, login hint text or country code, so the settings for those are accepted and have no
     * effect.
     */
    public static class Builder {
        private String pageBackgroundPath;
        private int statusBarColor = 0xFF000000;
        private int bottomNavColor = 0xFF000000;
        private boolean lightColor = true;
        private boolean statusBarHidden;
        private String sloganText = "";
        private int sloganTextColor = 0xFFFFFFFF;
        private int sloganTextSizeDp = 20;
        private Typeface sloganTypeface;
        private int sloganOffsetY = 80;
        private int numberColor = 0xFFFFFFFF;
        private int numberSizeDp = 24;
        private int numberLayoutGravity = Gravity.CENTER;
        private int numberFieldOffsetX;
        private int numFieldOffsetY = 160;
        private String logBtnText = "本机号码一键登录";
        private int logBtnTextColor = 0xFFFFFFFF;
        private int logBtnTextSizeDp = 17;
        private Typeface logBtnTypeface;
        private String logBtnBackgroundPath;
        private int logBtnMarginLeftAndRight = 32;
        private int logBtnHeight = 48;
        private int logBtnLayoutGravity = Gravity.CENTER;
        private int logBtnOffsetY = 240;
        private boolean switchHidden;
        private String switchAccText = "切换到短信验证码登录";
        private int switchAccTextColor = 0xFFFFFFFF;
        private int switchAccTextSizeDp = 14;
        private int switchOffsetY = 310;
        private int privacyBaseColor = 0xFFAAAAAA;
        private int privacyVendorColor = 0xFFFFFFFF;
        private String privacyBefore = "我已阅读并同意";
        private String privacyEnd = "";
        private String vendorPrivacyPrefix = "《";
        private String vendorPrivacySuffix = "》";
        private int privacyTextSizeDp = 12;
        private int privacyMargin = 32;
        private int protocolLayoutGravity = Gravity.CENTER;
        private int protocolGravity = Gravity.CENTER;
        private int privacyOffsetY = 360;
        private boolean checkboxHidden;
        private String uncheckedImgPath;
        private String checkedImgPath;
        private int checkBoxWidth = 22;
        private int checkBoxHeight = 22;
        private boolean privacyState;

        public Builder setPageBackgroundPath(String name) {
            pageBackgroundPath = name;
            return this;
        }

        public Builder setStatusBarColor(int color) {
            statusBarColor = color;
            return this;
        }

        public Builder setBottomNavColor(int color) {
            bottomNavColor = color;
            return this;
        }

        public Builder setLightColor(boolean light) {
            lightColor = light;
            return this;
        }

        public Builder setStatusBarHidden(boolean hidden) {
            statusBarHidden = hidden;
            return this;
        }

        public Builder setNavHidden(boolean hidden) {
            // Ignored in this stub, which draws no title bar; the SDK's own builder hides the
            // page's title bar with this setting.
            return this;
        }

        public Builder setNavReturnHidden(boolean hidden) {
            return this;
        }

        public Builder setLogoHidden(boolean hidden) {
            // Ignored in this stub, which draws no logo; the SDK's own builder hides the page's
            // logo with this setting.
            return this;
        }

        public Builder setSloganText(String text) {
            sloganText = text;
            return this;
        }

        public Builder setSloganTextColor(int color) {
            sloganTextColor = color;
            return this;
        }

        public Builder setSloganTextSizeDp(int size) {
            sloganTextSizeDp = size;
            return this;
        }

        public Builder setSloganTypeface(Typeface typeface) {
            sloganTypeface = typeface;
            return this;
        }

        public Builder setSloganOffsetY(int offsetY) {
            sloganOffsetY = offsetY;
            return this;
        }

        public Builder setNumberColor(int color) {
            numberColor = color;
            return this;
        }

        public Builder setNumberSizeDp(int size) {
            numberSizeDp = size;
            return this;
        }

        public Builder setNumberLayoutGravity(int gravity) {
            numberLayoutGravity = gravity;
            return this;
        }

        public Builder setNumberFieldOffsetX(int offsetX) {
            numberFieldOffsetX = offsetX;
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            numFieldOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtnText(String text) {
            logBtnText = text;
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            logBtnTextColor = color;
            return this;
        }

        public Builder setLogBtnTextSizeDp(int size) {
            logBtnTextSizeDp = size;
            return this;
        }

        public Builder setLogBtnTypeface(Typeface typeface) {
            logBtnTypeface = typeface;
            return this;
        }

        public Builder setLogBtnBackgroundPath(String name) {
            logBtnBackgroundPath = name;
            return this;
        }

        public Builder setLogBtnMarginLeftAndRight(int margin) {
            logBtnMarginLeftAndRight = margin;
            return this;
        }

        public Builder setLogBtnHeight(int height) {
            logBtnHeight = height;
            return this;
        }

        public Builder setLogBtnLayoutGravity(int gravity) {
            logBtnLayoutGravity = gravity;
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            logBtnOffsetY = offsetY;
            return this;
        }

        // Both this and setSwitchAccHidden hide the switch-login entry.
        public Builder hiddenSwtichLogin(boolean hidden) {
            switchHidden = hidden;
            return this;
        }

        public Builder hiddenLoginText(boolean hidden) {
            return this;
        }

        public Builder hiddenNumberCountry(boolean hidden) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            switchHidden = hidden;
            return this;
        }

        public Builder setSwitchAccText(String text) {
            switchAccText = text;
            return this;
        }

        public Builder setSwitchAccTextColor(int color) {
            switchAccTextColor = color;
            return this;
        }

        public Builder setSwitchAccTextSizeDp(int size) {
            switchAccTextSizeDp = size;
            return this;
        }

        public Builder setSwitchOffsetY(int offsetY) {
            switchOffsetY = offsetY;
            return this;
        }

        // The offset for pages that place the entry from the bottom; this page places it from the top.
        public Builder setSwitchOffsetY_B(int offsetY) {
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int vendorColor) {
            privacyBaseColor = baseColor;
            privacyVendorColor = vendorColor;
            return this;
        }

        public Builder setPrivacyBefore(String text) {
            privacyBefore = text;
            return this;
        }

        public Builder setPrivacyEnd(String text) {
            privacyEnd = text;
            return this;
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            vendorPrivacyPrefix = prefix;
            return this;
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            vendorPrivacySuffix = suffix;
            return this;
        }

        public Builder setPrivacyTextSizeDp(int size) {
            privacyTextSizeDp = size;
            return this;
        }

        public Builder setPrivacyMargin(int margin) {
            privacyMargin = margin;
            return this;
        }

        public Builder setProtocolLayoutGravity(int gravity) {
            protocolLayoutGravity = gravity;
            return this;
        }

        public Builder setProtocolGravity(int gravity) {
            protocolGravity = gravity;
            return this;
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            privacyOffsetY = offsetY;
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            checkboxHidden = hidden;
            return this;
        }

        public Builder setUncheckedImgPath(String name) {
            uncheckedImgPath = name;
            return this;
        }

        public Builder setCheckedImgPath(String name) {
            checkedImgPath = name;
            return this;
        }

        public Builder setCheckBoxWidth(int width) {
            checkBoxWidth = width;
            return this;
        }

        public Builder setCheckBoxHeight(int height) {
            checkBoxHeight = height;
            return this;
        }

        // The box's state when the page opens.
        public Builder setPrivacyState(boolean checked) {
            privacyState = checked;
            return this;
        }
    }
}
