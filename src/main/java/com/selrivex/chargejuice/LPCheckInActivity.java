/*
 * Offers three check-in outcomes for a location and passes the chosen status code (10, 20 or 30)
 * with the location id to the description screen. onCreate reads "LocationId" from the launching
 * intent and wires each outcome layout to startChargingDescription. That method starts
 * LPCheckInDescriptionActivity and then finishes this screen. The action bar is replaced by a
 * custom title view whose only visible control is a close button on the right.
 */
package com.selrivex.chargejuice;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LPCheckInActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_activity);

        initActionBar();

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras() returns null when none were
        // put and this line would then throw. locationId is final so the anonymous click listeners
        // can capture it.
        final String locationId = extras.getString("LocationId");

        LinearLayout layoutCharging = (LinearLayout) findViewById(R.id.layoutCharging);
        layoutCharging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChargingDescription(locationId, 10);
            }
        });
        LinearLayout layoutCharged = (LinearLayout) findViewById(R.id.layoutCharged);
        layoutCharged.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChargingDescription(locationId, 20);
            }
        });
        LinearLayout layoutCantCharge = (LinearLayout) findViewById(R.id.layoutCantCharge);
        layoutCantCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChargingDescription(locationId, 30);
            }
        });
    }

    /**
     * The status is sent as the int extra "status". The next screen shows its duration section and
     * sends non-zero minutes only for 10. Calling finish() after startActivity removes this
     * screen, so Back from the description screen does not return here.
     */
    private void startChargingDescription(String locationId, int status) {
        Intent intent = new Intent(LPCheckInActivity.this, LPCheckInDescriptionActivity.class);
        intent.putExtra("LocationId", locationId);
        intent.putExtra("status", status);

        startActivity(intent);
        finish();
    }

    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setCustomView(R.layout.action_bar_text);

        ((TextView) getActionBar().getCustomView().findViewById(R.id.textView)).setText(R.string.LocationDetailsCheckInControllerTitle);

        ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft);
        // INVISIBLE, unlike GONE, hides the button but keeps its space in the custom view layout.
        leftButton.setVisibility(View.INVISIBLE);

        ImageButton rightButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        rightButton.setImageResource(R.drawable.close_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish() so the closing screen slides out and down while the
                // revealed screen gets no animation.
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }
}
