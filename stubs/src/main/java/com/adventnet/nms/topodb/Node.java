// Stand-in for the monitoring server's topology: a node with its SNMP settings (the defaults of a new node).
package com.adventnet.nms.topodb;

public class Node extends TopoObject {

    private int snmpport = 161;
    private String community = "public";
    private String version = "v1";

    public int getSnmpport() {
        return snmpport;
    }

    public String getCommunity() {
        return community;
    }

    public String getVersion() {
        return version;
    }
}
