/*
 * Exposes the TOML data format module's version as a constant that version() hands back.
 */
package com.fasterxml.jackson.dataformat.toml;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    /**
     * Parsed once when the class initializes, so every version() call returns the same instance.
     */
    public final static Version VERSION = VersionUtil.parseVersion(
"2.18.8", "com.fasterxml.jackson.dataformat", "jackson-dataformat-toml");

    @Override
    public Version version() {
        return VERSION;
    }
}
