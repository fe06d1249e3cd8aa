// Stand-in for the central server's communication API; used only on an MSP probe, which this server never is.
package com.me.opmanager.extranet.remote.communication.fw;

public class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    /** No central server: no probe ID. */
    public long getProbeID() {
        return -1L;
    }
}
