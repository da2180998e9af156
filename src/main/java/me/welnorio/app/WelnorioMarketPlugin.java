/*
 * Opens a store link with whatever activity handles it. It retries with fallbackUrl only when no
 * activity can handle the first URL, and rejects when neither opens or the url is blank.
 */
package me.welnorio.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WelnorioMarket")
public class WelnorioMarketPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // Optional; a missing or blank fallback means a failed first attempt rejects.
        String fallbackUrl = call.getString("fallbackUrl");
        if (url == null || url.isBlank()) {
            call.reject("应用商店地址不能为空");
            return;
        }

        try {
            openUrl(url);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            if (fallbackUrl == null || fallbackUrl.isBlank()) {
                call.reject("未找到可打开的应用商店", error);
                return;
            }

            try {
                openUrl(fallbackUrl);
                call.resolve();
            } catch (ActivityNotFoundException fallbackError) {
                call.reject("应用商店与网页地址均无法打开", fallbackError);
            }
        }
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Launches the target in a new task with FLAG_ACTIVITY_CLEAR_TOP set.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }
}
