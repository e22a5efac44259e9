/*
 * Shared helpers for the SDK tests. A test starts a GatewayStub with gateway() and stores matching
 * credentials with storeCredentials(), then calls open() or validated(), then drives the screens
 * with click(), type() or cardDetails(). Replies arrive on the service's own thread, so tests poll
 * with await() instead of reading at once. Every helper that reads or clicks finds the current
 * step through screen(), the fragment held in R.id.dummy.
 */
package brivevia.net.sctlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import gatewaystub.GatewayStub;

/**
 * Runs the SDK as a merchant app does: stored credentials, then SCTPaymentActivity opened with
 * its extras, against the gateway stand-in. Robolectric leaves binding the service to the test:
 * it is connected here as Android would.
 */
class Checkout {
    /**
     * The same values go to the GatewayStub and to the stored credentials, so validation passes
     * only while both agree. storeCredentials("wrong", ...) is how a test makes the password
     * disagree.
     */
    static final String MERCHANT_ID = "M-1001", USERNAME = "coopshop", PASSWORD = "pa$$word",
            PASSCODE = "sig-passcode", MERCHANT_NAME = "Coop Shop";

    static GatewayStub gateway() throws Exception {
        return new GatewayStub(MERCHANT_ID, USERNAME, PASSWORD, PASSCODE, MERCHANT_NAME).start();
    }

    /**
     * The sandbox flag picks which gateway URL Helper.getURL gives. The small bitmap is the icon
     * that validatesTheMerchant expects on the service's notification.
     */
    static void storeCredentials(String password, boolean sandbox) {
        new MerchantCredentials(RuntimeEnvironment.getApplication()).setMerchantId(MERCHANT_ID)
                .setmerchantUsername(USERNAME).setmerchantPassword(password)
                .setmerchantSignaturePasscode(PASSCODE).setIsSandbox(sandbox)
                .setIcon(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
                .storeMerchantCredentials();
    }

    /**
     * The permission is set before the activity is built, so its first check already sees it. The
     * service is created by hand and its binder registered for SCTService's component, so the
     * activity's bindService connects to this instance. setup() runs the activity through create,
     * start and resume.
     */
    static SCTPaymentActivity open(String amount, String txnId, String desc, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        }
        SCTService service = Robolectric.buildService(SCTService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SCTService.class), service.onBind(null));
        // A null txnId still goes in as an extra, which is how refusesAMissingField sends no
        // transaction ID.
        Intent intent = new Intent(app, SCTPaymentActivity.class).putExtra("merchantAmount", amount)
                .putExtra("merchantTnxId", txnId).putExtra("desc", desc);
        return Robolectric.buildActivity(SCTPaymentActivity.class, intent).setup().get();
    }

    /** SCTnPay's extras, as a merchant app gives them. */
    static Intent webCheckoutIntent() {
        // The ProcessID comes from the extras here rather than from a validation, and the tests
        // expect it posted unchanged as P9.
        return new Intent(RuntimeEnvironment.getApplication(), SCTnPay.class)
                .putExtra("merchantID", MERCHANT_ID).putExtra("merchantUsername", USERNAME)
                .putExtra("merchantAmount", "100").putExtra("desc", "Rice")
                .putExtra("merchantTnxId", "TXN-7").putExtra("processID", "P9");
    }

    /** Validates the merchant with the stored credentials and waits for the choice of path. */
    static SCTPaymentActivity validated(String amount, String desc) {
        // TXN-42 is the ID that later tests expect back in the result screen and in the result
        // extras.
        SCTPaymentActivity activity = open(amount, "TXN-42", desc, true);
        // A non-empty merchant name on the loading fragment is the sign that the ValidateMerchant
        // reply has been handled.
        await(() -> activity.loadingFragment.merchantName.length() > 0);
        return activity;
    }

    /** Waits for the service's thread while the main looper runs. */
    static void await(BooleanSupplier condition) {
        // The deadline is 20 s of real time. Robolectric's clock only moves through idleFor, so
        // both clocks are needed.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs any handler messages the service thread posted, so each check sees
            // the latest state. The condition is also checked once more before the timeout assert.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives the service's background thread time to reach the gateway
                // between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity finished with RESULT_OK and these result extras. */
    static void assertResult(Activity activity, String statusCode, String message) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(statusCode, shadowOf(activity).getResultIntent().getStringExtra("status_code"));
        assertEquals(message, shadowOf(activity).getResultIntent().getStringExtra("message"));
    }

    static Fragment screen(SCTPaymentActivity activity) {
        // R.id.dummy holds the current step's fragment. Tests tell the steps apart by the
        // fragment's type, for example ResultFragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.dummy);
    }

    static String text(SCTPaymentActivity activity, int id) {
        return ((TextView) screen(activity).getView().findViewById(id)).getText().toString();
    }

    static void click(SCTPaymentActivity activity, int id) {
        screen(activity).getView().findViewById(id).performClick();
        // Idling after the click runs any fragment change it posted, so the next screen() call
        // finds the new step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types as a keyboard does, one key at a time at the cursor. */
    static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            // Inserting each key at the cursor, instead of calling setText, lets the field's
            // reformatting act after every key as on a device. For example, "4111111111111112"
            // ends up shown as "4111 1111 1111 1112".
            field.getText().insert(field.getSelectionStart(), String.valueOf(key));
        }
    }

    static String twoDigitYear(int offset) {
        // Adds the offset to the current year and keeps the last two digits, zero-padded. A result
        // of 5 prints as "05".
        return String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) + offset) % 100);
    }

    /** Card, then the card's details typed into the real fields. */
    static PaymentFragment cardDetails(SCTPaymentActivity activity, String card, String expiry, String pin) {
        // The view is looked up after the click because the click replaces the screen with the
        // payment fragment.
        click(activity, R.id.card);
        View view = screen(activity).getView();
        type((EditText) view.findViewById(R.id.sctCard), card);
        type((EditText) view.findViewById(R.id.exp), expiry);
        type((EditText) view.findViewById(R.id.pin), pin);
        return (PaymentFragment) screen(activity);
    }
}
