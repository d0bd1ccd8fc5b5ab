/*
 * Declares another subclass of NoopUsersProvider that adds no members and inherits everything
 * unchanged.
 */
package com.lanrodex.circus.models.provider;

public class NoopLocationProvider extends NoopUsersProvider {}
