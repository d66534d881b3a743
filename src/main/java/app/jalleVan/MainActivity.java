/*
 * Runs the main screen of the VPN client. It restores the saved server choice and credentials,
 * loads an encrypted server list and the account's remaining duration over HTTP, checks the typed
 * credentials and starts a connection, then reflects the service's connection state in the layout.
 * All Volley requests share the one queue created in onCreate and stopped in onDestroy, and their
 * callbacks write to the same views and shared preferences. The chosen server is kept in
 * preferences under selected_ip, selected_img and selected_label. Startup, list refresh, the
 * picker dialog and onStart all write those keys, and dialing and redrawing read them. mConn is
 * created in onResume with an onUpdate that calls updateUI, and onPause unbinds it, so the click
 * handlers depend on onResume having run.
 */
package app.jalleVan;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.jalleVan.api.GrantPermissionsActivity;
import app.jalleVan.core.OpenVpnService;
import app.jalleVan.core.ProfileManager;
import app.jalleVan.core.VPNConnector;
import app.jalleVan.serverDialog.ServerSearchDialogCompat;
import app.jalleVan.serverDialog.model.ServerListModel;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as a Retrofit String callback. onResponse and onFailure only report failures, through
 * txtInfo and an error dialog.
 */
public class MainActivity extends AppCompatActivity implements retrofit2.Callback<String>{

    private SharedPreferences prefs;
    public static final String TAG = "OpenConnect";

    /**
     * Holds the parsed server models. serverListInitial replaces it with a fresh list on each
     * successful parse, and the picker dialog and the random selection in onStart and retrieveJSON
     * read it by index.
     */
    ArrayList<ServerListModel> serverListArray =new ArrayList<ServerListModel>();
    private ActionBar mBar;
    private int mLastTab;
    private boolean mTabsActive;

    private VPNConnector mConn;
    /**
     * Starts at the state that updateUI renders as Disconnected. Because updateUI only rebuilds
     * the layout when the state changes, a first update that also reports this state leaves the
     * layout as the XML defines it.
     */
    private int mConnectionState = 6;
    private boolean serverCheckValidUser = false;

    private ImageView serverImg;
    private ImageView serverImg_;
    private LinearLayout serverSrcAble,serverSrcAble_;
    private TextView serverName_;
    private TextView serverName;
    /**
     * Shows the position of the chosen server within serverListArray as text. It is written by the
     * picker dialog and by the random selection.
     */
    private TextView selectedServerIndex;

    private TextView rxInfo;
    private TextView txtVersion;
    private TextView txtInfo;
    private TextView txInfo;
    private TextView contentDuration;
    private TextInputEditText userText;

    private Button buttonLogin;
    private Spinner spinner;
    private LinearLayout checkConnect,rxTxLayout;
    private RelativeLayout checkConnectImg;
    private RelativeLayout mainLayout;

    private TextInputEditText passText;
    private Button btnConCancel;
    private ProgressBar serverListLoader,contentDurationProcess;
    /**
     * Supplies the endpoint prefixes (userValidity, serverList, duration, voucherCode) and the
     * SECRET_KEY used to decrypt the server list.
     */
    private ConfigAPI configAPI;
    // one request queue for the screen, stopped with it
    private RequestQueue queue;

