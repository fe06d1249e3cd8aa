// Stand-in for the monitoring server's topology: a managed object (a device) and its properties.
package com.adventnet.nms.topodb;

import java.util.Properties;

public class ManagedObject {

    private String name;
    private String ownerName;
    private boolean statusPollEnabled;
    private String classname;
    private String type;
    private Properties properties = new Properties();
    private long moID;
    private String webNMS;
    private int status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setStatusPollEnabled(boolean statusPollEnabled) {
        this.statusPollEnabled = statusPollEnabled;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setMoID(long moID) {
        this.moID = moID;
    }

    public void setWebNMS(String webNMS) {
        this.webNMS = webNMS;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
