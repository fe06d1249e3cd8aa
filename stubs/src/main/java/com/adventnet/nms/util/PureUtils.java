// Stand-in for the monitoring server's path utilities: the server home, from the system property server.home.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

    /** The server home with a trailing separator; the working directory when server.home is not set. */
    public static String rootDir = new File(System.getProperty("server.home", ".")).getAbsoluteFile().toPath().normalize() + File.separator;
}
