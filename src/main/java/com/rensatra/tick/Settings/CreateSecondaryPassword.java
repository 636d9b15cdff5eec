/*
 * Two layout-bound buttons each open one pass-code screen, tagged with the caller's "id", and then
 * close this screen, so the chosen screen replaces it instead of stacking on it. The layout's back
 * button just finishes.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;

/**
 * Start of the secondary-password flow: fetch a pass code, or set the password with one already
 * received. Both screens come back here through GetPassCodeSecondaryPassword's back button, since
 * their "id" is not "OrderWindow".
 */
public class CreateSecondaryPassword extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_secondary_password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the one on display; NetworkChecker reaches system services through
        // this field.
        AppState.currentActivity = this;
    }

    // Back navigation is disabled on this screen; the back button in the layout is used instead.
    @Override
    public void onBackPressed() {
    }

    public void onCreateSecBack(View view) {
        finish();
    }

    public void onGetPassCode(View view) {
        startPassCodeScreen(GetPassCodeSecondaryPassword.class);
    }

    public void onAlreadyHavePassCode(View view) {
        startPassCodeScreen(AlreadyHavePassCodeSecondaryPassword.class);
    }

    private void startPassCodeScreen(Class<?> screen) {
        // The "id" extra names this screen as the caller; the started screen reads it to choose
        // where its back and next steps lead.
        startActivity(new Intent(this, screen).putExtra("id", "CreateSecondaryPassword"));
        // Finishing here keeps only one screen of this flow on the back stack at a time.
        finish();
    }
}
