/*
 * STAND-IN, not the real thing: a small local replacement for the payment gateway's SOAP web
 * service (websrv/service.asmx), a payment service that is not rebuilt here and that no run
 * reaches. It serves HTTPS on 127.0.0.1:443 with the build's self-signed certificate; the JVM
 * settings in pom.xml point both gateway host names at this machine and trust that certificate.
 * It knows the one merchant it was started with and answers the two calls the SDK makes,
 * ValidateMerchant and DoTransaction, from the request alone. As a billing stand-in it answers
 * unpaid unless a test's own call to pay(true) says otherwise.
 */
package gatewaystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class GatewayStub {
    /** Year, 16-digit card number, PIN and month, in that order. */
    private static final Pattern CARD_DETAILS = Pattern.compile("(\\d{2})(\\d{16})(\\d{4})(\\d{2})");

    private final String merchantId, userName, password, passcode, merchantName;
    private final Set<String> processIds = ConcurrentHashMap.newKeySet();
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 100000);
    private volatile boolean paying;
    private volatile String lastCardDetails;
    private HttpsServer server;

    public GatewayStub(String merchantId, String userName, String password, String passcode,
                       String merchantName) {
        this.merchantId = merchantId;
        this.userName = userName;
        this.password = password;
        this.passcode = passcode;
        this.merchantName = merchantName;
    }

    public GatewayStub start() throws Exception {
        char[] storePassword = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, storePassword);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/websrv/service.asmx", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether DoTransaction reports the payment as made (PAYMENT_STATUS 0). */
    public void pay(boolean paying) {
        this.paying = paying;
    }

    /** The card details of the last DoTransaction that decrypted: year, card, PIN, month. */
    public String lastCardDetails() {
        return lastCardDetails;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("soapaction"));
        String method = action.substring(action.indexOf('/') + 1);
        Map<String, String> result;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            if (method.equals("ValidateMerchant")) {
                result = validateMerchant(request);
            } else if (method.equals("DoTransaction")) {
                result = doTransaction(request);
            } else {
                result = status("9", "Unknown SOAPAction " + action);
            }
        } catch (Exception e) {
            result = status("9", "Bad request: " + e.getMessage());
        }
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<" + method + "Response xmlns=\"nPAY\"><" + method + "Result>");
        for (Map.Entry<String, String> field : result.entrySet()) {
            body.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                    .append("</").append(field.getKey()).append('>');
        }
        body.append("</").append(method).append("Result></").append(method)
                .append("Response></soap:Body></soap:Envelope>");
        byte[] reply = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Map<String, String> validateMerchant(Document request) throws Exception {
        String txnId = value(request, "MerchantTxnId");
        if (!merchantId.equals(value(request, "MerchantId"))) {
            return status("1", "Merchant ID is not registered");
        }
        if (!userName.equals(value(request, "MerchantUserName"))
                || !sha256(userName + password).equalsIgnoreCase(value(request, "MerchantPassword"))) {
            return status("2", "Invalid merchant username or password");
        }
        if (!sha256(passcode + userName + txnId).equalsIgnoreCase(value(request, "Signature"))) {
            return status("3", "Invalid signature");
        }
        String processId = "P" + sequence.incrementAndGet();
        processIds.add(processId);
        Map<String, String> result = status("0", "Merchant validated");
        result.put("MERCHANT_NAME", merchantName);
        result.put("PROCESSID", processId);
        result.put("REMARKS", "Pay NPR " + value(request, "AMOUNT") + " to " + merchantName
                + " for " + value(request, "purchaseDescription"));
        return result;
    }

    private Map<String, String> doTransaction(Document request) {
        if (!processIds.contains(value(request, "ProcessId"))) {
            return status("4", "Unknown process id");
        }
        Matcher card;
        try {
            byte[] key = Arrays.copyOf(String.format("%-32s", passcode).getBytes(StandardCharsets.UTF_8), 32);
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            card = CARD_DETAILS.matcher(new String(aes.doFinal(hex(value(request, "CardDetails"))),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return status("5", "Card details could not be decrypted");
        }
        if (!card.matches()) {
            return status("5", "Card details are not year, card number, PIN and month");
        }
        lastCardDetails = card.group();
        Map<String, String> result = status("0", "Transaction processed");
        result.put("GTWREFNO", "GTW" + sequence.incrementAndGet());
        result.put("MERCHANTTXNID", value(request, "MerchantTxnId"));
        result.put("PAYMENT_STATUS", paying ? "0" : "1");
        return result;
    }

    private static Map<String, String> status(String code, String message) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("STATUS_CODE", code);
        result.put("MESSAGE", message);
        return result;
    }

    private static String value(Document request, String name) {
        Node node = request.getElementsByTagNameNS("*", name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
