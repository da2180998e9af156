// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth.smsauth;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The SMS code pages: a title bar over a content area that holds three steps, of which the SDK
 * shows one at a time: typing a number, reading a number the app supplied, and entering the code.
 * The app may restyle every view; the SDK only wires clicks and switches steps.
 */
public class AlicomFusionVerifyCodeView {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final RelativeLayout rootRl;
    private final RelativeLayout titleRl;
    private final TextView titleContentTV;
    private final ImageView returnImg;
    private final RelativeLayout contentRL;
    private final InputView inputView;
    private final AutoInputView autoInputView;
    private final SendVerifyCodeView sendVerifyCodeView;

    public AlicomFusionVerifyCodeView(Context context) {
        rootRl = new RelativeLayout(context);
        titleRl = new RelativeLayout(context);
        titleRl.setId(View.generateViewId());
        rootRl.addView(titleRl, params(MATCH, dp(context, 48), RelativeLayout.ALIGN_PARENT_TOP));
        returnImg = new ImageView(context);
        returnImg.setImageResource(android.R.drawable.ic_menu_revert);
        returnImg.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        titleRl.addView(returnImg, params(WRAP, MATCH, RelativeLayout.ALIGN_PARENT_LEFT));
        titleContentTV = new TextView(context);
        titleContentTV.setText("手机验证码登录");
        titleContentTV.setTextSize(17);
        titleRl.addView(titleContentTV, params(WRAP, WRAP, RelativeLayout.CENTER_IN_PARENT));
        contentRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentParams = params(MATCH, MATCH);
        contentParams.addRule(RelativeLayout.BELOW, titleRl.getId());
        rootRl.addView(contentRL, contentParams);
        inputView = new InputView(context);
        autoInputView = new AutoInputView(context);
        sendVerifyCodeView = new SendVerifyCodeView(context);
        contentRL.addView(inputView.inputNumberRootRL, params(MATCH, MATCH));
        contentRL.addView(autoInputView.autoInputRootRL, params(MATCH, MATCH));
        contentRL.addView(sendVerifyCodeView.sendsmsRootRl, params(MATCH, MATCH));
    }

    public RelativeLayout getRootRl() {
        return rootRl;
    }

    public RelativeLayout getTitleRl() {
        return titleRl;
    }

    public TextView getTitleContentTV() {
        return titleContentTV;
    }

    public ImageView getReturnImg() {
        return returnImg;
    }

    public RelativeLayout getContentRL() {
        return contentRL;
    }

    public InputView getInputView() {
        return inputView;
    }

    public AutoInputView getAutoInputView() {
        return autoInputView;
    }

    public SendVerifyCodeView getSendVerifyCodeView() {
        return sendVerifyCodeView;
    }

    /** The step where the user types the number, agrees to the terms and asks for a code. */
    public static class InputView {
        private final RelativeLayout inputNumberRootRL;
        private final RelativeLayout inputNumberContentRL;
        private final TextView mCountryTV;
        private final EditText inputNumberET;
        private final TextView inputNumberRequestCodeTV;
        private final RelativeLayout privacyRL;
        private final CheckBox agreePrivacy;
        private final TextView privacyTV;

