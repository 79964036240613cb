/*
 * Shows the bitmap held in the shared manager's imageViewerBitmap field inside a TouchImageView.
 * That field is read once in onCreate, so it must be set before this activity starts.
 */
package com.selrivex.chargejuice;

import android.app.Activity;
import android.os.Bundle;

public class LPImageViewerActivity extends Activity {

    public TouchImageView touchImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpimage_viewer_activity);

        touchImageView = (TouchImageView) findViewById(R.id.touchImageView);
        touchImageView.setImageBitmap(LPSharedManager.sharedManager().imageViewerBitmap);
    }
}
