package com.fenvitor.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A string request to the device's web admin. The params are posted as a form; GET requests pass
 * null and send no body.
 */
public class MyHttpRequest extends StringRequest {

    private Map<String, String> mParams;

    public MyHttpRequest(Context context, int method, String url, Map<String, String> params,
                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }
}