        InputView(Context context) {
            inputNumberRootRL = new RelativeLayout(context);
            inputNumberContentRL = new RelativeLayout(context);
            inputNumberContentRL.setId(View.generateViewId());
            inputNumberRootRL.addView(inputNumberContentRL, block(context, MATCH, 48, null, 48));
            mCountryTV = new TextView(context);
            mCountryTV.setId(View.generateViewId());
            mCountryTV.setText("+86");
            mCountryTV.setPadding(dp(context, 12), 0, dp(context, 8), 0);
            inputNumberContentRL.addView(mCountryTV, params(WRAP, WRAP, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL));
            inputNumberET = new EditText(context);
            inputNumberET.setHint("请输入手机号");
            inputNumberET.setInputType(InputType.TYPE_CLASS_PHONE);
            inputNumberET.setSingleLine(true);
            RelativeLayout.LayoutParams numberParams = params(MATCH, MATCH);
            numberParams.addRule(RelativeLayout.RIGHT_OF, mCountryTV.getId());
            inputNumberContentRL.addView(inputNumberET, numberParams);
            inputNumberRequestCodeTV = button(context, "获取验证码");
            inputNumberRootRL.addView(inputNumberRequestCodeTV, block(context, MATCH, 48, inputNumberContentRL, 24));
            privacyRL = new RelativeLayout(context);
            inputNumberRootRL.addView(privacyRL, block(context, MATCH, WRAP, inputNumberRequestCodeTV, 16));
            agreePrivacy = new CheckBox(context);
            agreePrivacy.setId(View.generateViewId());
            privacyRL.addView(agreePrivacy, params(WRAP, WRAP, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL));
            privacyTV = new TextView(context);
            // Set before the text, the movement method keeps the text Spannable (as a terms line
            // with links is), so its spans can be restyled in place.
            privacyTV.setMovementMethod(LinkMovementMethod.getInstance());
            privacyTV.setText("我已阅读并同意《短信验证服务条款》和《个人信息保护政策》");
            privacyTV.setTextSize(12);
            // Tapping the line ticks the box too, as the box alone is a small target.
            privacyTV.setOnClickListener(v -> agreePrivacy.toggle());
            RelativeLayout.LayoutParams privacyParams = params(MATCH, WRAP, RelativeLayout.CENTER_VERTICAL);
            privacyParams.addRule(RelativeLayout.RIGHT_OF, agreePrivacy.getId());
            privacyRL.addView(privacyTV, privacyParams);
        }

        public RelativeLayout getInputNumberRootRL() {
            return inputNumberRootRL;
        }

        public RelativeLayout getInputNumberContentRL() {
            return inputNumberContentRL;
        }

        public TextView getmCountryTV() {
            return mCountryTV;
        }

        public EditText getInputNumberET() {
            return inputNumberET;
        }

        public TextView getInputNumberRequestCodeTV() {
            return inputNumberRequestCodeTV;
        }

        public RelativeLayout getPrivacyRL() {
            return privacyRL;
        }

        public CompoundButton getAgreePrivacy() {
            return agreePrivacy;
        }

        public TextView getPrivacyTV() {
            return privacyTV;
        }
    }

    /** The step that shows a number the app supplied and asks for a code to it. */
    public static class AutoInputView {
        private final RelativeLayout autoInputRootRL;
        private final RelativeLayout autoInputMsgRL;
        private final TextView autoInputPhoneNumTV;
        private final TextView autoInputPhoneHintTV;
        private final TextView autoInputRequestCodeTV;

        AutoInputView(Context context) {
            autoInputRootRL = new RelativeLayout(context);
            autoInputMsgRL = new RelativeLayout(context);
            autoInputMsgRL.setId(View.generateViewId());
            autoInputRootRL.addView(autoInputMsgRL, block(context, MATCH, WRAP, null, 48));
            autoInputPhoneNumTV = new TextView(context);
            autoInputPhoneNumTV.setId(View.generateViewId());
            autoInputPhoneNumTV.setTextSize(18);
            autoInputMsgRL.addView(autoInputPhoneNumTV, params(WRAP, WRAP, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_HORIZONTAL));
            autoInputPhoneHintTV = new TextView(context);
            autoInputPhoneHintTV.setText("将向该号码发送短信验证码");
            autoInputMsgRL.addView(autoInputPhoneHintTV, block(context, WRAP, WRAP, autoInputPhoneNumTV, 8));
            autoInputRequestCodeTV = button(context, "发送验证码");
            autoInputRootRL.addView(autoInputRequestCodeTV, block(context, MATCH, 48, autoInputMsgRL, 24));
        }

        public RelativeLayout getAutoInputRootRL() {
            return autoInputRootRL;
        }

        public RelativeLayout getAutoInputMsgRL() {
            return autoInputMsgRL;
        }

        public TextView getAutoInputPhoneNumTV() {
            return autoInputPhoneNumTV;
        }

        public TextView getAutoInputPhoneHintTV() {
            return autoInputPhoneHintTV;
        }

        public TextView getAutoInputRequestCodeTV() {
            return autoInputRequestCodeTV;
        }
    }

    /**
     * The step where the user enters the six-digit code, one digit a box. Text typed or pasted
     * into a box runs on into the boxes after it, so the whole code can be entered in the first.
     */
    public static class SendVerifyCodeView {
        private final RelativeLayout sendsmsRootRl;
        private final TextView sendSmsHint;
        private final RelativeLayout inputVerifyCodeRl;
        private final EditText[] codes = new EditText[6];
        private final TextView sendSmsCode;
        private final TextView upSmsTV;

