/*
 * Hashes the first signing certificate of this app's package with the algorithm named by each
 * public method and formats the result as colon-separated upper-case hex pairs.
 */
package io.dcloud.umeng;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/**
 * Digests of the app's signing certificate, as Umeng's console asks for them: hex pairs joined by
 * colons, or "" when the app has no signature.
 */
public class AppSigning {

    public static String getMD5(Context context) {
        return digest(context, "MD5");
    }

    public static String getSha1(Context context) {
        return digest(context, "SHA-1");
    }

    public static String getSHA256(Context context) {
        return digest(context, "SHA-256");
    }

    private static String digest(Context context, String algorithm) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // A package without signatures yields an empty string, not an exception.
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed, even when the package lists several.
            byte[] hash = MessageDigest.getInstance(algorithm).digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                if (hex.length() > 0) {
                    hex.append(':');
                }
                // %02X gives two upper-case digits per byte, so bytes 0x0A and 0xFF become
                // "0A:FF".
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, such as an unknown algorithm or a package that can't be found, also
            // gives an empty string.
            return "";
        }
    }
}
