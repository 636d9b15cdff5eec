/*
 * Reuses the parent's layout and pass-code request, then re-binds two of its buttons once
 * super.onCreate has set the content view. Both new listeners read the launching Intent's "id"
 * once. When it is "OrderWindow" in any case, they forward the "Scrip" and "Market" extras so the
 * order screen can be rebuilt with the same instrument.
 */
package com.rensatra.tick.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rensatra.azee.R;
import com.rensatra.tick.Order.OrderActivity;

/**
 * The PIN twin of GetPassCodeSecondaryPassword: the same form and pass-code request, but
 * "already have" leads to AlreadyHavePassCodeActivity, whose CreatePin call sets the PIN, and
 * back returns to the order window when it came from there.
 */
public class GetPassCodeActivity extends GetPassCodeSecondaryPassword {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent caller = getIntent();
        // equalsIgnoreCase is called on the extra, so the launching Intent must carry an "id";
        // "orderwindow" in any letter case counts as coming from the order window.
        final boolean fromOrder = caller.getStringExtra("id").equalsIgnoreCase("OrderWindow");

        // Set after super.onCreate, so this listener replaces any listener attached to the same
        // button earlier.
        findViewById(R.id.getPassCodeBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the order window, back opens OrderActivity anew with the same Scrip and
                // Market; from anywhere else it only closes this screen.
                if (fromOrder) {
                    startActivity(new Intent(GetPassCodeActivity.this, OrderActivity.class)
                            .putExtra("Scrip", caller.getStringExtra("Scrip"))
                            .putExtra("Market", caller.getStringExtra("Market")));
                }
                finish();
            }
        });

        findViewById(R.id.btnAlreadyHave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GetPassCodeActivity.this, AlreadyHavePassCodeActivity.class);
                // The order-window origin and its instrument are carried forward so the next
                // screen can return there as well; every other caller is relabelled "GetPassCode".
                if (fromOrder) {
                    intent.putExtra("id", "OrderWindow")
                            .putExtra("Scrip", caller.getStringExtra("Scrip"))
                            .putExtra("Market", caller.getStringExtra("Market"));
                } else {
                    intent.putExtra("id", "GetPassCode");
                }
                startActivity(intent);
                // This screen closes in both branches, so the pass-code screens replace one
                // another rather than piling up.
                finish();
            }
        });
    }
}
