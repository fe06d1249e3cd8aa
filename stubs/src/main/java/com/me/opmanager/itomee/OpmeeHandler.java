// Stand-in for the central server's customer list; used only on an MSP probe, which this server never is.
package com.me.opmanager.itomee;

import java.util.List;

public class OpmeeHandler {

    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return INSTANCE;
    }

    public List<String> getAllCustomerIDs() {
        return List.of("DefaultCustomer");
    }
}