    /**
     * Runs in this order: bind views, attach the user-name filter, restore the saved selection,
     * then refresh duration and server list if online, restore credentials, and finally wire the
     * listeners. Views must be looked up before the restore because it writes to serverName and
     * serverImg. txInfo and rxInfo are looked up last, which works because only updateUI, called
     * after onResume, uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        configAPI = new ConfigAPI();
        // Built on the application context, so the queue does not hold a reference to this
        // activity while requests are in flight.
        queue = Volley.newRequestQueue(getApplicationContext());

        buttonLogin = findViewById(R.id.buttonLogin);

        btnConCancel = findViewById(R.id.btnConCancel);
        checkConnect = findViewById(R.id.checkConnect);
        checkConnectImg = findViewById(R.id.checkConnectImg);
        mainLayout = findViewById(R.id.mainLayout);
        userText = findViewById(R.id.userText);
        serverImg = findViewById(R.id.serverImg);
        serverImg_ = findViewById(R.id.serverImg_);
        serverName = findViewById(R.id.serverName);
        serverName_ = findViewById(R.id.serverName_);
        selectedServerIndex  = findViewById(R.id.severIP_selectedID);
        serverListLoader = findViewById(R.id.serverListLoader);
        contentDurationProcess = findViewById(R.id.contentDurationProcess);
        rxTxLayout = findViewById(R.id.rxtx);

        txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("V1.3");

        serverSrcAble = findViewById(R.id.serverSrcAble);
        serverSrcAble_ = findViewById(R.id.serverSrcAble_);
        // Reject any whitespace typed into the user name
        InputFilter filter = new InputFilter() {
            // Returning "" drops the whole inserted chunk when any character in it is whitespace,
            // so pasting "ab c" inserts nothing. Returning null keeps the input exactly as typed.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) return "";
                }
                return null;
            }
        };
        // setFilters replaces any filters set earlier, such as a length limit from the layout,
        // with this single filter.
        userText.setFilters(new InputFilter[]{filter});
        passText = findViewById(R.id.passText);
        contentDuration = findViewById(R.id.contentDuration);
        txtInfo = findViewById(R.id.txtInfo);
        spinner = findViewById(R.id.spinner);

        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // Check for server is selected or not
        if(prefs.getString("selected_ip",null)!=null) {
            // The label and flag are restored only when an IP was saved. The flag is resolved by
            // drawable name from selected_img.
            serverName.setText(prefs.getString("selected_label",null));
            // getIdentifier returns 0 when no drawable has that name, for example if the saved
            // country code has no matching flag image. The else branch then clears the image.
            int id = getResources().getIdentifier("@drawable/"+prefs.getString("selected_img",null), null, getPackageName());
            if ( id != 0){
                serverImg.setImageDrawable(getResources().getDrawable(id));
            }else {
                // The resource doesn't exist... Worry.
                serverImg.setImageDrawable(null);
            }
        }

        // Status check internet and Display data

        if(isNetworkAvailable(getApplicationContext())) {
            // Application.User is set only after a login in this process. Without it, no duration
            // request is made at startup.
            if (Application.User != null) {
                // check VPN is connected or not
                if (!checkVPNConnection()) {
                    startDateEndDateJSON(Application.User, Application.Pass);
                } else {
                    contentDuration.setText(prefs.getString("prefs_duration", "...."));
                }
            }

            // loading server list
            serverSrcAble.setVisibility(View.INVISIBLE);
            // refresh serverList
            retrieveJSON(true);
            // retrieveJSON is asynchronous, so this reads the list cached by an earlier run, not
            // the response just requested. On a first launch it is null.
            String server_list = prefs.getString("server_list_collection",null);
            if(server_list==null) {
                serverSrcAble.setVisibility(View.VISIBLE);
            }else{
                serverloader(true);
                serverListInitial(server_list);
                // With exactly one server there is nothing to choose. That server is stored as the
                // selection and the picker stays hidden.
                if(serverListArray.size()==1) {
                    serverloader(false);
                    serverSrcAble.setVisibility(View.INVISIBLE);
                    prefs.edit().putString("selected_ip", serverListArray.get(0).getmIp()).commit();
                    prefs.edit().putString("selected_img", serverListArray.get(0).getmCountry()).commit();
                    prefs.edit().putString("selected_label", serverListArray.get(0).getmLabel()).commit();
                }else{
                    serverloader(false);
                    serverSrcAble.setVisibility(View.VISIBLE);
                }
            }
        }else{
            // When offline, the picker stays reachable so it can report the missing connection,
            // and the traffic panel is hidden.
            serverSrcAble.setVisibility(View.VISIBLE);
            rxTxLayout.setVisibility(View.GONE);
        }
        // The keys come from string resources. If no credentials were saved, the fields receive
        // null and show empty.
        userText.setText(prefs.getString(getString(R.string.un_key),null));
        passText.setText(prefs.getString(getString(R.string.p_key),null));
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen position is stored as api_type. The setSelection below may fire this
                // listener again, which rewrites the same value.
                prefs.edit().putInt("api_type", position).commit();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Defaults to the first entry when api_type was never saved.
        spinner.setSelection(prefs.getInt("api_type", 0));

        // Click Button Connect
        buttonLogin.setOnClickListener(v -> {
            // The network check comes before the device lookup, so an offline tap never triggers
            // the phone-state permission request.
            if(!isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(MainActivity.this, "internet connection is not available", Toast.LENGTH_SHORT).show();
                return;
            }
        
            //device id
            String device_id = getUniqueIMEIId(MainActivity.this);
            // An empty result means getUniqueIMEIId has just asked for the phone-state permission.
            // This tap ends silently, and the user taps again after granting.
            if(device_id=="") {
            //permission check
            return;
            }else if(device_id=="not_found") {
                // "not_found" is what getUniqueIMEIId returns when the lookup threw, for example
                // for lack of permission.
                onError("Device is not supported or permission denied");
                return;
            }else if(device_id.isEmpty() || device_id.equals(null) || device_id.equals("not_found") || device_id.equals("unknown")) {
                onError("Device is not supported or permission denied");
                return;
            }else{

                // Any exception here, including mConn or its service not being available yet, ends
                // in the "not ready" dialog, and the button state is left unchanged.
                try {
                    // Only the state that updateUI shows as Disconnected starts a new connection.
                    // In every other state the same button stops the VPN, so it doubles as
                    // disconnect.
                    if (mConn.service.getConnectionState() == 6) {
                        // The UI switches to the busy layout before the validity request returns.
                        // Every failure path in userValidity_andConnect switches it back.
                        txtInfo.setText("Authenticating..");
                        buttonLogin.setClickable(false);
                        buttonLogin.setVisibility(View.INVISIBLE);
                        rxTxLayout.setVisibility(View.INVISIBLE);

                        btnConCancel.setVisibility(View.VISIBLE);

                        // User validity & handleNewVPNEntry (Connect to OpenVPN Server)
                        userValidity_andConnect(userText.getText().toString(), passText.getText().toString());
                    } else {
                        mConn.service.stopVPN();
                    }
                }catch(Exception e) {
                    Log.i(TAG, "onCreate: null Exception");
                    onError("VPN service is not ready. Please try again.");
                }

            }
        });

        // Cancel Click ...
        btnConCancel.setOnClickListener(v -> {
            // Cancel unlocks the inputs and restores the connect button, matching the disconnected
            // layout that updateUI applies.
            userText.setFocusableInTouchMode(true);
            userText.setFocusable(true);
            userText.setEnabled(true);
            passText.setFocusableInTouchMode(true);
            passText.setFocusable(true);
            passText.setEnabled(true);
            serverSrcAble.setClickable(true);

            txtInfo.setText("Cancel");
            buttonLogin.setClickable(true);
            buttonLogin.setVisibility(View.VISIBLE);
            btnConCancel.setVisibility(View.INVISIBLE);
            // Order is stop the connector, close the service's active dialog, then stop the VPN.
            // Failures are only logged, so a cancel without a bound service still resets the UI.
            try {
                mConn.stop();
                mConn.service.stopActiveDialog(getApplicationContext());
                mConn.service.stopVPN();
            }catch(Exception e) {
                Log.i(TAG, "onCreate: "+e.getMessage());
            }
        });

        // Server panel click ...
        serverSrcAble.setOnClickListener(v -> customDialogServerList());

        // Voucher Click ...
        findViewById(R.id.btnVoucher).setOnClickListener(v -> applyVoucher());

        txInfo = findViewById(R.id.tx);
        rxInfo = findViewById(R.id.rx);

    }

    /**
     * Checks the entered credentials with the server and dials the selected server.
     * @param txtUsernameLogin
     * @param txtPasswordLogin
     */
    public void userValidity_andConnect(String txtUsernameLogin, String txtPasswordLogin){
        // A duration refresh is sent in parallel with the validity check, using the field text. At
        // the single call site in onCreate, the parameters and the field text are the same
        // strings.
        startDateEndDateJSON(userText.getText().toString(), passText.getText().toString());
        String srtUserLogin = userText.getText().toString();
        String srtPassLogin = passText.getText().toString();
        String server_ip = prefs.getString("selected_ip",null);
        // Any space, an empty field, or no selected server rejects the attempt before any request
        // is made. For example, a password of "a b" shows the error and restores the connect
        // button.
        if(srtUserLogin.contains(" ") || srtPassLogin.contains(" ") || srtPassLogin.isEmpty() || srtUserLogin.isEmpty() || server_ip==null){
            onError("Incorrect user or password or server");
            txtInfo.setText("");
            buttonLogin.setClickable(true);
            buttonLogin.setVisibility(View.VISIBLE);
            btnConCancel.setVisibility(View.INVISIBLE);
        }else {
            // The URL is the userValidity prefix, then the encoded user, "/" and the encoded
            // password. Uri.encode turns a "/" in either value into %2F, so it cannot add a path
            // segment.
            StringRequest postRequest = new StringRequest(Request.Method.GET, configAPI.userValidity +Uri.encode(txtUsernameLogin)+"/"+Uri.encode(txtPasswordLogin),
                    response -> {
                        if (!response.equals(null)) {
                            try {
                                // Expects {"data":[{"status":...,"message":...}]} and reads only
                                // the first array element. An empty array throws JSONException and
                                // takes the catch branch.
                                JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                                JSONObject obj = jsonArray.getJSONObject(0);
                                // status is compared as text, ignoring case, so "true" and "TRUE"
                                // both count as success.
                                if(obj.getString("status").equalsIgnoreCase("true")) {
                                    Toast.makeText(MainActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                                    // The credentials are kept both in the static Application
                                    // fields and in preferences before dialing, so the next launch
                                    // restores them and can fetch the duration.
                                    Application.User =  srtUserLogin;
                                    Application.Pass =  srtPassLogin;
                                    prefs.edit().putString(getString(R.string.un_key),Application.User).commit();
                                    prefs.edit().putString(getString(R.string.p_key),Application.Pass).commit();
                                    txtInfo.setText("Dialing");
                                    //LOAD VPN CONFIG
                                    handleNewVPNEntry(server_ip);
                                }else{
                                    // A status other than true still stores the typed credentials
                                    // and dials the selected server. It then shows the server's
                                    // message and restores the connect button.
                                    Application.User =  userText.getText().toString();
                                    Application.Pass =  passText.getText().toString();
                                    //LOAD VPN CONFIG
                                    handleNewVPNEntry(server_ip);
                                    Toast.makeText(MainActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                                    serverCheckValidUser = false;
                                    txtInfo.setText("");
                                    buttonLogin.setClickable(true);
                                    buttonLogin.setVisibility(View.VISIBLE);
                                    btnConCancel.setVisibility(View.INVISIBLE);
                                }
                            } catch (JSONException e) {
                                // On a malformed body this also stores the typed credentials and
                                // dials, then shows the contact message and restores the connect
                                // button.
                                Application.User =  userText.getText().toString();
                                Application.Pass =  passText.getText().toString();
                                //LOAD VPN CONFIG
                                handleNewVPNEntry(server_ip);
                                Toast.makeText(MainActivity.this, "JSONException, contact your service provider.", Toast.LENGTH_LONG).show();
                                txtInfo.setText("");
                                buttonLogin.setClickable(true);
                                buttonLogin.setVisibility(View.VISIBLE);
                                btnConCancel.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "credentials do not exist", Toast.LENGTH_LONG).show();
                            serverCheckValidUser = false;
                            txtInfo.setText("");
                            buttonLogin.setClickable(true);
                            buttonLogin.setVisibility(View.VISIBLE);
                            btnConCancel.setVisibility(View.INVISIBLE);
                        }
                    },
                    error -> {
                        // A network or HTTP error only restores the connect button. Nothing is
                        // stored and nothing is dialed.
                        Toast.makeText(MainActivity.this, "Check Internet signal", Toast.LENGTH_LONG).show();
                        txtInfo.setText("");
                        buttonLogin.setClickable(true);
                        buttonLogin.setVisibility(View.VISIBLE);
                        btnConCancel.setVisibility(View.INVISIBLE);
                    }) {};
            queue.add(postRequest);
        }
    }

    /**
     * Swaps the server label for the progress spinner. true hides the label entirely (GONE), and
     * false brings it back.
     */
    private void serverloader(boolean loading){
        if(loading){
            serverListLoader.setVisibility(View.VISIBLE);
            serverName.setVisibility(View.GONE);
        }else{
            serverListLoader.setVisibility(View.GONE);
            serverName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always caches the raw response in server_list_collection. Only when autoChange is set and no
     * server is selected yet does it also pick one: the only server, or a random one. The pick
     * happens only while txtInfo shows an idle status.
     */
    private void retrieveJSON(boolean autoChange){
        StringRequest postRequest = new StringRequest(Request.Method.GET, configAPI.serverList,
                response -> {
                    if (!response.equals(null)) {
                        // The response is cached still encrypted. serverListInitial decrypts it
                        // each time it parses.
                        prefs.edit().putString("server_list_collection",response).commit();
                        String server_ip = prefs.getString("selected_ip",null);
                        if(autoChange){
                            if(server_ip==null){
                                serverloader(true);
                                serverListInitial(response);

                                // An idle status is "Disconnected", a single space or empty text.
                                // This keeps a list refresh from changing the server while the
                                // screen shows a connection in progress.
                                if(txtInfo.getText().equals("Disconnected")||txtInfo.getText().equals(" ")||txtInfo.getText().equals(null)||txtInfo.getText().equals("")) {
                                    if(serverListArray.size()>0) {
                                        if(serverListArray.size()==1){
                                            prefs.edit().putString("selected_ip", serverListArray.get(0).getmIp()).commit();
                                            prefs.edit().putString("selected_img", serverListArray.get(0).getmCountry()).commit();
                                            prefs.edit().putString("selected_label", serverListArray.get(0).getmLabel()).commit();
                                            serverSrcAble.setVisibility(View.INVISIBLE);
                                        }else{
                                            // nextInt(n) returns 0 to n-1. With 4 servers, indx is
                                            // 0, 1, 2 or 3, and that entry's IP, flag and label
                                            // become the selection.
                                            int indx = new Random().nextInt(serverListArray.size());
                                            prefs.edit().putString("selected_ip", serverListArray.get(indx).getmIp()).commit();
                                            prefs.edit().putString("selected_img", serverListArray.get(indx).getmCountry()).commit();
                                            prefs.edit().putString("selected_label", serverListArray.get(indx).getmLabel()).commit();
                                            int id = getResources().getIdentifier("@drawable/" + serverListArray.get(indx).getmCountry(), null, getPackageName());
                                            if (id != 0) {
                                                serverImg.setImageDrawable(getResources().getDrawable(id));
                                            } else {
                                                serverImg.setImageDrawable(null);
                                            }
                                            // Records the random position in the hidden index
                                            // view, just as the picker dialog does.
                                            selectedServerIndex.setText(String.valueOf(indx));
                                            serverName.setText(serverListArray.get(indx).getmLabel());
                                        }
                                    }
                                    serverloader(false);
                                }
                            }
                        }
                    } else {
                        serverloader(false);
                    }
                },
                error -> Log.e(TAG, ""+error.getMessage())) {};
        queue.add(postRequest);
    }

    /**
     * Decrypts the response with McryptData and SECRET_KEY, reads the data array, and builds one
     * model per entry from id, ip, label and country. The country is lowercased to match drawable
     * names, which Android requires to be lowercase. Any exception is only logged. If it happens
     * before the new list is created, the old list is kept. If it happens mid-loop, the list holds
     * the entries parsed so far, and a null response lands in the catch.
     */
    private void serverListInitial(String response) {
        try {
            McryptData mcrypt = new McryptData(configAPI.SECRET_KEY);
            String decrypted = mcrypt.decrypt(response);
            JSONArray jsonArray = new JSONObject(decrypted).getJSONArray("data");
            serverListArray =new ArrayList<ServerListModel>();
            if(jsonArray.length()>0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    serverListArray.add(new ServerListModel(obj.getInt("id"), obj.getString("ip"), obj.getString("label"), null, null, obj.getString("country").toLowerCase()));
                }
            }
        }catch(Exception e){ Log.i(TAG, "serverListInitial: "+e.getMessage()); }
    }
    /**
     * Fetches the remaining duration of the account and shows it.
     */
    public void startDateEndDateJSON(String usernameUser, String passwordUser){
        // The progress indicator is shown here, and every response, parse-failure and error path
        // below hides it again.
        contentDurationProcess.setVisibility(View.VISIBLE);
        // The URL is the duration prefix, then the encoded user, "/" and the encoded password,
        // built the same way as the validity request.
        StringRequest postRequest = new StringRequest(Request.Method.GET, configAPI.duration + Uri.encode(usernameUser) + "/" + Uri.encode(passwordUser),
                response -> {
                    if (!response.equals(null)) {
                        try {
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                            JSONObject obj = jsonArray.getJSONObject(0);
                            contentDurationProcess.setVisibility(View.GONE);
                            // The duration text is shown as received and cached under
                            // prefs_duration. onCreate shows that cached value while a tunnel is
                            // up.
                            contentDuration.setText(obj.getString("duration"));

                            prefs.edit().putString("prefs_duration", obj.getString("duration")).commit();
                        } catch (JSONException e) {
                            contentDurationProcess.setVisibility(View.GONE);
                            Log.i(TAG, "startDateEndDateJSON Start: " + e.getMessage());
                        }
                    } else {
                        contentDurationProcess.setVisibility(View.GONE);
                        Log.e("Your Array Response", "Data Null");
                    }
                },
                error -> {

                    contentDurationProcess.setVisibility(View.GONE);
                    // When the error coincides with no network, the traffic panel is hidden as
                    // well.
                    if(!isNetworkAvailable(getApplicationContext())) {
                        contentDurationProcess.setVisibility(View.GONE);
                        rxTxLayout.setVisibility(View.GONE);
                    }
                    Log.e(TAG, ""+error.getMessage());
                }) {};

        queue.add(postRequest);
    }

    /**
     * Has three paths. With one cached server, it selects that server without a dialog. With
     * several, it opens a searchable picker. With none, it reloads from the preference cache and
     * opens the picker only if that yields entries. It is always guarded by the network check.
     */
    void customDialogServerList() {

        serverloader(true);
        if(isNetworkAvailable(getApplicationContext())) {

            if(serverListArray.size()>0){

                // A single server is stored as the selection and the picker is hidden, the same
                // rule onCreate applies.
                if(serverListArray.size()==1){
                    serverloader(false);
                    serverSrcAble.setVisibility(View.INVISIBLE);
                    prefs.edit().putString("selected_ip", serverListArray.get(0).getmIp()).commit();
                    prefs.edit().putString("selected_img", serverListArray.get(0).getmCountry()).commit();
                    prefs.edit().putString("selected_label", serverListArray.get(0).getmLabel()).commit();
                }else{
                    // The subtitle includes the server count, for example "(12)". Picking an entry
                    // stores its IP, flag and label, updates the flag image, label and index, and
                    // closes the dialog.
                    final ServerSearchDialogCompat serverDialog = new ServerSearchDialogCompat<>(MainActivity.this, "Select Server", "What are you looking for...? " + "(" + serverListArray.size() + ")", null, serverListArray, (dialog, item, position) -> {

                        prefs.edit().putString("selected_ip", item.getmIp()).commit();
                        prefs.edit().putString("selected_img", item.getmCountry()).commit();
                        prefs.edit().putString("selected_label", item.getmLabel()).commit();

                        int id = getResources().getIdentifier("@drawable/" + item.getmCountry(), null, getPackageName());

                        // Checking if the resource id exists or not.
                        if (id != 0) {
                            // Get the image as drawable from the id.
                            serverImg.setImageDrawable(getResources().getDrawable(id));
                        } else {
                            // The resource doesn't exist... Worry.
                            serverImg.setImageDrawable(null);
                        }

                        serverName.setText(item.getmLabel());
                        selectedServerIndex.setText(String.valueOf(position));
                        dialog.dismiss();
                    });
                    serverDialog.show();
                    serverloader(false);
                }
            }else{
                // An empty in-memory list triggers a background refresh that only updates the
                // cache (autoChange false). The lines after it parse whatever was cached before
                // this call.
                serverloader(true);
                retrieveJSON(false);
                String server_list = prefs.getString("server_list_collection",null);
                serverListInitial(server_list);
                if(serverListArray.size()>0) {
                    final ServerSearchDialogCompat serverDialog = new ServerSearchDialogCompat<>(MainActivity.this, "Select Server", "What are you looking for...? " + "(" + serverListArray.size() + ")", null, serverListArray, (dialog, item, position) -> {

                        prefs.edit().putString("selected_ip", item.getmIp()).commit();
                        prefs.edit().putString("selected_img", item.getmCountry()).commit();
                        prefs.edit().putString("selected_label", item.getmLabel()).commit();
                        int id = getResources().getIdentifier("@drawable/" + item.getmCountry(), null, getPackageName());

                        // Checking if the resource id exists or not.
                        if (id != 0) {
                            // Get the image as drawable from the id.
                            serverImg.setImageDrawable(getResources().getDrawable(id));
                        } else {
                            // The resource doesn't exist... Worry.
                            serverImg.setImageDrawable(null);
                        }

                        serverName.setText(item.getmLabel());
                        selectedServerIndex.setText(String.valueOf(position));
                        dialog.dismiss();
                    });
                    serverDialog.show();
                    serverloader(false);
                }else{
                    serverloader(false);
                    Toast.makeText(MainActivity.this, "server is not available at this time", Toast.LENGTH_SHORT).show();
                }
            }
        }else{
            serverloader(false);
            Toast.makeText(MainActivity.this, "internet connection is not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a non-cancelable dialog with the user name prefilled from Application.User, which
     * shows empty when null, and an empty code field. Apply sends both values to applyVoucherAPI.
     */
    void applyVoucher(){
        if(!isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(MainActivity.this, "internet connection is not available", Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.voucher_input_box, null);
        final EditText username_edit = textEntryView.findViewById(R.id.EditText1);
        final EditText passpin_edit = textEntryView.findViewById(R.id.EditText2);

        username_edit.setText(Application.User, TextView.BufferType.EDITABLE);
        passpin_edit.setText("", TextView.BufferType.EDITABLE);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        AlertDialog applyVoucherDialog = alertBuilder.setIcon(R.drawable.logo)
                .setTitle("Apply Voucher Code")
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton("Apply", (dialog, which) -> applyVoucherAPI(username_edit.getText().toString(),passpin_edit.getText().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .create();
        applyVoucherDialog.show();

        // The dialog's buttons exist only after show(), so the padding is applied after it.
        Button negative = applyVoucherDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setPadding(0, 0, 120, 0);
    }
    /**
     * The URL is the voucherCode prefix, "/", the encoded user, "/" and the encoded code. The body
     * is a top-level object whose status must be exactly "success" for the success dialog. Any
     * other status shows its message as an error.
     */
    private void applyVoucherAPI(String username, String passcode){
        if(!isNetworkAvailable(getApplicationContext())) {
            onError("internet connection is not available");
            return;
        }
        StringRequest postRequest = new StringRequest(Request.Method.GET, configAPI.voucherCode+"/"+Uri.encode(username)+"/"+Uri.encode(passcode),
                response -> {
                    if (!response.equals(null)) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            if(obj.getString("status").equals("success")){
                                onSuccessAlert(obj.getString("message"));
                            }else{
                                onError(obj.getString("message"));
                            }
                        } catch (JSONException e) {
                            onError(""+e.getMessage());
                        }
                    }
                },
                error -> onError(""+error.getMessage())) {};
        queue.add(postRequest);
    }

    //check internet availability
    public boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo is null when there is no default network, which counts as
        // unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    // MAC address of wlan0, or an empty string
    public String getWifiMacAddress() {
        try {
            // Only the interface named wlan0 is considered, ignoring case. A missing interface, no
            // hardware address, or any exception all give "".
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)){
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac==null){
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Masking with 0xFF turns the signed byte into 0 to 255. Byte -1 becomes "ff",
                    // and byte 10 becomes "a", padded to "0a".
                    String hex = Integer.toHexString(aMac & 0xFF);
                    if (hex.length() == 1) {
                        hex = "0".concat(hex);
                    }
                    buf.append(hex.concat(":"));
                }

                if (buf.length()>0) {
                    // Removes the trailing colon left by the loop, so the result reads like
                    // "00:1a:ff".
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }
    /**
     * Returns "" right after requesting READ_PHONE_STATE on Android 6 and later. The request is
     * asynchronous, so the caller has to try again once the user answers. Otherwise it returns the
     * IMEI, or the build serial when that is null or empty, or "not_found" if anything threw.
     */
    public String getUniqueIMEIId(Context context) {
        try{
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                return "";
            }
            String imei;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // getImei exists only from Android 8. Older versions use getDeviceId.
                imei = tm.getImei();
            } else {
                imei = tm.getDeviceId();
            }
            Log.e("imei", "=" + imei);
            if(imei!=null && !imei.isEmpty()) {
                return imei;
            } else {
                return android.os.Build.SERIAL;
            }
        }catch (Exception e){
            return "not_found";
        }
    }

    public void handleNewVPNEntry(String selected_ip) {
        String server_label = selected_ip.replaceAll("\\s","");
        if (!server_label.equals("")) {
            // Reuse an existing profile with this name, if any
            VpnProfile profile = null;
            Collection<VpnProfile> allProfiles = ProfileManager.getProfiles();
            for (VpnProfile vp : allProfiles) {
                if (vp.mName.equals(server_label)){
                    profile = vp;
                    break;
                }
            }
            if (profile == null) {
                profile = ProfileManager.create(server_label);
            }
            startVPN(profile);
        }
    }

    /**
     * Starts the VPN for the given profile through the permission activity.
     */
    private void startVPN(VpnProfile profile) {
        // The permission activity receives only the profile's UUID, as a string under the extra
        // key formed by the package name plus ".UUID". Starting the connection is left to that
        // activity.
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        saveState.putInt("active_tab", mLastTab);
    }

    /**
     * Called from the connector's onUpdate. While connected, the traffic counters refresh on every
     * call, and the server label and flag are redrawn each time from preferences. The layout
     * switch below runs only when the state differs from mConnectionState.
     */
    private void updateUI(OpenVpnService service) {
        int cstate = service.getConnectionState();
        service.startActiveDialog(this);
        if (cstate == 5) {
            // Each traffic line passes the delta and the running total, both formatted by
            // humanReadableByteCount, into the oneway_bytecount string. writeStatusField renders
            // the result as HTML.
            writeStatusField(txInfo, R.string.tx,
                    getString(R.string.oneway_bytecount,
                            OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true),
                            OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));

            writeStatusField(rxInfo, R.string.rx,
                    getString(R.string.oneway_bytecount,
                            OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true),
                            OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));
        }
        serverName.setText(prefs.getString("selected_label",null));
        int flagId = getResources().getIdentifier("@drawable/"+prefs.getString("selected_img",null), null, getPackageName());
        if ( flagId != 0){
            serverImg.setImageDrawable(getResources().getDrawable(flagId));
        }else {
            // The resource doesn't exist... Worry.
            serverImg.setImageDrawable(null);
        }
        // If the state stays the same across updates, for example connected on every tick, the
        // layout block is applied once, while the counters above keep refreshing.
        if (mConnectionState != cstate) {
            if (cstate == 6) {
                // Disconnected stops the foreground service, restores the connect button, and
                // unlocks the credentials and picker.
                stopServiceForeground();
                buttonLogin.setBackgroundResource(R.drawable.btn_green_sqr);
                buttonLogin.setText("C O N N E C T");
                checkConnect.setVisibility(View.VISIBLE);
                checkConnectImg.setVisibility(View.INVISIBLE);
                rxTxLayout.setVisibility(View.INVISIBLE);
                userText.setFocusableInTouchMode(true);
                userText.setFocusable(true);
                userText.setEnabled(true);
                passText.setFocusableInTouchMode(true);
                passText.setFocusable(true);
                passText.setEnabled(true);
                serverSrcAble.setClickable(true);

                txtInfo.setText("Disconnected");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.INVISIBLE);
                serverSrcAble_.setVisibility(View.GONE);
            } else if (cstate == 5) {
                // Connected starts the foreground service unless it already runs in the
                // foreground. The flag code from selected_img is used as a region code, so
                // Locale("", "de").getDisplayCountry() gives "Germany" in an English locale.
                startServiceForeground();
                String countryCode = prefs.getString("selected_img",null);
                Locale country = new Locale("",countryCode);

                buttonLogin.setBackgroundResource(R.drawable.connect_button_connected);
                buttonLogin.setText("DISCONNECT");
                txtInfo.setText("Connected");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.INVISIBLE);

                int connectedFlagId = getResources().getIdentifier("@drawable/"+countryCode, null, getPackageName());
                if ( connectedFlagId != 0){
                    serverImg_.setImageDrawable(getResources().getDrawable(connectedFlagId));
                }else {
                    // The resource doesn't exist... Worry.
                    serverImg_.setImageDrawable(null);
                }
                serverName_.setText(country.getDisplayCountry());
                serverSrcAble_.setVisibility(View.VISIBLE);
                userText.setEnabled(false);
                userText.setFocusable(false);
                userText.setFocusableInTouchMode(false);
                passText.setFocusableInTouchMode(false);
                passText.setFocusable(false);
                passText.setEnabled(false);
                serverSrcAble.setClickable(false);
                checkConnect.setVisibility(View.INVISIBLE);
                checkConnectImg.setVisibility(View.VISIBLE);
                // The traffic panel appears only while a network is available.
                if(isNetworkAvailable(getApplicationContext())) {
                    rxTxLayout.setVisibility(View.VISIBLE);
                }
            } else if (cstate == 1) {
                // States 1, 3 and 4 share one busy layout: inputs locked, picker disabled, cancel
                // shown. Only the status text differs.
                txtInfo.setText("Authenticating");
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.INVISIBLE);
                rxTxLayout.setVisibility(View.INVISIBLE);
                btnConCancel.setVisibility(View.VISIBLE);
                userText.setEnabled(false);
                userText.setFocusable(false);
                userText.setFocusableInTouchMode(false);
                passText.setFocusableInTouchMode(false);
                passText.setFocusable(false);
                passText.setEnabled(false);
                serverSrcAble.setClickable(false);
            } else if (cstate == 3) {
                txtInfo.setText("Authenticated");
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.INVISIBLE);
                rxTxLayout.setVisibility(View.INVISIBLE);
                btnConCancel.setVisibility(View.VISIBLE);
                userText.setEnabled(false);
                userText.setFocusable(false);
                userText.setFocusableInTouchMode(false);
                passText.setFocusableInTouchMode(false);
                passText.setFocusable(false);
                passText.setEnabled(false);
                serverSrcAble.setClickable(false);
            } else if (cstate == 4) {
                txtInfo.setText("Connecting");
                rxTxLayout.setVisibility(View.INVISIBLE);
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.INVISIBLE);
                btnConCancel.setVisibility(View.VISIBLE);
                userText.setEnabled(false);
                userText.setFocusable(false);
                userText.setFocusableInTouchMode(false);
                passText.setFocusableInTouchMode(false);
                passText.setFocusable(false);
                passText.setEnabled(false);
                serverSrcAble.setClickable(false);
            }
            // Stores the state so that the next update with the same state skips the layout
            // switch.
            mConnectionState = cstate;
        }   
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is created on each resume and unbound in onPause. Its onUpdate drives
        // updateUI.
        mConn = new VPNConnector(MainActivity.this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs after onCreate and on each return to the foreground. When no tun0 interface is up,
        // it replaces the selection with the only cached server, or a random one, from
        // serverListArray as it stands. An empty list leaves the selection unchanged.
        if(!checkVPNConnection()) {
            // Pick a random server when not connected

            if(serverListArray.size()>0) {
                if(serverListArray.size()==1){
                    prefs.edit().putString("selected_ip", serverListArray.get(0).getmIp()).commit();
                    prefs.edit().putString("selected_img", serverListArray.get(0).getmCountry()).commit();
                    prefs.edit().putString("selected_label", serverListArray.get(0).getmLabel()).commit();
                    serverSrcAble.setVisibility(View.INVISIBLE);
                }else {
                    // With 3 servers the index is 0, 1 or 2, and that entry's IP, flag and label
                    // overwrite the stored selection.
                    int index = new Random().nextInt(serverListArray.size());
                    prefs.edit().putString("selected_ip", serverListArray.get(index).getmIp()).commit();
                    prefs.edit().putString("selected_img", serverListArray.get(index).getmCountry()).commit();
                    prefs.edit().putString("selected_label", serverListArray.get(index).getmLabel()).commit();

                    int id = getResources().getIdentifier("@drawable/" + serverListArray.get(index).getmCountry(), null, getPackageName());
                    if (id != 0) {
                        serverImg.setImageDrawable(getResources().getDrawable(id));
                    } else {
                        serverImg.setImageDrawable(null);
                    }

                    selectedServerIndex.setText(String.valueOf(index));
                    serverName.setText(serverListArray.get(index).getmLabel());
                }
            }
        }

    }


    @Override
    protected void onPause() {
        // Undoes what onResume set up, closing the connector's dialog before unbinding.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so pending requests are not processed after
        // the activity is gone.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        Log.d(TAG, "onResponse: "+response.body());
        // Only an unsuccessful or empty reply changes the UI. A successful body is just logged.
        if (!response.isSuccessful() || TextUtils.isEmpty(response.body())) {
            Log.d(TAG, "Response incorrect: " + call.request().toString());
            txtInfo.setText("Dialing failed");
            onError("Response error. Please try again.");
        }
    }

    @Override
    public void onFailure(Call<String> call, Throwable throwable) {
        onError("Network error. Please try again. " + throwable.getMessage());
        txtInfo.setText("Dialing failed");
    }

    /**
     * Builds a plain dialog titled Error with the given message and no buttons.
     */
    private void onError(String msg) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);


        alertBuilder.setMessage(msg)
                .setTitle("Error");
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }
    private void onSuccessAlert(String msg) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(msg)
                .setTitle("Success");
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * True only when an interface named exactly tun0 is up. Any other tunnel name, or a failure to
     * list interfaces, gives false.
     */
    private boolean checkVPNConnection() {
        List<String> interfaces = new ArrayList<>();
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp()) interfaces.add(intf.getName());
            }
        } catch (Exception e) {
            return false;
        }
        return interfaces.contains("tun0");
    }

    private void writeStatusField(View view, int id, String text) {
        // The callers pass TextViews. Html.fromHtml renders any markup in the formatted byte-count
        // string.
        TextView current = (TextView) view;
        current.setText(Html.fromHtml(text));
    }

    //Foreground service
    public void startServiceForeground(){
        // The check avoids a second start while the service already runs in the foreground.
        // ContextCompat uses startForegroundService on Android 8 and later, and a plain start
        // below that.
        if (!isServiceRunningInForeground(this, ForegroundService.class)) {
            ContextCompat.startForegroundService(MainActivity.this, new Intent(MainActivity.this, ForegroundService.class));

        }
    }
    public void stopServiceForeground(){
        // Stopping a service that is not running does nothing, so this is called on every switch
        // to disconnected.
        stopService(new Intent(MainActivity.this,  ForegroundService.class));
    }

    //check service state foreground, not background
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the limit on how many running services are returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by class name and also requires the foreground flag, so a running background
            // instance returns false.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
