/*
 * Shows a street-level panorama at a location handed over through the shared manager, with a back
 * button that closes the screen. The first launch copies and clears that handoff. The coordinate
 * is saved to the instance state, so a recreated activity restores it without needing the shared
 * value.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFCoordinate;
import LanlaVio.CFLocation;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class LPStreetViewActivity extends Activity
{
    private StreetViewPanorama streetViewPanorama;
    /**
     * Only its coordinate is used here.
     */
    private CFLocation location = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // streetViewLocation must be set before this activity starts. It is copied and then
        // cleared, so each handoff is read only once; a recreated activity takes the coordinate
        // it saved in onSaveInstanceState.
        if (savedInstanceState == null)
        {
            location = LPSharedManager.sharedManager().streetViewLocation.clone();
            LPSharedManager.sharedManager().streetViewLocation = null;
        }
        else
        {
            location = new CFLocation();
            location.coordinate = new CFCoordinate(savedInstanceState.getDouble("latitude"), savedInstanceState.getDouble("longitude"));
        }

        setContentView(R.layout.lpstreet_view_activity);
        
        initActionBar();
        
        initStreetViewPanorama();
        // The panorama fragment lives in the inflated layout, so setContentView must run before
        // this lookup.
        streetViewPanorama.setPosition(new LatLng(location.coordinate.latitude, location.coordinate.longitude));
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putDouble("latitude", location.coordinate.latitude);
        outState.putDouble("longitude", location.coordinate.longitude);
    }
    
    private void initStreetViewPanorama()
    {
        // Only look up the panorama once
        if (streetViewPanorama == null)
        {
            streetViewPanorama = ((StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.streetViewPanorama)).getStreetViewPanorama();
        }
    }
    
    private void initActionBar()
    {
        // Replaces the default bar with a custom title view, so the title, home and up displays
        // are all turned off.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        
        getActionBar().setCustomView(R.layout.action_bar_text);
        
        ((TextView)getActionBar().getCustomView().findViewById(R.id.textView)).setText(R.string.StreetViewControllerTitle);

        ImageButton buttonLeft = ((ImageButton)getActionBar().getCustomView().findViewById(R.id.imageButtonLeft));
        buttonLeft.setImageResource(R.drawable.back_button);
        buttonLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the screen, then plays a right-slide exit animation to match a push-style
                // back navigation.
                finish();
                
                overridePendingTransition(R.anim.push_right_new, R.anim.push_right);
            }
        });
        
        ((ImageButton)getActionBar().getCustomView().findViewById(R.id.imageButtonRight)).setVisibility(View.INVISIBLE);
    }
}
