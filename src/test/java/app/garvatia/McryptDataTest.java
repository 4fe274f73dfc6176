/*
 * Encrypts with one 16-byte key and checks that the same key restores the text while another
 * 16-byte key does not, whether it yields null or other text.
 */
package app.garvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class McryptDataTest {
    @Test
    public void onlyTheSameKeyDecrypts() {
        String secret = new McryptData("0123456789abcdef").encrypt("{\"data\":[]}");
        assertEquals("{\"data\":[]}", new McryptData("0123456789abcdef").decrypt(secret));
        assertNotEquals("{\"data\":[]}", new McryptData("fedcba9876543210").decrypt(secret));
    }
}
