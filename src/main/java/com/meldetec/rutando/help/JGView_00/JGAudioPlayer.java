/*
 * Shows a file-based audio player built from child views: play/pause, rewind and on/off buttons, a
 * seek bar and a time label, all looked up by id on the first load. Loading goes through loadFile,
 * which stops playback, resets or creates the MediaPlayer and prepares it asynchronously. The
 * prepared listener then sizes the seek bar and starts playback when the player is switched on or
 * is resuming. While playing, a Handler reposts message 1 every 50 ms to move the seek bar.
 * suspend records the position and playing state and frees the player, and resume reloads the file
 * with that state.
 */
package com.meldetec.rutando.help.JGView_00;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.visita_alcala.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class JGAudioPlayer extends ConstraintLayout {

    /**
     * The label's initial layout text is kept in progressFormat and used as a String.format
     * pattern, so it must accept two integers: elapsed seconds, then total seconds.
     */
    private TextView progressNameView;
    private String progressFormat;

    /**
     * True only from onPrepared until the next loadFile or release; start, pause and seek calls on
     * the player are made only while it is set.
     */
    private boolean prepared;
    /**
     * Copied from playing by suspend and read when the file is prepared again, to decide whether
     * playback restarts.
     */
    private boolean resumeAfterRelease;
    private boolean playing;
    /**
     * State of the on/off switch: it decides whether a freshly prepared file plays at once and
     * whether suspend keeps the position.
     */
    private boolean enabled;
    /**
     * Whole seconds, truncated from the millisecond duration; 0 when the duration is unknown.
     */
    private int durationSeconds;
    private int savedPosition = 0;
    /**
     * Last second written to the label; loadFile sets it to -1 so the first progress change always
     * redraws the label, even at second 0.
     */
    private int lastSecond;
    private File audioFile;

    private SeekBar progressBar;
    private ImageButton onOffButton;
    private ImageButton rewindButton;
    private ImageButton playPauseButton;

    /**
     * Holds the view only weakly, so queued messages do not keep it reachable.
     */
    private final PlayerHandler handler = new PlayerHandler(this);

    private MediaPlayer mediaPlayer;
    private boolean initialized = false;

    /**
     * True while the user drags the seek bar; the handler's update loop stops at its next tick.
     */
    private boolean tracking;

    /**
     * Message 1 copies the player position to the seek bar and reposts itself after 50 ms while
     * playing and not tracking, so the loop ends by itself once either condition fails.
     */
    private static class PlayerHandler extends Handler {
        private final WeakReference<JGAudioPlayer> playerRef;

        public PlayerHandler(JGAudioPlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            JGAudioPlayer player = playerRef.get();
            if (player != null) {
                switch (msg.what) {
                    case 1:
                        // Update progress
                        if (player.playing && !player.tracking) {
                            player.setProgress(player.mediaPlayer.getCurrentPosition());
                            sendMessageDelayed(this.obtainMessage(1), 50);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }


    public JGAudioPlayer(Context context) {
        super(context);
    }

    public JGAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JGAudioPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates the player and its listeners on first use; otherwise reset puts the existing player
     * back to idle so a new data source can be set. The resuming value is captured by the prepared
     * listener when the player is created, and a reset player keeps its listeners.
     */
    private void preparePlayer(final boolean resuming) {

        if (mediaPlayer == null) {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    synchronized (this) {
                        //check progress pointer is available
                        if (progressBar != null) {
                            // Duration is in ms and becomes the seek bar maximum, so progress is
                            // in ms: 95500 ms gives max 95500 and durationSeconds 95. A duration
                            // of 0 or less hides the bar and label.
                            int duration = player.getDuration();
                            if (duration > 0) {
                                durationSeconds = duration / 1000;
                                ViewUtils.applyVisibility(progressBar, VISIBLE);
                                ViewUtils.applyVisibility(progressNameView, VISIBLE);
                                progressBar.setMax(duration);
                                progressBar.setEnabled(enabled);
                            } else {
                                durationSeconds = 0;
                                ViewUtils.applyVisibility(progressBar, INVISIBLE);
                                ViewUtils.applyVisibility(progressNameView, INVISIBLE);
                            }
                        }
                        // Set before play() below so that play actually starts the player.
                        prepared = true;

                        // When resuming, seek to the saved ms and play again only if it was
                        // playing at suspend; a fresh load plays only when switched on.
                        if (resuming) {
                            //resume suspended stream
                            if (savedPosition > 0) {
                                mediaPlayer.seekTo(savedPosition);
                                setProgress(savedPosition);
                            }
                            if (!resumeAfterRelease) return;
                            play();
                        } else if (enabled) {
                            play();
                        }

                    }

                }
            });


            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // stop pauses, seeks to 0 and clears the bar, so the next play starts from the
                    // beginning.
                    stop();
                }
            });

        } else {
            mediaPlayer.reset();
        }

    }   //end preparePlayer


    /**
     * Stops, finds child views once, disables the bar, then prepares asynchronously. A null file
     * or an IOException falls through to release(), leaving mediaPlayer null.
     */
    private void loadFile(boolean resuming) {

        stop();

        if (!initialized) initViews();

        //reset before load
        if (progressBar != null) progressBar.setEnabled(false);
        prepared = false;
        lastSecond = -1;
        //preparing a file
        if (audioFile != null) {
            preparePlayer(resuming);

            try {
                FileInputStream fis = new FileInputStream(audioFile);
                try {
                    // The stream is closed once its descriptor is handed over, and also when
                    // setDataSource throws.
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }

                // Returns at once; the prepared listener continues the work.
                mediaPlayer.prepareAsync();     //Async. loading

                return;
            } catch (IOException e) {
                //fall back to releasing the player
            }
        }

        release();

    }   //end loadFile


    /**
     * Runs once, from the first loadFile; each view may be absent, and its listener is then
     * skipped.
     */
    private void initViews() {

        initialized = true;
        tracking = false;


        progressNameView = (TextView) findViewById(R.id.audioProgressName);
        if (progressNameView != null) {
            progressFormat = progressNameView.getText().toString();
            progressNameView.setText(null);
        }

        //setup buttons
        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        onOffButton = (ImageButton) findViewById(R.id.btnOnOff);
        rewindButton = (ImageButton) findViewById(R.id.btnRewind);


        // Brings button states in line with flags that may have been set before the views were
        // found.
        ViewUtils.applySelected(playPauseButton, playing);
        ViewUtils.applySelected(onOffButton, enabled);

        //rewind button
        if (rewindButton != null) {
            rewindButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Seeks only when prepared; play() does nothing if already playing, so this
                    // only rewinds.
                    if (prepared) mediaPlayer.seekTo(0);
                    play();
                }
            });
        }

        //Play/Pause toggle
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playing) pause();
                    else play();
                }
            });
        }

        //Audio On/Off switch
        if (onOffButton != null) {
            onOffButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the switch on starts playback; turning it off stops and rewinds.
                    setPlayerEnabled(!enabled);
                    if (enabled) play();
                    else stop();

                }
            });
        }

        //Progress bar
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        if (progressBar != null) {

            //show times and handle seek changes
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    //update time of progress view only once a second
                    if (progressNameView != null) {
                        // Progress 12345 ms gives second 12; the text changes only when the second
                        // changes, so 50 ms ticks redraw it once a second.
                        int seconds = progress / 1000;
                        if (seconds != lastSecond) {
                            lastSecond = seconds;
                            progressNameView.setText(String.format(progressFormat, Integer.valueOf(seconds), Integer.valueOf(durationSeconds)));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //on track put on this position and continue playing
                    int progress = seekBar.getProgress();
                    // Seeks only when prepared, but playback is requested either way.
                    if (prepared && progress > 0) mediaPlayer.seekTo(progress);
                    else if (prepared) mediaPlayer.seekTo(0);
                    play();
                    // Cleared so the handler resumes updating the bar.
                    tracking = false;
                    scheduleProgressUpdates();
                }
            });

        }   //end pointer init

    }   //end initViews


    private void cancelProgressUpdates() {
        // Removes pending ticks; the loop stays stopped until scheduleProgressUpdates posts a new
        // one.
        handler.removeMessages(1);
    }

    private void scheduleProgressUpdates() {
        // Posts an immediate tick only when there is a view to update.
        if (progressBar != null || progressNameView != null)
            handler.sendEmptyMessage(1);
    }

    private void setProgress(int newProgress) {
        if (progressBar != null)
            progressBar.setProgress(newProgress);
    }


    //Public interface

    //Start preparing a new audio file, option to preset onOff button
    public void loadAudioFile(File newFile, boolean playEnabled) {
        // Sets the switch before loading, so the prepared file plays at once only when playEnabled
        // is true.
        setPlayerEnabled(playEnabled);
        audioFile = newFile;
        loadFile(false);
    }


    /**
     * Keeps the current position, unlike stop.
     */
    public synchronized void pause() {

        if (playing) {
            playing = false;
            ViewUtils.applySelected(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                mediaPlayer.pause();
                cancelProgressUpdates();
            }
        }

    }   //end pause

    /**
     * Rewinds the player and bar to 0 even when not playing; loadFile relies on this before
     * preparing.
     */
    public synchronized void stop() {

        if (playing) {
            playing = false;
            ViewUtils.applySelected(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                cancelProgressUpdates();
                mediaPlayer.pause();
            }
        }

        if (mediaPlayer != null) mediaPlayer.seekTo(0);
        setProgress(0);

    }  //end stop

    /**
     * Marks the state as playing and selects the button even before preparation, but starts the
     * player and updates only when prepared.
     */
    public synchronized void play() {

        if (!playing) {
            playing = true;

            ViewUtils.applySelected(playPauseButton, true);
            if (mediaPlayer != null && prepared) {
                mediaPlayer.start();
                scheduleProgressUpdates();
            }
        }

    }   //end play


    /**
     * After this a later load builds a new player with new listeners; with no player it does
     * nothing.
     */
    public synchronized void release() {

        if (mediaPlayer != null) {
            stop();
            mediaPlayer.reset();

            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }   //end release

    //saves the playback state and releases the player
    public synchronized void suspend() {

        resumeAfterRelease = playing;
        // The position is kept only when switched on; otherwise 0, so resume does not seek.
        if (mediaPlayer != null && enabled) savedPosition = mediaPlayer.getCurrentPosition();
        else savedPosition = 0;
        release();
    }   //end suspend

    //reloads the file restoring the saved playback state
    public synchronized void resume() {
        // After suspend the player is null, so loadFile creates a new one whose listener captures
        // resuming as true.
        if (audioFile != null) loadFile(true);
    }

    public synchronized void setAudioFile(File newFile) {
        // Like loadAudioFile with playEnabled false: the file is prepared but does not start.
        setPlayerEnabled(false);
        audioFile = newFile;
        loadFile(false);
    }

    /**
     * Updates only the flag and control states; it neither starts nor stops playback.
     */
    public void setPlayerEnabled(boolean playerState) {

        enabled = playerState;
        //set button selected attribute
        ViewUtils.applySelected(onOffButton, playerState);
        ViewUtils.applyEnabled(rewindButton, playerState);
        ViewUtils.applyEnabled(playPauseButton, playerState);
        ViewUtils.applyEnabled(progressBar, playerState);

    }

}
