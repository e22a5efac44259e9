/*
 * Picks one of three gateway endpoints: the web service, the merchant verification page or the
 * payment page. The sandbox host is used when the flag is true and the live host otherwise.
 */
package brivevia.net.sctlib;

class Helper {

    /**
     * The flag is unboxed, so a null flag throws NullPointerException.
     */
    static String getURL(Boolean isSandbox) {

        if (isSandbox)
            return "https://gateway.sandbox.npay.com.np/websrv/service.asmx";
        else
            return "https://gateway.npay.com.np/websrv/service.asmx";
    }

    /**
     * Unboxes the flag in the same way as getURL. LoadingFragment appends its own query string to
     * this base.
     */
    static String validateMerchantURL(Boolean isSandbox) {

        if (isSandbox)
            return "https://gateway.sandbox.npay.com.np/verifymerchant.aspx";
        else
            return "https://gateway.npay.com.np/verifymerchant.aspx";
    }
    static String ePinURL(Boolean isSandbox) {

        if(isSandbox)
            return "https://gateway.sandbox.npay.com.np/pay.aspx";
        else
            return "https://gateway.npay.com.np/pay.aspx";
    }
}
