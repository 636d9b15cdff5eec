package com.rensatra.tick.Component;

import com.rensatra.tick.Util.SessionUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.UnsupportedEncodingException;

/**
 * All calls share one HttpClient, which is created lazily on first use.
 */
public class HttpHelper {
    private static HttpClient client;

    private static boolean busy;

    public static synchronized String fetch(String url) throws InterruptedException {
        // one request at a time: the shared client holds a single connection
        while (busy) {
            Thread.sleep(10);
        }
        return postRequest(url);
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

    /** A POST to the URL's path with its query as a form body, so that no log or proxy records the parameters. */
    static HttpPost post(String url) throws UnsupportedEncodingException {
        int query = url.indexOf('?');
        HttpPost post = new HttpPost(query < 0 ? url : url.substring(0, query));
        if (query >= 0) {
            StringEntity form = new StringEntity(url.substring(query + 1), "UTF-8");
            form.setContentType("application/x-www-form-urlencoded");
            post.setEntity(form);
        }
        return post;
    }

    /** The response body, or null when the server could not be reached or the request failed. */
    private static String postRequest(String url) {

        String output = null;

        try {
            busy = true;

            HttpClient httpClient = getClient();

            SessionUtils.logDebug("Sending this URL to the server" + url);

            HttpPost httppost = post(url);

            // Make the request
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            output = EntityUtils.toString(resEntity);
            httppost.abort();

            SessionUtils.logDebug("Http Call = " + output);

            busy = false;
        } catch (Exception e) {
            busy = false;
            SessionUtils.logException(e);
            return null;
        }

        return output;
    }

}
