/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, keyed by the UTF-8 bytes
 * of the constructor's string; encrypt turns any failure into an IllegalStateException, while
 * decrypt turns it into null.
 */
package app.garvatia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES with the given key (16, 24 or 32 bytes); ciphertext travels as Base64.
public class McryptData {
    private final SecretKeySpec key;

    public McryptData(String key) {
        // A key of any other non-empty length is accepted here and only fails at cipher init
        // inside run.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String encrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // null where the text was not encrypted with this key
    public String decrypt(String code) {
        try {
            // trim drops surrounding whitespace, such as a trailing newline, before Base64
            // decoding; bad Base64 also ends in the catch.
            return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(code.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] run(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher.doFinal(input);
    }
}
