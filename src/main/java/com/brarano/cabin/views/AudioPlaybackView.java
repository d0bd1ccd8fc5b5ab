/*
 * A compact play/pause control with a progress bar and a time label, inflated from a layout
 * resource. Clicks toggle between playing and stopped, and the progress bar's visibility stands
 * for that state. onStartPlaying shows the bar and the pause icon, while onStopPlaying hides the
 * bar and shows the total duration; the OnAudioListener is told only after the view has changed.
 * The owner supplies duration, progress and buffering values. setDuration should come before
 * setProgress, because elapsed time is computed from the stored duration.
 */
package com.brarano.cabin.views;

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
import com.brarano.utils.BuildUtils;

public class AudioPlaybackView extends LinearLayout implements View.OnClickListener {
  public static final String TAG = AudioPlaybackView.class.getSimpleName();

  private ProgressBar mProgressBar;
  private TextView mProgressText;
  private ImageView mPlayPauseImage;
  private int mDuration;
  private OnAudioListener mListener;
  private LayoutTransition mTransition;

  public interface OnAudioListener {
    void onStart(AudioPlaybackView self);

    void onStop(AudioPlaybackView self);
  }

  public AudioPlaybackView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    init(attrs, defStyle);
  }

  public AudioPlaybackView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  public AudioPlaybackView(Context context) {
    super(context);
    init(null, 0);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void init(AttributeSet attrs, int defStyle) {
    inflate(getContext(), R.layout.audio_playback_view, this);
    mProgressBar = (ProgressBar) findViewById(R.id.progress);
    mProgressText = (TextView) findViewById(R.id.time_remaining);
    mPlayPauseImage = (ImageView) findViewById(R.id.play_pause_button);

    setBackgroundResource(R.drawable.audio_playback_view_background_default);
    setGravity(Gravity.CENTER);
    setOnClickListener(this);
    setOrientation(HORIZONTAL);

    int padding = (int) getResources().getDimension(R.dimen.audio_playback_view_padding);
    setPadding(padding, padding, padding, padding);
    
    // The view sets its own height to a fixed dimension and keeps itself at least that wide and
    // tall, so a narrow content row still yields a square control.
    int size = (int) getResources().getDimension(R.dimen.audio_playback_view_size);
    LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, size);
    setLayoutParams(lp);
    setMinimumWidth(size);
    setMinimumHeight(size);
    
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wi = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    wi.getDefaultDisplay().getMetrics(metrics);
    // The progress bar is resized to a third of the screen width, for example 360 px on a 1080 px
    // wide display.
    lp = new LayoutParams(mProgressBar.getLayoutParams());
    lp.width = metrics.widthPixels / 3;
    mProgressBar.setLayoutParams(lp);
    
    // LayoutTransition exists only from API 11; below that mTransition stays null and
    // getTransitionDuration returns 0.
    if (Build.VERSION.SDK_INT >= 11) {
      mTransition = new LayoutTransition();
      enableAnimation(true);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void enableAnimation(boolean enable) {
    // This has no effect unless BuildUtils reports a release newer than Gingerbread.
    if (BuildUtils.isPostGingerbread()) {
      if (enable)
        setLayoutTransition(mTransition);
      else
        setLayoutTransition(null);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public long getTransitionDuration(int transition) {
    if (mTransition != null) {
      return mTransition.getDuration(transition);
    }
    return 0;
  }

  public void setOnAudioListener(OnAudioListener listener) {
    mListener = listener;
  }

  public void removeAudioListener() {
    mListener = null;
  }

  public void setBufferingProgress(int progress) {
    mProgressBar.setSecondaryProgress(progress);
  }

  /**
   * Progress is treated as a percentage (0 to 100) of the duration in milliseconds; 50 of a
   * 60000 ms clip shows 0:30.
   */
  public void setProgress(int progress) {
    mProgressBar.setProgress(progress);
    // For a 90000 ms clip at progress 25 this gives ceil(22.5) = 23 seconds.
    mProgressText.setText(DateUtils.formatElapsedTime((int) Math.ceil((mDuration * progress / 100000f))));
  }

  public void onStartPlaying() {
    mProgressBar.setVisibility(View.VISIBLE);
    mProgressText.setVisibility(View.VISIBLE);
    mPlayPauseImage.setImageResource(R.drawable.pause_btn);
    mProgressBar.setProgress(0);
  }

  public void onStopPlaying() {
    mProgressBar.setProgress(0);
    mProgressBar.setVisibility(View.GONE);
    // With a known duration the label stays visible and shows the total length rounded up to whole
    // seconds, so 61500 ms shows 62 seconds.
    if (mDuration == 0)
      mProgressText.setVisibility(View.GONE);
    mPlayPauseImage.setImageResource(R.drawable.play_btn);
    mProgressText.setText(DateUtils.formatElapsedTime((int) Math.ceil(mDuration / 1000f)));
  }

  public void setDuration(int duration) {
    mDuration = duration;
    // Durations under one second only update the stored value; the label is neither shown nor
    // rewritten.
    if (mProgressText != null && duration >= 1000) {
      mProgressText.setVisibility(View.VISIBLE);
      mProgressText.setText(DateUtils.formatElapsedTime((int) Math.ceil(mDuration / 1000f)));
    }
  }

  @Override
  public void onClick(View v) {
    // A GONE progress bar means playback is stopped, so this click starts it. Animation is
    // re-enabled first so that showing the bar can use the layout transition.
    if (mProgressBar.getVisibility() == View.GONE) {
      enableAnimation(true);
      onStartPlaying();
      if (mListener != null)
        mListener.onStart(this); 
    } else {
      onStopPlaying();
      if (mListener != null)
        mListener.onStop(this); 
    }
  }
}
