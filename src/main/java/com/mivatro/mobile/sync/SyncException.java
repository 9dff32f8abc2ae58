/*
 * A checked I/O exception carrying only a message, thrown when a sync step fails.
 */
package com.mivatro.mobile.sync;

import java.io.IOException;

public class SyncException extends IOException {
    private static final long serialVersionUID = 1L;

    public SyncException(String message) {
        super(message);
    }
}
