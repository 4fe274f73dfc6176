/*
 * Keeps five session strings in static fields with plain getters and setters, so all callers in
 * the process share one copy, and a value lasts until it is set again or the process ends; nothing
 * here synchronises access.
 */
package app.garvatia;

// The running app's session values.
public class PropertiesSession {
    private static String userName, userPassword, userExpiryDate, imeiUniqueId, macAddressNetWifi;

    public static String getUserName() { return userName; }
    public static void setUserName(String value) { userName = value; }
    public static String getUserPassword() { return userPassword; }
    public static void setUserPassword(String value) { userPassword = value; }
    public static String getUserExpiryDate() { return userExpiryDate; }
    public static void setUserExpiryDate(String value) { userExpiryDate = value; }
    public static String getImeiUniqueId() { return imeiUniqueId; }
    public static void setImeiUniqueId(String value) { imeiUniqueId = value; }
    public static String getMacAddressNetWifi() { return macAddressNetWifi; }
    public static void setMacAddressNetWifi(String value) { macAddressNetWifi = value; }
}
