/*
 * Processes each keep-alive reply from the pingPong call and recovers when the server reports the
 * session lost. onResult sorts the reply: transport error codes are only logged, and an ENDUP
 * reply starts a relogin through SessionUtils.reloginSession or sends the user to LoginActivity. A
 * logout reply goes to the LogoutListener, and anything else is parsed as log lines into
 * AppState.messageLog and systemLogMessages. Relogin outcomes come back through onReloginResult.
 * Flags and counters in AppState (reloginCount, sessionExpiredPending, reloginInProgress,
 * loginScreenVisible) are shared with the relogin code and decide whether a retry, a prompt or
 * nothing follows.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.rensatra.azee.R;
import com.rensatra.tick.Login.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.model.LogEntry;

public class SessionResultHandler implements ResponseCallback, SessionListener, LogoutListener {

    private Context context;
    private LogoutListener logoutListener;
    /**
     * Spinner shown while a relogin runs; each reestablishSession replaces it, and dismissProgress
     * clears it.
     */
    private ProgressDialog progressDialog;
    private SessionUtils sessionUtils = new SessionUtils();
    private AlertDialog alertDialog;
    private Handler handler;

    public SessionResultHandler(Context context, LogoutListener logoutListener, Handler handler) {
        this.context = context;
        this.logoutListener = logoutListener;
        this.handler = handler;
    }

    /**
     * Adds an entry only the first time its getSummary() value is seen, so the map serves as a
     * dedup index while the list keeps arrival order; an entry with a repeated summary is dropped.
     */
    private void storeLogEntry(LogEntry logEntry) {
        if (!AppState.messageLog.containsKey(logEntry.getSummary())) {
            AppState.messageLog.put(logEntry.getSummary(), logEntry);
            AppState.systemLogMessages.add(logEntry);
        }
    }

    /**
     * Can be called when no dialog exists; nulling the field makes a second call do nothing, so
     * reestablishSession always starts from a fresh dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void reestablishSession() {

        dismissProgress();

        // The dialog is attached to AppState.currentActivity, not to the stored context, so a
        // current activity must be set before a relogin starts.
        progressDialog = new ProgressDialog(AppState.currentActivity, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Re-establishing the session...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.show();

        // Each attempt counts toward the limit checked in onResult; only the Re-Login button
        // resets the count to zero.
        AppState.reloginCount++;

        // This handler is passed as both the LogoutListener and the SessionListener, so the
        // outcome comes back to onReloginResult below.
        sessionUtils.reloginSession(context, SessionResultHandler.this, SessionResultHandler.this);
    }

    /**
     * Maps relogin result codes to user text, and the order of the tests matters. Exact codes such
     * as IOException are tested before the general contains("Exception") check, so "IOException"
     * gets the server message and "JSONException" gets the generic one. Unmatched results are
     * shown unchanged.
     */
    private void showResultToast(String result) {

        if (result.equalsIgnoreCase("NoInterNet"))
            result = "Please check your internet connection!";
        else if (result.equalsIgnoreCase("ClientProtocolException"))
            result = "Some error occurred. Please try again later!";
        else if (result.equalsIgnoreCase("IOException"))
            result = "Server is not responding. Please try again later!";
        else if (result.contains("Exception"))
            result = "Some exception occurred. Please try again later!";
        else if (result.equalsIgnoreCase("ENDUP"))
            result = "You are disconnected from server!";
        else if (result.equalsIgnoreCase("success"))
            result = "Your session has been re-established successfully!";
        else if (result.equalsIgnoreCase("result is empty"))
            result = "No result from server!";
        else if (result.equalsIgnoreCase("already logged in"))
            result = "Your connection is already established!";

        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String onResult(String result) {

        SessionUtils.logDebug("PingPong Result:: " + result);

        // Transport failures are only logged; the poll is still rescheduled at the end of the
        // method.
        if (result.equalsIgnoreCase("NoInterNet"))
            SessionUtils.logDebug("PingPongCallResultProcess NoInterNet");

        else if (result.equalsIgnoreCase("ClientProtocolException"))
            SessionUtils.logDebug("PingPongCallResultProcess ClientProtocolException");

        else if (result.equalsIgnoreCase("IOException"))
            SessionUtils.logDebug("PingPongCallResultProcess IOException");

        else if (result.equalsIgnoreCase("Exception"))
            SessionUtils.logDebug("PingPongCallResultProcess Exception");

        else if (result.contains("ENDUP")) {
            // ENDUP is found anywhere in the reply because it is tested with contains, while the
            // other codes must match the whole string.
            SessionUtils.logDebug("PingPongCallResultProcess ENDUP");

            // lastSessionDate must be stored in the same MM/dd/yyyy form; any mismatch, including
            // a session from an earlier day, takes the login-screen branch.
            String today = new SimpleDateFormat("MM/dd/yyyy").format(Calendar.getInstance().getTime());

            // Same-day session: try to re-establish it, otherwise go back to the login screen
            if (AppState.lastSessionDate.equals(today)) {

                // Nothing happens while the login screen is already showing. Up to five silent
                // relogins are tried (reloginCount 0 to 4). After that, the expiry dialog appears
                // only when sessionExpiredPending is set and no relogin is running; otherwise the
                // ENDUP only leads to the next poll.
                if (!AppState.loginScreenVisible)
                    if (AppState.reloginCount < 5) {
                        reestablishSession();
                    } else if (AppState.sessionExpiredPending && !AppState.reloginInProgress) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                AppState.currentActivity, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                        builder.setMessage("").setTitle("Message")
                                .setIcon(R.drawable.message);
                        builder.setPositiveButton("Re-Login", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-Login restores the retry budget and marks a relogin as
                                // running; ReloginResultDispatcher clears reloginInProgress when
                                // the answer arrives.
                                AppState.sessionExpiredPending = true;
                                AppState.reloginInProgress = true;
                                AppState.reloginCount = 0;

                                dialog.dismiss();
                                reestablishSession();
                            }
                        });

                        builder.setNegativeButton("Logout", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout also sets sessionExpiredPending again, then opens
                                // LoginActivity unless the login screen is already showing; the
                                // finish() call needs context to be an Activity.
                                AppState.sessionExpiredPending = true;

                                dialog.dismiss();

                                if (!AppState.loginScreenVisible) {
                                    Intent loginIntent = new Intent(context, LoginActivity.class);
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(loginIntent);
                                    ((Activity) context).finish();
                                }
                            }
                        });

                        builder.setCancelable(false);
                        alertDialog = builder.create();
                        // Set on the built dialog, this text takes the place of the empty message
                        // given to the builder.
                        alertDialog.setMessage("Your session has been expired!");
                        alertDialog.show();
                        // Clearing the flag right after showing the dialog means later ENDUP
                        // replies open no second dialog until one of the buttons sets it again.
                        AppState.sessionExpiredPending = false;
                    }

            } else {
                // A session from another day is not retried: the user is sent straight to the
                // login screen, and again context must be an Activity for finish().
                if (!AppState.loginScreenVisible) {
                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(loginIntent);
                    ((Activity) context).finish();
                }
            }
        } else if (result.equalsIgnoreCase("logout")) {

            // The listener given at construction handles the logout, not this class's own
            // logout().
            logoutListener.logout();

        } else {

            // Any other reply is a batch of entries separated by "<>", so "a<>b" yields two lines;
            // each line is handled in its own try, so one bad line doesn't stop the rest.
            String[] lines = result.split("<>");

            for (int i = 0; i < lines.length; i++)
                try {
                    // A line equal, ignoring case, to the last processed line is skipped, so the
                    // same trailing entry isn't re-read on the next poll; only the immediately
                    // previous line is remembered.
                    if (!AppState.lastProcessedEntry.equalsIgnoreCase(lines[i])) {
                        if (lines[i].contains("PMEX_ORDER_EXE")) {
                            if(lines[i].contains("|")) {

                                // Pipe-separated order lines take the message from field 2 and the
                                // type from field 4 up to its first "$". For example,
                                // "a|b|Filled|c|LMT$x" gives message "Filled" and type "LMT". A
                                // line with fewer than five fields throws, is logged, and is not
                                // recorded as processed.
                                String[] splitLines = lines[i].split("\\|", -1);

                                String type = "", msg = splitLines[2];

                                if (splitLines[4].contains("$")) {
                                    type = splitLines[4].split("\\$", -1)[0];
                                }

                                LogEntry logEntry = new LogEntry();
                                // Entries of this kind get no time; the type stays empty when
                                // field 4 has no "$".
                                logEntry.setTime("");
                                logEntry.setType(type);
                                logEntry.setMessage(msg);

                                storeLogEntry(logEntry);
                            }

                        } else if(lines[i].contains("``")){
                            // Other lines use a double backtick as the separator and need at least
                            // three fields. For example, "10:01``INFO``text" gives time, type and
                            // message after trimming; extra fields are ignored.
                            String[] splitLines = lines[i].split("\\``", -1);

                            if (splitLines.length >= 3) {
                                LogEntry logEntry = new LogEntry();
                                logEntry.setTime(splitLines[0].trim());
                                logEntry.setType(splitLines[1].trim());
                                logEntry.setMessage(splitLines[2].trim());
                                storeLogEntry(logEntry);
                            }
                        }

                        // Reached for every line that didn't throw, including lines that matched
                        // neither format, so those are skipped too if repeated next.
                        AppState.lastProcessedEntry = lines[i];
                    }
                } catch (Exception e) {
                    SessionUtils.logException(e);
                }
        }

        // The next poll is posted on every path, including error codes and logout, as long as
        // pingPongActive is set; clearing that flag is what stops the loop.
        if (AppState.pingPongActive)
            handler.postDelayed(new PingPongRunnable(context, logoutListener, handler),
                    AppConfig.PING_PONG_DELAY);

        return null;
    }

    @Override
    public void logout() {

    }

    /**
     * Receives the outcome from ReloginResultDispatcher or LoginValidationTask, closes the spinner
     * opened by reestablishSession, then shows the mapped message.
     */
    @Override
    public void onReloginResult(String result) {
        SessionUtils.logDebug("Re-Login Result: " + result);
        dismissProgress();
        showResultToast(result);
    }
}
