/*
 * Parses one JSON object into final fields in the constructor. Any parse error throws
 * JSONException, so no half-filled instance exists.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of the server's version.json. Only "version" is required; a missing minAppVersion is
 * "" (no minimum), another missing optional text field stays null, a missing disableOffline is false.
 */
public final class VersionInfo {
    public final String version;
    public final String url;
    public final String sha256;
    public final String signature;
    public final String minAppVersion;
    public final boolean disableOffline;
    public final String disableReason;
    public final String extra;

    public VersionInfo(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // getString throws when "version" is absent, which fails the whole parse.
        this.version = object.getString("version");
        this.url = object.optString("url", null);
        this.sha256 = object.optString("sha256", null);
        this.signature = object.optString("signature", null);
        this.minAppVersion = object.optString("minAppVersion");
        // A field that is absent or not boolean falls back to false, so offline use stays allowed
        // by default.
        this.disableOffline = object.optBoolean("disableOffline", false);
        this.disableReason = object.optString("disableReason", null);
        this.extra = object.optString("extra", null);
    }
}
