/*
 * Marker type with no methods; Avatar implements it.
 */
package com.brarano.api.v1.model;

public interface ExtensibleEmoticon {
}
