/*
 * Shared helpers for rounding, symbol classification, clock formatting and debug logging, plus the
 * relogin flow. reloginSession sends the stored credentials to ReloginServlet through an
 * HttpCallTask, and ReloginResultDispatcher receives the reply. The dispatcher passes error codes
 * straight to the SessionListener and hands any other body to LoginValidationTask. That task
 * parses the JSON in the background, refreshes AppState session fields and reports a result string
 * through onReloginResult on the main thread. reloginSession is an instance method because both
 * inner classes are non-static and need an enclosing instance.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Login.LoginActivity;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SessionUtils {

    public SessionUtils() {

        new Handler();
    }

    /**
     * Rounds half up at the given number of decimals by scaling, rounding to a whole number and
     * scaling back. For example, roundTo(1.2367, 2) gives 123.67, then 124, then 1.24. A negative
     * count is rejected, and results keep normal double imprecision.
     */
    public static double roundTo(double value, int decimalPoint) {

        if (decimalPoint < 0)
            throw new IllegalArgumentException();

        // Shift the decimal point
        double divisor = (long) Math.pow(10, decimalPoint);
        value *= divisor;
        value = Math.round(value);
        value /= divisor;

        return value;
    }

    /**
     * Classifies a symbol by the part after its first dash. The default is REG, a PRO suffix gives
     * IPO, and a suffix containing a month abbreviation gives SIF when the prefix is a listed
     * index name, FUT otherwise. For example, "KSE30-JAN" gives SIF, "ABC-FEB" FUT, "ABC-PRO" IPO
     * and "ABC" REG.
     */
    public static String getSecurityType(String symbol) {
        String type = "REG";
        String symbol2Seg[];
        String expiry[] = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        String indexName[] = {"KSE100", "KSE30", "KMI30", "ALLSHR"};
        int dashIndex = symbol.toUpperCase().indexOf("-");

        // A dash at position 0 or 1 counts as no dash, so a short prefix such as "A-JAN" stays
        // REG.
        if (dashIndex > 1) {
            // The upper-cased symbol is compared, so lower-case input classifies the same way;
            // only the first two segments are examined.
            symbol2Seg = symbol.toUpperCase().split("\\-", -1);
            if (!symbol2Seg[1].equalsIgnoreCase("PRO")) {

                for (int i = 0; i < expiry.length; i++) {
                    if (symbol2Seg[1].contains(expiry[i])) {
                        for (int j = 0; j < indexName.length; j++) {
                            if (indexName[j].equals(symbol2Seg[0])) {
                                type = "SIF";
                                break;
                            }

                        }
                        if (!type.equals("SIF")) {

                            type = "FUT";
                        }
                        // The first month found decides the type, and the remaining months aren't
                        // checked.
                        break;
                    }
                }
            } else {
                type = "IPO";
            }
        }

        return type;
    }

    /**
     * Writes the time as zero-padded HH:mm:ss into AppState.currentTime (hour 9, minute 5, second
     * 7 becomes "09:05:07") and also stamps AppState.loginTime.
     */
    public static void updateCurrentTime() {
        Calendar mcurrentTime = Calendar.getInstance();

        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        int seconds = mcurrentTime.get(Calendar.SECOND);

        // loginTime comes from a second Calendar read, so it can differ slightly from the fields
        // formatted here.
        AppState.loginTime =  Calendar.getInstance().getTime();

        String sec = String.valueOf(seconds);
        String min = String.valueOf(minute);
        String hr = String.valueOf(hour);

        if (sec.length() == 1) {
            sec = "0" + sec;
        }
        if (min.length() == 1) {
            min = "0" + min;
        }
        if (hr.length() == 1) {
            hr = "0" + hr;
        }
        AppState.currentTime = hr + ":" + min + ":" + sec;
    }

    public static void logException(Exception e){
        e.printStackTrace();
    }

    /**
     * Output goes both to logcat at error level with an empty tag and to stderr, and only while
     * AppConfig.DEBUG is true.
     */
    public static void logDebug(Object o){
        if(AppConfig.DEBUG) {
            Log.e("", o.toString());
            System.err.println(o);
        }
    }

    /**
     * Receives the raw ReloginServlet reply. Known error codes, ENDUP and logout go straight to
     * the SessionListener; any other body is taken as the login JSON and checked on a further
     * background task.
     */
    private class ReloginResultDispatcher implements ResponseCallback {

        Context context;
        LogoutListener logoutListener;
        SessionListener callback;

        public ReloginResultDispatcher(Context context, LogoutListener logoutListener,
                                       SessionListener callback) {

            this.context = context;
            this.logoutListener = logoutListener;
            this.callback = callback;
        }

        @Override
        public String onResult(String result) {

            // Cleared first on every reply, so the Re-Login dialog path in SessionResultHandler
            // can be offered again whatever the outcome.
            AppState.reloginInProgress = false;

            if (result.equalsIgnoreCase("NoInterNet")) {

                callback.onReloginResult(result);

            } else if (result.equalsIgnoreCase("ClientProtocolException")) {

                callback.onReloginResult(result);

            } else if (result.equalsIgnoreCase("IOException")) {

                callback.onReloginResult(result);

            } else if (result.equalsIgnoreCase("Exception")) {

                callback.onReloginResult(result);

            } else if (result.equalsIgnoreCase("ENDUP")) {

                // An ENDUP from the relogin itself marks the session invalid; a later successful
                // validation clears the flag.
                AppState.sessionInvalid = true;
                callback.onReloginResult(result);

            } else if (result.equalsIgnoreCase("logout")) {

                callback.onReloginResult(result);

            } else
                new LoginValidationTask(context, logoutListener, callback).execute(result);

            // The reply is returned unchanged.
            return result;
        }
    }

    /**
     * matches() requires the whole string to fit: letters or underscores followed by digits,
     * repeated, or digits followed by letters. For example, "abc123" and "1a" pass, while "abc"
     * and "123" don't.
     */
    public static boolean isAlphanumeric(String str) {
        String regex = "^([a-zA-Z_]{1,}\\d{1,})+|(\\d{1,}[a-zA-Z_]{1,})+$";

        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(str);

        return m.matches();
    }

    /**
     * Turns the login JSON into AppState values off the main thread, then delivers a result string
     * on the main thread through onPostExecute.
     */
    private class LoginValidationTask extends AsyncTask<String, Void, String> {

        Context context;
        SessionListener callback;

        public LoginValidationTask(Context context, LogoutListener logoutListener,
                                   SessionListener callback) {

            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... data) {

            String result = "";

            Thread.currentThread().setName("Login Validation");

            logDebug("Login Validation = " + data[0]);

            try {
                // If the input can't be parsed, the outer catch logs the error and the initial
                // result is returned unchanged.
                JSONObject jsonObj = new JSONObject(data[0]);

                logDebug(jsonObj);

                if (jsonObj.length() != 0) {

                    AppState.userId = jsonObj.getString("userID");
                    AppState.userCode = jsonObj.getString("userCode");
                    // identifier must be numeric, or parseInt throws and the outer catch takes
                    // over; its value decides below whether the user stays in the app.
                    AppState.loginStatus = Integer.parseInt(jsonObj.getString("identifier"));

                    try {
                        // maxOrder is only checked to see whether it parses as a long; the value
                        // isn't kept, and a failure is just logged.
                        Long.parseLong(jsonObj.getString("maxOrder"));
                    } catch (Exception e) {
                        logException(e);
                    }

                    // This is the default outcome once the user fields are read; it becomes
                    // "success" only when a non-empty FeedSessionID is present. A missing key in
                    // this block throws a JSONException, which is logged, and whatever result was
                    // set by then is kept.
                    result = "already logged in";
                    try {
                        String feedSessionId = jsonObj.getString("FeedSessionID");

                        // The new feed session id replaces AppState.sessionId, which the ping loop
                        // uses in its next URL.
                        if (!feedSessionId.equals("")) {
                            AppState.sessionId = feedSessionId;
                            AppState.sessionInvalid = false;
                            result = "success";
                        }

                        AppState.checkPriceLimit = jsonObj.getString("checkPriceLimit");

                        // These reads keep no value; they only make a missing key raise an
                        // exception before the loginStatus check.
                        jsonObj.getString("account");

                        jsonObj.getString("versionDetails");

                        jsonObj.getString("positionTitles");

                        AppState.customErrorMessage = jsonObj.getString("customErrorMessage");

                        jsonObj.getString("serverVersion");

                        // Status 0 keeps the user in the app; any other value falls through to the
                        // login screen with the same result string.
                        if (AppState.loginStatus == 0)
                            return result;

                        // A non-zero identifier sends the user back to the login screen
                        if (!AppState.loginScreenVisible) {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(loginIntent);
                            ((Activity) context).finish();
                        }
                    } catch (Exception e) {
                        logException(e);
                    }
                } else {
                    // An empty JSON object gives this message in the toast shown by
                    // SessionResultHandler.
                    result = "result is empty";
                }
            } catch (Exception e) {
                logException(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the callback can close dialogs and show toasts.
            super.onPostExecute(result);
            callback.onReloginResult(result);
        }
    }

    /**
     * Starts a relogin with the URL-encoded AppState.userId, password and deviceUserAgent;
     * ReloginResultDispatcher handles the reply when the HttpCallTask completes.
     */
    public void reloginSession(Context context, LogoutListener logoutListener,
                               SessionListener callback) {

        AsyncTask<String, String, String> task = new HttpCallTask(context, new ReloginResultDispatcher(
                context, logoutListener, callback));
        try {
            String encodedUsername = URLEncoder.encode(AppState.userId, "UTF-8");
            String encodedPassword = URLEncoder.encode(AppState.password, "UTF-8");
            String encodedDeviceUserAgent = URLEncoder.encode(AppState.deviceUserAgent, "UTF-8");

            String reloginUrl = AppConfig.baseUrl + "ReloginServlet?FromActivity=UtilitiesClassReloginServlet&userid=" + encodedUsername + "&password=" + encodedPassword + "&OSType=android&ClientVersion=5.2&deviceuseragent=" + encodedDeviceUserAgent + "&isReLogin=true";

            // Uses the shared thread pool, so the request doesn't queue behind other AsyncTasks on
            // the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reloginUrl);
        } catch (Exception e) {
            SessionUtils.logDebug(e);
        }
    }
}
