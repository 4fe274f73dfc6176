/*
 * Holds a server's ip, label and country for the server list; the constructor also takes id, flag
 * and ping but keeps none of them.
 */
package app.garvatia.serverDialog.model;

public class ServerListModel {
    private final String mIp, mLabel, mCountry;

    public ServerListModel(int id, String ip, String label, String flag, String ping, String country) {
        mIp = ip;
        mLabel = label;
        mCountry = country;
    }

    public String getmIp() { return mIp; }
    public String getmLabel() { return mLabel; }
    public String getmCountry() { return mCountry; }
}
