package me.welnorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import me.welnorio.app.run.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioAlipayPluginTest {
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    @Test
    public void payHandsBackTheResultOfAlipaysSdk() throws Exception {
        // The SDK answers a pay within 3 s of the last one, counted on the boot clock, as a repeat.
        driver.pump(3000);
        JSONObject answer = driver.call("WelnorioAlipay", "pay", new JSONObject()
                .put("orderInfo", "app_id=2021000000000000&method=alipay.trade.app.pay&sign_type=RSA2&sign=AAAA"), 60_000);

        // Without Alipay's app and servers the SDK ends with 4000, "system busy".
        JSONObject data = answer.getJSONObject("data");
        assertEquals(answer.toString(), "4000", data.getString("resultStatus"));
        assertTrue(data.has("memo") && data.has("result"));
    }

    @Test
    public void blankOrderInfoRejects() throws Exception {
        JSONObject answer = driver.call("WelnorioAlipay", "pay", new JSONObject().put("orderInfo", " \n"));
        assertEquals("MISSING_ORDER_INFO", answer.getJSONObject("error").getString("code"));
    }
}
