package com.rensatra.tick.Component;

import com.rensatra.tick.Util.SessionUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * All calls share one HttpClient, which is created lazily on first use.
 */
public class HttpHelper {
    private static HttpClient client;

    private static boolean busy;

    public static String fetch(String url) throws InterruptedException {
        // wait until the previous request has finished
        while (busy) {
            Thread.sleep(10);
        }
        String output = postRequest(url);
        return output;
    }

    private static HttpClient getClient() {
        if (client == null) {
            client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            // 10 s each for connecting, for every read, and for getting a connection from the
            // manager.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            ConnManagerParams.setTimeout(params, 10000);
        }
        return client;
    }

    private static String postRequest(String url) {

        String output = null;

        try {
            busy = true;

            HttpClient httpClient = getClient();

            SessionUtils.logDebug("Sending this URL to the server" + url);

            HttpPost httppost = new HttpPost(url);

            // Make the request
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            output = EntityUtils.toString(resEntity);
            httppost.abort();

            SessionUtils.logDebug("Http Call = " + output);

            busy = false;
        } catch (Exception e) {
            busy = false;
            output = e.toString();
            return output;
        }

        return output;
    }

}
