// Stand-in for the monitoring server's graph definitions: reads graphs.properties ("name=interval in seconds,policy name").
package com.adventnet.me.opmanager.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class CustomGraphInfoParser {

    private static final CustomGraphInfoParser INSTANCE = new CustomGraphInfoParser();
    private final Properties graphs = new Properties();

    private CustomGraphInfoParser() {
        try (InputStream in = CustomGraphInfoParser.class.getResourceAsStream("/graphs.properties")) {
            graphs.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CustomGraphInfoParser getInstance() {
        return INSTANCE;
    }

    /** The graph's name, TIMEINTERVAL (seconds) and policyName, or null for a graph not defined. */
    public Properties getSingleGraphInfo(String graphName) {
        String definition = graphs.getProperty(graphName);
        if (definition == null) {
            return null;
        }
        String[] parts = definition.split(",");
        Properties graph = new Properties();
        graph.setProperty("graphName", graphName);
        graph.setProperty(GraphConstants.TIMEINTERVAL, parts[0].trim());
        graph.setProperty("policyName", parts[1].trim());
        return graph;
    }
}
