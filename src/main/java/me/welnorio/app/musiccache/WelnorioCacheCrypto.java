/*
 * Derives cache keys and seals and opens single cache chunks with AES-GCM. cacheKey hashes the
 * asset fields into a 32-byte identifier. deriveTrackKey combines that identifier with a 32-byte
 * root key by HMAC-SHA256, in HKDF's extract-then-expand shape with one output block, to get an
 * AES-256 key. encryptChunk and decryptChunk use that key with associated data from chunkAad,
 * which binds the cache key, format version, chunk index, offset and length; a chunk moved to
 * another entry, index or offset therefore fails authentication. Each stored chunk is a 36-byte
 * header, then the ciphertext, then a 16-byte tag.
 */
package me.welnorio.app.musiccache;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WelnorioCacheCrypto {
    static final int CHUNK_SIZE = 1024 * 1024;
    /**
     * 8 magic bytes + 2 format + 2 type + 4 version + 4 index + 4 length + 12 nonce = 36.
     */
    public static final int HEADER_SIZE = 36;
    static final int NONCE_SIZE = 12;
    public static final int TAG_SIZE = 16;

    private static final byte[] MAGIC = "LMCACHE1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CACHE_DOMAIN = "welnorio/audio-cache/v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TRACK_INFO = "welnorio/audio-cache/track-key/v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CHUNK_DOMAIN = "welnorio/audio-cache/chunk/v1".getBytes(StandardCharsets.UTF_8);

    private WelnorioCacheCrypto() {
    }

    /**
     * Each field is preceded by a zero byte, so ("ab", "c") and ("a", "bc") hash differently. A
     * null field hashes the same as an empty one.
     */
    public static byte[] cacheKey(
            String userScope,
            String stableAssetId,
            String assetVersion,
            String qualityProfile
    ) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[][] fields = {
                CACHE_DOMAIN,
                utf8(userScope),
                utf8(stableAssetId),
                utf8(assetVersion),
                utf8(qualityProfile),
        };
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) digest.update((byte) 0);
            digest.update(fields[i]);
        }
        return digest.digest();
    }

    public static byte[] deriveTrackKey(
            byte[] rootKey,
            byte[] cacheKey
    ) throws GeneralSecurityException {
        requireLength(rootKey, 32, "root_key");
        requireLength(cacheKey, 32, "cache_key");
        // The cache key serves as the HMAC key and the root key as the message, giving a 32-byte
        // pseudorandom key that is wiped in the finally block.
        Mac extract = Mac.getInstance("HmacSHA256");
        extract.init(new SecretKeySpec(cacheKey, "HmacSHA256"));
        byte[] prk = extract.doFinal(rootKey);
        try {
            Mac expand = Mac.getInstance("HmacSHA256");
            expand.init(new SecretKeySpec(prk, "HmacSHA256"));
            expand.update(TRACK_INFO);
            // A single expand block with counter 1 yields 32 bytes, the size of an AES-256 key.
            expand.update((byte) 1);
            return expand.doFinal();
        } finally {
            Arrays.fill(prk, (byte) 0);
        }
    }

    /**
     * The nonce must not repeat under the same track key; the caller supplies it. Output length is
     * 36 + plaintext length + 16, and an empty plaintext is rejected.
     */
    public static byte[] encryptChunk(
            byte[] rootKey,
            byte[] cacheKey,
            int formatVersion,
            int chunkIndex,
            long chunkOffset,
            byte[] plaintext,
            byte[] nonce
    ) throws GeneralSecurityException {
        if (plaintext == null || plaintext.length == 0) {
            throw new GeneralSecurityException("empty chunk");
        }
        requireLength(nonce, NONCE_SIZE, "nonce");
        byte[] trackKey = deriveTrackKey(rootKey, cacheKey);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(trackKey, "AES"),
                    new GCMParameterSpec(128, nonce)
            );
            cipher.updateAAD(chunkAad(
                    cacheKey,
                    formatVersion,
                    chunkIndex,
                    chunkOffset,
                    plaintext.length
            ));
            byte[] ciphertext = cipher.doFinal(plaintext);
            ByteBuffer encrypted = ByteBuffer.allocate(HEADER_SIZE + ciphertext.length)
                    .order(ByteOrder.BIG_ENDIAN);
            encrypted.put(MAGIC);
            // decryptChunk accepts only format 1 and type 0.
            encrypted.putShort((short) 1);
            encrypted.putShort((short) 0);
            encrypted.putInt(formatVersion);
            encrypted.putInt(chunkIndex);
            encrypted.putInt(plaintext.length);
            encrypted.put(nonce);
            encrypted.put(ciphertext);
            return encrypted.array();
        } finally {
            Arrays.fill(trackKey, (byte) 0);
        }
    }

    /**
     * Checks the header before any key derivation. The stored length must equal the total length
     * minus 52; for example, a 1048628-byte file must declare 1048576. Any mismatch throws
     * GeneralSecurityException.
     */
    public static byte[] decryptChunk(
            byte[] rootKey,
            byte[] cacheKey,
            int expectedFormatVersion,
            int expectedChunkIndex,
            long chunkOffset,
            byte[] encrypted
    ) throws GeneralSecurityException {
        if (encrypted == null || encrypted.length < HEADER_SIZE + TAG_SIZE) {
            throw new GeneralSecurityException("invalid chunk size");
        }
        ByteBuffer header = ByteBuffer.wrap(encrypted).order(ByteOrder.BIG_ENDIAN);
        byte[] magic = new byte[MAGIC.length];
        header.get(magic);
        int format = Short.toUnsignedInt(header.getShort());
        int type = Short.toUnsignedInt(header.getShort());
        int formatVersion = header.getInt();
        int chunkIndex = header.getInt();
        int plaintextLength = header.getInt();
        byte[] nonce = new byte[NONCE_SIZE];
        header.get(nonce);
        if (!Arrays.equals(magic, MAGIC)
                || format != 1
                || type != 0
                || formatVersion != expectedFormatVersion
                || chunkIndex != expectedChunkIndex
                || plaintextLength <= 0
                || plaintextLength != encrypted.length - HEADER_SIZE - TAG_SIZE) {
            throw new GeneralSecurityException("invalid chunk header");
        }
        byte[] trackKey = deriveTrackKey(rootKey, cacheKey);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(trackKey, "AES"),
                    new GCMParameterSpec(128, nonce)
            );
            cipher.updateAAD(chunkAad(
                    cacheKey,
                    formatVersion,
                    chunkIndex,
                    chunkOffset,
                    plaintextLength
            ));
            // Decrypts the ciphertext and tag that follow the header. A tag that fails to match
            // throws instead of returning bytes.
            return cipher.doFinal(encrypted, HEADER_SIZE, plaintextLength + TAG_SIZE);
        } finally {
            Arrays.fill(trackKey, (byte) 0);
        }
    }

    /**
     * Layout: the domain string, a zero byte, the 32-byte cache key, then a 20-byte big-endian
     * trailer of version (4), index (4), offset (8) and length (4). The offset comes from the
     * caller, not the header, so decrypting with a different offset fails.
     */
    private static byte[] chunkAad(
            byte[] cacheKey,
            int formatVersion,
            int chunkIndex,
            long chunkOffset,
            int plaintextLength
    ) throws GeneralSecurityException {
        requireLength(cacheKey, 32, "cache_key");
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                CHUNK_DOMAIN.length + 1 + cacheKey.length + 20
        );
        output.write(CHUNK_DOMAIN, 0, CHUNK_DOMAIN.length);
        output.write(0);
        output.write(cacheKey, 0, cacheKey.length);
        ByteBuffer trailer = ByteBuffer.allocate(20).order(ByteOrder.BIG_ENDIAN);
        trailer.putInt(formatVersion)
                .putInt(chunkIndex)
                .putLong(chunkOffset)
                .putInt(plaintextLength);
        output.write(trailer.array(), 0, trailer.capacity());
        return output.toByteArray();
    }

    private static byte[] utf8(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    private static void requireLength(byte[] value, int length, String name)
            throws GeneralSecurityException {
        if (value == null || value.length != length) {
            throw new GeneralSecurityException("invalid " + name);
        }
    }
}
