/*
 * Wraps Android loaders so that each cursor they load is pushed into an Rx PublishSubject keyed by
 * loader ID. createAndSubscribeToCursor builds and stores a CursorLoader and its subject, then
 * starts the loader. The LoaderManager asks onCreateLoader for that stored loader and reports
 * results through onLoadFinished and onLoaderReset. Those forward the cursor to the subject if one
 * is still registered. Both sparse arrays share the same loader IDs.
 */
package com.brarano.cabin.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import rx.Observable;
import rx.subjects.PublishSubject;

public class CursorSubjectManager implements LoaderManager.LoaderCallbacks<Cursor> {
    protected SparseArray<CursorLoader> mLoaders;
    protected SparseArray<PublishSubject<Cursor>> mSubjects;

    private final Context mContext;
    private final LoaderManager mLoaderManager;

    public CursorSubjectManager(Context context, LoaderManager loaderManager) {
        mContext = context;
        mLoaderManager = loaderManager;
        mLoaders = new SparseArray<CursorLoader>();
        mSubjects = new SparseArray<PublishSubject<Cursor>>();
    }

    public Observable<Cursor> createAndSubscribeToCursor(int loaderId, Uri uri, String[] projection,
                                                         String selection, String[] selectionArgs,
                                                         String sortOrder) {
        // Each ID can be created once. A second call with the same ID throws even after
        // removeAllSubscriptions, because that leaves the loader in mLoaders.
        if (mLoaders.get(loaderId) != null) {
            throw new RuntimeException("Only one loader allowed per ID");
        }

        CursorLoader loader = new CursorLoader(mContext, uri, projection, selection, selectionArgs,
                sortOrder);
        mLoaders.put(loaderId, loader);

        final PublishSubject<Cursor> subject = PublishSubject.create();
        mSubjects.put(loaderId, subject);
        // initLoader may deliver a cached cursor at once, so the subject above must exist first.
        mLoaderManager.initLoader(loaderId, null, this);
        return subscribeToLoader(loaderId);
    }

    public Observable<Cursor> subscribeToLoader(int loaderId) {
        final PublishSubject<Cursor> subject = mSubjects.get(loaderId);
        if (subject == null) {
            throw new RuntimeException("Invalid loader ID");
        } else {
            // Being a PublishSubject, it gives subscribers only the cursors delivered after they
            // subscribe; earlier ones are not replayed.
            return subject;
        }
    }

    /**
     * Only the subject is dropped; the loader stays registered, so later load callbacks for this
     * ID will find no subject and are ignored.
     */
    public void removeAllSubscriptions(int loaderId) {
        mSubjects.remove(loaderId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return mLoaders.get(i);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final PublishSubject<Cursor> subject = mSubjects.get(loader.getId());
        if (subject != null) {
            subject.onNext(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final PublishSubject<Cursor> subject = mSubjects.get(loader.getId());
        if (subject != null) {
            // Subscribers receive a reset as a null cursor and must handle null.
            subject.onNext(null);
        }
    }

    public void restartLoader(int loaderId) {
        // Passes this as the callbacks, so onCreateLoader returns the same stored CursorLoader
        // again rather than building a new one.
        mLoaderManager.restartLoader(loaderId, null, this);
    }
}
