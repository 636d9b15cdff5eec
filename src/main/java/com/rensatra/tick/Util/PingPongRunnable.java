/*
 * Runs one keep-alive poll of the server's pingPong endpoint for the current session, or schedules
 * a retry when no network is available. Each run hands the response to a new SessionResultHandler.
 * Its onResult posts the next PingPongRunnable on the same Handler while AppState.pingPongActive
 * is set, so the two classes form a repeating loop driven by that shared Handler. The URL uses
 * AppState.sessionId, userId and userCode, so these must be set before the first run.
 */
package com.rensatra.tick.Util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.rensatra.tick.Component.HttpCallTask;

import java.net.URLEncoder;
import java.util.Calendar;

public class PingPongRunnable implements Runnable {

    private Context context;
    private LogoutListener logoutListener;
    private Handler handler;

    public PingPongRunnable(Context context, LogoutListener logoutListener, Handler handler) {
        this.context = context;
        this.logoutListener = logoutListener;
        this.handler = handler;
    }

    @Override
    public void run() {

        Thread.currentThread().setName("Ping Pong Runnable");

        HttpCallTask task = new HttpCallTask(context.getApplicationContext(),
                new SessionResultHandler(context, logoutListener, handler));
        try {
            // The poll is skipped only when both checks fail. In that case no request is sent and
            // a fresh runnable is posted after AppConfig.RETRY_DELAY.
            if (!NetworkChecker.isConnected() && !NetworkChecker.isInternetReachable())
                handler.postDelayed(new PingPongRunnable(context, logoutListener, handler),
                        AppConfig.RETRY_DELAY);
            else {
                // The current time goes into the abc parameter, so each poll URL differs from the
                // previous one; userid and usercode are appended without encoding, unlike the
                // other values.
                String encodedTime = URLEncoder.encode(Calendar.getInstance().getTime()
                        .toString(), "UTF-8");
                String encodedSessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");

                String encodedActivity = URLEncoder.encode("PingPongRunnable", "UTF-8");

                String pingPongUrl = AppConfig.baseUrl + "pingPong?FromActivity=" + encodedActivity
                        + "&abc=" + encodedTime + "&frompage=order&userid=" + AppState.userId
                        + "&usercode=" + AppState.userCode + "&SESSION_ID=" + encodedSessionId;

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pingPongUrl);
            }
        } catch (Exception e) {
            // Failures here are only logged, and nothing in this method posts a follow-up run in
            // that case.
            SessionUtils.logException(e);
        }
    }
}
