/*
 * Fluent HTTP request: set expected statuses and a retry count, then send it or unwrap the Apache
 * request.
 */
package com.norvorix.client.api;

import java.net.ConnectException;

import org.apache.http.client.methods.HttpUriRequest;

public interface BetterHttpRequest {

    String getRequestUrl();

    BetterHttpRequest expecting(Integer... httpStatuses);

    BetterHttpRequest retries(int maxRetries);

    BetterHttpResponse send() throws ConnectException;

    HttpUriRequest unwrap();
}
