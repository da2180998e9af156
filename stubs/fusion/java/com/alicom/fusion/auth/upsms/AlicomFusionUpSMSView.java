// Stand-in for the carrier phone sign-in SDK (not the real SDK), written for this project.
package com.alicom.fusion.auth.upsms;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The up-SMS page: the user sends a given text from the number being verified to the SDK's
 * receiving number, then says so. The app may restyle every view; the SDK only wires clicks.
 */
public class AlicomFusionUpSMSView {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final RelativeLayout rootRl;
    private final RelativeLayout titleRl;
    private final ImageView returnImg;
    private final TextView titleContentTV;
    private final RelativeLayout remindRl;
    private final TextView smsRemindTV;
    private final RelativeLayout receiveSmsNumberRl;
    private final TextView receiveSmsNumberTV;
    private final RelativeLayout smsContentRl;
    private final TextView smsContentTV;
    private final TextView sendSmsTV;
    private final TextView hadSenTSmsTV;

    public AlicomFusionUpSMSView(Context context, String maskedPhoneNumber, String receiveNumber, String smsContent) {
        rootRl = new RelativeLayout(context);
        titleRl = new RelativeLayout(context);
        titleRl.setId(View.generateViewId());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(MATCH, dp(context, 48));
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootRl.addView(titleRl, titleParams);
        returnImg = new ImageView(context);
        returnImg.setImageResource(android.R.drawable.ic_menu_revert);
        returnImg.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        RelativeLayout.LayoutParams returnParams = new RelativeLayout.LayoutParams(WRAP, MATCH);
        returnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleRl.addView(returnImg, returnParams);
        titleContentTV = new TextView(context);
        titleContentTV.setText("短信验证");
        titleContentTV.setTextSize(17);
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(WRAP, WRAP);
        titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleRl.addView(titleContentTV, titleTextParams);

        remindRl = new RelativeLayout(context);
        smsRemindTV = line(context, remindRl, "请用本机号码 " + maskedPhoneNumber + " 发送以下短信完成验证", titleRl, 48);
        receiveSmsNumberRl = new RelativeLayout(context);
        receiveSmsNumberTV = line(context, receiveSmsNumberRl, "发送至 " + receiveNumber, remindRl, 16);
        smsContentRl = new RelativeLayout(context);
        smsContentTV = line(context, smsContentRl, "短信内容 " + smsContent, receiveSmsNumberRl, 12);
        sendSmsTV = button(context, "发送短信", smsContentRl);
        hadSenTSmsTV = button(context, "我已发送短信", sendSmsTV);
    }

    // Adds row below anchor, holding one text line.
    private TextView line(Context context, RelativeLayout row, String text, View anchor, int topMarginDp) {
        row.setId(View.generateViewId());
        rootRl.addView(row, below(context, anchor, WRAP, topMarginDp));
        TextView line = new TextView(context);
        line.setText(text);
        line.setGravity(Gravity.CENTER);
        row.addView(line, new RelativeLayout.LayoutParams(MATCH, WRAP));
        return line;
    }

    private TextView button(Context context, String text, View anchor) {
        TextView button = new TextView(context);
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        rootRl.addView(button, below(context, anchor, dp(context, 48), 16));
        return button;
    }

    private static RelativeLayout.LayoutParams below(Context context, View anchor, int height, int topMarginDp) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH, height);
        params.addRule(RelativeLayout.BELOW, anchor.getId());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = dp(context, topMarginDp);
        params.leftMargin = dp(context, 32);
        params.rightMargin = dp(context, 32);
        return params;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public RelativeLayout getRootRl() {
        return rootRl;
    }

    public RelativeLayout getTitleRl() {
        return titleRl;
    }

    public ImageView getReturnImg() {
        return returnImg;
    }

    public TextView getTitleContentTV() {
        return titleContentTV;
    }

    public RelativeLayout getRemindRl() {
        return remindRl;
    }

    public TextView getSmsRemindTV() {
        return smsRemindTV;
    }

    public RelativeLayout getReceiveSmsNumberRl() {
        return receiveSmsNumberRl;
    }

    public TextView getReceiveSmsNumberTV() {
        return receiveSmsNumberTV;
    }

    public RelativeLayout getSmsContentRl() {
        return smsContentRl;
    }

    public TextView getSmsContentTV() {
        return smsContentTV;
    }

    public TextView getSendSmsTV() {
        return sendSmsTV;
    }

    public TextView getHadSenTSmsTV() {
        return hadSenTSmsTV;
    }
}
