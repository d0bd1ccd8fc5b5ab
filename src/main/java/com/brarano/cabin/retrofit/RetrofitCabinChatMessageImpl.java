/*
 * Adapts a server comment into the local chat-message model by copying its fields into the
 * inherited members.
 */
package com.brarano.cabin.retrofit;

import android.net.Uri;
import android.text.TextUtils;

import com.brarano.api.BaseRoutes;
import com.brarano.api.v1.model.ModelFactory;
import com.brarano.api.v2.model.impl.CabinChatMessageImpl;

@Deprecated
public class RetrofitCabinChatMessageImpl extends CabinChatMessageImpl {

  public RetrofitCabinChatMessageImpl(ServerComment comment) {
    mId = comment.id;
    mCreatedAt = comment.createdAt.getTime();
    mUpdatedAt = comment.updatedAt.getTime();
    // Group and chat ids come from setLocalValues on the comment, and without that call they are
    // null here.
    mGroupId = comment.getGroupId();
    mText = comment.title;
    mAuthorId = comment.uid;
    // An empty or null URI means no media, and a missing location stores NO_LOCATION_VALUE in both
    // coordinates.
    mMediaDescriptor = TextUtils.isEmpty(comment.mediaUri) ? null : Uri.parse(comment.mediaUri);
    mType = comment.mediaType;
    mLatitude = comment.location != null ? comment.location.lat : BaseRoutes.NO_LOCATION_VALUE;
    mLongitude = comment.location != null ? comment.location.lon : BaseRoutes.NO_LOCATION_VALUE;
    mMetadata = comment.additionalMetadata != null ? ModelFactory.INSTANCE.parseMetadata(comment.additionalMetadata) : null;
    mChatId = comment.getChatId();
    mViewedDate = 0;
  }

}
