/*
 * Gets the system's VPN consent and, once it is given, starts OpenVpnService for the profile UUID
 * passed in; in every case it then closes itself.
 */
package app.jalleVan.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.jalleVan.core.OpenVpnService;

/**
 * Asks for the user's consent to the VPN, then starts OpenVpnService for the profile named by the extra
 * &lt;package&gt;.UUID.
 */
public class GrantPermissionsActivity extends Activity {

    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        // prepare returns null when consent was already granted; the result path is then entered
        // directly, as if the user had accepted.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a refusal the UUID is dropped and nothing is dialled.
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVpnService.class).putExtra(getPackageName() + ".UUID", mUUID));
        }
        finish();
    }
}
