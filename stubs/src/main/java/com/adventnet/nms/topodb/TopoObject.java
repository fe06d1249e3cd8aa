// Stand-in for the monitoring server's topology: a managed object with a network address.
package com.adventnet.nms.topodb;

public class TopoObject extends ManagedObject {

    private boolean isSNMP;
    private String ipAddress;

    public boolean getIsSNMP() {
        return isSNMP;
    }

    public void setIsSNMP(boolean isSNMP) {
        this.isSNMP = isSNMP;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
