/*
 * Drives the app-update signature plugin through AppDriver with a manifest signed here by
 * SHA256withECDSA: the untouched manifest must verify and report its key id and algorithm, a
 * changed manifest must come back invalid, and missing, empty or oversized inputs must return an
 * error code instead of data. Each test gets its own driver, closed afterwards.
 */
package me.welnorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import me.welnorio.app.run.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioAppUpdateSignaturePluginTest {
    private static final String MANIFEST = "{\"version\":\"1.1.84\",\"url\":\"https://music.mediahost.example/app.apk\"}";
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    /** Signs as the publisher does, with the private half of R.raw.app_update_publisher_public. */
    private static String sign(String manifest) throws Exception {
        try (InputStream pem = WelnorioAppUpdateSignaturePluginTest.class.getResourceAsStream("/app_update_publisher_private.pem")) {
            // Drops the PEM armor lines and all whitespace, leaving only the base64 body of the
            // PKCS#8 key.
            String body = new String(pem.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body))));
            signer.update(manifest.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        }
    }

    private JSONObject verify(String manifest, String signature) throws Exception {
        return driver.call("WelnorioAppUpdateSignature", "verify", new JSONObject().put("manifest", manifest).put("signature", signature));
    }

    @Test
    public void aManifestSignedByThePublisherIsValidAndAChangedOneIsNot() throws Exception {
        String signature = sign(MANIFEST);

        JSONObject data = verify(MANIFEST, signature).getJSONObject("data");
        assertTrue(data.getBoolean("valid"));
        assertEquals("sha256:921ef230ff6e86395b7ffc893eb8c058c66c582d83b405d0ebd9d3bd58c5d828", data.getString("keyId"));
        assertEquals("ECDSA_P256_SHA256", data.getString("algorithm"));

        // Only the version differs and the signature is reused, so the answer still carries data,
        // but with valid false.
        assertFalse(verify(MANIFEST.replace("1.1.84", "1.1.85"), signature).getJSONObject("data").getBoolean("valid"));
    }

    @Test
    public void missingEmptyOrOversizedInputRejects() throws Exception {
        String signature = sign(MANIFEST);
        // Rows are manifest and signature. A null signature makes JSONObject.put remove the key,
        // so that case sends no signature at all. The last row is 1025 zero bytes, which encode to
        // 1368 base64 characters.
        String[][] cases = {
            {MANIFEST, null},
            {"", signature},
            // 16386 UTF-8 bytes in 8193 characters.
            {"é".repeat(8193), signature},
            {MANIFEST, ""},
            {MANIFEST, Base64.getEncoder().encodeToString(new byte[1025])},
        };
        for (String[] item : cases) {
            JSONObject answer = verify(item[0], item[1]);
            // The message names the manifest length and signature, so a failing row can be told
            // apart.
            assertEquals(item[0].length() + " " + item[1], "APP_UPDATE_SIGNATURE_ERROR", answer.getJSONObject("error").getString("code"));
        }
    }
}
