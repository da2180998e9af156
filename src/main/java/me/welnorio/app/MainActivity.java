/*
 * Runs the app's single screen as a Capacitor bridge activity hosting eight native plugins, which
 * the web page reaches through the bridge by plugin id.
 */
package me.welnorio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import me.welnorio.app.wechatshare.WelnorioWechatSharePlugin;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bridge is built in super.onCreate, so the plugins are registered first.
        registerPlugin(WelnorioAlipayPlugin.class);
        registerPlugin(WelnorioAppUpdateSignaturePlugin.class);
        registerPlugin(WelnorioFileSavePlugin.class);
        registerPlugin(WelnorioHapticsPlugin.class);
        registerPlugin(WelnorioMarketPlugin.class);
        registerPlugin(WelnorioMusicPlayerPlugin.class);
        registerPlugin(WelnorioPhoneAuthPlugin.class);
        // This plugin comes from its own subpackage, while the other seven share this package.
        registerPlugin(WelnorioWechatSharePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
