// Stand-in for the agent engine's configuration (org.lorlerix.config.utils), which is not in the tree.
package org.lorlerix.config.utils;

import java.util.Properties;

/**
 * The agent's configuration as the caller gives it: values are strings, or already typed (Boolean,
 * Integer, List). FSAConfigurationManager reads it into typed values.
 */
public class FSAConfigProperties extends Properties {
}
