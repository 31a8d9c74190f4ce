/*
 * Encrypts and decrypts webhook eventData with AES/CBC/PKCS5Padding, using the same 16-byte UTF-8
 * prefix of the secret as both the AES-128 key and the IV. decrypt turns Base64 ciphertext into
 * UTF-8 text and encrypt does the reverse, so encrypting and then decrypting with one secret
 * returns the input. Secrets under 16 bytes are rejected, and two secrets that share their first
 * 16 bytes produce the same results.
 */
package qualevex.mllink.client.temu;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Component;

/**
 * Temu 웹훅 eventData AES 암복호화.
 * 키/IV: app_secret 을 16바이트로 잘라 사용.
 */
@Component
public class TemuWebhookCrypto {

    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    public String decrypt(String encryptedBase64, String appSecret) {
        // Blank here means empty or whitespace-only, while encrypt rejects only the empty string.
        if (encryptedBase64 == null || encryptedBase64.trim().isEmpty()) {
            throw new IllegalArgumentException("eventData ciphertext is empty");
        }
        // The length check counts UTF-8 bytes, not characters, so eight two-byte characters pass.
        if (appSecret == null || appSecret.getBytes(StandardCharsets.UTF_8).length < 16) {
            throw new IllegalArgumentException("app_secret must be at least 16 bytes");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            byte[] ivBytes = Arrays.copyOf(appSecret.getBytes(StandardCharsets.UTF_8), 16);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec secretKey = new SecretKeySpec(
                    Arrays.copyOf(appSecret.getBytes(StandardCharsets.UTF_8), 16),
                    KEY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // Malformed Base64 and padding or key failures are all raised inside the try and come
            // out as IllegalStateException with the cause attached.
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedBase64));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Webhook eventData decryption failed", e);
        }
    }

    /** eventData 암호화 (decrypt 의 역연산) */
    public String encrypt(String plainText, String appSecret) {
        if (plainText == null || plainText.isEmpty()) {
            throw new IllegalArgumentException("plainText is empty");
        }
        if (appSecret == null || appSecret.getBytes(StandardCharsets.UTF_8).length < 16) {
            throw new IllegalArgumentException("app_secret must be at least 16 bytes");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            byte[] ivBytes = Arrays.copyOf(appSecret.getBytes(StandardCharsets.UTF_8), 16);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec secretKey = new SecretKeySpec(
                    Arrays.copyOf(appSecret.getBytes(StandardCharsets.UTF_8), 16),
                    KEY_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            // PKCS5 padding always adds at least one byte, so 20 bytes of plaintext become 32
            // bytes of ciphertext, and exactly 16 bytes also become 32.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new IllegalStateException("Webhook eventData encryption failed", e);
        }
    }
}
