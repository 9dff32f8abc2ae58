package com.mivatro.mobile.client;

import org.codegist.crest.CRestBuilder;

/**
 * Configuration for CRest factory built in {@link DefaultServiceFactory}.
 */
public class CRestBuilderConfig {
    public static CRestBuilder configure(CRestBuilder b) {
        b.placeholder("mivatro.interface.endpoint", System.getProperty("mivatro.interface.endpoint", "https://api-server.example"));
        return b;
    }
}
