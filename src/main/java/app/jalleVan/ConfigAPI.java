package app.jalleVan;

public class ConfigAPI {

    // The provider's API: the one place to change its address (the stand-in in stubs/ listens here)
    private static final String BASE = "http://localhost:18080/api/";

    public final String serverList = BASE + "servers";
    // each followed by user + "/" + password, each part URL-encoded
    public final String userValidity = BASE + "validity/";
    public final String duration = BASE + "duration/";
    // followed by "/" + user + "/" + code, each part URL-encoded
    public final String voucherCode = BASE + "voucher";

    // key of the server list's encryption (McryptData)
    public static final String SECRET_KEY = "jV7q2LmX9tRb4KcW";
}
