/*
 * Shows the payment web page in a WebView. initialize reads the process id, merchant details,
 * transaction id, amount and description from the launching intent and URL-encodes them into one
 * form body. It then POSTs that body to URL_V2, or to the sandbox page when the stored credentials
 * say sandbox. Later navigations to the same host are intercepted and sent the same body again,
 * while links to other hosts load normally. A ProgressClient and the page callbacks drive a
 * progress bar, and the WebView state is saved and restored when the activity is recreated.
 */
package brivevia.net.sctlib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.apache.http.util.EncodingUtils;

public class SCTnPay extends AppCompatActivity {
    private static final String TAG = "SCTnPay";
    WebView sctnpay;
    /**
     * Static fields are set before any instance exists, so this field initializer can use the
     * constants declared below it.
     */
    String url = USE_VERSION_2 ? URL_V2 : URL_V1;
    ProgressBar prog;
    public final static Boolean USE_VERSION_2 = true;
    public final static String URL_V1 = "https://gateway.npay.com.np/payment.aspx";
    public final static String URL_V2 = "https://gateway.npay.com.np/pay.aspx";


    String process_id;
    String merchantID;
    String merchantUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sctn_pay);

        initialize();
    }

    private void initialize() {
        Intent params = getIntent();
        merchantID = params.getStringExtra("merchantID");
        merchantUsername = params.getStringExtra("merchantUsername");
        String amt = params.getStringExtra("merchantAmount");
        String des = params.getStringExtra("desc");
        String merchantTNXID = params.getStringExtra("merchantTnxId");



        process_id = params.getStringExtra("processID");
        // The stored sandbox flag picks the sandbox page, as for the rest of the SDK.
        if (new MerchantCredentials(this).isSandbox()) url = Helper.ePinURL(true);


        Log.i(TAG, "initialize: process_id: "+process_id);
        prog = (ProgressBar) findViewById(R.id.progressBar);
        prog.setMax(100);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        sctnpay = (WebView) findViewById(R.id.sctNpay);
        // Clearing the cache makes each launch fetch the page fresh.
        sctnpay.clearCache(true);
        sctnpay.getSettings().setLoadWithOverviewMode(true);
        sctnpay.getSettings().setBuiltInZoomControls(true);
        sctnpay.getSettings().setLoadsImagesAutomatically(true);
        sctnpay.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        sctnpay.setWebChromeClient(new ProgressClient());
        // Each value is percent-encoded, so a description such as "a b&c" becomes "a%20b%26c" and
        // cannot break the form fields apart.
        final String postData = "ProcessID=" + Uri.encode(process_id) + "&MerchantID=" + Uri.encode(merchantID) + "&merchant_txn_id="+Uri.encode(merchantTNXID)+"&MerchantUsername=" + Uri.encode(merchantUsername) + "&PayAmount=" + Uri.encode(amt) + "&Description=" + Uri.encode(des);

        Log.i(TAG, "initialize: postDate: "+postData);

        sctnpay.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only targets on the same host as url are intercepted. Returning false lets the
                // WebView load any other target by itself.
                if (!isGatewayUrl(url)) {
                    return false;
                }
              // Same-host navigations are replaced by a POST of the original form body, so each
              // gateway page receives the payment fields.
              view.postUrl(url,EncodingUtils.getBytes(postData, "BASE64"));
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.i(TAG, "onLoadResource: ");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i(TAG, "onReceivedError: URL " + url);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(TAG, "onPageStarted: URL " + url);
                // The bar is visible only between page start and page finish.
                prog.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                prog.setVisibility(View.GONE);
                Log.i(TAG, "onPageFinished: ");
            }

        });


        Log.i(TAG, "initialize: URL " + url);
        // Initial POST of the form body to the page chosen above.
        sctnpay.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        prog.setProgress(0);
        prog.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history with the activity state so onRestoreInstanceState can bring
        // it back.
        sctnpay.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        sctnpay.restoreState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the Back key.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private class ProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress arrives as 0 to 100, which matches the setMax(100) call in initialize.
            SCTnPay.this.setValue(newProgress);
            super.onProgressChanged(view, newProgress);
        }

    }

    public void setValue(int progress) {
        prog.setProgress(progress);
    }

    /**
     * Compares only hosts, ignoring letter case. A null target, a target without a host, or a
     * current url without a host all return false. The current url already includes the sandbox
     * choice.
     */
    private boolean isGatewayUrl(String target) {
        if (target == null) {
            return false;
        }
        String gatewayHost = Uri.parse(url).getHost();
        String targetHost = Uri.parse(target).getHost();
        return gatewayHost != null && gatewayHost.equalsIgnoreCase(targetHost);
    }
}
