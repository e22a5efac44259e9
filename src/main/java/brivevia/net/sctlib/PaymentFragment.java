/*
 * Runs the card entry screen of a payment flow: custom fields take the card number, expiry and
 * PIN, and the Pay button turns on only when all three pass their checks. When a field reports
 * completion through onSuccess, focus moves from card to expiry to PIN to Pay. On click, the card
 * data is encrypted with the padded merchant passcode and placed in a SOAP DoTransaction envelope,
 * which is handed to the host activity's service. The host must be an SCTPaymentActivity. The
 * arguments bundle must supply the amount, remark, process ID, transaction ID and description.
 */
package brivevia.net.sctlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PaymentFragment extends Fragment implements SCTCardValidateListener, View.OnClickListener, TextWatcher {
    private static final String TAG = "PaymentFragment";
    private SCTCard card;
    private SCTExp exp;
    private SCTPin pin;
    private Button pay;
    private TextView verify;
    private TextView amt;
    private LinearLayout expLayout;
    private SCTService sctService;
    private String details = "";

    /**
     * Turning on the options menu lets onOptionsItemSelected handle the up arrow that
     * onViewCreated shows in the action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        card = view.findViewById(R.id.sctCard);
        exp = view.findViewById(R.id.exp);
        expLayout = view.findViewById(R.id.expLayout);
        pin = view.findViewById(R.id.pin);
        pay = view.findViewById(R.id.pay);
        amt = view.findViewById(R.id.amt);
        verify = view.findViewById(R.id.verify);

        // The arguments must be set before this runs, because getArguments() is used directly; the
        // remark is appended under a fixed notice in the verify text.
        String remark = getArguments().getString("remark");
        String msg = "This Card Payment module is developed by nPay\nYour card information will not be stored in this application.\n\n";
        msg += remark;
        verify.setText(msg);
        // The host must be an AppCompatActivity with a support action bar; a tap on the up arrow
        // it shows goes to onOptionsItemSelected.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        String query = "";

        if (remark != null) {
            if (remark.equals("http://")) {
                query = "http://";
            }
            if (remark.equals("https://")) {
                query = "https://";
            }
        }
        // Linkify makes the web URLs in the notice and remark clickable, adding the given scheme
        // to matches that lack one.
        Linkify.addLinks(verify, Patterns.WEB_URL, query);

        verify.setLinkTextColor(getResources().getColor(R.color.primaryColor));

        // Each field calls onSuccess when it is complete, which moves focus on; the text watchers
        // re-check all three fields on every edit.
        card.setSCTCardValidateListener(this);
        exp.setSCTCardValidateListener(this);
        pin.setSCTCardValidateListener(this);
        pay.setOnClickListener(this);
        // Pay stays off until onTextChanged finds a complete, valid set of inputs.
        pay.setEnabled(false);
        amt.setText(getArguments().getString("merchantAmount") +" NPR");
        card.addTextChangedListener(this);
        exp.addTextChangedListener(this);
        pin.addTextChangedListener(this);
    }


    @Override
    public void onSuccess(SCTMasterEditText e) {
        if (e instanceof SCTCard) {
            exp.requestFocus();
        } else if (e instanceof SCTExp) {
            pin.requestFocus();
        } else if (e instanceof SCTPin) {
            pay.requestFocus();
            // Once the PIN is complete the keyboard is hidden, and focus stays on Pay.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(e.getWindowToken(), 0);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the host activity's back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // These casts assume the host is SCTPaymentActivity, which supplies the service, the
        // encryption, and the loading and error views.
        sctService = ((SCTPaymentActivity) getActivity()).getSctService();
        Bundle args = getArguments();
        String cardNo = card.getUnMaskedCardNo();
        // The expiry text is split at its slash, with the part before it used as the month and the
        // part after as the year, so "07/25" gives month "07" and year "25".
        String cardYear = exp.getDateYear().split("/")[1];
        String cardMonth = exp.getDateYear().split("/")[0];
        String pinNo = pin.getPinNo();
        MerchantCredentials credentials = new MerchantCredentials(getActivity());
        String merchantID = credentials.getMerchantId();
        String merchantUsername = credentials.getMerchantUsername();
        String signature = credentials.getMerchantSignaturePasscode();

        // The fields go in the order year, card number, PIN, month, so "07/25", 16 digits and a
        // 4-digit PIN give a 24-character string: "25" + 16 digits + 4 digits + "07".
        details = cardYear + cardNo + pinNo + cardMonth;
        String enStr = "";
        try {
            byte[] data = details.getBytes("UTF-8");
            assert signature != null;
            byte[]  key = signature.getBytes("UTF-8");
            // Pad the key with spaces to 32 bytes
            if(key.length<32){
                // A 20-byte passcode gets 12 spaces appended; a passcode of 32 bytes or more is
                // left as it is.
                for (int i = key.length;i<32;i++){
                    signature += " ";
                }
            }
            // The key bytes are encoded again because the array read above was made before the
            // padding.
            key = signature.getBytes("UTF-8");
            // The encrypted bytes become a hex string that goes into the CardDetails element.
            enStr = Utils.bytes2HexStr(((SCTPaymentActivity)getActivity()).encrypt(data, key));
        } catch (Exception e) {
            e.printStackTrace();
            ((SCTPaymentActivity) getActivity()).onError("DoTransaction", e.toString());
            return;
        }

        ((SCTPaymentActivity) getActivity()).showLoading("Please wait...");
        Log.i(TAG, "onClick: process: " + args.getString("processID"));
        Log.i(TAG, "onClick: merchantID: " + merchantID);
        Log.i(TAG, "onClick: merchantTnxID: " + args.getString("merchantTnxId"));
        Log.i(TAG, "onClick: merchantUsername: " + merchantUsername);
        Log.i(TAG, "onClick: is: " + credentials.isSandbox());
        // The sandbox flag from the stored credentials chooses the endpoint URL.
        String url  = Helper.getURL(credentials.isSandbox());
        String action = "nPAY/DoTransaction";
        // Each argument and credential value is XML-escaped; the hex card details go in as they
        // are.
        String envelope = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:npay=\"nPAY\">\n" +
                "   <soap:Header/>\n" +
                "   <soap:Body>\n" +
                "      <npay:DoTransaction>\n" +
                "         <npay:ProcessId>" + escapeXml(args.getString("processID")) + "</npay:ProcessId>\n" +
                "         <npay:MerchantId>" + escapeXml(merchantID) + "</npay:MerchantId>\n" +
                "         <npay:MerchantTxnId>" + escapeXml(args.getString("merchantTnxId")) + "</npay:MerchantTxnId>\n" +
                "         <npay:MerchantUserName>" + escapeXml(merchantUsername) + "</npay:MerchantUserName>\n" +
                "         <npay:PayAmt>" + escapeXml(args.getString("merchantAmount")) + "</npay:PayAmt>\n" +
                "         <npay:DescriptionMsg>" + escapeXml(args.getString("desc")) + "</npay:DescriptionMsg>\n" +
                "         <npay:CardDetails>" + enStr + "</npay:CardDetails>\n" +
                "      </npay:DoTransaction>\n" +
                "   </soap:Body>\n" +
                "</soap:Envelope>";
        // Passing the URL, SOAP action and envelope to the service through setAPIHelper is the
        // last step, and nothing here waits for a reply.
        sctService.setAPIHelper(new APIHelper(url, action, envelope));
    }

    // Escapes a value for use as element text in the SOAP envelope
    private static String escapeXml(String value) {
        // A null value stays null, and string concatenation in onClick writes it as the text
        // "null".
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * This runs on every edit of any of the three fields and checks them together, so Pay turns on
     * only with 16 unmasked digits, a valid expiry and a 4-digit PIN.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean shouldEnable = true;
        if (card.getUnMaskedCardNo().length() != 16) shouldEnable = false;
        if (!exp.getValid())
            shouldEnable = false;
        if (pin.getPinNo().length() != 4)
            shouldEnable = false;
        pay.setEnabled(shouldEnable);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
