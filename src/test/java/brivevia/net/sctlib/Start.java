/*
 * Each test builds an activity and dumps its window to standard output, depth first. Only visible
 * views are printed: a text view with text prints its text, and any other single view with an ID
 * prints its resource name. checkout() also needs a running GatewayStub so that the merchant
 * validation can finish.
 */
package brivevia.net.sctlib;

import static brivevia.net.sctlib.Checkout.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensaro.coop.MainActivity;
import com.fensaro.coop.PostingWebViewShadow;
import com.fensaro.coop.SandboxTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import gatewaystub.GatewayStub;

/**
 * The programs' starts. Robolectric runs code only inside a JUnit run, so each start builds its
 * activity as Android would and prints what its screen shows: mvn test -Dtest=Start#app,
 * Start#checkout or Start#webCheckout.
 */
@RunWith(SandboxTestRunner.class)
public class Start {

    @Test
    public void app() {
        print("The app", Robolectric.setupActivity(MainActivity.class));
    }

    @Test
    public void checkout() throws Exception {
        GatewayStub gateway = gateway();
        try {
            storeCredentials(PASSWORD, true);
            print("Merchant validated", validated("100", "Rice"));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void webCheckout() {
        SCTnPay pay = Robolectric.buildActivity(SCTnPay.class, webCheckoutIntent()).setup().get();
        print("Web checkout", pay);
        PostingWebViewShadow posted = Shadow.extract(pay.sctnpay);
        System.out.println("posted to " + posted.postedUrl + ": " + posted.postedData);
    }

    private static void print(String title, Activity activity) {
        System.out.println("==== " + title + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup) && view.getId() != View.NO_ID) {
            System.out.println(name + " " + view.getResources().getResourceEntryName(view.getId()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
