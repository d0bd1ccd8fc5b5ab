/*
 * Fetches a page of cards in the background and reports progress to a CardListFragment.
 * onPreExecute calls the fragment's onPreFetch, doInBackground checks connectivity and runs a
 * CardsSynchronizer fetch of 20 entries after the given card id, and onPostExecute either shows a
 * no-network toast or passes the status to onPostFetch.
 */
package com.lanrodex.circus.cards;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brarano.cabin.R;
import com.lanrodex.circus.sync.CardsSynchronizer;
import com.lanrodex.circus.sync.SynchronizeFetch;
import com.lanrodex.circus.sync.Synchronizer;
import com.lanrodex.circus.utils.NetworkUtils;

import java.lang.ref.WeakReference;

public class FetchTask extends AsyncTask<Void, Void, Synchronizer.SynchronizationStatus> {
  private static final String TAG = FetchTask.class.getSimpleName();
  /**
   * Weak references let the activity and fragment be collected while the task runs; each callback
   * re-reads them and skips its work when they are gone.
   */
  protected WeakReference<Context> mActivityRef;
  protected WeakReference<CardListFragment> mFragmentRef;
  protected String mLastCardId;
  /**
   * Written in doInBackground and read in onPostExecute; AsyncTask runs the latter after the
   * former completes.
   */
  protected boolean mHasNetwork;

  public FetchTask(Context activity, CardListFragment fragment, String lastCardId) {
    mActivityRef = new WeakReference<Context>(activity);
    mFragmentRef = new WeakReference<CardListFragment>(fragment);
    mLastCardId = lastCardId;
  }

  @Override
  protected Synchronizer.SynchronizationStatus doInBackground(Void... params) {
    Context context = mActivityRef.get();
    if (context == null) {
      // With no context left, the fetch is skipped and null becomes the result.
      return null;
    }

    mHasNetwork = NetworkUtils.hasNetworkConnection(context);

    SynchronizeFetch req = new SynchronizeFetch()
        .afterCardId(mLastCardId)
        .entries(20);
    return new CardsSynchronizer(context).synchronize(req);
  }

  @Override
  protected void onPostExecute(Synchronizer.SynchronizationStatus result) {
    super.onPostExecute(result);
    CardListFragment fragment = mFragmentRef.get();
    if (fragment != null) {
      if (!mHasNetwork) {
        // No network connection: only show an error toast.
        Toast.makeText(fragment.getActivity(), R.string.fetch_error_no_network, Toast.LENGTH_SHORT).show();
      } else {
        // Reached only with a network, so the flag passed here is always true.
        fragment.onPostFetch(result, mHasNetwork);
      }
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    CardListFragment fragment = mFragmentRef.get();
    if (fragment != null) {
      fragment.onPreFetch();
    }
  }
}
