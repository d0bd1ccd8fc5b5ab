/*
 * A tap-to-play control that inflates a layout holding a progress bar, a time label and a
 * play/pause image, and styles itself as a fixed-height horizontal pill. A click flips between
 * playing and stopped, judged only by whether the progress bar is GONE, and notifies the optional
 * OnAudioListener. Callers feed in the duration in milliseconds, plus progress and buffering
 * values. The view turns these into elapsed or total time text. On Honeycomb and later, a
 * LayoutTransition animates the visibility changes.
 */
package com.lanrodex.circus.views;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.lanrodex.circus.utils.BuildUtils;

public class AudioPlaybackView extends LinearLayout implements View.OnClickListener {

    public static final String TAG = AudioPlaybackView.class.getSimpleName();

    private ProgressBar mProgressBar;

    private ImageView mPlayPauseImage;

    private TextView mProgressText;

    private LayoutTransition mTransition;

    /**
     * Optional. When it is null, clicks still toggle the view's own state.
     */
    private OnAudioListener mListener;

    /**
     * Duration in milliseconds, 0 until setDuration is called. A value of 0 hides the time label
     * on stop.
     */
    private int mDuration;

    public interface OnAudioListener {
        public void onStart(AudioPlaybackView view);

        public void onStop(AudioPlaybackView view);
    }

    public AudioPlaybackView(Context context) {
        super(context);
        init(null, 0);
    }

    public AudioPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AudioPlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(attrs, defStyle);
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    private void init(AttributeSet attrs, int defStyle) {
        // Inflates into this view, so the findViewById calls below search the inflated children.
        inflate(getContext(), R.layout.audio_playback_view, this);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mProgressText = (TextView) findViewById(R.id.time_remaining);
        mPlayPauseImage = (ImageView) findViewById(R.id.play_pause_button);

        setBackgroundResource(R.drawable.audio_playback_view_background_default);
        setGravity(Gravity.CENTER);
        setOnClickListener(this);
        setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) getResources().getDimension(R.dimen.audio_playback_view_padding);
        setPadding(padding, padding, padding, padding);
        int size = (int) getResources().getDimension(R.dimen.audio_playback_view_size);
        // Height is fixed to the size dimension and width wraps content. The minimum width keeps
        // the view at least square.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
        setLayoutParams(params);
        setMinimumWidth(size);
        setMinimumHeight(size);
        
        // Change the width of the progress bar to be 1/3 of device width
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Copies the progress bar's inflated params and replaces only the width. For a 1080 px
        // wide display, the width is 360 px.
        params = new LayoutParams(mProgressBar.getLayoutParams());
        params.width = metrics.widthPixels / 3;
        mProgressBar.setLayoutParams(params);
        
        // The transition exists only on Honeycomb and later, and it is attached right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTransition = new LayoutTransition();
            enableAnimation(true);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    public void enableAnimation(boolean enable) {
        if (BuildUtils.isPostGingerbread()) {
            if (enable) {
                setLayoutTransition(mTransition);
            } else {
                setLayoutTransition(null);
            }
        }
    }

    public void setOnAudioListener(OnAudioListener listener) {
        mListener = listener;
    }

    public void removeAudioListener() {
        mListener = null;
    }

    public void setBufferingProgress(int buffer) {
        // Secondary progress draws the buffered portion behind the playback progress.
        mProgressBar.setSecondaryProgress(buffer);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        // The formula treats progress as a percentage of mDuration in milliseconds and rounds up
        // to whole seconds. For 30000 ms at 50, ceil(15.0) = 15, shown as 00:15.
        int time = (int) Math.ceil(mDuration * progress / 100000.0f);
        mProgressText.setText(DateUtils.formatElapsedTime(time));
    }

    public void onStartPlaying() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);
        mPlayPauseImage.setImageResource(R.drawable.pause_btn);
    }

    public void onStopPlaying() {
        // Resetting to 0 and hiding the bar marks the view as stopped for the next click.
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);
        if (mDuration == 0) {
            mProgressText.setVisibility(View.GONE);
        }
        mPlayPauseImage.setImageResource(R.drawable.play_btn);
        // Shows the total length rounded up to seconds. For 1500 ms, ceil(1.5) = 2, shown as
        // 00:02.
        mProgressText.setText(DateUtils.formatElapsedTime((int) Math.ceil(((float) mDuration) / 1000.0f)));
    }

    public void setDuration(int duration) {
        mDuration = duration;
        // Durations under one second are stored but do not show the label or change its text.
        if (mProgressText != null && duration >= 1000) {
            mProgressText.setVisibility(View.VISIBLE);

            mProgressText.setText(DateUtils.formatElapsedTime((int) Math.ceil(((float) mDuration) / 1000.0f)));
        }
    }

    @Override
    public void onClick(View v) {
        // A GONE progress bar means stopped. The click starts playback, turns animation back on
        // and reports onStart. Otherwise it stops and reports onStop.
        if (mProgressBar.getVisibility() == View.GONE) {
            enableAnimation(true);
            onStartPlaying();
            if (mListener != null) {
                mListener.onStart(this);
            }
        } else {
            onStopPlaying();
            if (mListener != null) {
                mListener.onStop(this);
            }
        }
    }
}
