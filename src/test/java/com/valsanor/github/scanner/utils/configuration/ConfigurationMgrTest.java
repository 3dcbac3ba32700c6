/*
 * Checks how the configuration manager orders its value sources and parses numbers, and how
 * credential environment variables are removed. The first test seeds two environment variables,
 * loads key=value arguments, reads values back through the string and integer getters, and then
 * deletes the variables it set. The second test sets a proxy password variable, deletes every name
 * in the credential list, and expects the variable to be gone.
 */
package com.valsanor.github.scanner.utils.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valsanor.github.scanner.utils.EnvironmentVariables;
import com.valsanor.github.scanner.utils.SCSLogContext;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ConfigurationMgrTest {
    private final SCSLogContext ctx = new SCSLogContext();

    @Test
    void argumentsOverrideTheEnvironmentAndBadNumbersGiveTheDefault() throws ReflectiveOperationException {
        // The environment name is the key upper-cased with underscores for dots. It is set here so
        // that the argument for the same key has a value to override.
        EnvironmentVariables.envUpdate("SCM_SCANNER_WSS_URL", "http://env");
        EnvironmentVariables.envUpdate("SCM_SCANNER_DEQUEUE_TIMES", "4");
        // Arguments are key=value strings. Two of them carry a negative number and a non-number,
        // to exercise the fallback to the default.
        ConfigurationMgr.loadConfiguration(new String[]{"scm.scanner.wss.url=http://arg", "bolt.op.secret.key=s",
                "scm.sast.timeout=-5", "llm.scan.timeout=abc"});
        assertEquals("http://arg", ConfigurationMgr.getString("scm.scanner.wss.url"));
        // The lookup uses a capital K and still finds the value given in lower case, so key
        // matching ignores case here.
        assertEquals("s", ConfigurationMgr.getString("bolt.op.secret.Key"));
        assertEquals("d", ConfigurationMgr.getString("absent.key", "d"));
        // No argument sets this key, so the value 4 can only come from the environment variable,
        // not from the default 3.
        assertEquals(4, ConfigurationMgr.getInt("scm.scanner.dequeue.times", 3, true, ctx, "dequeue times"));
        // With the flag set to true, -5 is rejected and the default 240 comes back. The unparsable
        // abc on the next line also falls back, to 600.
        assertEquals(240, ConfigurationMgr.getInt("scm.sast.timeout", 240, true, ctx, "sast timeout"));
        assertEquals(600, ConfigurationMgr.getInt("llm.scan.timeout", 600, true, ctx, "llm timeout"));
        assertEquals(30, ConfigurationMgr.getInt("scm.scanner.wss.clone.timeout", 30, true, ctx, "clone timeout"));
        // Removes the seeded variables so that later tests see the environment without them.
        EnvironmentVariables.deleteEnvVars(List.of("SCM_SCANNER_WSS_URL", "SCM_SCANNER_DEQUEUE_TIMES"), LoggerFactory.getLogger(getClass()));
    }

    @Test
    void credentialVariablesAreFoundAndRemoved() throws ReflectiveOperationException {
        EnvironmentVariables.envUpdate("PROXY_PASSWORD", "p");
        // PROXY_PASSWORD must be in the credential list, or it would survive this delete.
        EnvironmentVariables.deleteEnvVars(EnvConfigImpl.getCredentialsEnvVars(), LoggerFactory.getLogger(getClass()));
        assertNull(System.getenv("PROXY_PASSWORD"));
    }
}
