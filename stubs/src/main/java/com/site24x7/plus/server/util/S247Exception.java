// Stand-in for the agent-registration framework's error: answered with its error code.
package com.site24x7.plus.server.util;

import com.site24x7.plus.server.util.enums.S247ErrorCodes;

public class S247Exception extends Exception {

    private final S247ErrorCodes errorCode;

    public S247Exception(S247ErrorCodes errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public S247ErrorCodes getErrorCode() {
        return errorCode;
    }
}
