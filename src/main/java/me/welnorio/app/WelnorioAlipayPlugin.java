/*
 * Passes an order string from the web layer to Alipay's PayTask and returns the SDK's result map
 * to JavaScript. The payment runs on its own thread, and the outcome is sent back on the UI
 * thread.
 */
package me.welnorio.app;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "WelnorioAlipay")
public class WelnorioAlipayPlugin extends Plugin {
  @PluginMethod
  public void pay(PluginCall call) {
    String orderInfo = call.getString("orderInfo", "");

    // When the key is absent the default "" applies. Blank or whitespace-only strings are rejected
    // here, before any thread starts.
    if (orderInfo == null || orderInfo.trim().isEmpty()) {
      call.reject("missing_order_info", "MISSING_ORDER_INFO");
      return;
    }

    // PayTask.payV2 runs synchronously, so it runs on a new thread rather than on the thread that
    // delivered the plugin call.
    new Thread(
      () -> {
        try {
          Map<String, String> result = new PayTask(getActivity()).payV2(orderInfo, true);
          JSObject response = new JSObject();

          // Every key/value pair of the SDK result is copied as a string property. An empty map
          // resolves to an empty object.
          for (Map.Entry<String, String> entry : result.entrySet()) {
            response.put(entry.getKey(), entry.getValue());
          }

          // Both the resolve and the reject below are posted back to the activity's UI thread.
          getActivity().runOnUiThread(() -> call.resolve(response));
        } catch (Exception error) {
          getActivity().runOnUiThread(() -> call.reject("alipay_pay_failed", "ALIPAY_PAY_FAILED", error));
        }
      }
    ).start();
  }
}
