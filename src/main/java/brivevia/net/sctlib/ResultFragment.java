/*
 * Shows the outcome of a payment from five strings passed in through newInstance. A payment status
 * of "0" counts as success, and it picks the title text, icon and colour. The reference line and
 * description are filled from whichever values pass check. Dismiss puts the status, message,
 * reference number and transaction ID into a COMPLETED intent and passes it to the host
 * SCTPaymentActivity through setSCTResult.
 */
package brivevia.net.sctlib;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ResultFragment extends Fragment implements View.OnClickListener {
    static String KEY_STATUS = "status";
    static String KEY_MESSAGE = "msg";
    static String KEY_GTWREFNO = "gtno";
    static String KEY_MERCHANTTXNID = "mID";
    static String KEY_PAYMENT_STATUS = "pID";
    private static final String TAG = "ResultFragment";
    String status;
    String message;
    String referenceNo;
    String merchantTxnId;
    TextView title;
    Button dismiss;
    TextView amt;
    TextView desc;
    String paymentStatus;

    /**
     * Values are stored under the KEY_ constants and read back with the same keys in
     * onViewCreated.
     */
    public static ResultFragment newInstance(String status, String msg, String referenceNo,
                                             String merchantTxnId, String paymentStatus) {
        Log.i(TAG, "newInstance: status: "+status);
        Bundle args = new Bundle();
        args.putString(ResultFragment.KEY_STATUS, status);
        args.putString(KEY_MESSAGE, msg);
        args.putString(KEY_GTWREFNO, referenceNo);
        args.putString(KEY_MERCHANTTXNID, merchantTxnId);
        args.putString(KEY_PAYMENT_STATUS, paymentStatus);
        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = view.findViewById(R.id.title);
        dismiss = view.findViewById(R.id.dismiss);
        amt = view.findViewById(R.id.amt);
        desc = view.findViewById(R.id.desc);
        dismiss.setOnClickListener(this);
        Bundle b = getArguments();
        status = b.getString(KEY_STATUS);
        message = b.getString(KEY_MESSAGE);
        referenceNo = b.getString(KEY_GTWREFNO);
        merchantTxnId = b.getString(KEY_MERCHANTTXNID);
        paymentStatus = b.getString(KEY_PAYMENT_STATUS);
        // Only a payment status equal to "0" counts as success; a null or any other status shows
        // the failure screen.
        Boolean success = false;
        if (paymentStatus != null){
            success = paymentStatus.equalsIgnoreCase("0");
        }
        Log.i(TAG, "onViewCreated: paymentStatus: "+paymentStatus);
        Log.i(TAG, "onViewCreated: success: "+success);
        title.setText(success ? "Payment Successful" : "Payment Failed");
        int resID = success ? R.drawable.success : R.drawable.failed;

        // From API 17, relative drawables put the icon at the start edge, which is on the right in
        // right-to-left layouts; older versions always use the left edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(resID, 0, 0, 0);
        } else {
            title.setCompoundDrawablesWithIntrinsicBounds(resID, 0, 0, 0);
        }
        title.setTextColor(Color.parseColor
                (success ? "#43A047" : "#E53935"));
        // The reference line appears only when both the reference number and the transaction ID
        // pass check; otherwise the text is empty.
        amt.setText(check(referenceNo) && check(merchantTxnId) ?
                "Reference No: " + referenceNo + "\nMerchantID: " + merchantTxnId : "");
        // On failure a usable status replaces the message, so status "5" shows "5", while "-" or
        // an empty status falls back to the message.
        desc.setText(success ? message :
                check(paymentStatus) ? paymentStatus : message);
    }

    /**
     * Counts null, an empty string and a lone "-" as no value.
     */
    private Boolean check(String key) {
        return key != null && !key.isEmpty() && !key.equalsIgnoreCase("-");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The action matches the one in SCTBroadcastManager's filter; "status_code" carries
        // status, not paymentStatus.
        Intent intent = new Intent("brivevia.net.sctlib.COMPLETED");
        intent.putExtra("status_code", status);
        intent.putExtra("message", message);
        intent.putExtra("referenceNo", referenceNo);
        intent.putExtra("merchantTnxId", merchantTxnId);
        ((SCTPaymentActivity) getActivity()).setSCTResult(intent);
    }
}
