/*
 * Robolectric tests of the SDK's checkout flows, run against a fresh GatewayStub. Before each test
 * the gateway is started and sandbox credentials are stored; after each test it is stopped. Each
 * test opens an activity through the Checkout helpers, waits with await() for the gateway's
 * replies, and then checks the shown text, the result code and extras, or the URL and form posted
 * to the WebView.
 */
package brivevia.net.sctlib;

import static brivevia.net.sctlib.Checkout.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensaro.coop.PostingWebViewShadow;
import com.fensaro.coop.SandboxTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import gatewaystub.GatewayStub;

@RunWith(SandboxTestRunner.class)
public class SdkTest {
    /**
     * With sandbox set, the tests expect websrv/service.asmx, pay.aspx and confirm.aspx under this
     * base.
     */
    private static final String SANDBOX = "https://gateway.sandbox.npay.com.np/";
    private GatewayStub gateway;

    @Before
    public void startGateway() throws Exception {
        // A new gateway per test resets its pay flag, its known process IDs and its last card
        // details.
        gateway = gateway();
        // The credentials are stored again because some tests overwrite them with a wrong password
        // or the live flag.
        storeCredentials(PASSWORD, true);
    }

    @After
    public void stopGateway() {
        // Stopping frees port 443 for the next test's gateway.
        gateway.stop();
    }

