/*
 * Drives the WelnorioWechatShare plugin through AppDriver under Robolectric. It checks initialize
 * and share on a device without the WeChat package, then each share validation rule with its error
 * code. A final test runs a full round trip: an installed fake com.tencent.mm receives the request
 * and answers through the SDK's channel to WXEntryActivity. share() builds a payload that passes
 * every rule, and each case changes one field of it; a fresh driver is made before each test and
 * closed after it.
 */
package me.welnorio.app.wechatshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import me.welnorio.app.run.AppDriver;
import me.welnorio.app.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioWechatSharePluginTest {
    /**
     * 40 characters is the shortest token accepted: 39 and 65 are refused and 64 passes.
     */
    private static final String TOKEN = "a".repeat(40);
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    /** A valid share: thumbData AQID is the bytes 1, 2, 3. */
    private static JSONObject share() throws Exception {
        return new JSONObject().put("scene", "session").put("title", "Night mix").put("description", "Listen")
                .put("webpageUrl", "https://app.sharehost.example/s/" + TOKEN).put("thumbData", "AQID")
                .put("thumbDataHash", "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81")
                .put("msgSignature", "signed-by-server");
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        // Calls a plugin method synchronously and returns its answer JSON, which holds success
        // together with either data or error.
        return driver.call("WelnorioWechatShare", method, options);
    }

    @Test
    public void withoutWechatInitializeAndShareSayItIsNotInstalled() throws Exception {
        JSONObject state = call("initialize", null).getJSONObject("data");
        // With no package installed, both flags are false, and a share resolves with
        // ERR_NOT_INSTALLED and errCode -1 rather than an error.
        assertEquals(false, state.getBoolean("installed"));
        assertEquals(false, state.getBoolean("supported"));

        JSONObject data = call("shareToWechat", share()).getJSONObject("data");
        assertEquals("ERR_NOT_INSTALLED", data.getString("result"));
        assertEquals(-1, data.getInt("errCode"));
    }

    @Test
    public void shareRulesRejectWithTheirCodes() throws Exception {
        // Null codes mark inputs the rules allow: a 170-character title, an upper-case host, a
        // 64-character token of letters, digits, _ and -, and an upper-case hash.
        Object[][] cases = {
            // field, value, code (null: passes the rules and reaches the missing app)
            {"scene", "moments", "INVALID_WECHAT_SCENE"},
            {"scene", "timeline", null},
            {"webpageUrl", "http://app.sharehost.example/s/" + TOKEN, "INVALID_SHARE_URL"},
            {"webpageUrl", "https://other.example/s/" + TOKEN, "INVALID_SHARE_URL"},
            {"webpageUrl", "https://app.sharehost.example/s/" + "a".repeat(39), "INVALID_SHARE_URL"},
            {"webpageUrl", "https://app.sharehost.example/s/" + "a".repeat(65), "INVALID_SHARE_URL"},
            {"webpageUrl", "https://app.sharehost.example/s/" + TOKEN + "?from=app", "INVALID_SHARE_URL"},
            {"webpageUrl", "https://app.sharehost.example/s/" + TOKEN + "#top", "INVALID_SHARE_URL"},
            {"webpageUrl", "https://app.sharehost.example/download/?invite=LM-ABCDE1", "INVALID_SHARE_URL"},
            {"webpageUrl", "https://app.sharehost.example/download/", "INVALID_SHARE_URL"},
            {"webpageUrl", "https://APP.sharehost.example/s/" + "Az09_-".repeat(10) + "abcd", null},
            {"webpageUrl", "https://app.sharehost.example/download/?invite=LM-ABCDE2", null},
            {"title", " ", "INVALID_SHARE_TITLE"},
            {"title", "歌".repeat(171), "INVALID_SHARE_TITLE"},
            {"title", "歌".repeat(170), null},
            {"description", "x".repeat(1025), "INVALID_SHARE_DESCRIPTION"},
            {"msgSignature", " ", "MISSING_SHARE_SIGNATURE"},
            {"thumbData", "", "INVALID_SHARE_THUMBNAIL"},
            {"thumbData", "!!!", "INVALID_SHARE_THUMBNAIL"},
            {"thumbDataHash", "00", "INVALID_SHARE_THUMBNAIL"},
            {"thumbDataHash", "039058C6F2C0CB492C533B0A4D14EF77CC0F78ABCCCED5287D84A1A2011CFB81", null},
        };
        for (Object[] item : cases) {
            JSONObject answer = call("shareToWechat", share().put((String) item[0], item[1]));
            // A failed answer yields its error code; a successful one must have reached
            // ERR_NOT_INSTALLED, proving it passed every rule.
            String got = answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("code");
            if (got == null) assertEquals("ERR_NOT_INSTALLED", answer.getJSONObject("data").getString("result"));
            assertEquals(item[0] + "=" + item[1], item[2], got);
        }
        // 32,769 bytes is one past 32 KiB, so the thumbnail is refused for its size even though
        // its hash is correct.
        byte[] big = new byte[32_769];
        // Formats the digest as 64 lower-case hex digits, restoring the leading zeros that
        // BigInteger drops.
        String bigHash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(big)));
        // Flag 0 is Base64.DEFAULT, which wraps the output into lines.
        JSONObject oversized = share().put("thumbData", android.util.Base64.encodeToString(big, 0)).put("thumbDataHash", bigHash);
        assertEquals("INVALID_SHARE_THUMBNAIL", call("shareToWechat", oversized).getJSONObject("error").getString("code"));
    }

    @Test
    public void wechatsAnswerReachesTheEntryActivityAndEndsTheShare() throws Exception {
        // The device has WeChat, signed with the certificate the SDK checks.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // Reading the SDK's expected certificate by reflection lets the fake package carry a
        // signature the SDK accepts.
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        shadowOf(driver.app.getPackageManager()).installPackage(wechat);
        List<String> answers = new ArrayList<>();
        // Collects the answers the driver prints for posted calls, for the final check.
        driver.printTo(answers::add);

        driver.post("WelnorioWechatShare", "shareToWechat", share());
        Intent request = null;
        // Pumps the driver up to 100 × 20 ms until the share launches an activity.
        for (int i = 0; i < 100 && request == null; i++) {
            driver.pump(20);
            request = shadowOf(driver.app).getNextStartedActivity();
        }
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());

        // WeChat answers through the SDK's own channel, as the app com.tencent.mm.
        SendMessageToWX.Resp response = new SendMessageToWX.Resp();
        // The response reuses the request's transaction so the plugin can match it to the pending
        // share.
        response.transaction = new SendMessageToWX.Req(request.getExtras()).transaction;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = driver.app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        response.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // A context that reports com.tencent.mm makes the message appear to come from that
        // package.
        Context wechatContext = new ContextWrapper(driver.app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(wechatContext, args));
        Intent delivered = shadowOf(driver.app).getNextStartedActivity();
        // The channel's delivery must target WXEntryActivity.
        assertEquals(WXEntryActivity.class.getName(), delivered.getComponent().getClassName());
        // Creating and starting the activity with the delivered intent hands it the response; the
        // pump then lets the plugin's answer print.
        Robolectric.buildActivity(WXEntryActivity.class, delivered).setup();
        driver.pump(100);

        String ended = answers.toString();
        // The printed answer must carry ERR_OK and the request's transaction, which ends the
        // pending share.
        assertTrue(ended, ended.contains("\"result\":\"ERR_OK\"") && ended.contains(response.transaction));
    }
}
