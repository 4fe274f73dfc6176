package app.garvatia;

public class ConfigAPI {
    // Tried from the last to the first when one does not answer.
    public String[] serverEndpoints = {
            "http://127.0.0.1:18081/", "http://127.0.0.1:18082/",
            "http://127.0.0.1:18083/", "http://127.0.0.1:18084/"};
    public String API_VERSION = "v1";
    public String serverList = "servers";
    public String userValidity = "validity/";
    public String duration = "duration/";
    /**
     * Base URLs built from an endpoint, API_VERSION and "/" must end in a slash; ApiHelperTest
     * shows a base URL without one is refused.
     */
    public String API_KEY = "garvatia-reseller-token";
    public String resellerID = "1";
    public String SECRET_KEY = "garvatia-aes-key";

    // The built-in server list, in the same encrypted form as the API's answer.
    public String getDefaultServer() {
        return new McryptData(SECRET_KEY).encrypt(
                "{\"data\":[{\"id\":1,\"ip\":\"127.0.0.1:18090\",\"label\":\"Local\",\"country\":\"US\"}]}");
    }
}
