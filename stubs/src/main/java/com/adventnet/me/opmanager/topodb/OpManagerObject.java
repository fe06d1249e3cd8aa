// Stand-in for the monitoring server's topology: a monitored device with its category.
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.Node;

public class OpManagerObject extends Node {

    private String encoding;
    private String category;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
