/*
 * Exposes a Capacitor plugin that checks for WeChat and shares a validated webpage link, title,
 * description and thumbnail to a WeChat chat or the timeline. shareToWechat validates every
 * argument, saves the call on the bridge and records its callback id under a random transaction id
 * in pendingCalls, alongside a main-thread timeout in pendingTimeouts. A saved call is settled at
 * most once through resolvePending: by dispatchResponse when the SDK reports back, by the timeout,
 * or at once if sendReq fails. dispatchResponse is static and reaches the instance through a weak
 * reference set in load.
 */
package me.welnorio.app.wechatshare;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "WelnorioWechatShare")
public class WelnorioWechatSharePlugin extends Plugin {
/**
 * Two minutes; after this the saved call resolves as ERR_SENT_FAILED with errCode -2.
 */
private static final long CALLBACK_TIMEOUT_MS = 120_000L;
public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
/**
 * Static so dispatchResponse, which has no instance, can find the most recently loaded plugin;
 * weak so it does not keep a discarded plugin alive.
 */
private static WeakReference<WelnorioWechatSharePlugin> activePlugin = new WeakReference<>(null);
/**
 * Maps transaction id to the saved call's callback id; entries live from just before sendReq until
 * resolvePending removes them.
 */
private final Map<String, String> pendingCalls = new ConcurrentHashMap<>();
private final Map<String, Runnable> pendingTimeouts = new ConcurrentHashMap<>();
private final Handler mainHandler = new Handler(Looper.getMainLooper());
private IWXAPI api;

@Override public void load() {
activePlugin = new WeakReference<>(this);
}

/**
 * Creates and registers the SDK handle on first use and reuses it afterwards; both initialize and
 * shareToWechat go through here.
 */
private IWXAPI ensureApi() {
if (api == null) {
api = WXAPIFactory.createWXAPI(getContext(), WECHAT_APP_ID, true);
api.registerApp(WECHAT_APP_ID);
}
return api;
}

@PluginMethod
public void initialize(final PluginCall call) {
try {
final IWXAPI current = ensureApi();
final boolean installed = current.isWXAppInstalled();
final JSObject result = new JSObject();
result.put("installed", installed);
// supported is false whenever WeChat is missing, because the API level is read only when installed
// is true.
result.put("supported", installed && current.getWXAppSupportAPI() >= 0x22000001);
call.resolve(result);
} catch (Exception exception) {
call.reject("wechat_initialize_failed", "WECHAT_INITIALIZE_FAILED", exception);
}
}

@PluginMethod
public void shareToWechat(final PluginCall call) {
// Missing or null arguments become empty strings and all are trimmed, so later checks only deal
// with empty versus non-empty.
final String scene = normalized(call.getString("scene", ""));
final String title = normalized(call.getString("title", ""));
final String description = normalized(call.getString("description", ""));
final String webpageUrl = normalized(call.getString("webpageUrl", ""));
final String thumbBase64 = normalized(call.getString("thumbData", ""));
final String thumbHash = normalized(call.getString("thumbDataHash", ""));
final String signature = normalized(call.getString("msgSignature", ""));

if (!scene.equals("session") && !scene.equals("timeline")) {
call.reject("invalid_wechat_scene", "INVALID_WECHAT_SCENE");
return;
}
if (!validShareUrl(webpageUrl)) {
call.reject("invalid_share_url", "INVALID_SHARE_URL");
return;
}
// Limits count UTF-8 bytes, not characters: a 200-character Chinese title takes 600 bytes and is
// rejected.
if (title.isEmpty() || title.getBytes(StandardCharsets.UTF_8).length > 512) {
call.reject("invalid_share_title", "INVALID_SHARE_TITLE");
return;
}
if (description.getBytes(StandardCharsets.UTF_8).length > 1024) {
call.reject("invalid_share_description", "INVALID_SHARE_DESCRIPTION");
return;
}
if (signature.isEmpty()) {
call.reject("missing_share_signature", "MISSING_SHARE_SIGNATURE");
return;
}
final byte[] thumbData;
try {
// A missing thumbData decodes to an empty array, which the next check rejects.
thumbData = Base64.decode(thumbBase64, Base64.DEFAULT);
} catch (IllegalArgumentException exception) {
call.reject("invalid_share_thumbnail", "INVALID_SHARE_THUMBNAIL");
return;
}
// The thumbnail must be 1 to 32,768 bytes and its SHA-256 hex must match thumbDataHash, ignoring
// letter case.
if (thumbData.length == 0 || thumbData.length > 32_768 || !sha256Hex(thumbData).equalsIgnoreCase(thumbHash)) {
call.reject("invalid_share_thumbnail", "INVALID_SHARE_THUMBNAIL");
return;
}

final IWXAPI current;
try {
current = ensureApi();
} catch (Exception exception) {
call.reject("wechat_initialize_failed", "WECHAT_INITIALIZE_FAILED", exception);
return;
}
if (!current.isWXAppInstalled()) {
// No call is saved on this path, so it resolves directly with an empty transaction and errCode -1.
resolveImmediate(call, "ERR_NOT_INSTALLED", "", -1);
return;
}

final WXWebpageObject page = new WXWebpageObject();
page.webpageUrl = webpageUrl;
final WXMediaMessage message = new WXMediaMessage(page);
message.title = title;
message.description = description;
message.thumbData = thumbData;
message.thumbDataHash = thumbHash;
message.msgSignature = signature;
final SendMessageToWX.Req request = new SendMessageToWX.Req();
request.transaction = "welnorio-share-" + UUID.randomUUID();
request.message = message;
request.scene = scene.equals("timeline") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
// Saved and registered before sendReq so resolvePending can find it whichever of the response, the
// timeout or a failed launch settles it.
getBridge().saveCall(call);
pendingCalls.put(request.transaction, call.getCallbackId());
final Runnable timeout = () -> resolvePending(request.transaction, "ERR_SENT_FAILED", -2);
pendingTimeouts.put(request.transaction, timeout);
mainHandler.postDelayed(timeout, CALLBACK_TIMEOUT_MS);
boolean launched = false;
try {
launched = current.sendReq(request);
} catch (Exception exception) {
launched = false;
}
// A false return or an exception resolves with errCode -3 and cancels the pending timeout.
if (!launched) resolvePending(request.transaction, "ERR_SENT_FAILED", -3);
}

/**
 * Any code other than success, cancel or unsupported becomes ERR_SENT_FAILED, while the raw
 * errCode is still passed on. Responses arriving with no live plugin are dropped.
 */
public static void dispatchResponse(final BaseResp response) {
final WelnorioWechatSharePlugin plugin = activePlugin.get();
if (plugin == null || response == null) return;
final String result;
switch (response.errCode) {
case BaseResp.ErrCode.ERR_OK: result = "ERR_OK"; break;
case BaseResp.ErrCode.ERR_USER_CANCEL: result = "ERR_USER_CANCEL"; break;
case BaseResp.ErrCode.ERR_UNSUPPORT: result = "ERR_UNSUPPORTED"; break;
default: result = "ERR_SENT_FAILED"; break;
}
plugin.resolvePending(response.transaction, result, response.errCode);
}

/**
 * Removing both map entries first makes later calls for the same transaction no-ops, so a late
 * timeout or duplicate response cannot resolve twice; the saved call is released after resolving.
 */
private void resolvePending(final String transaction, final String result, final int errCode) {
if (transaction == null) return;
final String callbackId = pendingCalls.remove(transaction);
final Runnable timeout = pendingTimeouts.remove(transaction);
if (timeout != null) mainHandler.removeCallbacks(timeout);
if (callbackId == null) return;
final PluginCall call = getBridge().getSavedCall(callbackId);
if (call == null) return;
resolveImmediate(call, result, transaction, errCode);
getBridge().releaseCall(call);
}

private static void resolveImmediate(final PluginCall call, final String result, final String transaction, final int errCode) {
final JSObject payload = new JSObject();
payload.put("result", result);
payload.put("transaction", transaction);
payload.put("errCode", errCode);
call.resolve(payload);
}

private static String normalized(final String value) {
return value == null ? "" : value.trim();
}

/**
 * Accepts only https links to one fixed host with no fragment, and either a /s/ path with a 40 to
 * 64 character token and no query, or /download/ with exactly one invite query such as
 * invite=LM-AB2C3D. Malformed input makes URI.create throw, giving false.
 */
private static boolean validShareUrl(final String value) {
try {
final URI uri = URI.create(value);
if (!"https".equalsIgnoreCase(uri.getScheme()) || !"app.sharehost.example".equalsIgnoreCase(uri.getHost())
|| uri.getRawFragment() != null || uri.getPath() == null) {
return false;
}
if (uri.getPath().matches("^/s/[A-Za-z0-9_-]{40,64}$")) {
return uri.getRawQuery() == null;
}
return "/download/".equals(uri.getPath()) && uri.getRawQuery() != null
&& uri.getRawQuery().matches("^invite=LM-[A-HJ-NP-Z2-9]{6}$");
} catch (IllegalArgumentException exception) {
return false;
}
}

/**
 * Builds lowercase hex, two characters per byte, so a 32-byte digest gives 64 characters; on any
 * failure it returns an empty string.
 */
private static String sha256Hex(final byte[] value) {
try {
final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
final StringBuilder output = new StringBuilder(digest.length * 2);
for (final byte item : digest) output.append(String.format("%02x", item));
return output.toString();
} catch (Exception exception) {
return "";
}
}
}
