/*
 * Parses a hex string into bytes and decrypts them with AES in ECB mode under the key given at
 * construction. It then cuts the trailing zero bytes and reads the rest as UTF-8.
 */
package app.jalleVan;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what PHP's mcrypt sends: hex text of AES-128 ECB ciphertext, zero-padded to 16 bytes.
 */
public class McryptData {

    private final SecretKeySpec keySpec;

    public McryptData(String key) {
        keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String decrypt(String hex) throws Exception {
        // Two hex digits per byte; an odd last digit is ignored, so 33 characters give 16 bytes.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // With NoPadding the input must be a whole number of 16-byte blocks, or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] plain = cipher.doFinal(data);
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) end--;
        return new String(plain, 0, end, StandardCharsets.UTF_8);
    }
}
