/*
 * Shows a payment page in a WebView inside a fragment whose host activity provides a support
 * action bar. On view creation it picks the sandbox or live URL from the stored merchant
 * credentials, builds a URL-encoded form body from those credentials and the fragment arguments,
 * and POSTs it. Later navigations with the same scheme and host are POSTed again with the same
 * body, and others are left to the WebView. A custom action bar shows the page title and load
 * progress, and its close icon passes a "closed" result to the host activity.
 */
package brivevia.net.sctlib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.http.util.EncodingUtils;

public class WebViewFragment extends Fragment {
    private WebView mWebView;
    private static final String TAG = "WebViewFragment";
    /**
     * url is set in onViewCreated and read by isPaymentOrigin. postData is built once there and
     * reused for every re-posted navigation.
     */
    String url="", process_id, postData;
    ProgressBar prog;
    TextView title;
    ImageView cross;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Without this the fragment would not receive onOptionsItemSelected for the home button.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case  android.R.id.home:{
                // The home button is routed to the activity's back handling, and the result still
                // comes from super, so the click is not reported as consumed here.
                getActivity().onBackPressed();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    WebView getWebView() {
        return mWebView;
    }

    private boolean isPaymentOrigin(String target) {
        if (target == null || url == null) {
            return false;
        }
        Uri expected = Uri.parse(url);
        Uri actual = Uri.parse(target);
        return expected.getHost() != null
                && expected.getHost().equalsIgnoreCase(actual.getHost())
                && expected.getScheme() != null
                && expected.getScheme().equalsIgnoreCase(actual.getScheme());
    }
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run before the POST below and before any navigation callback, because
        // isPaymentOrigin compares against this value.
        url= Helper.ePinURL(new MerchantCredentials(getActivity()).isSandbox());
        mWebView = view.findViewById(R.id.sctNpay);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        //inflating custom actionbar here
        final View customBar = getLayoutInflater(null).inflate(R.layout.custom_actionbar, null);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customBar, layoutParams);

        // The cast expects the custom view's parent to be a Toolbar. Zeroing its insets lets the
        // custom layout span the full width.
        Toolbar parent = (Toolbar) customBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);


        final WebSettings webSettings = mWebView.getSettings();
        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        /* Retrieving all the data form bundle passed by activity */
        Bundle params = getArguments();
        MerchantCredentials credentials = new MerchantCredentials(getActivity());
        final String merchantID = credentials.getMerchantId();
        final String merchantUsername = credentials.getMerchantUsername();
        // getArguments must return a bundle, or this line throws.
        final String amt = params.getString("merchantAmount");
        String des = params.getString("desc");
        String merchantTNXID = params.getString("merchantTnxId");
        process_id = params.getString("processID");
        // Only an empty description is replaced with the placeholder, while a null one is left as
        // it is.
        if(des!=null && des.isEmpty()){
            des = "NODescription";
        }
        // Each value is percent-encoded so that "&" or "=" inside a value cannot split the
        // key=value pairs; for example, a description "a&b" is sent as "a%26b".
        postData ="ProcessID="+Uri.encode(process_id)+"&MerchantID="+Uri.encode(merchantID)+"&MerchantTxnID="+Uri.encode(merchantTNXID)+"&MerchantUsername="+Uri.encode(merchantUsername)+"&PayAmount="+Uri.encode(amt)+"&Description="+Uri.encode(des);

        /* Getting the progress bar and setting its maximum */
        prog = customBar.findViewById(R.id.progressBar);
        title = customBar.findViewById(R.id.title);
        cross = customBar.findViewById(R.id.cross);
        // WebChromeClient reports progress from 0 to 100, so these values map straight onto the
        // bar.
        prog.setMax(100);
        mWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
        // The URL is shown until onPageFinished replaces it with the page title.
        title.setText(url);
          mWebView.setWebChromeClient(new ProgressClient());
          mWebView.setWebViewClient(new WebViewClientCustom());

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon builds a completion intent with status 3011 and an empty
                // reference and transaction id. It then hands that intent to the host activity,
                // which it casts to SCTPaymentActivity.
                Intent i = new Intent("brivevia.net.sctlib.COMPLETED");
                i.putExtra("status_code", "3011");
                i.putExtra("message", "E-pin window closed");
                i.putExtra("referenceNo", "");
                i.putExtra("merchantTnxId", "");
                ((SCTPaymentActivity) getActivity()).setSCTResult(i);
            }
        });

    }

    private class WebViewClientCustom extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to another origin return false, so the WebView loads them itself as an
            // ordinary request.
            if (!isPaymentOrigin(url)) {
                return false;
            }
            // A link to the same origin is loaded as a POST with the same form body, so the server
            // receives the payment fields again. Returning true stops the WebView from also
            // loading it on its own.
            view.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.i(TAG, "onLoadResource: view: "+view);
            Log.i(TAG, "onLoadResource: viewTitle: "+view.getTitle());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String titleV = view.getTitle();
            if(title!=null && titleV!=null) {

                // Html.fromHtml turns entities in the page title into plain characters, so "&amp;"
                // is shown as "&".
                title.setText(Html.fromHtml(titleV));
            }
        }
    }

    private class ProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // prog is assigned in onViewCreated before this client is attached, so it is already
            // set when progress is reported.
            prog.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
}
