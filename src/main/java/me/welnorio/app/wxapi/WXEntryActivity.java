package me.welnorio.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import me.welnorio.app.wechatshare.WelnorioWechatSharePlugin;

/**
 * WeChat's SDK opens this activity at <applicationId>.wxapi.WXEntryActivity with its answer to a
 * share; the answer goes to the plugin and the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same app id the plugin registers, so the SDK accepts the answer.
        api = WXAPIFactory.createWXAPI(this, WelnorioWechatSharePlugin.WECHAT_APP_ID, true);
        // An intent that is not from WeChat has nothing to deliver.
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WelnorioWechatSharePlugin.dispatchResponse(resp);
        finish();
    }
}
