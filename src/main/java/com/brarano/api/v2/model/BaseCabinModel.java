package com.brarano.api.v2.model;

/**
 * Root of the v2 models; every model carries an ID plus creation and update timestamps.
 */
public interface BaseCabinModel {

	/**
	 * @return An ID referencing this model
	 */
	String getId();

	/**
	 * @return Unix timestamp of when this model was created
	 */
	long getCreatedAt();

	/**
	 * @return Unix timestamp of when this model was last updated
	 */
	long getUpdatedAt();

}
