package brivevia.net.sctlib;

import static brivevia.net.sctlib.Checkout.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fensaro.coop.SandboxTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import gatewaystub.GatewayStub;

@RunWith(SandboxTestRunner.class)
public class GatewayJobsTest {
    private GatewayStub gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = gateway();
        storeCredentials(PASSWORD, true);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void validatesTheMerchant() {
        SCTPaymentActivity activity = open("100", "TXN-1", "Rice", true);
        assertEquals(activity.getString(R.string.vm), text(activity, R.id.msg));
        Notification notification = shadowOf(activity.getSctService()).getLastForegroundNotification();
        assertNotNull(notification.getLargeIcon());

        await(() -> text(activity, R.id.msg_result).contains("validated"));
        assertTrue(text(activity, R.id.msg_result).matches("(?s)" + MERCHANT_NAME + "\\s*validated as nPay merchant.*"));
        assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.card).getVisibility());
        assertEquals(View.VISIBLE, screen(activity).getView().findViewById(R.id.eBanking).getVisibility());
    }

    @Test
    public void refusesAMissingField() {
        SCTPaymentActivity activity = open("", "TXN-1", "Rice", true);
        assertEquals("Amount is Empty.Please provide Amount", text(activity, R.id.desc));
        assertEquals("3011", ((ResultFragment) screen(activity)).status);

        activity = open("100", null, "Rice", true);
        assertEquals("Merchant Transaction ID is Empty.Please provide Merchant Transaction ID",
                text(activity, R.id.desc));
    }

    @Test
    public void showsTheRefusalOrTheNetworkFailure() throws Exception {
        storeCredentials("wrong", true);
        SCTPaymentActivity activity = open("100", "TXN-1", "Rice", true);
        await(() -> screen(activity) instanceof ResultFragment);
        assertEquals("Invalid merchant username or password", text(activity, R.id.desc));
        assertEquals("2", ((ResultFragment) screen(activity)).status);

        gateway.stop();
        SCTPaymentActivity offline = open("100", "TXN-1", "Rice", true);
        await(() -> screen(offline) instanceof ResultFragment);
        assertTrue(text(offline, R.id.desc).startsWith("Transaction failed!!"));
        gateway = gateway();
    }

    @Test
    public void paysByCard() {
        String expiry = "12" + twoDigitYear(4);
        SCTPaymentActivity activity = validated("250", "Rice");
        PaymentFragment payment = cardDetails(activity, "4111111111111111", expiry, "");
        assertEquals("250 NPR", text(activity, R.id.amt));
        Button pay = (Button) payment.getView().findViewById(R.id.pay);
        assertFalse(pay.isEnabled());
        type((EditText) payment.getView().findViewById(R.id.pin), "1234");
        assertTrue(pay.isEnabled());
        pay.performClick();
        await(() -> screen(activity) instanceof ResultFragment);
        assertEquals(twoDigitYear(4) + "4111111111111111" + "1234" + "12", gateway.lastCardDetails());
        assertEquals("Payment Failed", text(activity, R.id.title));

        gateway.pay(true);
        SCTPaymentActivity paid = payByCard();
        assertEquals("Payment Successful", text(paid, R.id.title));
        assertTrue(text(paid, R.id.amt).matches("Reference No: GTW\\d+\nMerchantID: TXN-42"));
    }

    @Test
    public void dismissHandsTheResultBack() {
        gateway.pay(true);
        SCTPaymentActivity activity = payByCard();
        click(activity, R.id.dismiss);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("0", result.getStringExtra("status_code"));
        assertEquals("Process Completed. Check the transaction status in your own system.",
                result.getStringExtra("message"));
        assertTrue(result.getStringExtra("referenceNo").startsWith("GTW"));
        assertEquals("TXN-42", result.getStringExtra("merchantTnxId"));
    }

    @Test
    public void cardFieldsKeepPayDisabledUntilValid() {
        SCTPaymentActivity activity = validated("250", "Rice");
        PaymentFragment payment = cardDetails(activity, "4111111111111112", "", "");
        EditText card = (EditText) payment.getView().findViewById(R.id.sctCard);
        assertEquals("4111 1111 1111 1112", card.getText().toString());
        assertEquals("Invalid Card Number", card.getError().toString());
        assertNotNull(card.getAnimation());

        EditText exp = (EditText) payment.getView().findViewById(R.id.exp);
        type(exp, "01" + twoDigitYear(-1));
        assertEquals("01/" + twoDigitYear(-1), exp.getText().toString());
        card.setText("");
        type(card, "4111111111111111");
        type((EditText) payment.getView().findViewById(R.id.pin), "1234");
        assertFalse(payment.getView().findViewById(R.id.pay).isEnabled());
    }

    private SCTPaymentActivity payByCard() {
        SCTPaymentActivity activity = validated("250", "Rice");
        PaymentFragment payment = cardDetails(activity, "4111111111111111", "12" + twoDigitYear(4), "1234");
        payment.getView().findViewById(R.id.pay).performClick();
        await(() -> screen(activity) instanceof ResultFragment);
        return activity;
    }
}
