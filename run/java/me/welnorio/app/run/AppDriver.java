package me.welnorio.app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;


import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import me.welnorio.app.MainActivity;
import me.welnorio.app.WelnorioMusicForegroundService;
import me.welnorio.stubs.BackendServer;
import me.welnorio.stubs.MediaStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays Android's user, the device and the web layer around MainActivity, and no
 * more. It starts the stand-ins, binds the music service as Android would, launches MainActivity
 * and posts each plugin call to Capacitor's message handler as the web layer does, printing every
 * answer Capacitor sends back to the page on one line.
 */
public final class AppDriver implements AutoCloseable {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    private static final long STEP_MS = 10;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> activity;
    public final ServiceController<WelnorioMusicForegroundService> musicService;
    private final BackendServer backend;
    private final MessageHandler messageHandler;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private final Map<String, String> labels = new HashMap<>();
    private final List<ComponentName> viewers = new ArrayList<>();
    private Consumer<String> printer = line -> { };
    private int nextCallbackId;

    public AppDriver() throws Exception {
        RecordingWebView.SCRIPTS.clear();
        File tls = new File(System.getProperty("stub.tls"));
        backend = BackendServer.start(443, new File(System.getProperty("stub.media")),
                new File(tls, "server.p12"), "changeit".toCharArray());
        MediaStoreProvider.root = new File(app.getExternalFilesDir(null), "media-store");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // Android binds MediaController to the session service through its intent filter.
        musicService = Robolectric.buildService(WelnorioMusicForegroundService.class).create();
        ComponentName component = new ComponentName(app, WelnorioMusicForegroundService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        IBinder binder = musicService.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);

        // The device's WebView, as Capacitor checks its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // An installed app has a signing certificate; the build's stub certificate stands for it.
        try (InputStream in = new FileInputStream(new File(tls, "server.crt"))) {
            Signature signer = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
            SigningInfo signing = new SigningInfo();
            shadowOf(signing).setSignatures(new Signature[] {signer});
            PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            own.signatures = new Signature[] {signer};
            own.signingInfo = signing;
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = activity.get().getBridge().getWebView();
        messageHandler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pump(200);
    }

    public BackendServer backend() {
        return backend;
    }

    public void printTo(Consumer<String> printer) {
        this.printer = printer;
    }

    /** Posts the message the web layer posts and returns its callback id. */
    public String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        labels.put(callbackId, plugin + "." + method);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        messageHandler.postMessage(message.toString());
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success:false, error}. */
    public JSONObject call(String plugin, String method, JSONObject options, long timeoutMs) throws Exception {
        return answer(post(plugin, method, options), timeoutMs);
    }

