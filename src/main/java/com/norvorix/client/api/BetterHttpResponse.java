/*
 * The status code and body text of an HTTP request that has finished.
 */
package com.norvorix.client.api;

import java.io.IOException;

public interface BetterHttpResponse {

    int getStatusCode();

    String getResponseBodyAsString() throws IOException;
}
