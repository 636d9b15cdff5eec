/*
 * Runs one HTTP request off the UI thread and passes the outcome to a ResponseCallback on the UI
 * thread. doInBackground checks for an active network, then fetchUrl sends a POST built by
 * HttpHelper.post with a fresh client and reads the body as a string. Failures become fixed marker
 * strings rather than exceptions, so the callback must tell server text apart from these markers.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.rensatra.tick.Util.ResponseCallback;
import com.rensatra.tick.Util.SessionUtils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpCallTask extends AsyncTask<String, String, String> {

    ResponseCallback callback;
    Context context;

    public HttpCallTask(Context context, ResponseCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private String fetchUrl(String url) throws IOException, URISyntaxException {

        HttpPost httpPost = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // The same 10000 ms is used as the connect timeout and the socket read timeout;
            // hitting either throws an IOException subclass, which doInBackground reports as
            // "IOException".
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

            HttpClient client = new DefaultHttpClient(httpParameters);


            // The request is a POST whose form body carries the URL's parameters.
            httpPost = HttpHelper.post(url);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            return client.execute(httpPost, responseHandler);
        } finally {
            // BasicResponseHandler has already read the whole body into a string when execute
            // returns, so this abort only frees the connection; it also runs when execute throws.
            if (httpPost != null && !httpPost.isAborted())
                httpPost.abort();
        }
    }

    @Override
    protected String doInBackground(String... params) {

        // params[0] is read before the try, so calling execute with no arguments throws here
        // instead of producing a marker string.
        SessionUtils.logDebug("Http Call = " + params[0]);

        String response = "";
        try {

            if (isNetworkAvailable()) {
                response = fetchUrl(params[0]);

                if (response.equalsIgnoreCase("ENDUP")) {

                } else if (response.equalsIgnoreCase("logout")) {

                }
            } else {
                response = "NoInterNet";
            }

        } catch (ClientProtocolException e) {
            SessionUtils.logException(e);
            response = "ClientProtocolException";
        } catch (IOException e) {
            SessionUtils.logException(e);
            response = "IOException";
        } catch (Exception e) {
            SessionUtils.logException(e);
            response = "Exception";
        }

        SessionUtils.logDebug("Http Call response = " + response);

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        callback.onResult(result);
    }


    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts, connected or not; only a null NetworkInfo gives false.
        return activeNetworkInfo != null;
    }
}
