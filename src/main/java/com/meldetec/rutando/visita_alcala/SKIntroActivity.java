/*
 * Maps the base intro screen's view fields to this app's layout ids, then makes the progress bar
 * display-only and hides the controls. Some fields share one view and one is left null. The
 * download button borrows the subtitle's typeface.
 */
package com.meldetec.rutando.visita_alcala;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.help.IntroActivity;

public class SKIntroActivity extends IntroActivity {
    //====================================================================================================
// View management
    //----------------------------------------------------------------------------------------------------
    @Override
    protected void initViews() {
        // The base setup runs first, and the fields below are assigned after it.
        super.initViews();

        overlayView = findViewById(R.id.centerBand);
        // This layout has no title view.
        titleText = null;

        iconView = findViewById(R.id.backgroundFootImage);
        // The gallery frame and the icon are the same view.
        galleryFrame = iconView;

        leftLinkTitle = (TextView) findViewById(R.id.backgroundTitle);
        rightLinkTitle = (TextView) findViewById(R.id.backgroundTransitionTitle);

        // Initializes the buttons
        previousButton = (ImageButton) findViewById(R.id.btnPrevious);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        controlsFrame = findViewById(R.id.viewEnter);
        subtitleText = (TextView) findViewById(R.id.labelEnter);
        statusText = (TextView) findViewById(R.id.progressText);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        // The download button field points at the view with the cancelButton id.
        downloadButton = (Button) findViewById(R.id.cancelButton);

        // Configures the progress bar
        if (progressBar != null) {
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch, so the user cannot drag the seek bar;
                    // making it unfocusable also stops keys from moving it.
                    return true;
                }
            });
            progressBar.setFocusable(false);
        }

        if ((downloadButton != null) && (subtitleText != null)) {
            downloadButton.setTypeface(subtitleText.getTypeface());
        }

        // Ensures controls are hidden
        ViewUtils.applyVisibility((View) findViewById(R.id.downloadingFrame), View.GONE);
        // Both the downloading frame and the controls start hidden.
        setControlsVisibility(View.GONE);
    }
}
