// Stand-in for the monitoring server's plug-in framework: the shared communication keys, kept in conf/plugin.properties.
package com.adventnet.me.itom.plugin;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

public class PluginFrameworkUtil {

    private static final PluginFrameworkUtil INSTANCE = new PluginFrameworkUtil();

    public static PluginFrameworkUtil getInstance() {
        return INSTANCE;
    }

    /** The communication key of the plug-in (AGENT: the key a newly installed agent presents), generated once. */
    public synchronized String getCommunicationKey(String pluginName) {
        File file = new File(PureUtils.rootDir + "conf", "plugin.properties");
        Properties settings = new Properties();
        try {
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    settings.load(in);
                }
            }
            String key = settings.getProperty(pluginName + ".communicationKey");
            if (key == null) {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                key = HexFormat.of().formatHex(random);
                settings.setProperty(pluginName + ".communicationKey", key);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    settings.store(out, "Plug-in communication keys");
                }
            }
            return key;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
