/*
 * A menu whose layout-bound buttons each start one settings screen on top of it. It stays open
 * under them, so closing any settings screen returns here, and only the layout's back button
 * closes the menu itself.
 */
package com.rensatra.tick.Settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;

/**
 * Opened by Home's settings button; one entry per settings screen. ChangePassword and ChangePIN
 * get Tag 1, their mode with a back button.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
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

    public void onSettingsBack(View view) {
        finish();
    }

    public void onChangePasswordClick(View view) {
        // Tag is put as an int, so the receiving screen must read it with getIntExtra. The other
        // entries pass no extras at all.
        startActivity(new Intent(this, ChangePassword.class).putExtra("Tag", 1));
    }

    public void onChangePinClick(View view) {
        startActivity(new Intent(this, ChangePIN.class).putExtra("Tag", 1));
    }

    public void onPreferredAccountClick(View view) {
        startActivity(new Intent(this, SetPreferredAccountActivity.class));
    }

    public void onSecondaryPasswordClick(View view) {
        startActivity(new Intent(this, CreateSecondaryPassword.class));
    }

    public void onAboutClick(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }
}
