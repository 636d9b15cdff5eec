/*
 * Hands the house website address to whichever browser the user picks from a chooser, then closes
 * at once, so the screen underneath comes back into view.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rensatra.tick.Util.AppConfig;

/**
 * The app has no password-recovery endpoint: this opens the house website in the browser, as
 * LoginActivity.onHouseLogoClick does, and returns to the login screen.
 */
public class ForgotPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.houseWebsiteUrl)), ""));
        // finish() runs right after the chooser starts, so this Activity never shows a layout of
        // its own.
        finish();
    }
}
