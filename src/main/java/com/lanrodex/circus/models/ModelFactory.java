/*
 * Creates model objects for cards, comments, tasks, invitees, groups, locations and notable
 * locations. It also parses metadata strings and builds a Task from a database Cursor. Callers
 * share one instance through INSTANCE.
 */
package com.lanrodex.circus.models;

import android.content.Context;
import android.database.Cursor;

import com.lanrodex.circus.models.impl.ModelFactoryImpl;

import java.util.Date;

/**
 * Singleton for creating Cards, Comments, Tasks and other model objects.
 *
 */
public interface ModelFactory {
    /**
     * Interface fields are implicitly static and final, so this ModelFactoryImpl is built once,
     * when ModelFactory is initialized.
     */
    static final ModelFactory INSTANCE = new ModelFactoryImpl();

    Card createCard(String textContent, CircusUser author, MediaType mediaType);

    CardComment createComment(String parentCardId, String commentText, CircusUser author, MediaType mediaType);

    Task createTask(String parentCardId, String textContent, CircusUser author);

    Invitee createInvitee(String name, String email);

    Group createGroup(String name);

    Location createLocation(double latitude, double longitude, Date timestamp);

    /**
     * This overload also records the provider that produced the point; the other overload leaves
     * the provider to the implementation.
     */
    Location createLocation(double latitude, double longitude, Date timestamp, Location.CircusLocationProvider provider);

    NotableLocation createNotableLocation(CircusUser creator, String name, Location location);

    /**
     * Construct an instance of AdditionalMetadata based on the placeTypeData string.
     */
    LocationBasedContent.AdditionalMetadata parseMetadata(String placeTypeData);

    Task constructTaskFromCursor(Context context, Cursor data);
}
