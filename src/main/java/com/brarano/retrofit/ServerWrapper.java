package com.brarano.retrofit;

import java.util.List;

/**
 * The server's envelope around a list: <code>{ "data": [ ... ] }</code>.
 */
public class ServerWrapper<T> {
    /**
     * The name matches the envelope's "data" key, and renaming it breaks that match.
     */
    public List<T> data;
}
