/*
 * Deprecated class that holds only a log tag and has no behaviour.
 */
package com.brarano.cabin.sync;

@Deprecated
public class TimeTogetherDataRetriever {

    private static final String TAG = TimeTogetherDataRetriever.class.getSimpleName();
}
