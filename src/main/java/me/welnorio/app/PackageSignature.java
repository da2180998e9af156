package me.welnorio.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

final class PackageSignature {
    private PackageSignature() {
    }

    /**
     * Lowercase hex MD5 of the app's signing certificate, without colons, or "" when there is none
     * or it cannot be read.
     */
    static String getMd5(Context context) {
        try {
            Signature[] signatures = signatures(context);
            if (signatures == null || signatures.length == 0) return "";
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte value : digest) builder.append(String.format(Locale.US, "%02x", value & 0xff));
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signatures(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The APK contents signers are the current certificate, not the ones rotated away from.
            SigningInfo signingInfo = packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            return signingInfo == null ? null : signingInfo.getApkContentsSigners();
        }
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }
}
