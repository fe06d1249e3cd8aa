// Stand-in for the monitoring server's graph constants.
package com.adventnet.me.opmanager.server.util;

public class GraphConstants {

    public static final String TIMEINTERVAL = "TIMEINTERVAL";
}
