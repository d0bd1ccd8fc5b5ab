/*
 * Provider class with no body; all of its behaviour comes from NoopUsersProvider.
 */
package com.brarano.cabin.models.provider;

public class NoopLocationProvider extends NoopUsersProvider {

}
