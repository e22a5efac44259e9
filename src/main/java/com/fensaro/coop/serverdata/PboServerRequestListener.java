/*
 * Callback that receives a successful server reply: its HTTP status code, headers and parsed JSON
 * body.
 */
package com.fensaro.coop.serverdata;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public interface PboServerRequestListener {
    void onSuccess(int statusCode, Header[] headers, JSONObject response);
}
