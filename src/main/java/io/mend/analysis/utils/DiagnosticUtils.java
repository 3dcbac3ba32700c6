/*
 * Writes a serializable object with Java serialization into a file in the configured diagnostic
 * directory, numbering the file names so repeated saves do not overwrite each other.
 */
package io.mend.analysis.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DiagnosticUtils {

    public static final String SEPARATOR = "__";

    /**
     * A running count per file suffix, so each suffix numbers its files from 1 on its own.
     */
    private static final Map<String, AtomicInteger> counter = new HashMap<>();

    public static <T extends Serializable> void saveSerializableInDiagnosticDir(
            T serializableToBeSaved, String fileSuffix, String name
    ) {
        var number = counter.computeIfAbsent(fileSuffix, key -> new AtomicInteger()).incrementAndGet();
        // For example, the second save with suffix sol and name run writes 2__run__sol.
        File path = new File(Path.of(Configuration.getInstance().getDiagnosticDir(),
                                     number + SEPARATOR + name + SEPARATOR + fileSuffix).toString());
        try (var outputStream = new ObjectOutputStream(new FileOutputStream(path))) {
            outputStream.writeObject(serializableToBeSaved);
        } catch (FileNotFoundException e) {
            log.error("File with path " + path + " did not found.", e);
        } catch (IOException e) {
            log.error("Failed saving solution", e);
        }
    }
}
