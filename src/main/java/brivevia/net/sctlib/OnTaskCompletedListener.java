package brivevia.net.sctlib;

import org.w3c.dom.Element;

/**
 * Receives the outcome of a SOAP call run by {@link SCTExecutor}, on the handler's thread.
 */
interface OnTaskCompletedListener {
    void onTaskCompleted(String method, Element e);

    void onError(String method, String error);
}
