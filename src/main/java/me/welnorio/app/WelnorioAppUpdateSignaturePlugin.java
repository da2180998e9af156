/*
 * Checks an app-update manifest against a detached ECDSA signature, using a publisher public key
 * bundled as a raw resource. The JavaScript call supplies the manifest text and a Base64
 * signature, and both are size-checked. The PEM key is then read, parsed and required to use a
 * 256-bit field. Finally SHA256withECDSA is run over the UTF-8 manifest bytes. A successful call
 * reports validity plus a key fingerprint and this algorithm label, while any malformed input or
 * key error rejects the call.
 */
package me.welnorio.app;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

@CapacitorPlugin(name = "WelnorioAppUpdateSignature")
public class WelnorioAppUpdateSignaturePlugin extends Plugin {
    /**
     * This label is returned to the caller and matches the SHA256withECDSA verifier and the
     * 256-bit key check below.
     */
    static final String ALGORITHM = "ECDSA_P256_SHA256";
    /**
     * These are upper bounds on the UTF-8 manifest and on the decoded signature, both checked in
     * the plugin method. Empty values are refused as well.
     */
    private static final int MAX_MANIFEST_BYTES = 16_384;
    private static final int MAX_SIGNATURE_BYTES = 1_024;

    static PublicKey decodePublicKey(byte[] pem) throws Exception {
        // Strips the PEM armor lines and all whitespace, so only the Base64 body of the X.509 key
        // remains.
        String base64 = new String(pem, StandardCharsets.US_ASCII)
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        // Rejects keys that are not EC, and EC keys whose field size is not 256 bits.
        if (!(key instanceof ECPublicKey) || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("publisher_public_key_must_be_p256");
        }
        return key;
    }

    static String keyId(PublicKey key) throws Exception {
        // The fingerprint is SHA-256 over the key's X.509 encoding. Its 32 bytes become "sha256:"
        // plus 64 lowercase hex characters, and the 0xff mask prints a byte of -1 as "ff".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
        StringBuilder builder = new StringBuilder("sha256:");
        for (byte item : digest) builder.append(String.format("%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * A mismatch returns false, while a badly encoded signature can throw, and the plugin method
     * turns that into a rejection.
     */
    static boolean verify(PublicKey key, byte[] manifest, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(manifest);
        return verifier.verify(signature);
    }

    /**
     * Reads the whole raw resource in 2 KiB chunks. Try-with-resources closes both streams.
     */
    private byte[] readPublisherPublicKey() throws Exception {
        try (InputStream input = getContext().getResources().openRawResource(R.raw.app_update_publisher_public);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    @PluginMethod
    public void verify(PluginCall call) {
        try {
            String manifest = call.getString("manifest");
            String signature = call.getString("signature");
            if (manifest == null || signature == null) throw new IllegalArgumentException("missing_update_signature_input");
            byte[] manifestBytes = manifest.getBytes(StandardCharsets.UTF_8);
            // Invalid Base64 throws here and ends in the catch block.
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            if (manifestBytes.length == 0 || manifestBytes.length > MAX_MANIFEST_BYTES) throw new IllegalArgumentException("invalid_update_manifest_size");
            if (signatureBytes.length == 0 || signatureBytes.length > MAX_SIGNATURE_BYTES) throw new IllegalArgumentException("invalid_update_signature_size");
            // The key is reread and reparsed on every call.
            PublicKey key = decodePublicKey(readPublisherPublicKey());
            JSObject result = new JSObject();
            // A false result still resolves. Only exceptions reject.
            result.put("valid", verify(key, manifestBytes, signatureBytes));
            result.put("keyId", keyId(key));
            result.put("algorithm", ALGORITHM);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("app_update_signature_verification_failed", "APP_UPDATE_SIGNATURE_ERROR", error);
        }
    }
}
