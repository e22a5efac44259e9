/*
 * Runs a payment request from start to result screen. onCreate reads the amount, description and
 * transaction id from the launching intent. Each onResume checks the amount and transaction id,
 * then either shows an error ResultFragment or binds to and starts SCTService. Once the service
 * connects, validateMerchant sends a signed SOAP request through it, and onTaskCompleted or
 * onError swaps fragments in the R.id.dummy container. The connected flag and loadingFragment are
 * shared between these callbacks, and every exit path ends in setSCTResult, which hands an intent
 * back to the caller and finishes.
 */
package brivevia.net.sctlib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.w3c.dom.Element;

public class SCTPaymentActivity extends AppCompatActivity implements OnTaskCompletedListener {
    /**
     * Request code sent with the INTERNET permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_INTERNET = 9;
    private static final String TAG = "SCTPaymentActivity";

    static {
        // Runs once when the class is initialised and backs the native read and crypt methods; if
        // the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("SCT-lib");
    }

    /**
     * Index of the first missing parameter as returned by checkValidParams, or -1 when none is
     * missing.
     */
    int errorPos = -1;
    /**
     * Labels indexed by the checkValidParams result, so their order must match the array built in
     * onResume: index 0 is the amount and index 1 is the transaction id.
     */
    String[] positions = new String[]{"Amount"
            , "Merchant Transaction ID"
            , "Merchant Signature passcode"
            , "Merchant Username"
            , "Merchant ID"};

    /**
     * Mode value that encrypt passes to the native crypt call.
     */
    public static final int ENCRYPT = 0;


    /**
     * Passes whatever intent it receives back to the caller as RESULT_OK, then closes the
     * activity.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            SCTPaymentActivity.this.setResult(RESULT_OK, data);
            finish();
        }
    };
    private Intent serviceIntent;

    ResultFragment resultFragment;

    private SCTService sctService;
    /**
     * True from onServiceConnected until disconnect or onDestroy; it gates both validateMerchant
     * and the unbind and stop in onDestroy.
     */
    private Boolean connected = false;
    private String mTnxID = "";
    private String amt = "";
    private String des = "";
    private ServiceConnection connection = new ServiceConnection() {

        // The listener is registered before validateMerchant so the executor's response is
        // delivered to onTaskCompleted on this activity.
        public void onServiceConnected(ComponentName className, IBinder service) {
            sctService = ((SCTService.SCTBinder) service).getSCTService();
            sctService.setOnTaskCompletedListener(SCTPaymentActivity.this);
            connected = true;

            validateMerchant();


        }

        public void onServiceDisconnected(ComponentName className) {
            sctService = null;
            connected = false;
        }
    };

    /**
     * Does nothing unless bound. Free-text values are XML-escaped, while the password and
     * signature are sent as SHA-256 hashes: username "u" with password "p" sends sha256("up"), and
     * the signature hashes the signature passcode, then the username, then the transaction id. The
     * loading fragment is shown first so loadingFragment is set before a ValidateMerchant success
     * reaches onTaskCompleted. Passing the APIHelper to the service starts the request.
     */
    private void validateMerchant() {
        if (connected) {
            MerchantCredentials merchantCredentials = new MerchantCredentials(this);
            String mid = merchantCredentials.getMerchantId();
            String muid = merchantCredentials.getMerchantUsername();
            String mPass = merchantCredentials.getMerchantPassword();
            String mSig = merchantCredentials.getMerchantSignaturePasscode();

            showLoading(getString(R.string.vm));

            String url = Helper.getURL(merchantCredentials.isSandbox());
            String soapAction = "nPAY/ValidateMerchant";

            String envelope = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:npay=\"nPAY\">\n" +
                    "   <soap:Header/>\n" +
                    "   <soap:Body>\n" +
                    "      <npay:ValidateMerchant>\n" +
                    "         <npay:MerchantId>" + escapeXml(mid) + "</npay:MerchantId>\n" +
                    "         <npay:MerchantTxnId>" + escapeXml(mTnxID) + "</npay:MerchantTxnId>\n" +
                    "         <npay:MerchantUserName>" + escapeXml(muid) + "</npay:MerchantUserName>\n" +
                    "         <npay:MerchantPassword>" + Utils.sha256(muid + mPass) + "</npay:MerchantPassword>\n" +
                    "         <npay:Signature>" + Utils.sha256(mSig + muid + mTnxID) + "</npay:Signature>\n" +
                    "         <npay:AMOUNT>" + escapeXml(amt) + "</npay:AMOUNT>\n" +
                    "         <npay:purchaseDescription>" + escapeXml(des) + "</npay:purchaseDescription>\n" +
                    "      </npay:ValidateMerchant>\n" +
                    "   </soap:Body>\n" +
                    "</soap:Envelope>";
            Log.i(TAG, "validateMerchant: ");
            sctService.setAPIHelper(new APIHelper(url, soapAction, envelope));
        }
    }

