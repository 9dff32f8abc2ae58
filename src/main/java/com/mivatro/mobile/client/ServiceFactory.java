/*
 * Creates a RestApiService bound to an auth token, failing with CRest or I/O errors.
 */
package com.mivatro.mobile.client;

import java.io.IOException;

import org.codegist.crest.CRestException;

public interface ServiceFactory {
    public RestApiService createService(String authToken) throws CRestException, IOException;
}
