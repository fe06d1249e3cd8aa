// Stand-in for the monitoring server's device cache entry.
package com.me.opmanager.server.cache;

public class DeviceCache {

    private final String name;
    private final long moID;
    private final String ipAddress;
    private final String dnsName;
    private final String serialNumber;

    public DeviceCache(String name, long moID, String ipAddress, String dnsName, String serialNumber) {
        this.name = name;
        this.moID = moID;
        this.ipAddress = ipAddress;
        this.dnsName = dnsName;
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public long getMoID() {
        return moID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDnsName() {
        return dnsName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
