package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (Play services is served by no registry): the type of
 * Plus.API that GoogleApiClient.Builder.addApi takes.
 */
public final class Api {
}
