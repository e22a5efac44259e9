/*
 * Collects merchant settings through chained setters, persists them in the private "sct" shared
 * preferences and reads them back from there. The setters fill only in-memory fields, and
 * storeMerchantCredentials writes all of them in one batch. Every getter, including isSandbox and
 * getIcon, reads preferences rather than the fields. So a new instance built with just a Context
 * can read values stored earlier, while values set on an instance stay invisible to its getters
 * until they are stored.
 */
package brivevia.net.sctlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class MerchantCredentials {
    /**
     * imageSource holds the Base64 PNG text produced by setIcon.
     */
    private String merchantId,imageSource;
    private String merchantPassword,merchantSignaturePasscode;
    private Context context;

    private String merchantUsername = null;
    /**
     * Written by storeMerchantCredentials and true by default; a null here throws when it is
     * unboxed for putBoolean.
     */
    private Boolean isSandbox = true;

    public MerchantCredentials(Context context) {
        this.context =  context;
    }

    private static final String IS_SANDBOX = "sandbox";

    /**
     * Reads the stored flag, not the field, so it stays true until a stored value says otherwise.
     */
    Boolean isSandbox() {
        return context.getSharedPreferences("sct", Context.MODE_PRIVATE).getBoolean(IS_SANDBOX, true);
    }

    public MerchantCredentials setIsSandbox(Boolean isSandbox) {
        this.isSandbox = isSandbox;
        return  this;
    }

    /**
     * Like the other set-once setters, this keeps the first non-null value on this instance. Later
     * calls are ignored but still return this, so chaining continues.
     */
    public MerchantCredentials setmerchantPassword(String merchantPassword){
        if(this.merchantPassword == null)
           this.merchantPassword = merchantPassword;
        return this;
    }

    public MerchantCredentials setmerchantSignaturePasscode (String merchantSignaturePasscode){
        if(this.merchantSignaturePasscode == null)
        this.merchantSignaturePasscode =  merchantSignaturePasscode;
        return this;
    }

    public MerchantCredentials setmerchantUsername(String merchantUsername){
        if(this.merchantUsername == null)
        this.merchantUsername =  merchantUsername;
        return this;
    }

    public void storeMerchantCredentials(){
        SharedPreferences sharedPref = context.getSharedPreferences("sct", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= sharedPref.edit();
        editor.putBoolean(IS_SANDBOX,isSandbox);
        editor.putString("merchantID",merchantId);
        editor.putString("merchantPassword",merchantPassword);
        editor.putString("merchantSignature",merchantSignaturePasscode);
        editor.putString("merchantUsername",merchantUsername);
        editor.putString("icon",imageSource);
        // apply updates memory at once and writes to disk in the background. A field that is still
        // null is passed as null, which the editor treats as removing that key, so the matching
        // getter then returns the empty string.
        editor.apply();
    }

    String getMerchantPassword() {
       return context.getSharedPreferences("sct", Context.MODE_PRIVATE).getString("merchantPassword","");
    }

    String getMerchantSignaturePasscode() {
        return context.getSharedPreferences("sct", Context.MODE_PRIVATE).getString("merchantSignature","");
    }

    String getMerchantUsername() {
        return context.getSharedPreferences("sct", Context.MODE_PRIVATE).getString("merchantUsername","");
    }

    String getMerchantId() {
        return context.getSharedPreferences("sct", Context.MODE_PRIVATE).getString("merchantID","");
    }

    public MerchantCredentials setMerchantId(String id) {
        if(merchantId==null)
        this.merchantId = id;
        return this;
    }

    private String convertToString(Bitmap bitmap) {
        String s;

        if(bitmap == null)
            s="";
        else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect. DEFAULT Base64 inserts line
            // breaks, which decoding with DEFAULT accepts.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();
            s = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        }
        return s;
    }

    Bitmap getIcon(){
        String input= context.getSharedPreferences("sct", Context.MODE_PRIVATE).getString("icon","");
        byte[] decodedByte =  Base64.decode(input, Base64.DEFAULT);

        // With no stored icon, the input is empty, the decoded array has length 0 and
        // decodeByteArray returns null.
        return  BitmapFactory.decodeByteArray(decodedByte,0,decodedByte.length);
    }

    public MerchantCredentials setIcon(Bitmap bitmap) {
        // A null bitmap converts to an empty string rather than null, so a first call with null
        // still blocks any later icon on this instance.
        if (imageSource == null)
        this.imageSource = convertToString(bitmap);
        return this;
    }
}