    /** Waits for the answer to a posted call. */
    public JSONObject answer(String callbackId, long timeoutMs) throws Exception {
        for (long waited = 0; waited < timeoutMs && !answers.containsKey(callbackId); waited += STEP_MS) {
            pump(STEP_MS);
        }
        JSONObject answer = answers.remove(callbackId);
        if (answer == null) throw new AssertionError(labels.get(callbackId) + " gave no answer in " + timeoutMs + " ms");
        return answer;
    }

    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return call(plugin, method, options, 20_000);
    }

    /** Lets the main looper and the clock run for the given time, collecting what reaches the page. */
    public void pump(long millis) throws Exception {
        for (long done = 0; done < millis; done += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(2);
            String script;
            while ((script = RecordingWebView.SCRIPTS.poll()) != null) {
                if (!script.startsWith(PREFIX)) continue;
                JSONObject message = new JSONObject(script.substring(PREFIX.length(), script.length() - 1));
                String callbackId = message.optString("callbackId");
                printer.accept(labels.getOrDefault(callbackId, "?") + " " + message);
                // Answers to addListener calls are events; they stay printed only.
                if (!"addListener".equals(message.optString("methodName"))) answers.put(callbackId, message);
            }
        }
    }

    /** The user's answer to the last permission dialog. */
    public void answerPermission(String permission, boolean allow) throws Exception {
        Activity current = activity.get();
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (allow) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            boolean granted = app.checkSelfPermission(request.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED;
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Answered the way the system does, which also ends the pending request for later ones.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(current).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        pump(100);
    }

    public void setSim(boolean ready, String lineNumber) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(telephony).setLine1Number(lineNumber);
    }

    /** Turns the device's mobile data on or off. */
    public void setMobileData(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }

    /**
     * The device's apps that view URLs: one for each given scheme ("market", "https"), none for
     * the others. From then on an activity that no app takes does not start, as on a device.
     */
    public void setViewers(String... schemes) {
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        for (ComponentName viewer : viewers) packages.clearIntentFilterForActivity(viewer);
        viewers.clear();
        for (String scheme : schemes) {
            ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            packages.addActivityIfNotPresent(viewer);
            packages.addIntentFilterForActivity(viewer, filter);
            viewers.add(viewer);
        }
    }

    /** Prints what the user sees of each shown notification: channel, small icon, title, cover. */
    public void printNotifications() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification notification = shown.getNotification();
            NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
            printer.accept("notification " + new JSONObject()
                    .put("channel", channel == null ? "" : String.valueOf(channel.getName()))
                    .put("smallIcon", app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()))
                    .put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("cover", notification.getLargeIcon() != null));
        }
    }

    /** Taps the shown view whose text is the given one, as the user would. */
    public void tap(String text) throws Exception {
        View view = find(candidate -> candidate instanceof TextView && text.contentEquals(((TextView) candidate).getText()));
        view.performClick();
        pump(100);
    }

    /** Types into the shown field whose hint is the given one. */
    public void type(String hint, String text) throws Exception {
        View view = find(candidate -> candidate instanceof EditText && ((EditText) candidate).getHint() != null
                && hint.contentEquals(((EditText) candidate).getHint()));
        ((EditText) view).setText(text);
        pump(100);
    }

    /** The shown view that matches, the stand-ins' pages first. */
    public View find(java.util.function.Predicate<View> match) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity.get().getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, match);
            if (found != null) return found;
        }
        throw new AssertionError("no such view on screen");
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs a steps file: {"call": "Plugin.method", "options": {...}} (listeners: method
     * "addListener" with options.eventName), {"post": "Plugin.method", "options": {...}} (not waiting
     * for the answer), {"wait": ms}, {"allow": permission}, {"deny": permission},
     * {"sim": {"ready": true, "number": "...", "data": true}}, {"tap": text},
     * {"type": text, "hint": hint}, {"viewers": ["market", "https"]},
     * {"notifications": true}.
     */
    public void runSteps(JSONArray steps) throws Exception {
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("call")) {
                String[] name = step.getString("call").split("\\.", 2);
                JSONObject options = step.optJSONObject("options");
                if ("addListener".equals(name[1])) post(name[0], name[1], options);
                else call(name[0], name[1], options, step.optLong("timeoutMs", 20_000));
            } else if (step.has("post")) {
                // Posted without waiting: the answer comes after later steps (a page the user works).
                String[] name = step.getString("post").split("\\.", 2);
                post(name[0], name[1], step.optJSONObject("options"));
            } else if (step.has("wait")) {
                pump(step.getLong("wait"));
            } else if (step.has("allow") || step.has("deny")) {
                answerPermission(step.optString("allow", step.optString("deny")), step.has("allow"));
            } else if (step.has("sim")) {
                JSONObject sim = step.getJSONObject("sim");
                setSim(sim.optBoolean("ready"), sim.optString("number", ""));
                if (sim.has("data")) setMobileData(sim.getBoolean("data"));
            } else if (step.has("tap")) {
                tap(step.getString("tap"));
            } else if (step.has("type")) {
                type(step.getString("hint"), step.getString("type"));
            } else if (step.has("viewers")) {
                JSONArray schemes = step.getJSONArray("viewers");
                String[] names = new String[schemes.length()];
                for (int s = 0; s < names.length; s++) names[s] = schemes.getString(s);
                setViewers(names);
            } else if (step.has("notifications")) {
                printNotifications();
            }
        }
    }

    @Override
    public void close() {
        activity.pause().stop().destroy();
        musicService.destroy();
        backend.stop();
    }
}
