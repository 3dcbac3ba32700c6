/*
 * Edits the live environment of this process through reflection, so that later System.getenv()
 * reads see removals and additions. Both public methods reach the same backing map through
 * getModifiableEnvironment. deleteEnvVars logs and swallows failures, while envUpdate passes them
 * to its caller.
 */
package com.valsanor.github.scanner.utils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Changes this process's environment, as System.getenv() and the processes it starts see it, by
 * reaching the map behind System.getenv()'s read-only view (needs --add-opens
 * java.base/java.util=ALL-UNNAMED on JDK 17).
 */
public class EnvironmentVariables {

    public static void deleteEnvVars(Collection<String> names, Logger logger) {
        try {
            Map<String, String> env = getModifiableEnvironment();
            for (String name : names) {
                // Map.remove returns null for an absent name, so only variables that were present
                // get logged, and absent names are skipped silently.
                if (env.remove(name) != null) {
                    logger.debug("Removed the environment variable {}", name);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            logger.error("Failed to remove the environment variables {}: {}", names, e.getMessage());
        }
    }

    public static void envUpdate(String name, String value) throws ReflectiveOperationException {
        getModifiableEnvironment().put(name, value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getModifiableEnvironment() throws ReflectiveOperationException {
        Map<String, String> env = System.getenv();
        // This reads the private field named m of the unmodifiable-map wrapper that getenv
        // returns. If the runtime's class differs, this throws NoSuchFieldException. Without the
        // module opening, setAccessible throws InaccessibleObjectException, which is a
        // RuntimeException.
        Field field = env.getClass().getDeclaredField("m");
        field.setAccessible(true);
        return (Map<String, String>) field.get(env);
    }
}
