/*
 * Stand-in for the WeChat Work SDK (outside code): the callback message crypto as WeChat defines it,
 * AES-256-CBC with the key decoded from the 43-character EncodingAESKey, IV = first 16 key bytes,
 * PKCS#7 padding to 32 bytes, plain text = 16 random bytes + 4-byte length + message + receive id,
 * and the SHA-1 signature of the sorted token, timestamp, nonce and cipher text.
 */
package cn.mirevo.wework.sdk.crypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WXBizMsgCrypt {

    private static final int BLOCK_SIZE = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId) throws AesException {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.ILLEGAL_AES_KEY);
        }
        this.token = token;
        this.receiveId = receiveId;
        this.aesKey = Base64.getMimeDecoder().decode(encodingAesKey + "=");
    }

    /** Checks the signature of the echo string and answers its decrypted text. */
    public String verifyURL(String msgSignature, String timestamp, String nonce, String echoStr) throws AesException {
        checkSignature(msgSignature, timestamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    /** Checks the signature of the envelope's Encrypt element and answers the decrypted message. */
    public String decryptMsg(String msgSignature, String timestamp, String nonce, String postData) throws AesException {
        String encrypt = XMLParse.extractEncrypt(postData);
        checkSignature(msgSignature, timestamp, nonce, encrypt);
        return decrypt(encrypt);
    }

    /** Encrypts a reply into a signed envelope; a null timestamp or nonce is made here. */
    public String encryptMsg(String replyMsg, String timestamp, String nonce) throws AesException {
        String encrypt = encrypt(randomString(), replyMsg);
        String ts = timestamp == null ? Long.toString(System.currentTimeMillis() / 1000) : timestamp;
        String n = nonce == null ? randomString() : nonce;
        return XMLParse.generate(encrypt, signature(token, ts, n, encrypt), ts, n);
    }

    public static String signature(String token, String timestamp, String nonce, String encrypt) throws AesException {
        String[] parts = {token, timestamp, nonce, encrypt};
        Arrays.sort(parts);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AesException(AesException.COMPUTE_SIGNATURE_ERROR);
        }
    }

    private void checkSignature(String msgSignature, String timestamp, String nonce, String encrypt) throws AesException {
        if (encrypt == null || !signature(token, timestamp, nonce, encrypt).equals(msgSignature)) {
            throw new AesException(AesException.VALIDATE_SIGNATURE_ERROR);
        }
    }

    String encrypt(String randomStr, String text) throws AesException {
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        byte[] id = receiveId.getBytes(StandardCharsets.UTF_8);
        int length = 16 + 4 + msg.length + id.length;
        int pad = BLOCK_SIZE - length % BLOCK_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(length + pad);
        buffer.put(randomStr.getBytes(StandardCharsets.UTF_8), 0, 16).putInt(msg.length).put(msg).put(id);
        while (buffer.hasRemaining()) {
            buffer.put((byte) pad);
        }
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(buffer.array()));
        } catch (Exception e) {
            throw new AesException(AesException.ENCRYPT_AES_ERROR);
        }
    }

    String decrypt(String text) throws AesException {
        byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text));
        } catch (Exception e) {
            throw new AesException(AesException.DECRYPT_AES_ERROR);
        }
        String content;
        String fromId;
        try {
            int pad = plain[plain.length - 1];
            if (pad < 1 || pad > BLOCK_SIZE) {
                pad = 0;
            }
            byte[] body = Arrays.copyOfRange(plain, 16, plain.length - pad);
            int msgLength = ByteBuffer.wrap(body, 0, 4).getInt();
            content = new String(body, 4, msgLength, StandardCharsets.UTF_8);
            fromId = new String(body, 4 + msgLength, body.length - 4 - msgLength, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AesException(AesException.ILLEGAL_BUFFER);
        }
        if (!fromId.equals(receiveId)) {
            throw new AesException(AesException.VALIDATE_CORPID_ERROR);
        }
        return content;
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey, 0, 16));
        return cipher;
    }

    private static String randomString() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
