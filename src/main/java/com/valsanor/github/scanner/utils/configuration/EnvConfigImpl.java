package com.valsanor.github.scanner.utils.configuration;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Settings from the process environment, read once at construction: a variable's name gives the
 * key in lower case with '_' read as '.', e.g. SCM_SCANNER_WSS_URL gives scm.scanner.wss.url.
 */
public class EnvConfigImpl implements Config {
    /**
     * Keys whose values are credentials; their variables are removed from the environment once read.
     */
    private static final Set<String> CREDENTIALS_KEYS = Set.of(
            "scm.scanner.wss.access.key",
            "proxy.password",
            "aws.s3.access.key",
            "aws.s3.access.secret",
            "reachability.aws.s3.access.key",
            "reachability.aws.s3.secret.key",
            "github.scanner.key.vault.application.password",
            "bolt.op.secret.key",
            "scm.scanner.agent.config.secret.key",
            "ws.host.rules.private.key",
            "ws.host.rules.passphrase");

    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public EnvConfigImpl() {
        // This is a snapshot, so variables removed later stay readable here. Names that map to the
        // same key, such as A_B and a_b, collide, and whichever comes later in iteration order
        // wins.
        System.getenv().forEach((name, value) -> properties.put(toKey(name), value));
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Names of the environment variables that hold credentials.
     */
    public static Collection<String> getCredentialsEnvVars() {
        // Names pass through the same mapping as the properties, so the lower-case
        // scm_scanner_wss_access_key also counts.
        return System.getenv().keySet().stream()
                .filter(name -> CREDENTIALS_KEYS.contains(toKey(name)))
                .collect(Collectors.toList());
    }

    private static String toKey(String envVarName) {
        return envVarName.replace('_', '.').toLowerCase();
    }
}
