package com.rensatra.tick.Settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;

public class AboutActivity extends Activity {


    ImageButton backButton;
    TextView developerText, copyrightText;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press (repeat count 0) calls onBackPressed, which does nothing here; the
        // key event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-set on every resume, so AppState.currentActivity points at this screen whenever it is
        // in front.
        AppState.currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        backButton = (ImageButton) findViewById(R.id.aboutBack);
        developerText = (TextView) findViewById(R.id.aboutContent1);
        copyrightText = (TextView) findViewById(R.id.aboutContent2);
        TextView version = (TextView) findViewById(R.id.Version);
        version.setText(AppState.versionNo);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Since the back key is ignored, this button is the only way off this screen.
                finish();
            }
        });

        developerText.setClickable(true);
        String companyLink = "<a href=\"http://www.brightline.example\">" + "Brightline Software Co." + "</a>";
        String developer = "This app is designed and developed by " + companyLink+" , and has been provided to " +
                            "Harbor Brokerage" + " under license for restricted use.";

        // Html.fromHtml turns the anchor markup into a link span inside the text.
        developerText.setText(Html.fromHtml(developer));
        // Without this movement method the link is shown but taps on it do nothing.
        developerText.setMovementMethod(LinkMovementMethod.getInstance());

        copyrightText.setText("The app is protected by copyright laws. Unauthorized reproduction, "
                                +"distribution, use or possession of this app, or any portion of it, will " +
                                "result in severe civil and criminal penalties.");

    }

    // Back navigation is disabled on this screen; the back button in the layout is used instead.
    @Override
    public void onBackPressed() {

    }
}
