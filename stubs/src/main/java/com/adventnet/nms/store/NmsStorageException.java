// Stand-in for the monitoring server's storage error: a topology object could not be stored.
package com.adventnet.nms.store;

public class NmsStorageException extends Exception {

    public NmsStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
