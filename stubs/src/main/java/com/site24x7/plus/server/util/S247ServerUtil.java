// Stand-in for the agent-registration framework's string utilities.
package com.site24x7.plus.server.util;

public class S247ServerUtil {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
