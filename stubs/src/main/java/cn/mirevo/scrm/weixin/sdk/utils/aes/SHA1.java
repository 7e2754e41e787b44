/* Stand-in for the WeChat official-account SDK (outside code): the plain URL signature check. */
package cn.mirevo.scrm.weixin.sdk.utils.aes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SHA1 {

    /** SHA-1 of the sorted, joined token, timestamp and nonce, in lower-case hex. */
    public static String sign(String token, String timestamp, String nonce) {
        String[] parts = {token, timestamp, nonce};
        Arrays.sort(parts);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkSignature(String token, String signature, String timestamp, String nonce) {
        return token != null && timestamp != null && nonce != null && sign(token, timestamp, nonce).equals(signature);
    }
}
