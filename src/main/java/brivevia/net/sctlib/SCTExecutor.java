/*
 * Sends a SOAP envelope by HTTP POST on its own thread and hands the reply back through a static
 * Handler to the registered listener. Callers set the listener and an APIHelper carrying url,
 * soapAction and envelope, then call execute, which starts a thread only when none is held. run
 * takes the method name from the SOAP action, fetches the response body and posts an UpdateUI.
 * UpdateUI passes the parsed root element to onTaskCompleted, or the failure text to onError. The
 * listener, method and helper fields are read from both the worker thread and the handler's
 * thread.
 */
package brivevia.net.sctlib;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Runs a SOAP call on a background thread and reports the result
 * to an {@link OnTaskCompletedListener} on the handler's thread.
 */
class SCTExecutor implements Runnable {

    private static final String TAG = "SCTExecutor";
    /**
     * Created when the class is first loaded, so the Handler binds to that thread's Looper and
     * every result is delivered on that thread.
     */
    private static Handler mHandler = new Handler();
    /**
     * Guarded by the synchronized start and stopThread, so a second execute while a thread is held
     * starts nothing.
     */
    private Thread thread = null;
    private OnTaskCompletedListener listener;
    /**
     * Set by run from the SOAP action and passed to each listener callback.
     */
    private String method = "";
    private APIHelper helper;

    /**
     * Registers an {@link OnTaskCompletedListener}
     * @param listener Listener
     */
    void setOnTaskCompletedListener(OnTaskCompletedListener listener) {
        this.listener = listener;
    }

    /**
     * Registers an APIHelper
     * @param apiHelper an apiHelper
     */
    void setAPIHelper(APIHelper apiHelper) {
        this.helper = apiHelper;
        // Clearing the held thread lets the next execute start a fresh thread for the new helper.
        thread = null;
    }

    private String callWebService(APIHelper helper) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        // Allows 10 seconds to connect and 15 seconds of silence while reading before an
        // IOException is raised.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
        HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), true);

        final HttpPost httppost = new HttpPost(helper.url);
        httppost.setHeader("soapaction", helper.soapAction);
        httppost.setHeader("Content-Type", "text/xml; charset=utf-8");

        HttpEntity entity = new StringEntity(helper.envelope, "UTF-8");

        httppost.setEntity(entity);
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse httpResponse)
                    throws ClientProtocolException, IOException {

                // Reads the whole body into memory before decoding.
                byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());

                // Decodes with the platform default charset rather than any charset named in the
                // response headers.
                return new String(data, 0, data.length);
            }
        };

        try {
            // Returns the handler's string; any IOException from the network or the handler goes
            // up to run.
            return httpClient.execute(httppost, responseHandler);
        } finally {
            // Releases this call's connections once the body has been read, or the call failed.
            httpClient.getConnectionManager().shutdown();
        }
    }

    private Element getData(String response) throws IOException {
        Document doc = convertStringToDocument(response);

        if (doc == null) {
            return null;
        }

        // Returns the document's first child, normally the root element of the SOAP reply.
        return (Element) doc.getChildNodes().item(0);
    }

    private Document convertStringToDocument(String xmlStr) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so no external entities get resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the parser does not support this feature
        }
        // Entity references are left as nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder;
        Document document = null;
        try {
            builder = factory.newDocumentBuilder();
            document = builder.parse(new InputSource(new StringReader(xmlStr)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    @Override
    public void run() {

        Boolean error = false;
        String xml = "";

        // Takes the segment after the first slash, so a soapAction of "Svc/GetBalance" gives
        // "GetBalance".
        method = this.helper.soapAction.split("/")[1];

        try {
            xml = callWebService(helper);
        } catch (IOException e) {
            error = true;
            e.printStackTrace();
            // On failure the exception text becomes the payload, and the error flag makes UpdateUI
            // route it to onError.
            xml = e.toString();
        }

        Log.i(TAG, "run: response: " + xml);

        UpdateUI ui = new UpdateUI(xml, error);
        mHandler.removeCallbacks(ui);
        mHandler.post(ui);
    }

    /**
     * Run the Service
     */
    void execute() {
        this.start();
    }

    /**
     * Synchronized so that two concurrent execute calls cannot both see null and create two
     * threads.
     */
    private synchronized void start() {
        Log.i(TAG, "start: t: " + thread);
        if (thread == null) {
            thread = new Thread(this, this.method);
            thread.start();
        }
    }

    /**
     * Stop the service
     */
    void stop() {
        stopThread();
    }

    private synchronized void stopThread() {
        if (thread != null) {
            // The worker is only interrupted and forgotten, so a run already under way can still
            // post its result to the handler.
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Runs on the handler's thread, so listener callbacks happen there and not on the worker.
     */
    private class UpdateUI implements Runnable {
        String response;
        Boolean error = false;

        public UpdateUI(String response, Boolean error) {
            this.response = response;
            this.error = error;
        }

        public void run() {
            if (listener != null) {
                // A null response reports a fixed message with the error flag appended before the
                // normal branch below runs.
                if (response == null) {
                    String htmlString = "Transaction failed!!\n" +
                            "Please check your internet connection or contact administrator.\n" +
                            "\nDetails:\n" + error;
                    listener.onError(method, htmlString);
                }
                try {
                    if (error) {
                        listener.onError(method, response);
                    } else {
                        // getData yields null when the text could not be parsed, and that null is
                        // passed on unchanged.
                        listener.onTaskCompleted(method, getData(response));
                    }
                } catch (IOException e) {
                    listener.onError(method, e.toString());
                }
            }
        }
    }
}
