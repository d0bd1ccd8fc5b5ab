package com.brarano.cabin.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

/**
 * Wraps either a VideoView or a TextureView driven by its own MediaPlayer behind one set of
 * playback calls. Views are held weakly, so calls quietly do nothing once the view is gone.
 */
public class UnifiedVideoViewInterface {
    private static final String TAG = UnifiedVideoViewInterface.class.getSimpleName();

    /**
     * If this is set to true, then you must have an OnPreparedListener set or an exception will be thrown.
     */
    protected boolean mEnableOnPreparedListenerCheck = true;

    protected WeakReference<VideoView> mVideoViewReference;
    protected WeakReference<TextureView> mTextureViewRefernece;
    protected boolean mHasSource;
    protected boolean mHasSurface;
    protected MediaPlayer mPlayer;
    protected boolean mHasOnPreparedListener;

    @SuppressLint("NewApi")
    public UnifiedVideoViewInterface(View view) {
        if (view instanceof VideoView) {
            mVideoViewReference = new WeakReference<VideoView>((VideoView) view);
            mTextureViewRefernece = null;
        } else if (view instanceof TextureView) {
            final TextureView tView = ((TextureView) view);
            mTextureViewRefernece = new WeakReference<TextureView>(tView);
            mVideoViewReference = null;

            mPlayer = new MediaPlayer();
            mHasSurface = false;
            mHasSource = false;

            // Below the SDK level checked here no surface listener is set, so the player never
            // gets a surface and prepareVideo never prepares.
            if (canUseTextureView()) {
                // Set the texture listener
                tView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    private Surface mSurface;

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning true lets the view release the surface texture; the surface
                        // made from it is released here.
                        if (mSurface != null) {
                            mPlayer.setSurface(null);
                            mSurface.release();
                            mSurface = null;
                        }
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // A surface arriving is one of the two conditions for preparing; the
                        // source may have come first or may still be pending.
                        mSurface = new Surface(surface);
                        mPlayer.setSurface(mSurface);
                        mHasSurface = true;
                        prepareVideo();
                    }
                });
            }
        }

        mHasOnPreparedListener = false;
    }

    /**
     * Prepare the video for playing on the media player
     */
    protected void prepareVideo() throws MediaPlayerNoPreparedListenerException {
        // Prepares only once both the data source and the surface exist, whichever arrives last
        // triggers it.
        if (mHasSource && mHasSurface) {

            // The listener must be set before the source and surface are ready, or with the check
            // enabled this throws, possibly from within the surface callback.
            if (!mHasOnPreparedListener) {
                Log.w(TAG, "No onPreparedListener registered for mediaplayer");
                if (mEnableOnPreparedListenerCheck) {
                    throw new MediaPlayerNoPreparedListenerException();
                }
            }

            try {
                mPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "Could not prepare video for playing.", e);
            }
        }
    }

    /**
     * Start the underlying video or media player
     *
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface start() {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                vid.start();
            }
        } else if (mPlayer != null) {
            mPlayer.start();
        }
        return this;
    }

    /**
     * Pause the video
     *
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface pause() {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                vid.pause();
            }
        } else if (mPlayer != null) {
            mPlayer.pause();
        }
        return this;
    }

    /**
     * Resume the video playing
     *
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface resume() {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                vid.resume();
            }
        } else if (mPlayer != null) {
            // The MediaPlayer has no separate resume, so starting again continues from the paused
            // position.
            mPlayer.start();
        }
        return this;
    }

    /**
     * Seek to a position of a video
     *
     * @param millis
     *            The position of the video to seek to
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface seekTo(int millis, final boolean startAfterSeek) {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                vid.seekTo(millis);
            }
        } else if (mPlayer != null) {
            // The one-shot listener removes itself so later seeks done elsewhere do not redraw or
            // restart.
            mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mp.setOnSeekCompleteListener(null);
                    // operation complete, now re-draw the seeked frame to the textureview
                    Log.d(TAG, "Updating texture");
                    updateTexture();

                    // startAfterSeek only takes effect for the MediaPlayer path; a VideoView just
                    // seeks.
                    if (startAfterSeek) {
                        try {
                            mPlayer.start();
                        } catch (Exception e) {
                            Log.e(TAG, "Could not start the video after seek.", e);
                        }
                    }
                }
            });
            mPlayer.seekTo(millis);
        }
        return this;
    }

    /**
     * See if the underlying video or media player is playing
     *
     * @return True if the underlying video or media player is playing, false otherwise
     */
    public boolean isPlaying() {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                return vid.isPlaying();
            }
        } else if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Set the video of the underlying player using a Uri
     *
     * @param context
     *            The context of the app
     * @param uri
     *            The uri to the video
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface setVideoUri(Context context, Uri uri) {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                vid.setVideoURI(uri);
            }
        } else if (mPlayer != null) {
            try {
                mPlayer.setDataSource(context, uri);
            } catch (Exception e) {
                Log.e(TAG, "Media player could not load data source:" + uri.toString(), e);
                // On failure the source flag stays false, so no prepare is attempted.
                return this;
            }

            mHasSource = true;
            prepareVideo();
        }

        return this;
    }

    /**
     * Passes the video dimensions to the underlying view if it is a {@link SizeableVideoView} or {@link SizeableTextureView}, otherwise does nothing.
     *
     * @return The unified interface object
     */
    @SuppressLint("NewApi")
    public UnifiedVideoViewInterface setVideoSize(int width, int height) {
        if (mVideoViewReference != null) {
            VideoView v = mVideoViewReference.get();
            if (v instanceof SizeableVideoView) {
                ((SizeableVideoView) v).setVideoDimension(width, height);
            }
        } else if (mTextureViewRefernece != null) {
            TextureView t = mTextureViewRefernece.get();
            if (t instanceof SizeableTextureView) {
                ((SizeableTextureView) t).setVideoDimension(width, height);
            }
        }
        return this;
    }

    /**
     * Set the OnPreparedListener for the underlying player
     *
     * @param listener
     *            The OnPreparedListener to assign to the underlying object
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                vid.setOnPreparedListener(listener);
            }
        } else if (mPlayer != null) {
            mPlayer.setOnPreparedListener(listener);
        }
        // Recorded even when the view reference was lost, so a later prepare check still passes.
        mHasOnPreparedListener = (listener != null);
        return this;
    }

    /**
     * Set the OnCompletionListener for the underlying player
     *
     * @param listener
     *            The OnCompletionListener to assign to the underlying object
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (mVideoViewReference != null) {
            VideoView vid = mVideoViewReference.get();
            if (vid != null) {
                vid.setOnCompletionListener(listener);
            }
        } else if (mPlayer != null) {
            mPlayer.setOnCompletionListener(listener);
        }
        return this;
    }

    /**
     * If the underlying view is a TextureView, updates its surface texture so the current frame is redrawn, otherwise does nothing.
     *
     * @return The unified interface object
     */
    @SuppressLint("NewApi")
    public UnifiedVideoViewInterface updateTexture() {
        // Only the TextureView path has a texture to refresh here.
        if (mVideoViewReference == null && mTextureViewRefernece != null) {
            TextureView t = mTextureViewRefernece.get();
            if (t != null) {
                if (t.getSurfaceTexture() != null) {
                    try {
                        t.getSurfaceTexture().updateTexImage();
                    } catch (IllegalStateException ise) {
                        Log.w(TAG, "Could not update surface texture for video.", ise);
                    } catch (RuntimeException re) {
                        Log.w(TAG, "Could not update surface texture for video with RT exception", re);
                    }
                }
            }
        }
        return this;
    }


    /**
     * Set if the interface should throw exceptions when you forget to add an onPreparedListener. Default is enabled.
     *
     * @param enable
     *            True to turn a check that forces callers to assign an OnPreparedListener
     *
     * @return The unified interface object
     */
    public UnifiedVideoViewInterface setEnableOnPreparedListenerCheck(boolean enable) {
        this.mEnableOnPreparedListenerCheck = enable;
        return this;
    }

    /**
     * Checks at runtime whether the SDK level is 14 or higher, which TextureView based playback needs.
     *
     * @return True if TextureView based playback can be used
     */
    public boolean canUseTextureView() {
        // TextureView exists from SDK 14 onwards.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * This exception is thrown when using MediaPlayer based playback without an OnPreparedListener set
     */
    public static class MediaPlayerNoPreparedListenerException extends RuntimeException {
        private static final long serialVersionUID = 2144945481886388357L;
    }
}
