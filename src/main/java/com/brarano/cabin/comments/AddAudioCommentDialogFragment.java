/*
 * Records one microphone clip into a single cache file, lets the user play it back, and passes the
 * file path and duration to the host activity. Button clicks in onClick lead to
 * startRecording/stopRecording or prepareToPlay/stopPlaying. These swap between two button layouts
 * and set mState. A background task prepares the recorder, and recording starts back on the main
 * thread. While recording or playing, DurationHandler reposts itself every DELAY ms to refresh the
 * elapsed time and the level meter, reading mState, mRecorder and mPlayer. onActivityCreated sets
 * the file path both paths use, and onPause releases the media objects.
 */
package com.brarano.cabin.comments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarano.cabin.R;
import com.brarano.cabin.utils.AnalyticsHelper;
import com.brarano.cabin.views.AudioLevelView;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AddAudioCommentDialogFragment extends AbstractAddCommentDialogFragment implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener {

    public static final String TAG = AddAudioCommentDialogFragment.class.getSimpleName();
    /** UI stuff */
    private Button mRecordButton = null;
    private Button mStopButton = null;
    private Button mDoneButton = null;
    private Button mPreviewButton = null;

    private Button mStartOverButton = null;
    private TextView mProgressText = null;

    private AudioLevelView mAudioLevelView;
    /** Media stuff */
    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;
    /**
     * Static, so every instance of this fragment shares one path; each onActivityCreated
     * overwrites it, and each new recording overwrites the same file.
     */
    private static String mFileName = null;
    /**
     * Milliseconds, refreshed only on timer ticks while recording, so it can trail the real length
     * by up to DELAY; this is the value Done reports.
     */
    protected long mRecordingDuration;

    public static final String AUDIO_FILE_NAME = "audio_recording.m4a";
    public static final String AUDIO_FILE_EXTENSION = ".m4a";
    private long mRecordingStartTime = 0;
    private DurationHandler mDurationHandler;
    private OnSubmitAudioCommentListener mListener;
    /**
     * Scales getMaxAmplitude into a percentage for the level view: an amplitude of 16384 gives
     * 16384 * 100 / 32768 = 50.
     */
    private static final int MAX_AUDIO_VALUE = 32768;

    /**
     * Tracking state.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PLAYING = 2;
    /**
     * Becomes STATE_RECORDING only once the recorder has actually started in onPostExecute, so a
     * Stop press while the recorder is still preparing hits the IDLE branch and only logs.
     */
    private int mState = STATE_IDLE;
    private static final long DELAY = 100;

    /**
     * The card id is stored under "CardId", which the Done button reads back.
     */
    public static AddAudioCommentDialogFragment newInstance(final String cardId) {
        AddAudioCommentDialogFragment frag = new AddAudioCommentDialogFragment();
        Bundle args = new Bundle();
        args.putString("CardId", cardId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnSubmitAudioCommentListener so we can send events to the host
            mListener = (OnSubmitAudioCommentListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Activity must implement OnAudioRecordListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, before any button can be pressed, because every start and stop path posts
        // or removes its messages.
        mDurationHandler = new DurationHandler(this);
        if (getActivity() == null) {
            Log.d(TAG, "Activity is now gone?");
        } else {
            // Prefers the external cache directory and falls back to the internal one, giving for
            // example <cacheDir>/audio_recording.m4a.
            if (getActivity().getExternalCacheDir() != null) {
                mFileName = getActivity().getExternalCacheDir().getPath();
            } else {
                Log.w(TAG, "There is no external cache directory!");
                mFileName = getActivity().getCacheDir().getPath();
            }

            mFileName += File.separator + AUDIO_FILE_NAME;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping finalises whatever was recorded so far and resets the buttons to
        // Done/Preview/Start over.
        if (mRecorder != null) {
            stopRecording();
        }

        // The player is released without resetting mState or the timer; updateProgressAndLevel
        // checks mPlayer for null, so later ticks do not touch it.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDialogView = inflater.inflate(R.layout.fragment_record_audio_fragment_dialog, null);

        mRecordButton = (Button) mDialogView.findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(this);
        mStopButton = (Button) mDialogView.findViewById(R.id.stop_button);
        mStopButton.setOnClickListener(this);
        mPreviewButton = (Button) mDialogView.findViewById(R.id.preview_button);
        mPreviewButton.setOnClickListener(this);
        mStartOverButton = (Button) mDialogView.findViewById(R.id.start_over_button);
        mStartOverButton.setOnClickListener(this);
        mDoneButton = (Button) mDialogView.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);

        mProgressText = (TextView) mDialogView.findViewById(R.id.progress_text);

        mAudioLevelView = (AudioLevelView) mDialogView.findViewById(R.id.audio_level_view);

        applyDialogTheme();
        return mDialogView;
    }

    /**
     * Only the stop button is available while recording or playing.
     */
    private void setRecordPlaybackInterface() {
        mDoneButton.setVisibility(View.GONE);
        mRecordButton.setVisibility(View.GONE);
        mStopButton.setVisibility(View.VISIBLE);
        mPreviewButton.setVisibility(View.GONE);
        mStartOverButton.setVisibility(View.GONE);
    }

    /**
     * Shown after every stop: the clip can be sent, previewed or re-recorded.
     */
    private void setPostInterface() {
        mDoneButton.setVisibility(View.VISIBLE);
        mRecordButton.setVisibility(View.GONE);
        mStopButton.setVisibility(View.GONE);
        mPreviewButton.setVisibility(View.VISIBLE);
        mStartOverButton.setVisibility(View.VISIBLE);
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        Log.v(TAG, "onPlay: " + start);
        if (start) {
            prepareToPlay();
        } else {
            stopPlaying();
        }
    }

    /**
     * Releases any earlier player, then prepares asynchronously; playback itself starts in
     * onPrepared.
     */
    private void prepareToPlay() {
        Log.v(TAG, "prepareToPlay");
        setRecordPlaybackInterface();
        mAudioLevelView.setLevel(0);
        if (mPlayer != null) {
            mPlayer.release();
        }

        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed : ", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "prepare() failed : ", e);
        }
    }

    /**
     * mState and the timer change only after start() succeeds, so a failed start leaves the state
     * idle.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v(TAG, "Prepared, starting playback: " + mFileName);
        try {
            mp.start();
            mState = STATE_PLAYING;
            mDurationHandler.sendEmptyMessage(0);
        } catch (IllegalStateException e) {
            Log.e(TAG, "prepare() failed : ", e);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "onCompletion");
        stopPlaying();
    }

    private void stopPlaying() {
        Log.v(TAG, "stopPlaying");
        setPostInterface();
        // Removing message 0 breaks the self-reposting loop in DurationHandler.
        mDurationHandler.removeMessages(0);
        if(mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        mState = STATE_IDLE;
    }

    /**
     * Any previous recorder is released first. MediaRecorder requires the source, then the output
     * format, then the encoder in this order; otherwise it throws IllegalStateException.
     */
    private void startRecording() {
        setRecordPlaybackInterface();
        if(mRecorder != null) {
            mRecorder.release();
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // Prepare the recorder on a background thread; recording starts when it is done.
        new PrepareRecorderTask().execute();
    }

    /**
     * Also reached from onPause and from a failed start; it tolerates a null recorder.
     */
    private void stopRecording() {
        setPostInterface();
        mDurationHandler.removeMessages(0);
        if (mRecorder != null) {
            try {
                // stop() throws if the recorder never started, for example when prepare failed or
                // when stop comes within moments of start. The exception is logged, and the
                // recorder is released anyway.
                mRecorder.stop();
            } catch (RuntimeException re) {
                Log.w(TAG, "Could not stop recording.", re);
            }
            mRecorder.release();
        }
        mRecorder = null;
        mState = STATE_IDLE;
    }

    /**
     * Clicking either record button, stop button, playback button, start over button, or done button.
     */
    @Override
    public void onClick(View v) {
        // Every button but Done calls into the record or play helpers; each one also logs an
        // analytics event.
        switch (v.getId()) {
            /** Record button: start recording. */
            case R.id.record_button:
                onRecord(true);
                FlurryAgent.logEvent("ChatDialog_RecordAudio");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "record_audio_dialog", "button_pressed", "record_button", null);
                break;
            /** Toggles between stop recording and stop playback */
            case R.id.stop_button:
                // One Stop button serves both modes, so mState decides whether it ends recording
                // or playback.
                switch (mState) {
                    case STATE_IDLE:
                        Log.e(TAG, "ERROR: clicked stop button while in idle state");
                        break;
                    case STATE_RECORDING:
                        onRecord(false);
                        break;
                    case STATE_PLAYING:
                        onPlay(false);
                        break;
                }
                FlurryAgent.logEvent("ChatDialog_StopAudio");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "record_audio_dialog", "button_pressed", "stop_button", null);
                break;
            /** Preview button: enter player mode and start playback. */
            case R.id.preview_button:
                onPlay(true);
                FlurryAgent.logEvent("ChatDialog_PreviewAudio");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "record_audio_dialog", "button_pressed", "preview_button", null);
                break;
            /** Start over button: re-enter recorder mode and start recording again. */
            case R.id.start_over_button:
                // Start over takes the same path as Record, so the new clip overwrites the earlier
                // file.
                onRecord(true);
                FlurryAgent.logEvent("ChatDialog_StartOverAudio");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "record_audio_dialog", "button_pressed", "start_over_button", null);
                break;
            /** Done button: call callback and dismiss the dialog. */
            case R.id.done_button:
                // Hands over the shared file path and the last measured duration in ms.
                mListener.onSubmitAudioComment(getArguments().getString("CardId"), mFileName, mRecordingDuration);
                dismiss();
                FlurryAgent.logEvent("ChatDialog_PostAudio");
                AnalyticsHelper.sendEvent(mAnalyticsTracker, "record_audio_dialog", "button_pressed", "done_button", null);
                break;
        }
    }

    /**
     * While recording, a time of 65,400 ms gives 65,400 / 1000 = 65 s, shown as "01:05". The level
     * meter moves only while recording; during playback it stays at the 0 set in prepareToPlay.
     * When idle the text reads "00:00".
     */
    private void updateProgressAndLevel() {
        int time = 0;
        if (mState == STATE_PLAYING && mPlayer != null) {
            time = mPlayer.getCurrentPosition();
        } else if (mState == STATE_RECORDING) {
            time = (int) (System.currentTimeMillis() - mRecordingStartTime);
            mRecordingDuration = time;
            if(mRecorder != null) {
                int amp = mRecorder.getMaxAmplitude();
                mAudioLevelView.setLevel(amp * 100 / MAX_AUDIO_VALUE);
            }
        }
        mProgressText.setText(DateUtils.formatElapsedTime(time / 1000));
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. One sendEmptyMessage(0)
     * starts a loop that reposts every DELAY ms until removeMessages(0) or until the fragment is
     * collected.
     */
    private static class DurationHandler extends Handler {
        WeakReference<AddAudioCommentDialogFragment> mFragRef;

        public DurationHandler(AddAudioCommentDialogFragment frag) {
            mFragRef = new WeakReference<AddAudioCommentDialogFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            AddAudioCommentDialogFragment frag = mFragRef.get();
            if (frag != null) {
                frag.updateProgressAndLevel();
                sendEmptyMessageDelayed(0, DELAY);
            }
        }
    }

    /**
     * Prepares the recorder off the main thread, then starts recording.
     */
    private class PrepareRecorderTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs prepare() on a worker thread. Failures are logged, and the recorder stays
         * unprepared.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                mRecorder.prepare();
                success = true;
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException preparing recorder: ", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException preparing recorder: ", e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // mRecorder is null if stopRecording (for example from onPause) ran while the recorder
            // was preparing; in that case nothing is started.
            if (mRecorder == null) {
                return;
            }

            // Runs whether or not prepare succeeded. After a failure, start() throws
            // IllegalStateException, which is caught; the recorder is then released.
            try {
                mRecorder.start();
                mState = STATE_RECORDING;
                mRecordingStartTime = System.currentTimeMillis();
                // Start up our timer.
                mDurationHandler.sendEmptyMessage(0);
            } catch (IllegalStateException ise) {
                Log.w(TAG, "Could not start recording", ise);
                stopRecording();
                // Nothing was recorded, so only Start over is offered, not Preview or Done.
                mPreviewButton.setVisibility(View.GONE);
                mDoneButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The interface that a host activity must implement to allow us to send events.
     */
    public interface OnSubmitAudioCommentListener {
        /**
         * duration is in milliseconds, and fileName is the shared cache file path.
         */
        public void onSubmitAudioComment(String cardId, String fileName, long duration);
    }
}