    // Escapes values placed in the SOAP envelope so they cannot alter its structure
    private static String escapeXml(String value) {
        // htmlEncode replaces <, >, &, and both quote characters, so "A&B" becomes "A&amp;B". A
        // null input stays null, and string concatenation then writes it into the envelope as
        // "null".
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Returns the index of the first null or empty entry, or -1 when every entry is filled. For
     * example, {"100", ""} gives 1 and an empty array gives -1.
     */
    private int checkValidParams(String[] params) {
        int pos = 0;
        for (String s :
                params) {
            if (s == null || TextUtils.isEmpty(s)) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    LoadingFragment loadingFragment;

    /**
     * Replaces whatever fills R.id.dummy with a new LoadingFragment and keeps it in
     * loadingFragment for onTaskCompleted and onBackPressed.
     */
    public void showLoading(String msg) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit);
        loadingFragment = LoadingFragment.getInstance(msg, "");

        ft.replace(R.id.dummy, loadingFragment, "loadingFragment");
        ft.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_sctpayment);
        // Setting the status bar colour needs API 21 and the flag that lets the window draw the
        // bar background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#141668"));

        }

        Intent params = getIntent();
        assert getSupportActionBar() != null;


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout's toolbar is used only when the theme supplies no action bar; otherwise it is
        // hidden so two bars never show.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        } else {
            assert toolbar != null;
            toolbar.setVisibility(View.GONE);
        }
        getSupportActionBar().setTitle(getString(R.string.sctName));
        // These extras are only stored here; they are checked in onResume.
        amt = params.getStringExtra("merchantAmount");
        des = params.getStringExtra("desc");
        mTnxID = params.getStringExtra("merchantTnxId");
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Validation runs on every resume, and only the amount and transaction id are checked.
        errorPos = checkValidParams(new String[]{amt, mTnxID});
        if (errorPos == -1) {
            checkedStartService();
        } else {
            // An empty amount gives errorPos 0 and the text "Amount is Empty.Please provide
            // Amount", shown under status "3011".
            String html = positions[errorPos].concat(" is Empty.Please provide ".concat(positions[errorPos]));
            ResultFragment resultFragment = ResultFragment.newInstance("3011", html, "", "", "");
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.dummy, resultFragment).commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the bound flag that onSaveInstanceState stored when the activity is
            // recreated.
            connected = savedInstanceState.getBoolean("connected");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("connected", connected);
        super.onSaveInstanceState(outState);
    }

    private Boolean isReceiverRegistered = false;

    private void checkedStartService() {

        // The request branch runs only when the permission check reports INTERNET as not granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(SCTPaymentActivity.this,
                    new String[]{Manifest.permission.INTERNET},
                    PERMISSIONS_REQUEST_INTERNET);


        } else {
            serviceIntent = new Intent(this, SCTService.class);
            // Binding triggers onServiceConnected and then validateMerchant. startService keeps
            // the service running on its own until stopService in onDestroy.
            bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            startService(serviceIntent);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_INTERNET: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    serviceIntent = new Intent(this, SCTService.class);
                    startService(serviceIntent);


                } else {
                    showAlert("Further action can not be carried out due to lack of internet permission.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A denied permission is reported to the caller as status
                                    // "010" with empty reference fields, and the activity
                                    // finishes.
                                    Intent i = new Intent("brivevia.net.sctlib.COMPLETED");
                                    i.putExtra("status_code", "010");
                                    i.putExtra("message", "Permission not granted");
                                    i.putExtra("referenceNo", "");
                                    i.putExtra("merchantTnxId", "");
                                    setSCTResult(i);
                                }
                            }).show();
                }
                return;


            }

        }
    }


    /**
     * Native method whose behaviour is defined in the SCT-lib library.
     */
    public static native byte[] read(String objectIdentifier, long time);

    public static native byte[] crypt(byte[] data, byte[] key, long time, int mode);


    /**
     * Calls the native crypt with the current wall-clock time and the ENCRYPT mode.
     */
    public byte[] encrypt(byte[] data, byte[] key) {
        return crypt(data, key, System.currentTimeMillis(), ENCRYPT);
    }


    /**
     * Posted to the UI thread because the service callbacks that lead here may run on another
     * thread. When the activity is embedded, the result is set on the parent instead, and finish
     * runs after the result is set.
     */
    public void setSCTResult(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    getParent().setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    private String message;

    @Override
    public void onTaskCompleted(String method, Element e) {
        final String status = getValue(e, "STATUS_CODE");
        message = getValue(e, "MESSAGE");
        final String referenceNo = getValue(e, "GTWREFNO");
        final String merchantTxnId = getValue(e, "MERCHANTTXNID");
        final String paymentStatus = getValue(e, "PAYMENT_STATUS");
        if (!status.equalsIgnoreCase("0")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // An empty message from the server is replaced by a default text. A missing
                    // MESSAGE tag arrives as "-" and is shown unchanged.
                    message = (message == null || message.isEmpty()) ? "Transaction failed\n Try again later" : message;
                    resultFragment = ResultFragment.newInstance(status, message, referenceNo, merchantTxnId, paymentStatus);
                    getSupportFragmentManager().beginTransaction().replace(R.id.dummy, resultFragment).commit();

                }
            });


        } else if (method.equals("ValidateMerchant")) {
            loadingFragment.merchantValidated(method, e);
        } else if (method.equals("DoTransaction")) {

            resultFragment = ResultFragment.newInstance(status, "Process Completed. Check the transaction status in your own system.", referenceNo, merchantTxnId, paymentStatus);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.dummy, resultFragment).commit();


        }


    }

    /**
     * Reads the text of the first element with the given tag. A missing tag makes item(0) null,
     * and the resulting exception, like any other, turns the value into "-".
     */
    private String getValue(Element e, String mappingKey) {
        String returnValue;
        try {
            returnValue = e.getElementsByTagName(mappingKey).item(0).getTextContent();
        } catch (Exception ei) {
            ei.printStackTrace();
            returnValue = "-";
        }
        Log.i(TAG, "getValue: " + "returnValue: " + returnValue);
        return returnValue;
    }


    @Override
    public void onError(String method, final String error) {
        // Network or parsing failures are shown under the same status "3011" as a missing
        // parameter, with the error text appended.
        String htmlString = "Transaction failed!!" + "Please check your internet connection or contact administrator." + "\nDetails:" + error;

        ResultFragment resultFragment = ResultFragment.newInstance("3011", htmlString, "", "", "");
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit).replace(R.id.dummy, resultFragment).commit();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Dismiss, which runs the given
     * listener.
     */
    private AlertDialog showAlert(String msg, DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(SCTPaymentActivity.this)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton("Dismiss", onClickListener)
                .setTitle("SCT nPay")
                .create();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds and stops only when a connection was made and the service intent exists, then
        // clears the flag so this runs at most once.
        if (connected) {
            if (serviceIntent != null) {
                unbindService(connection);
                stopService(serviceIntent);
                connected = false;

            }

        }
    }

    @Override
    public void onBackPressed() {
        // While the loading fragment reports card entry, Back asks before discarding and returns
        // status "3011"; Cancel leaves the flow running. Otherwise Back returns status "3012" at
        // once.
        if (loadingFragment != null && loadingFragment.isCard()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SCTPaymentActivity.this)
                    .setTitle("Alert")
                    .setIcon(R.drawable.caution)
                    .setMessage("Do you want to discard the initiated transaction")
                    .setPositiveButton("Discard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent("brivevia.net.sctlib.COMPLETED");
                            i.putExtra("status_code", "3011");
                            i.putExtra("message", "Transaction Cancelled");
                            i.putExtra("referenceNo", "");
                            i.putExtra("merchantTnxId", "");
                            setSCTResult(i);
                        }
                    })
                    .setNegativeButton("Cancel", null);
            try {
                // Any exception from showing the dialog is swallowed, so Back then does nothing.
                builder.create().show();
            } catch (Exception ignored) {

            }
        } else {
            Intent i = new Intent("brivevia.net.sctlib.COMPLETED");
            i.putExtra("status_code", "3012");
            i.putExtra("message", "E-Banking window closed");
            i.putExtra("referenceNo", "");
            i.putExtra("merchantTnxId", "");
            setSCTResult(i);
        }
    }

    /**
     * Returns null before the service connects and after it disconnects.
     */
    public SCTService getSctService() {
        return sctService;
    }
}
