/*
 * Lets Retrofit read and send bodies as raw text: a response body is read whole with
 * ResponseBody.string, and an outgoing String is wrapped in a text/plain RequestBody.
 */
package app.garvatia.VPNBD;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

// Plain-text bodies for String types; other types are left to other factories.
public class ToStringConverterFactory extends Converter.Factory {
    private static final MediaType TEXT = MediaType.parse("text/plain");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Only the type String itself matches; any other type, parameterised ones included, gets
        // null.
        return String.class.equals(type) ? (Converter<ResponseBody, String>) ResponseBody::string : null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        return String.class.equals(type) ? (Converter<String, RequestBody>) value -> RequestBody.create(TEXT, value) : null;
    }
}
