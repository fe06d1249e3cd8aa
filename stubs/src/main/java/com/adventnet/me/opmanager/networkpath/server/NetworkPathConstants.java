// Stand-in for the monitoring server's network path settings.
package com.adventnet.me.opmanager.networkpath.server;

public class NetworkPathConstants {

    public static final int MAX_NP_PER_AGENT = 5;
}
