package brivevia.net.sctlib;

/**
 * One SOAP call for {@link SCTExecutor}: the endpoint, the SOAPAction header ("nPAY/Method") and
 * the request envelope.
 */
class APIHelper {
    String url;
    String soapAction;
    String envelope;

    APIHelper(String url, String soapAction, String envelope) {
        this.url = url;
        this.soapAction = soapAction;
        this.envelope = envelope;
    }
}
