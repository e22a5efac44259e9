/*
 * Shows a loading message while a merchant is checked. Once merchantValidated receives a response
 * element, it swaps in a result panel that offers card or e-banking payment. PROCESSID and REMARKS
 * from that element are added to a bundle taken from the activity's intent extras. That bundle
 * becomes the arguments of a PaymentFragment or a WebViewFragment, which replaces this fragment in
 * the R.id.dummy container. A verify link instead opens the browser on the merchant verification
 * page, and isCard and getWebViewFragment report which payment path was last chosen.
 */
package brivevia.net.sctlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.w3c.dom.Element;

public class LoadingFragment extends Fragment implements View.OnClickListener {
    /**
     * The Bundle key under which the merchant id is stored.
     */
    private static final String MERCHANT_ID_KEY= "merchant_ID";
    private LinearLayout topView,resultView;
    /**
     * Set by merchantValidated and read by the card and e-banking clicks to get PROCESSID and
     * REMARKS.
     */
    private Element e;
    private TextView verify,result_tv;
    private RoundedImageView card,eBanking;
    private ImageView successIcon;
    /**
     * Created only by the e-banking click, so it is null before then; getWebViewFragment returns
     * it as it is.
     */
    WebViewFragment webViewFragment;


    /**
     * Filled from MERCHANT_NAME in merchantValidated and read later by the delayed runnable.
     */
    String merchantName = "";
    private Boolean isCard = true;

    /**
     * msg is shown by onViewCreated; id becomes the merchant_username parameter of the verify
     * link.
     */
    public static LoadingFragment getInstance(String msg, String id){
        LoadingFragment lf =  new LoadingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("loadingmsg", msg);
        bundle.putString(MERCHANT_ID_KEY, id);
        lf.setArguments(bundle);
        return lf;
    }
     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loading_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tv = view.findViewById(R.id.msg);
        result_tv= view.findViewById(R.id.msg_result);
        successIcon= view.findViewById(R.id.successIcon);
        topView = view.findViewById(R.id.topView);
        resultView = view.findViewById(R.id.result_view);
        verify= view.findViewById(R.id.verify);
        card= view.findViewById(R.id.card);
        eBanking= view.findViewById(R.id.eBanking);
        card.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        eBanking.setBackgroundColor(getResources().getColor(R.color.primaryColorDark));
        // The result view stays hidden until merchantValidated swaps it in.
        resultView.setVisibility(View.GONE);

        verify.setText(Html.fromHtml("<b>For Security Reason:</b><br>Please tap here to validate merchant manually.<br><small>(This will open your internet browser)</small>"));
        verify.setOnClickListener(this);
        card.setOnClickListener(this);
        eBanking.setOnClickListener(this);

        // getArguments() is null if the fragment was not built through getInstance, and then this
        // line throws.
        tv.setText(getArguments().getString("loadingmsg"));
    }

    public void merchantValidated(String method, Element e) {
        this.e = e;
        // Only the first MERCHANT_NAME element is used. If there is none, item(0) returns null and
        // this line throws NullPointerException.
        merchantName = e.getElementsByTagName("MERCHANT_NAME").item(0).getTextContent();
        resultView.setVisibility(View.VISIBLE);
        topView.setVisibility(View.GONE);

        // The animation and the name text are applied 100 ms later on the view's thread, after the
        // visibility swap above has been requested.
        successIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation coin = AnimationUtils.loadAnimation(getActivity(), R.anim.coin_animation);
                successIcon.startAnimation(coin);
                result_tv.setText(Html.fromHtml("<font color=\"#0000CC\">"+merchantName+"</font><br> validated as nPay merchant. <br><small><u>(Mobile app Validated)</u></small>"));
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(verify)) {
            // The sandbox flag comes from stored preferences, so it reflects the last
            // storeMerchantCredentials call and is true when nothing is stored.
            String baseUrl=Helper.validateMerchantURL(new MerchantCredentials(getActivity()).isSandbox());
            // Example: id m1 gives the verification base URL followed by
            // ?call_from=mv1&&merchant_username=m1.
            String process="?call_from=mv1&&merchant_username="+getArguments().getString(MERCHANT_ID_KEY);
            String url = baseUrl.concat(process);

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }else if(v.equals(card)){
            // Records the chosen path; read back through isCard.
            isCard = true;
            // Requires merchantValidated to have run first, because e is null until then.
            String processID = e.getElementsByTagName("PROCESSID").item(0).getTextContent();
            String remark = e.getElementsByTagName("REMARKS").item(0).getTextContent();

            PaymentFragment pf = new PaymentFragment();
            // Intent.getExtras() returns null when the activity has no extras, and the putString
            // calls below would then throw.
            Bundle bun = getActivity().getIntent().getExtras();
            bun.putString("processID", processID);
            bun.putString("remark", remark);
            pf.setArguments(bun);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // Set before replace, because custom animations apply only to operations added after
            // them.
            ft.setCustomAnimations(R.anim.enter, R.anim.exit);
            // Replaces whatever occupies R.id.dummy and adds the PaymentFragment under the tag
            // loadingFragment.
            ft.replace(R.id.dummy, pf, "loadingFragment");
            ft.commit();

        }else if(v.equals(eBanking)){
            isCard = false;

            String   processID =  e.getElementsByTagName("PROCESSID").item(0).getTextContent();
            String   remark = e.getElementsByTagName("REMARKS").item(0).getTextContent();

            webViewFragment = new WebViewFragment();

            Bundle bun = getActivity().getIntent().getExtras();
            bun.putString("processID", processID);
            bun.putString("remark", remark);

            // Runs after the two putString calls, so a processID or remark already in the intent
            // extras replaces the value just read from e.
            bun.putAll(getActivity().getIntent().getExtras());

            webViewFragment.setArguments(bun);

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit);
            // The instance added under the tag webViewFragment is the same one kept in the field
            // for getWebViewFragment.
            ft.replace(R.id.dummy, webViewFragment, "webViewFragment");
            ft.commit();


        }
    }

    /**
     * True unless e-banking was the last option tapped; both the default and the card choice give
     * true.
     */
    Boolean isCard() {
        return isCard;
    }

    WebViewFragment getWebViewFragment() {
        return webViewFragment;
    }
}
