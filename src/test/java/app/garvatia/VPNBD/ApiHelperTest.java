/*
 * Checks that ApiHelper builds the server API for a base URL ending in a slash, and that
 * getServerApi throws IllegalArgumentException without the slash, as Retrofit requires of base
 * URLs.
 */
package app.garvatia.VPNBD;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {
    @Test
    public void serverApiNeedsABaseUrlEndingInASlash() {
        ApiHelper helper = new ApiHelper(new OkHttpClient());
        helper.setBaseUrl("http://127.0.0.1:18081/v1/");
        assertNotNull(helper.getServerApi());
        helper.setBaseUrl("http://127.0.0.1:18081/v1");
        assertThrows(IllegalArgumentException.class, helper::getServerApi);
    }
}
