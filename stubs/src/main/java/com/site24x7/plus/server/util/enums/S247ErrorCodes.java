// Stand-in for the agent-registration framework's error codes.
package com.site24x7.plus.server.util.enums;

public enum S247ErrorCodes {

    INVALID_PARAM(1001),
    INVALID_USER(1002),
    INVALID_AGENT_VERSION(1003);

    private final int code;

    S247ErrorCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
