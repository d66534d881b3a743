/*
 * Holds one server from the provider's list: id, address, display label, credentials and country.
 * Only the address, label and country have getters; the search dialog filters on the label.
 */
package app.jalleVan.serverDialog.model;

public class ServerListModel {

    private final int mId;
    private final String mIp;
    private final String mLabel;
    private final String mUser;
    private final String mPass;
    private final String mCountry;

    public ServerListModel(int id, String ip, String label, String user, String pass, String country) {
        mId = id;
        mIp = ip;
        mLabel = label;
        mUser = user;
        mPass = pass;
        mCountry = country;
    }

    public String getmIp() {
        return mIp;
    }

    public String getmLabel() {
        return mLabel;
    }

    public String getmCountry() {
        return mCountry;
    }
}
