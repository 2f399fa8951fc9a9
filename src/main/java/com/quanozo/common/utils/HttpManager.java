/*
 * Sends HTTP requests with a JSON body through one shared Volley queue and reports each outcome to
 * a caller-supplied Handler. Callers get the singleton from getInstance, then call addApiRequest,
 * which packs the arguments into a QueuedRequest and hands it to download. The Volley listeners
 * write a status code and a result into that same QueuedRequest and send it as the message object.
 * Caching is turned off, so every call goes to the network.
 */
package com.quanozo.common.utils;

import android.content.Context;
import android.os.Handler;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpManager {

    private static HttpManager httpManager;
    private Context mContext;
    private RequestQueue mQueue;

    private HttpManager(Context context) {
        mContext = context;
        mQueue = Volley.newRequestQueue(context);
    }

    /**
     * The context from the first call builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static HttpManager getInstance(Context context) {
        synchronized (HttpManager.class) {
            if (httpManager == null) {
                httpManager = new HttpManager(context);
            }
        }
        return httpManager;
    }

    /**
     * Carries a request's inputs and, once Volley answers, its outcome, so the handler reads both
     * from the one object.
     */
    public static class QueuedRequest {
        public static final int requestTypeApi = 1;
        public static final int requestTypeLog = 3;

        public int applicationId;
        public String url;
        public List<NameValuePair> nameValuePairs;
        public byte[] logContent;
        public String packageName;
        public String logName;
        public int requestType;
        public Object result;
        public int responseHttpCode;
        public Handler handler;
        public int requestId;
        public int retry = 0;
        public boolean checkAvailable = true;
        public int method;
        public String jsonString;
    }

    public void addApiRequest(int method, String url, final String jsonString, int requestId, Handler handler) {
        QueuedRequest qr = new QueuedRequest();

        qr.requestType = QueuedRequest.requestTypeApi;
        qr.requestId = requestId;
        qr.url = url;
        qr.method = method;
        qr.jsonString = jsonString;
        qr.handler = handler;


        download(qr);
    }

    private void download(final QueuedRequest qr) {
        // A null request is dropped with no message sent.
        if (qr == null) return;

        JsonRequest<String> jsonRequest = new JsonRequest<String>(
                qr.method, qr.url, qr.jsonString,
                // responseListener
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Set to 200 for any response Volley treats as successful; the real status
                        // code is not read here.
                        qr.responseHttpCode = 200;
                        // Log-type requests report 1 instead of the body; addApiRequest always
                        // sets the API type, so its handlers get the response string.
                        if (QueuedRequest.requestTypeLog == qr.requestType) {
                            qr.result = 1;
                        } else {
                            qr.result = response;
                        }
                        if (qr.handler != null)
                            qr.handler.sendMessage(qr.handler
                                    .obtainMessage(Constant.MSGCODE_HTTP_RESPONSE, qr));
                    }

                    // 请求异常
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, whether a timeout or any server status, is recorded as 404
                // with result 2.
                qr.responseHttpCode = 404;
                qr.result = 2;
                if (qr.handler != null)
                    qr.handler.sendMessage(qr.handler.obtainMessage(Constant.MSGCODE_HTTP_ERROR, qr));
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                String jsonString = null;
                try {
                    // The charset comes from the Content-Type header, and Volley falls back to
                    // ISO-8859-1 when none is given.
                    jsonString = new String(response.data, HttpHeaderParser
                            .parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform default charset when the named charset is not
                    // supported.
                    jsonString = new String(response.data);
                }
                return Response.success(jsonString,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        jsonRequest.setShouldCache(false);
        mQueue.add(jsonRequest);
    }


}
