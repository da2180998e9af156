/*
 * Runs the phone-auth plugin's sign-in flow against a local HttpServer whose routes each test
 * sets. Tests start a flow by posting start, tap the auth page by its visible texts, and then wait
 * for the plugin's answer. @Before gives the device a SIM with a number. Most flows go through
 * startOn, which grants the phone-state permission first. The tests check package-signature
 * reporting, cancelling by closing the page, error messages from failed logins, token refresh
 * keeping a scheme code, and the SMS privacy text's styling.
 */
package me.welnorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import me.welnorio.app.run.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioPhoneAuthPluginTest {
    private static final String PRIVACY = "我已阅读并同意《认证服务条款》";
    private static final String LOGIN = "本机号码一键登录";
    /**
     * %d fills the number at the end of auth_token and %s the scheme_code. token() fills %d with a
     * time 600 000 ms, or ten minutes, ahead.
     */
    private static final String TOKEN = "{\"auth_token\": \"fusion-auth:me.welnorio.app:%d\", \"scheme_code\": \"%s\"}";
    private static final String SIGNED_IN = "{\"success\": true, \"phone_number\": \"13800138000\", \"request_id\": \"r-1\"}";

    private AppDriver driver;
    // A phone-auth server for the rules: each path answers {status, body}; request bodies are kept.
    private HttpServer server;
    private final Map<String, Supplier<String[]>> routes = new HashMap<>();
    /**
     * Every parsed request body in arrival order, so index 0 is the first token request.
     */
    private final List<JSONObject> requests = new ArrayList<>();

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        // The successful sign-ins expect this same number back as phoneNumber.
        driver.setSim(true, "13800138000");
    }

    @After
    public void stop() {
        driver.close();
        if (server != null) server.stop(0);
    }

    @Test
    public void startAsksForThePhoneStateThenSignsInWithOneTap() throws Exception {
        String id = driver.post("WelnorioPhoneAuth", "start",
                new JSONObject().put("bffBaseUrl", "https://api.music-service.example/").put("displayName", "Lin"));
        // Lets the permission request appear before it is answered, then gives the page time to
        // open before the taps.
        driver.pump(300);
        driver.answerPermission(Manifest.permission.READ_PHONE_STATE, true);
        driver.pump(1000);
        // The privacy agreement is tapped before login in every flow that signs in.
        driver.tap(PRIVACY);
        driver.tap(LOGIN);

        // Waits up to 10 s for the posted start call to settle.
        JSONObject data = succeeded(driver.answer(id, 10_000));
        assertEquals("13800138000", data.getString("phoneNumber"));
        assertFalse(data.getString("requestId").isEmpty());
        assertFalse(data.getJSONObject("session").getString("access_token").isEmpty());
        assertEquals("Lin", data.getJSONObject("user").getString("display_name"));
        assertFalse(data.getBoolean("passwordRequired"));
    }

    @Test
    public void getPackageInfoGivesTheSigningCertificateMd5TheTokenRequestSends() throws Exception {
        JSONObject data = succeeded(driver.call("WelnorioPhoneAuth", "getPackageInfo", null));

        // The stub.tls property names the directory holding server.crt. The MD5 of its DER
        // encoding, as lower-case hex, must equal packageSign.
        File certificate = new File(System.getProperty("stub.tls"), "server.crt");
        try (InputStream in = new FileInputStream(certificate)) {
            byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(der)), data.getString("packageSign"));
        }
        assertEquals("me.welnorio.app", data.getString("packageName"));
        // Making the token request fail with 500 lets the test read the package_sign the plugin
        // sent, and start rejects with its start-failure message.
        routes.put("/api/phone-auth/token", () -> new String[] {"500", "{}"});
        assertEquals("手机认证启动失败", failed(driver.answer(startOn(serve()), 5_000)));
        assertEquals(data.getString("packageSign"), requests.get(0).getString("package_sign"));
    }

    @Test
    public void closingThePageCancelsUnlessTheLoginIsUnderway() throws Exception {
        // loginReached tells the test the server has the login request. loginHeld keeps the
        // server's reply back until after the close tap.
        CountDownLatch loginReached = new CountDownLatch(1);
        CountDownLatch loginHeld = new CountDownLatch(1);
        routes.put("/api/phone-auth/token", () -> token("scheme-a"));
        routes.put("/api/phone-auth/login", () -> {
            loginReached.countDown();
            try {
                loginHeld.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new String[] {"200", SIGNED_IN};
        });
        String bff = serve();

        String cancelled = startOn(bff);
        driver.tap("关闭");
        // Closing before login starts cancels the flow.
        assertEquals("手机认证已取消", failed(driver.answer(cancelled, 5_000)));

        String underway = startOn(bff);
        driver.tap(PRIVACY);
        driver.tap(LOGIN);
        while (loginReached.getCount() > 0) driver.pump(10);
        // Reached only after the server has the login request, so this close lands while login is
        // underway and must not cancel it.
        driver.tap("关闭");
        loginHeld.countDown();
        // Once the held reply is released the flow still succeeds with the SIM's number.
        assertEquals("13800138000", succeeded(driver.answer(underway, 5_000)).getString("phoneNumber"));
    }

    @Test
    public void aFailedLoginRejectsWithTheServersDetailElseAMessageForItsStatus() throws Exception {
        routes.put("/api/phone-auth/token", () -> token("scheme-a"));
        String bff = serve();
        // Each row is status, body and expected message. A JSON detail is used as given. A
        // non-JSON body or a blank detail falls back to a message chosen by the status.
        String[][] answers = {
                {"503", "{\"detail\": \"认证服务维护中\"}", "认证服务维护中"},
                {"502", "<html>Bad Gateway</html>", "手机号认证服务暂不可用，请稍后重试"},
                {"422", "{\"detail\": \"  \"}", "手机号码校验未通过，请重试"},
        };
        for (String[] answer : answers) {
            // The lambda captures this iteration's row, so each flow gets its own reply.
            routes.put("/api/phone-auth/login", () -> answer);
            String id = startOn(bff);
            driver.tap(PRIVACY);
            driver.tap(LOGIN);
            // The reply body doubles as the assertion's failure message.
            assertEquals(answer[1], answer[2], failed(driver.answer(id, 5_000)));
        }
    }

    @Test
    public void aRefreshedTokenWithoutASchemeCodeKeepsTheFirst() throws Exception {
        // The supplier runs after the body is recorded, so size 1 means the first token request.
        // That one gets scheme-a with 1 in place of the future time token() uses. Later ones get
        // an empty scheme code.
        routes.put("/api/phone-auth/token", () -> requests.size() == 1
                ? new String[] {"200", String.format(TOKEN, 1L, "scheme-a")}
                : token(""));
        startOn(serve());

        // The page opening took exactly two token requests.
        assertEquals(2, requests.size());
        // Looks up the login text to confirm the page is showing before reading plugin state.
        driver.find(view -> view instanceof TextView && LOGIN.contentEquals(((TextView) view).getText()));
        Object plugin = driver.activity.get().getBridge().getPlugin("WelnorioPhoneAuth").getInstance();
        // Reads the private field by reflection, so renaming currentSchemeCode breaks this test.
        Field schemeCode = WelnorioPhoneAuthPlugin.class.getDeclaredField("currentSchemeCode");
        schemeCode.setAccessible(true);
        assertEquals("scheme-a", schemeCode.get(plugin));
    }

    @Test
    public void smsPrivacyTextIsWhiteWithTheSecondTermBoldInTheAccentEvenAfterTheSdkRecolours() throws Exception {
        // Without a SIM the flow shows the SMS variant, whose privacy text starts with a different
        // term.
        driver.setSim(false, "");
        routes.put("/api/phone-auth/token", () -> token("scheme-a"));
        startOn(serve());
        TextView privacy = (TextView) driver.find(view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith("我已阅读并同意《短信验证服务条款》"));
        assertPrivacyColours(privacy);

        // Mimics the SDK recolouring the whole text blue. The second check passing shows the
        // styling is re-applied after setText.
        SpannableString recoloured = new SpannableString(privacy.getText().toString());
        recoloured.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, recoloured.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacy.setText(recoloured);
        assertPrivacyColours(privacy);
    }

    /**
     * Expected styling: white base colour and exactly two foreground spans, both white. There is
     * one text-appearance span, running from the second term to the end, bold and coloured
     * 0xFFE0E0E8.
     */
    private static void assertPrivacyColours(TextView privacy) {
        assertEquals(0xFFFFFFFF, privacy.getCurrentTextColor());
        Spanned text = (Spanned) privacy.getText();
        String raw = text.toString();
        int second = raw.indexOf("《个人信息保护政策》");
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(0xFFFFFFFF, span.getForegroundColor());
        }
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        TextAppearanceSpan[] accents = text.getSpans(0, text.length(), TextAppearanceSpan.class);
        assertEquals(1, accents.length);
        assertEquals(second, text.getSpanStart(accents[0]));
        assertEquals(raw.length(), text.getSpanEnd(accents[0]));
        assertEquals(Typeface.BOLD, accents[0].getTextStyle());
        assertEquals(0xFFE0E0E8, accents[0].getTextColor().getDefaultColor());
    }

    private String[] token(String schemeCode) {
        return new String[] {"200", String.format(TOKEN, System.currentTimeMillis() + 600_000, schemeCode)};
    }

    // Starts a flow with the phone-state permission granted and lets its page open.
    private String startOn(String bff) throws Exception {
        // Granting up front means no permission dialog interrupts the flow.
        shadowOf(driver.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String id = driver.post("WelnorioPhoneAuth", "start", new JSONObject().put("bffBaseUrl", bff));
        // One second of pumping gives the auth page time to open before the caller taps or reads
        // it.
        driver.pump(1000);
        return id;
    }

    /**
     * Binds the loopback address on a free port (port 0) and returns a base URL with the port
     * actually chosen. Every body must parse as JSON or the exchange throws.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                requests.add(new JSONObject(body));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String[] answer = routes.get(exchange.getRequestURI().getPath()).get();
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which differs from the character count for the
            // Chinese details.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // A cached pool lets other requests be served while a login reply is held on a latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static JSONObject succeeded(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static String failed(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
