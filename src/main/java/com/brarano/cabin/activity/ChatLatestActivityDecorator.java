/*
 * Renders one chat message into a latest-activity card and plays its voice clip when there is one.
 * doDecorate reads screen and resource sizes, picks the action string that getActivityAction later
 * returns, then fills the photo, audio, map, sticker or text views according to the comment type.
 * Voice playback runs through onPlay, which either prepares a fresh MediaPlayer or tears it down;
 * onPrepared starts playback and a ProgressHandler that polls updateProgress every 100 ms. The
 * player, handler and audio view are shared fields that stopPlaying and onMovedToScrapHeap clear,
 * and the player callbacks check them for null before use.
 */
package com.brarano.cabin.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarano.api.v1.model.Avatar;
import com.brarano.api.v1.model.CircusUser;
import com.brarano.api.v1.model.LocationBasedContent;
import com.brarano.api.v1.model.impl.AudioCommentMetadata;
import com.brarano.api.v1.model.impl.AvatarMetadata;
import com.brarano.api.v1.model.impl.ChatMessageMetadata;
import com.brarano.api.v1.model.impl.PhotoMetadata;
import com.brarano.api.v1.model.impl.SendLocationMetadata;
import com.brarano.cabin.CircusApplication;
import com.brarano.cabin.R;
import com.brarano.cabin.chat.ChatDisplayUtils;
import com.brarano.cabin.chat.LatestActivityChatReplyBar;
import com.brarano.cabin.emoticons.AvatarImageLoadingListener;
import com.brarano.cabin.location.SendLocationClickListener;
import com.brarano.cabin.models.impl.StickerMetadata;
import com.brarano.cabin.photos.FullScreenImageClickListener;
import com.brarano.cabin.utils.ImageUtils;
import com.brarano.cabin.utils.LocationUtils;
import com.brarano.cabin.views.AudioPlaybackView;
import com.brarano.utils.BuildUtils;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ChatLatestActivityDecorator extends AbstractLatestActivityDecorator<ChatMessageMetadata>
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
  /**
   * Zoom level passed to the static map request for shared locations.
   */
  public static final int  SEND_LOCATION_ZOOM = 18;
  private static final String TAG = ChatLatestActivityDecorator.class.getSimpleName();
  /**
   * Text messages shorter than this many characters are shown at mShortChatMessageTextSize instead
   * of the layout's default size.
   */
  protected static final int SHORT_CHAT_MESSAGE_THRESHOLD = 40;
  static final int FADE_OUT_DURATION = 500;
  /**
   * Milliseconds for the audio view's widening animation; the shrink after playback uses the
   * longer value below.
   */
  protected static final int AUDIO_VIEW_ANIMATION_DURATION = 500;
  protected static final int AUDIO_VIEW_ANIMATION_SHRINK_DURATION = 750;
  /**
   * Interval between ProgressHandler polls of the player position.
   */
  private static final long PROGRESS_DELAY = 100; // milliseconds
  protected int mAvatarDiameter;
  protected AudioPlaybackView mAudioView;
  protected TextView mActivityType;
  /**
   * Inset on every side of the map image; it is subtracted twice from each map dimension when the
   * map URL is built.
   */
  protected int mSendLocationMapPadding;
  protected Drawable mEmoticonDrawable;
  /**
   * Width a photo may take: screen width minus the side padding on both sides, filled in by
   * doDecorate.
   */
  protected int mMaxPhotoWidth;
  protected int mMaxPhotoHeight;
  /**
   * Width the audio view shrinks back to after playback completes.
   */
  protected int mInitialAudioWidth;
  protected int mShortChatMessageTextSize;
  /**
   * Track length in ms as reported by the prepared player.
   */
  protected int mDuration;
  /**
   * Current player, or null when nothing is prepared or playing; prepareToPlay replaces and
   * releases it, and stopPlaying releases it.
   */
  protected MediaPlayer mPlayer;
  protected ProgressHandler mProgressHandler;
  /**
   * Media location of the message; its string form serves as both the photo URL and the audio data
   * source.
   */
  protected Uri mMediaDescriptor;
  /**
   * String resource chosen per comment type in doDecorate and returned by getActivityAction.
   */
  protected int mActionRes;
  protected LatestActivityChatReplyBar mReplyBar;

  public ChatLatestActivityDecorator(Tracker aTracker) {
    super(aTracker);
  }

  /**
   * Must run before getActivityAction is used, since mActionRes and every size field are set only
   * here. Builds the card body from views found in the inherited activityView.
   */
  @Override
  protected void doDecorate(FragmentActivity context, ChatMessageMetadata data) {
    DisplayMetrics dm = new DisplayMetrics();
    context.getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Example: a 1080 px wide screen with 16 px side padding gives 1080 - 32 = 1048 px.
    mMaxPhotoWidth = dm.widthPixels
        - 2
        * context.getResources().getDimensionPixelSize(R.dimen.latest_activity_side_padding);
    mMaxPhotoHeight = context.getResources().getDimensionPixelSize(
        R.dimen.latest_activity_max_photo_height);
    mSendLocationMapPadding = context.getResources().getDimensionPixelSize(
        R.dimen.send_location_chat_map_padding);
    mAvatarDiameter = context.getResources().getDimensionPixelSize(
        R.dimen.avatar_latest_activity_diameter);
    // Fallback image for emoticon messages with no usable sticker or avatar data.
    mEmoticonDrawable = context.getResources().getDrawable(R.drawable.love_tap);
    mInitialAudioWidth = activityView.getContext().getResources()
        .getDimensionPixelSize(R.dimen.chats_initial_audio_view_width);
    mShortChatMessageTextSize = activityView.getContext().getResources()
        .getDimensionPixelSize(R.dimen.latest_activity_short_chat_message_text_size);
    mMediaDescriptor = data.getMediaDescriptor();

    // This first switch only picks the action label; the second switch below fills the views.
    switch (data.getCommentType()) {
      case PHOTO: {
        mActionRes = R.string.latest_activity_action_photo;
        break;
      }
      case VOICE: {
        mActionRes = R.string.latest_activity_action_audio;
        break;
      }
      case SEND_LOCATION: {
        mActionRes = R.string.latest_activity_action_location;
        break;
      }
      default: {
        mActionRes = R.string.latest_activity_action_comment;
      }
    }

    // May be null; every later use of author either falls back to an empty nickname or skips that
    // text.
    CircusUser author = populateAuthorAndTime(context, data.getAuthorId(), data.getCreatedAt());
    mActivityType = (TextView) activityView.findViewById(R.id.latest_activity_activity_type);
    View photoHolder = activityView.findViewById(R.id.photo_holder);
    ImageView photo = (ImageView) activityView.findViewById(R.id.photo);
    TextView text = (TextView) activityView.findViewById(R.id.chat_text);


    // Private chats replace the subtitle with a fixed title shown in red.
    if (data.isFromPrivateChat()) {
      TextView subTitle = (TextView) activityView.findViewById(R.id.sub_title);
      subTitle.setText(context.getString(R.string.title_activity_private_chat));
      subTitle.setTextColor(context.getResources().getColor(R.color.red));
    }
    // Built anew on every decorate; updateParentCardId later retargets it without rebuilding.
    mReplyBar = new LatestActivityChatReplyBar(context, activityView, mAnalyticsTracker, data.getParentCardId());

    LocationBasedContent.AdditionalMetadata metadataObj = null;
    switch (data.getCommentType()) {
      case PHOTO: {
        // Without a descriptor the photo views keep their layout state and only the action text is
        // set.
        if (mMediaDescriptor != null) {
          photoHolder.setBackgroundColor(Color.TRANSPARENT);
          loadImage(activityView.findViewById(R.id.image_loading_progress), photoHolder, photo,
              mMediaDescriptor.toString());
          metadataObj = data.getAdditionalMetadata();
          // Sizing from the metadata sets the view's final height before the bitmap arrives.
          if (metadataObj instanceof PhotoMetadata) {
            PhotoMetadata photoData = (PhotoMetadata) metadataObj;
            resizeImageView(photo, photoData.getWidth(), photoData.getHeight());
          }
          // The URI goes into the view tag, set together with the full-screen click listener.
          photo.setTag(mMediaDescriptor);
          photo.setOnClickListener(new FullScreenImageClickListener());
          text.setVisibility(View.GONE);
        }
        mActivityType.setText(context.getString(R.string.latest_activity_post_photo,
            author == null ? "" : author.getNickname()));
        break;
      }
      case VOICE: {
        photoHolder.setVisibility(View.GONE);
        // The audio view is inflated from a stub only for voice messages, so it exists only in
        // voice cards.
        ViewStub stub = (ViewStub) activityView.findViewById(R.id.comment_audio_ref);
        stub.inflate();
        mAudioView = (AudioPlaybackView) activityView.findViewById(R.id.comment_audio);
        // Start and stop events from the view are routed to onPlay, which prepares or releases the
        // player.
        mAudioView.setOnAudioListener(new AudioPlaybackView.OnAudioListener() {
          @Override
          public void onStop(AudioPlaybackView playbackView) {
            if (mMediaDescriptor != null) {
              onPlay(mMediaDescriptor.toString(), false);
            }
          }

          @Override
          public void onStart(AudioPlaybackView playbackView) {
            if (mMediaDescriptor != null) {
              onPlay(mMediaDescriptor.toString(), true);
            }
          }
        });

        mAudioView.setOnClickListener(new View.OnClickListener() {
          @SuppressLint("NewApi")
          public void onClick(View v) {
            // Where ValueAnimator is available the view widens smoothly to the card width minus
            // both side paddings and forwards the click only once the animation ends; otherwise
            // the width jumps and the click is forwarded at once.
            if (BuildUtils.isHoneycombMR1OrGreater()) {
              final ValueAnimator va = ValueAnimator.ofInt(
                  mAudioView.getLayoutParams().width,
                  (int) (activityView.getWidth() - 2 * activityView.getResources().getDimension(
                      R.dimen.latest_activity_side_padding))).setDuration(AUDIO_VIEW_ANIMATION_DURATION);
              va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                  mAudioView.onClick(mAudioView);
                }
              });
              va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                  // Each frame writes the animated width back through setLayoutParams so the view
                  // is laid out again.
                  int width = (Integer) valueAnimator.getAnimatedValue();
                  ViewGroup.LayoutParams layoutParams = mAudioView.getLayoutParams();
                  layoutParams.width = width;
                  mAudioView.setLayoutParams(layoutParams);
                }
              });
              va.start();
            } else {
              mAudioView.getLayoutParams().width = (int) (activityView.getWidth() - 2 * activityView
                  .getResources().getDimension(R.dimen.latest_activity_side_padding));
              mAudioView.invalidate();
              mAudioView.onClick(mAudioView);
            }

          }
        });

        metadataObj = data.getAdditionalMetadata();
        // The metadata length is only an initial value; onPrepared overwrites it with the player's
        // own duration. Without metadata the view shows 0.
        if (metadataObj instanceof AudioCommentMetadata) {
          AudioCommentMetadata audioData = (AudioCommentMetadata) metadataObj;
          mAudioView.setDuration((int) audioData.getLength());
        } else {
          Log.i(TAG, "Duration of audio comment is unknown");
          mAudioView.setDuration(0);
        }
        mActivityType.setText(context.getString(R.string.latest_activity_post_audio,
            author == null ? "" : author.getNickname()));
        break;
      }
      case SEND_LOCATION: {
        metadataObj = data.getAdditionalMetadata();
        // Both early breaks leave the map unloaded; the second one runs after the location text
        // has already been set.
        if (!(metadataObj instanceof SendLocationMetadata)) {
          Log.w(TAG, "Incorrect metadata for send location comment type.");
          break;
        }
        SendLocationMetadata sendLocationData = (SendLocationMetadata) metadataObj;
        if (author != null) {
          text.setVisibility(View.VISIBLE);
          text.setText(ChatDisplayUtils.getSendLocationText(context, author.getNickname(),
              sendLocationData));
        }
        if (!LocationUtils.isValidLatLong(data.getLatitude(),
            data.getLongitude())) {
          Log.w(TAG, "Send location comment does not have a valid lat/lng");
          break;
        }
        // The map is sized to fit inside the padding; e.g. 1048 x 600 bounds with 8 px padding
        // request a 1032 x 584 image at zoom 18.
        String mapUri = LocationUtils.getStaticMapsUri(
            context,
            data.getLatitude(),
            data.getLongitude(),
            mMaxPhotoWidth - 2 * mSendLocationMapPadding,
            mMaxPhotoHeight - 2 * mSendLocationMapPadding,
            SEND_LOCATION_ZOOM);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setPadding(mSendLocationMapPadding, mSendLocationMapPadding,
            mSendLocationMapPadding, mSendLocationMapPadding);
        photo.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        loadImage(activityView.findViewById(R.id.image_loading_progress), photoHolder, photo,
            mapUri);
        // Coordinates go into the view tag alongside the send-location click listener.
        photo.setTag(new SendLocationClickListener.SendLocationMapData(data.getLatitude(), data
            .getLongitude()));
        photo.setOnClickListener(new SendLocationClickListener("latest_activity"));
        if (author != null) {
          mActivityType.setText(context.getString(R.string.latest_activity_post_location,
              author.getNickname()));
        }
        break;
      }
      case EMOTICON: {
        metadataObj = data.getAdditionalMetadata();
        text.setVisibility(View.GONE);
        View emoticonPhotoHolder = activityView.findViewById(R.id.emoticon_photo_holder);
        ImageView emoticonPhoto = (ImageView) activityView.findViewById(R.id.emoticon_photo);
        View progress = activityView.findViewById(R.id.emoticon_image_loading_progress);
        if (metadataObj instanceof StickerMetadata) {
          StickerMetadata emoticon = (StickerMetadata) metadataObj;
          // Known stickers use a bundled large icon, shown only for a positive id; unsupported
          // stickers use their download URL, and with no URL the love tap drawable.
          if (emoticon.getEmoticon() != StickerMetadata.Sticker.UnsupportedSticker) {
            int drawableId = emoticon.getEmoticon().getLargeIconId();
            if (drawableId > 0) {
              setImage(progress, emoticonPhotoHolder, emoticonPhoto,
                  context.getResources().getDrawable(drawableId));
            }
          } else if (!TextUtils.isEmpty(emoticon.getDownloadUrl())) {
            loadImage(progress, emoticonPhotoHolder, emoticonPhoto, emoticon.getDownloadUrl()
                .toString());
          } else {
            setImage(progress, emoticonPhotoHolder, emoticonPhoto, mEmoticonDrawable);
          }
        } else if (metadataObj instanceof AvatarMetadata) {
          final AvatarMetadata avatar = (AvatarMetadata) metadataObj;
          // Avatars sit on a circle background inset by padding. Passing a listener makes
          // loadImage go through the loader even on a memory cache hit.
          int padding = (int) (emoticonPhoto.getResources().getDimension(R.dimen.latest_activity_avatar_padding));
          emoticonPhoto.setBackgroundResource(R.drawable.emoticon_circle_backgrond);
          emoticonPhoto.setPadding(padding,padding,padding,padding);
          if (avatar.getAvatar().getMedia() != null) {
            loadImage(progress, emoticonPhotoHolder, emoticonPhoto, avatar.getAvatar().getMedia().toString(),
                    new AvatarImageLoadingListener(context));
          }
          // The name label is shown only when the avatar type is known.
          if (avatar.getAvatar().getType() != Avatar.AvatarType.Unknown) {
            TextView emoText = (TextView)emoticonPhotoHolder.findViewById(R.id.emoticon_text);
            emoText.setVisibility(View.VISIBLE);
            emoText.setText(context.getString(avatar.getAvatar().getType().getNameId()));
          }
        } else  {
          setImage(progress, emoticonPhotoHolder, emoticonPhoto, mEmoticonDrawable);
        }
        // Every emoticon variant is forced into a square of the avatar diameter.
        emoticonPhoto.getLayoutParams().width = mAvatarDiameter;
        emoticonPhoto.getLayoutParams().height = mAvatarDiameter;
        // Removes any click listener left on the holder.
        emoticonPhotoHolder.setOnClickListener(null);
        mActivityType.setText(context.getString(R.string.latest_activity_post_sticker,
            author == null ? "" : author.getNickname()));
        break;
      }
      // Unknown types are logged and then fall through into the TEXT case, so they render as plain
      // text.
      default: {
        Log.w(TAG, "Unsupported comment type: " + data.getCommentType());
      }
      case TEXT: {
        photoHolder.setVisibility(View.GONE);
        text.setVisibility(View.VISIBLE);
        String chatMessage = data.getText();
        text.setText(chatMessage);
        // Lifts any line limit so the whole message shows.
        text.setMaxLines(Integer.MAX_VALUE);

        // Empty or null text keeps the default size; e.g. a 12-character message gets the short
        // size, while a 40-character one does not.
        if (!TextUtils.isEmpty(chatMessage) && chatMessage.length() < SHORT_CHAT_MESSAGE_THRESHOLD) {
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mShortChatMessageTextSize);
        }
        mActivityType.setText(context.getString(R.string.latest_activity_post_chat,
            author == null ? "" : author.getNickname()));
        break;
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.latest_activity_chat;
  }

  /**
   * Shows a drawable at once without the image loader, hides the spinner and reveals the holder.
   */
  protected void setImage(View progress, View holder, ImageView photo, Drawable drawable) {
    photo.setImageDrawable(drawable);
    progress.setVisibility(View.GONE);
    holder.setVisibility(View.VISIBLE);
  }

  /**
   * Plain load with no extra listener, so a memory cache hit is shown synchronously.
   */
  protected void loadImage(View progress, View holder, ImageView photo, String uri) {
    loadImage(progress, holder, photo, uri, null);
  }

  /**
   * Looks up the loader's memory cache under a key built from the URI and the view's target size.
   * A hit is set directly. A miss, a recycled bitmap or any extra listener sends the request
   * through the loader with a fade-in, hiding the photo and showing progress until it finishes. On
   * failure the spinner hides but the photo stays hidden. The holder is shown in every case.
   */
  protected void loadImage(final View progress, final View holder, final ImageView photo, String uri, final ImageLoadingListener imageLoadingListener) {
    final ImageSize imageSize = ImageUtils.getImageSizeScaleTo(photo);
    final String memoryCacheKey = MemoryCacheUtil.generateKey(uri, imageSize);
    Bitmap bitmap = mImageLoader.getMemoryCache().get(memoryCacheKey);
    if (bitmap == null
        || bitmap.isRecycled()
        || imageLoadingListener != null) {
      progress.setVisibility(View.VISIBLE);
      photo.setVisibility(View.GONE);
      mImageLoader.displayImage(uri, photo, CircusApplication.getDefaultDisplayOptionsBuilder()
          .displayer(new FadeInBitmapDisplayer(progress.getContext().getResources()
              .getInteger(android.R.integer.config_shortAnimTime))).build(),
          new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
              super.onLoadingComplete(imageUri, view, loadedBitmap);
              // A null bitmap leaves the photo hidden even though the spinner goes away.
              if (loadedBitmap != null) {
                photo.setVisibility(View.VISIBLE);
              }
              progress.setVisibility(View.GONE);
              if (imageLoadingListener != null) {
                imageLoadingListener.onLoadingComplete(imageUri, view, loadedBitmap);
              }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
              super.onLoadingFailed(imageUri, view, failReason);
              progress.setVisibility(View.GONE);
            }
          });
    } else {
      photo.setImageBitmap(bitmap);
      progress.setVisibility(View.GONE);
    }
    holder.setVisibility(View.VISIBLE);
  }

  /**
   * Width is always set to mMaxPhotoWidth and height scales by mMaxPhotoWidth / width, capped at
   * mMaxPhotoHeight; nothing changes when height is 0 or negative. Example: max 1048 x 600 and an
   * image of 2096 x 1000 give 1000 * 0.5 = 500. A width of 0 makes the float division infinite,
   * the int cast turns that into Integer.MAX_VALUE, and the cap reduces it to mMaxPhotoHeight.
   */
  @SuppressLint("NewApi")
  protected void resizeImageView(ImageView photo, int width, int height) {
    ViewGroup.LayoutParams photoParams = photo.getLayoutParams();
    if (height > 0) {
      photoParams.width = mMaxPhotoWidth;
      int secondDimension =
          mMaxPhotoWidth < width ? (int) (height * ((float) mMaxPhotoWidth / width))
              : (int) ((float) height * mMaxPhotoWidth / width);
      photoParams.height = Math.min(secondDimension, mMaxPhotoHeight);
      // setBottom applies the new height to the current frame before the next layout pass.
      if (BuildUtils.isPostGingerbread()) {
        photo.setBottom(photo.getTop() + photoParams.height);
      }
    }
  }

  public void setMediaDescriptor(Uri mediaDescriptor) {
    mMediaDescriptor = mediaDescriptor;
  }

  public Uri getMediaDescriptor() {
    return mMediaDescriptor;
  }

  /**
   * Does nothing until doDecorate has built the reply bar.
   */
  public void updateParentCardId(String parentCardId) {
    if (mReplyBar != null) {
      mReplyBar.updateCardId(parentCardId);
    }
  }

  private void onPlay(String filePath, boolean start) {
    if (start) {
      prepareToPlay(filePath);
    } else {
      stopPlaying();
    }
  }

  /**
   * Releases any earlier player first, so each decorator holds at most one. Preparation is
   * asynchronous and finishes in onPrepared; IO or state errors are only logged, which leaves
   * mPlayer set but unprepared.
   */
  private void prepareToPlay(String filePath) {
    if (mPlayer != null) {
      mPlayer.release();
    }
    mPlayer = new MediaPlayer();
    try {
      mPlayer.setDataSource(filePath);
      mPlayer.setOnPreparedListener(this);
      mPlayer.setOnCompletionListener(this);
      mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
          Log.v(TAG, "onBufferingUpdate: " + percent);
          if (mAudioView != null) {
            mAudioView.setBufferingProgress(percent);
          }
        }
      });

      mPlayer.prepareAsync();
    } catch (IOException e) {
      Log.e(TAG, "prepare() failed : ", e);
    } catch (IllegalStateException e) {
      Log.e(TAG, "prepare() failed : ", e);
    }
  }

  /**
   * The duration from the player replaces the metadata value. Any earlier progress handler is
   * stopped before a new one is created, so a single polling loop runs, and the first message
   * starts it.
   */
  @Override
  public void onPrepared(MediaPlayer mp) {
    Log.v(TAG, "Prepared, starting playback: " + mAudioView);
    mDuration = mp.getDuration();
    if (mAudioView != null) {
      mAudioView.setDuration(mDuration);
    }

    if (mProgressHandler != null) {
      mProgressHandler.removeMessages(0);
      mProgressHandler = null;
    }
    mProgressHandler = new ProgressHandler(this);
    try {
      mp.start();
      mProgressHandler.sendEmptyMessage(0);
    } catch (IllegalStateException e) {
      Log.e(TAG, "prepare() failed : ", e);
    }
  }

  /**
   * Shrinks the audio view back to mInitialAudioWidth after a start delay taken from the view,
   * then releases the player right away; the animation runs on by itself.
   */
  @Override
  @SuppressLint("NewApi")
  public void onCompletion(MediaPlayer mp) {
    Log.v(TAG, "onCompletion");
    // The audio view may already have been recycled while playback was running
    if (mAudioView != null) {
      if (BuildUtils.isHoneycombMR1OrGreater()) {
        ValueAnimator va = ValueAnimator.ofInt(mAudioView.getLayoutParams().width,
            mInitialAudioWidth).setDuration(AUDIO_VIEW_ANIMATION_SHRINK_DURATION);
        va.setStartDelay(mAudioView.getTransitionDuration(3));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          public void onAnimationUpdate(ValueAnimator valueAnimator) {
            int width = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = mAudioView.getLayoutParams();
            layoutParams.width = width;
            mAudioView.setLayoutParams(layoutParams);
          }
        });
        va.start();
      } else {
        mAudioView.getLayoutParams().width = mInitialAudioWidth;
        mAudioView.invalidate();
      }
    }
    stopPlaying();
  }

  /**
   * Works when nothing is playing. Removing message 0 ends the polling loop, and the view is told
   * to stop last.
   */
  private void stopPlaying() {
    if (mPlayer != null) {
      mPlayer.release();
    }
    mPlayer = null;
    if (mProgressHandler != null) {
      mProgressHandler.removeMessages(0);
      mProgressHandler = null;
    }
    if (mAudioView != null) {
      mAudioView.onStopPlaying();
    }
  }

  /**
   * Percent played; the long casts keep position * 100 from overflowing. Example: 30000 ms of
   * 120000 ms gives 25. A duration of 0 throws ArithmeticException, which is caught and logged
   * like any other error here.
   */
  private void updateProgress() {
    try {
      if (mPlayer != null && mAudioView != null && mPlayer.isPlaying()) {
        int progress =
            (int) (((long) mPlayer.getCurrentPosition()) * 100 / ((long) mPlayer.getDuration()));
        mAudioView.setProgress(progress);
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception: ", e);
    }
  }

  /**
   * Polling loop: each message updates progress and then reschedules itself after PROGRESS_DELAY.
   * The weak reference lets the decorator be collected while messages are queued, and once it is
   * gone the loop stops rescheduling.
   */
  private static class ProgressHandler extends Handler {
    WeakReference<ChatLatestActivityDecorator> mDecoratorReference;

    public ProgressHandler(ChatLatestActivityDecorator audio) {
      mDecoratorReference = new WeakReference<ChatLatestActivityDecorator>(audio);
    }

    @Override
    public void handleMessage(Message msg) {
      ChatLatestActivityDecorator audio = mDecoratorReference.get();
      if (audio != null) {
        audio.updateProgress();
        sendEmptyMessageDelayed(0, PROGRESS_DELAY);
      }
    }
  }

  /**
   * Called when a card view is recycled. The audio view is stopped and dropped only when the
   * recycled view holds this decorator's own audio view, so the player callbacks stop updating it.
   */
  @Override
  public void onMovedToScrapHeap(View view) {
    AudioPlaybackView audioView = (AudioPlaybackView) view.findViewById(R.id.comment_audio);
    if (audioView != null && mAudioView != null && mAudioView == audioView) {
      mAudioView.onStopPlaying();
      mAudioView = null;
    }
  }

  @Override
  protected int getFromStringId() {
    return R.string.latest_activity_chat_from_chat;
  }

  /**
   * Holds a meaningful value only after doDecorate has set it.
   */
  @Override
  protected int getActivityAction() {
    return mActionRes;
  }
}
