/*
 * Checks the market plugin's open call. It should show the store URL when some app can view it,
 * otherwise the fallback web page. Blank or unopenable input should reject with a message.
 * driver.setViewers chooses which URL schemes have a viewing app.
 */
package me.welnorio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import me.welnorio.app.run.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioMarketPluginTest {
    private static final String STORE = "market://details?id=me.welnorio.app";
    private static final String WEB = "https://app.sharehost.example/download/";
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    /**
     * Folds both outcomes into one string: the started activity's data URL on success, or the
     * error message on failure.
     */
    private String open(String url, String fallbackUrl) throws Exception {
        JSONObject answer = driver.call("WelnorioMarket", "open", new JSONObject().put("url", url).put("fallbackUrl", fallbackUrl));
        if (!answer.getBoolean("success")) return answer.getJSONObject("error").getString("message");
        return shadowOf(driver.app).getNextStartedActivity().getDataString();
    }

    @Test
    public void openShowsTheStoreElseTheFallbackPage() throws Exception {
        driver.setViewers("market", "https");
        // With both schemes viewable, the store URL wins over the fallback.
        assertEquals(STORE, open(STORE, WEB));

        driver.setViewers("https");
        // With only https viewable, the fallback page opens instead.
        assertEquals(WEB, open(STORE, WEB));
    }

    @Test
    public void openRejectsABlankUrlAndUrlsNoAppOpens() throws Exception {
        driver.setViewers();
        // With no viewers at all, each call gets its own message. The first is for a blank store
        // URL, even though the fallback is valid.
        assertEquals("应用商店地址不能为空", open(" ", WEB));
        // An unopenable store URL with a blank fallback gets the no-store message rather than the
        // both-failed one.
        assertEquals("未找到可打开的应用商店", open(STORE, " "));
        assertEquals("应用商店与网页地址均无法打开", open(STORE, WEB));
    }
}
