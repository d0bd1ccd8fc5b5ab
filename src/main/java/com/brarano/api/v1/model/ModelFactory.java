/*
 * Single shared factory, backed by ModelFactoryImpl, that creates the model objects from their
 * basic fields and turns a metadata JSON string into an AdditionalMetadata.
 */
package com.brarano.api.v1.model;

import com.brarano.api.model.Invitee;
import com.brarano.api.model.MediaType;
import com.brarano.api.v1.model.impl.AbstractAdditionalMetadata;
import com.brarano.api.v1.model.impl.ModelFactoryImpl;

import java.util.Date;

public interface ModelFactory {

	public static final ModelFactory INSTANCE = new ModelFactoryImpl();

	public abstract ChatMessage createComment(String parentCardId, String text, CircusUser author, MediaType mediaType);

	public abstract Invitee createInvitee(String email, String nickname);

	public abstract Chat createCard(String text, CircusUser author, MediaType type);

	public abstract Task createTask(String text, String parentListId, CircusUser user);

	public abstract Location createLocation(double latitude, double longitude, Date updateDate);
	/**
	 * Takes the provider of the fix explicitly, unlike the overload above.
	 */
	public abstract Location createLocation(double latitude, double longitude, Date updateDate, Location.CircusLocationProvider circusLocationProvider);
	
	public abstract NotableLocation createNotableLocation(CircusUser author, String name, Location location);

	public abstract LocationBasedContent.AdditionalMetadata parseMetadata(String metadataJsonAsString);

	/**
	 * Takes an AbstractAdditionalMetadata and returns the factory, so calls can be chained.
	 */
	public abstract ModelFactory addAdditionalMeatadataType(AbstractAdditionalMetadata metadata);

}