        SendVerifyCodeView(Context context) {
            sendsmsRootRl = new RelativeLayout(context);
            sendSmsHint = new TextView(context);
            sendSmsHint.setId(View.generateViewId());
            sendsmsRootRl.addView(sendSmsHint, block(context, WRAP, WRAP, null, 48));
            inputVerifyCodeRl = new RelativeLayout(context);
            inputVerifyCodeRl.setId(View.generateViewId());
            sendsmsRootRl.addView(inputVerifyCodeRl, block(context, MATCH, 56, sendSmsHint, 24));
            LinearLayout boxes = new LinearLayout(context);
            inputVerifyCodeRl.addView(boxes, params(WRAP, MATCH, RelativeLayout.CENTER_IN_PARENT));
            for (int index = 0; index < codes.length; index++) {
                EditText box = new EditText(context);
                box.setInputType(InputType.TYPE_CLASS_NUMBER);
                box.setGravity(Gravity.CENTER);
                box.addTextChangedListener(new SpillOver(index));
                LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(dp(context, 44), MATCH);
                boxParams.leftMargin = dp(context, 6);
                boxParams.rightMargin = dp(context, 6);
                boxes.addView(box, boxParams);
                codes[index] = box;
            }
            codes[0].setHint("验证码");
            sendSmsCode = button(context, "登录");
            sendsmsRootRl.addView(sendSmsCode, block(context, MATCH, 48, inputVerifyCodeRl, 24));
            upSmsTV = new TextView(context);
            upSmsTV.setText("收不到验证码？发短信验证");
            RelativeLayout.LayoutParams upSmsParams = params(WRAP, WRAP, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
            upSmsParams.bottomMargin = dp(context, 32);
            sendsmsRootRl.addView(upSmsTV, upSmsParams);
        }

        public RelativeLayout getSendsmsRootRl() {
            return sendsmsRootRl;
        }

        public TextView getSendSmsHint() {
            return sendSmsHint;
        }

        public RelativeLayout getInputVerifyCodeRl() {
            return inputVerifyCodeRl;
        }

        public EditText getFirstCode() {
            return codes[0];
        }

        public EditText getSecondCode() {
            return codes[1];
        }

        public EditText getThirdCode() {
            return codes[2];
        }

        public EditText getFourCode() {
            return codes[3];
        }

        public EditText getFivthCode() {
            return codes[4];
        }

        public EditText getSixthCode() {
            return codes[5];
        }

        // The submit control.
        public TextView getSendSmsCode() {
            return sendSmsCode;
        }

        // The entry to the up-SMS page, for when no code arrives.
        public TextView getUpSmsTV() {
            return upSmsTV;
        }

        // The six boxes read together, "" for empty boxes.
        public String getCode() {
            StringBuilder code = new StringBuilder();
            for (EditText box : codes) {
                code.append(box.getText());
            }
            return code.toString();
        }

        public void clearCode() {
            for (EditText box : codes) {
                box.setText("");
            }
            codes[0].requestFocus();
        }

        // Keeps one digit in box index and moves the rest on to the next box.
        private class SpillOver implements TextWatcher {
            private final int index;

            SpillOver(int index) {
                this.index = index;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {
                    String rest = s.subSequence(1, s.length()).toString();
                    s.delete(1, s.length());
                    if (index + 1 < codes.length) {
                        codes[index + 1].setText(rest);
                    }
                } else if (s.length() == 1 && index + 1 < codes.length) {
                    codes[index + 1].requestFocus();
                }
            }
        }
    }

    private static TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    // A block centred horizontally with 32 dp side margins, topMarginDp below anchor (or the
    // top). heightDp may also be WRAP_CONTENT.
    private static RelativeLayout.LayoutParams block(Context context, int width, int heightDp, View anchor, int topMarginDp) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, heightDp < 0 ? heightDp : dp(context, heightDp));
        if (anchor == null) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            params.addRule(RelativeLayout.BELOW, anchor.getId());
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = dp(context, topMarginDp);
        params.leftMargin = dp(context, 32);
        params.rightMargin = dp(context, 32);
        return params;
    }

    private static RelativeLayout.LayoutParams params(int width, int height, int... rules) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        for (int rule : rules) {
            params.addRule(rule);
        }
        return params;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
