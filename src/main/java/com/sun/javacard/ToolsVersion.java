package com.sun.javacard;

import java.io.InputStream;
import java.util.Properties;

/**
 * Name, version and banner shared by the command-line tools. The version is the one the build
 * writes into version.properties.
 */
public class ToolsVersion {

    public static String getProductName() {
        return "Off-card CAP and export file verifier";
    }

    /**
     * Returns the build's version cut to the given number of dot-separated parts, so 2 turns
     * "1.0.3" into "1.0".
     */
    public static String getVersion(final int parts) {
        String version = "unknown";
        try (InputStream in = ToolsVersion.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                final Properties p = new Properties();
                p.load(in);
                version = p.getProperty("version", version);
            }
        } catch (final java.io.IOException e) {
            // keep "unknown"
        }
        // A version with no dots comes back whole, as "unknown" does; parts of 0 or 1 give only
        // the first part.
        final String[] split = version.split("\\.");
        final StringBuilder b = new StringBuilder(split[0]);
        for (int i = 1; i < parts && i < split.length; i++) {
            b.append('.').append(split[i]);
        }
        return b.toString();
    }

    public static String getCopyrightBanner() {
        return "Copyright (c) the authors of this verifier. All rights reserved.";
    }
}