    @Test
    public void storesMerchantCredentials() {
        Application app = RuntimeEnvironment.getApplication();
        // The test expects the first merchant ID, M-7, to be kept, while the null username is
        // replaced by "shop".
        new MerchantCredentials(app).setMerchantId("M-7").setMerchantId("M-8")
                .setmerchantUsername(null).setmerchantUsername("shop").setmerchantPassword("secret")
                .setmerchantSignaturePasscode("code").setIsSandbox(false)
                .setIcon(Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888)).storeMerchantCredentials();
        // A new MerchantCredentials reads the values back, so they must have been persisted, not
        // just held by the writer.
        MerchantCredentials stored = new MerchantCredentials(app);
        assertEquals("M-7", stored.getMerchantId());
        assertEquals("shop", stored.getMerchantUsername());
        assertEquals("secret", stored.getMerchantPassword());
        assertEquals("code", stored.getMerchantSignaturePasscode());
        assertEquals(5, stored.getIcon().getWidth());
        assertEquals(2, stored.getIcon().getHeight());
        assertEquals("https://gateway.npay.com.np/websrv/service.asmx", Helper.getURL(stored.isSandbox()));
        // `stored` was built before this call, yet the next line expects it to report sandbox, so
        // isSandbox() must reflect the latest stored value.
        storeCredentials(PASSWORD, true);
        assertEquals(SANDBOX + "websrv/service.asmx", Helper.getURL(stored.isSandbox()));
    }

    @Test
    public void validatesTheMerchant() {
        SCTPaymentActivity activity = open("100", "TXN-1", "Rice", true);
        // This is checked straight after setup, before any await, so it shows the message
        // displayed while validation is still running.
        assertEquals(activity.getString(R.string.vm), text(activity, R.id.msg));
        Notification notification = shadowOf(activity.getSctService()).getLastForegroundNotification();
        assertNotNull(notification.getLargeIcon());

        await(() -> text(activity, R.id.msg_result).contains("validated"));
        // (?s) lets ".*" cross line breaks, and "\s*" allows a line break between the name and the
        // text.
        assertTrue(text(activity, R.id.msg_result).matches("(?s)" + MERCHANT_NAME + "\\s*validated as nPay merchant.*"));
        assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.card).getVisibility());
        assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.eBanking).getVisibility());
    }

    @Test
    public void refusesAMissingField() {
        // No await is needed: the empty amount is refused as soon as the activity starts.
        SCTPaymentActivity activity = open("", "TXN-1", "Rice", true);
        assertEquals("Amount is Empty.Please provide Amount", text(activity, R.id.desc));
        assertEquals("3011", ((ResultFragment) screen(activity)).status);

        activity = open("100", null, "Rice", true);
        assertEquals("Merchant Transaction ID is Empty.Please provide Merchant Transaction ID",
                text(activity, R.id.desc));
    }

    @Test
    public void showsTheRefusalOrTheNetworkFailure() throws Exception {
        // The gateway compares SHA-256 of username plus password, so a different password gets its
        // status "2" and its message, both shown on the result screen.
        storeCredentials("wrong", true);
        SCTPaymentActivity activity = open("100", "TXN-1", "Rice", true);
        await(() -> screen(activity) instanceof ResultFragment);
        assertEquals("Invalid merchant username or password", text(activity, R.id.desc));
        assertEquals("2", ((ResultFragment) screen(activity)).status);

        // With the gateway stopped, the connection itself fails, and the test expects the result
        // text to start with "Transaction failed!!".
        gateway.stop();
        SCTPaymentActivity offline = open("100", "TXN-1", "Rice", true);
        await(() -> screen(offline) instanceof ResultFragment);
        assertTrue(text(offline, R.id.desc).startsWith("Transaction failed!!"));
        // A new gateway is started so that @After stops a running server.
        gateway = gateway();
    }

    @Test
    public void verifiesTheMerchantByHand() {
        // The live flag makes the verify link open the live host's verifymerchant page in a
        // browser rather than the sandbox one.
        storeCredentials(PASSWORD, false);
        SCTPaymentActivity activity = validated("100", "Rice");
        click(activity, R.id.verify);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://gateway.npay.com.np/verifymerchant.aspx?call_from=mv1"));
    }

    @Test
    public void paysByCard() {
        String expiry = "12" + twoDigitYear(4);
        SCTPaymentActivity activity = validated("250", "Rice");
        // The PIN is left empty at first, so Pay starts disabled and turns on only once four PIN
        // digits are typed.
        PaymentFragment payment = cardDetails(activity, "4111111111111111", expiry, "");
        assertEquals("250 NPR", text(activity, R.id.amt));
        Button pay = (Button) payment.getView().findViewById(R.id.pay);
        assertFalse(pay.isEnabled());
        type((EditText) payment.getView().findViewById(R.id.pin), "1234");
        assertTrue(pay.isEnabled());
        pay.performClick();
        await(() -> screen(activity) instanceof ResultFragment);
        // The gateway decrypts CardDetails and keeps the match in this order: two-digit year, card
        // number, PIN, then month.
        assertEquals(twoDigitYear(4) + "4111111111111111" + "1234" + "12", gateway.lastCardDetails());
        // pay is false by default, so the gateway answers PAYMENT_STATUS 1 and the screen shows a
        // failed payment.
        assertEquals("Payment Failed", text(activity, R.id.title));

        gateway.pay(true);
        SCTPaymentActivity paid = payByCard();
        assertEquals("Payment Successful", text(paid, R.id.title));
        // The reference is "GTW" plus the gateway's sequence number, and the second line carries
        // the merchant transaction ID, TXN-42.
        assertTrue(text(paid, R.id.amt).matches("Reference No: GTW\\d+\nMerchantID: TXN-42"));
    }

    @Test
    public void cardFieldsKeepPayDisabledUntilValid() {
        // The description holds a URL inside an unclosed parenthesis. Exactly one link is
        // expected, ending at "rice".
        SCTPaymentActivity activity = validated("250", "Rice (2 kg, https://coop.com.np/rice");
        PaymentFragment payment = cardDetails(activity, "4111111111111112", "", "");
        URLSpan[] links = ((TextView) payment.getView().findViewById(R.id.verify)).getUrls();
        assertEquals(1, links.length);
        assertEquals("https://coop.com.np/rice", links[0].getURL());
        EditText card = (EditText) payment.getView().findViewById(R.id.sctCard);
        assertEquals("4111 1111 1111 1112", card.getText().toString());
        // This card number differs from the accepted one only in its last digit. The test expects
        // an error text and a running animation on the field.
        assertEquals("Invalid Card Number", card.getError().toString());
        assertNotNull(card.getAnimation());

        EditText exp = (EditText) payment.getView().findViewById(R.id.exp);
        // The slash is inserted after the month while typing, even for last year's date.
        type(exp, "01" + twoDigitYear(-1));
        assertEquals("01/" + twoDigitYear(-1), exp.getText().toString());
        card.setText("");
        type(card, "4111111111111111");
        EditText pin = (EditText) payment.getView().findViewById(R.id.pin);
        // A fifth PIN digit is dropped and the PIN is masked. Pay stays disabled because the
        // expiry is still last year's.
        type(pin, "12345");
        assertEquals("1234", pin.getText().toString());
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertFalse(payment.getView().findViewById(R.id.pay).isEnabled());

        exp.setText("");
        // Month 00 must not count as valid, even with a future year.
        type(exp, "00" + twoDigitYear(4));
        assertFalse(((SCTExp) exp).getValid());
        exp.setText("");
        type(exp, "12" + twoDigitYear(4));
        // With the cursor after the first digit of "12/YY", deleting that digit gives "2/YY". The
        // field does not re-pad the month.
        exp.setSelection(1);
        exp.getText().delete(0, 1);
        assertEquals("2/" + twoDigitYear(4), exp.getText().toString());
        exp.setText("");
        // The same deletion on "10" is expected to leave the field empty.
        type(exp, "10");
        exp.setSelection(1);
        exp.getText().delete(0, 1);
        assertEquals("", exp.getText().toString());
    }

    @Test
    public void paysByEBanking() {
        // An empty description is expected to be posted as "NODescription".
        SCTPaymentActivity activity = validated("100", "");
        click(activity, R.id.eBanking);
        WebView view = ((WebViewFragment) screen(activity)).getWebView();
        // Shadow.extract returns PostingWebViewShadow because it is the WebView shadow for every
        // test.
        PostingWebViewShadow posted = Shadow.extract(view);
        assertEquals(SANDBOX + "pay.aspx", posted.postedUrl);
        // The ProcessID is matched as P plus digits because the gateway's sequence starts from the
        // clock.
        String form = "ProcessID=P\\d+&MerchantID=" + MERCHANT_ID + "&MerchantTxnID=TXN-42&MerchantUsername="
                + USERNAME + "&PayAmount=100&Description=NODescription";
        assertTrue(posted.postedData.matches(form));
        View bar = activity.getSupportActionBar().getCustomView();
        assertEquals(SANDBOX + "pay.aspx", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 60);
        assertEquals(60, ((ProgressBar) bar.findViewById(R.id.progressBar)).getProgress());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An https confirm.aspx link on the sandbox host is taken over and posted again with the
        // same form. An http link to the same host, or a link to another host, returns false and
        // is left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, SANDBOX + "confirm.aspx"));
        assertEquals(SANDBOX + "confirm.aspx", posted.postedUrl);
        assertTrue(posted.postedData.matches(form));
        assertFalse(client.shouldOverrideUrlLoading(view, "http://gateway.sandbox.npay.com.np/confirm.aspx"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://bank.example.com/login"));
        SCTPaymentActivity described = validated("100", "Rice & Dal=2");
        click(described, R.id.eBanking);
        PostingWebViewShadow describedPost = Shadow.extract(((WebViewFragment) screen(described)).getWebView());
        // Spaces are expected as %20, not "+", and "&" and "=" as %26 and %3D, so the description
        // cannot split the form.
        assertTrue(describedPost.postedData.endsWith("&PayAmount=100&Description=Rice%20%26%20Dal%3D2"));

        // `bar` belongs to the first activity, so its cross button closes that activity, not
        // `described`.
        bar.findViewById(R.id.cross).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, "3011", "E-pin window closed");
    }

    @Test
    public void dismissHandsTheResultBack() {
        gateway.pay(true);
        SCTPaymentActivity activity = payByCard();
        click(activity, R.id.dismiss);
        // Dismissing hands back status "0" with the gateway reference and the merchant transaction
        // ID.
        assertResult(activity, "0", "Process Completed. Check the transaction status in your own system.");
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getStringExtra("referenceNo").startsWith("GTW"));
        assertEquals("TXN-42", result.getStringExtra("merchantTnxId"));
    }

    @Test
    public void backingOutCancels() {
        SCTPaymentActivity card = validated("100", "Rice");
        click(card, R.id.card);
        // On the card screen, Back asks for confirmation first, and only the positive button
        // cancels.
        card.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to discard the initiated transaction",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(card, "3011", "Transaction Cancelled");

        SCTPaymentActivity eBanking = validated("100", "Rice");
        click(eBanking, R.id.eBanking);
        // On the e-banking screen, Back finishes at once with its own code and message, with no
        // dialog.
        eBanking.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(eBanking, "3012", "E-Banking window closed");
    }

    @Test
    public void refusedInternetPermissionIsReported() {
        SCTPaymentActivity activity = open("100", "TXN-1", "Rice", false);
        assertEquals(Manifest.permission.INTERNET, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 9 is passed as the request code, and the denial is fed in directly, as the system would
        // report it.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.INTERNET},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Further action can not be carried out due to lack of internet permission.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, "010", "Permission not granted");
    }

    @Test
    public void standaloneWebCheckout() {
        // Unlike SCTPaymentActivity's form, SCTnPay posts the ID as merchant_txn_id, and its
        // ProcessID comes from the extras.
        Intent intent = webCheckoutIntent().putExtra("desc", "Rice & Dal=2");
        SCTnPay pay = Robolectric.buildActivity(SCTnPay.class, intent).setup().get();
        WebView view = pay.sctnpay;
        PostingWebViewShadow posted = Shadow.extract(view);
        String form = "ProcessID=P9&MerchantID=" + MERCHANT_ID + "&merchant_txn_id=TXN-7&MerchantUsername="
                + USERNAME + "&PayAmount=100&Description=Rice%20%26%20Dal%3D2";
        assertEquals(SANDBOX + "pay.aspx", posted.postedUrl);
        assertEquals(form, posted.postedData);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, pay.prog.getProgress());
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, SANDBOX + "confirm.aspx"));
        assertEquals(SANDBOX + "confirm.aspx", posted.postedUrl);
        // Re-posting to confirm.aspx must send the identical form.
        assertEquals(form, posted.postedData);
        assertFalse(client.shouldOverrideUrlLoading(view, "https://bank.example.com/login"));
        // The Up (home) item finishes the activity.
        shadowOf(pay).clickMenuItem(android.R.id.home);
        assertTrue(pay.isFinishing());

        // Live credentials switch the post target to SCTnPay.URL_V2.
        storeCredentials(PASSWORD, false);
        SCTnPay live = Robolectric.buildActivity(SCTnPay.class, webCheckoutIntent()).setup().get();
        assertEquals(SCTnPay.URL_V2, ((PostingWebViewShadow) Shadow.extract(live.sctnpay)).postedUrl);
    }

    /**
     * The caller sets gateway.pay() first, because the reply depends on the flag held when
     * DoTransaction arrives.
     */
    private SCTPaymentActivity payByCard() {
        SCTPaymentActivity activity = validated("250", "Rice");
        PaymentFragment payment = cardDetails(activity, "4111111111111111", "12" + twoDigitYear(4), "1234");
        payment.getView().findViewById(R.id.pay).performClick();
        await(() -> screen(activity) instanceof ResultFragment);
        return activity;
    }
}
