// Stand-in for the data transfer to the central server; used only on an MSP probe: the data is logged, not sent.
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.persistence.DataObject;

import java.util.logging.Logger;

public class ITOMEEDataTransfer {

    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();

    public static ITOMEEDataTransfer getInstance() {
        return INSTANCE;
    }

    public void sendData(DataObject data, int dataType, int operation, int priority) {
        Logger.getLogger("itomee").info("No central server: data " + dataType + " operation " + operation + " not sent, rows: " + data.getRows().size());
    }
}
