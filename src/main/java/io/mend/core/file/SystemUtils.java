/*
 * Provides OS detection, cached canonical paths and process-stream helpers. Canonical paths are
 * computed once per File in a process-wide Guava cache and always carry forward slashes, so
 * isSameFile and isIdenticalCanonicalPath compare normalized strings. mkLastDirAndExeOrNull maps
 * the os.name/os.arch properties to a platform directory plus executable name.
 * logAsynchronouslyAndCloseStream drains a stream, such as a child process's output, on its own
 * thread.
 */
package io.mend.core.file;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SystemUtils {

    public static final Consumer<String> NOOP_LINE_CONSUMER = line -> {};

    /**
     * Singleton cache, and the builder sets no size or expiry, so entries stay for the life of the
     * process. Keys are File objects, so "x/../y" and "y" are separate entries that resolve to the
     * same string.
     */
    static class CanonicalPathCache {
        private static final CanonicalPathCache INSTANCE = new CanonicalPathCache();
        Cache<File, String> canonicalPathCache = CacheBuilder.newBuilder().build();
        public String getCanonicalPath(File file) {
            try {
                return canonicalPathCache.get(file, () -> cacheCompute(file));
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }
        private static String cacheCompute(File file) {
            try {
                // Backslashes become slashes so that Windows paths compare equal to paths built
                // elsewhere with '/'.
                return file.getCanonicalPath().replace("\\","/");
            } catch (IOException e) {
                // Guava does not store failed loads, so a later call for the same file tries
                // again.
                throw new RuntimeException("Couldn't get canonical path for: "+file.getPath());
            }
        }
    }

    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        // This is a case-insensitive whole-word match, so "Windows 10" matches but a name merely
        // containing "windowsx" would not.
        return osName.matches("(?im).*\\bwindows\\b.*");
    }
    /**
     * For executable "tool", returns "linux-x64/tool" on Linux amd64 and "win-x64/tool.exe" on
     * Windows amd64. It returns null with a warning when a property is missing or the pair is
     * unsupported, for example Linux on aarch64.
     */
    public static String mkLastDirAndExeOrNull(String executable) {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        if (null == osName) {
            log.warn("System property os.name not found");
            return null;
        }
        if (null == osArch) {
            log.warn("System property os.arch not found");
            return null;
        }
        log.info("System property os.name: "+osName);
        log.info("System property os.arch: "+osArch);
        String dirWithSlash = null;
        if (osName.matches("(?im).*\\blinux\\b.*")) {
            if (osArch.matches("(?im).*\\bamd64\\b.*")) {
                dirWithSlash = "linux-x64/";
            }
        } else if (isWindows()) {
            if (osArch.matches("(?im).*\\bamd64\\b.*")) {
                dirWithSlash = "win-x64/";
            }
        } else if (osName.matches("(?im).*\\bmac\\b.*")) {
            if (osArch.matches("(?im).*\\baarch64\\b.*")) {
                dirWithSlash = "osx-arm64/";
            } else if (osArch.matches("(?im).*\\bamd64\\b.*")) {
                dirWithSlash = "osx-x64/";
            } else if (osArch.matches("(?im)" + ".*\\bx86_64\\b" + ".*")) {
                dirWithSlash = "osx-x64/";
            }
        }
        if (null == dirWithSlash) {
            log.warn("Unsupported combination of system properties os.name/os.arch: "+osName+"/"+osArch);
            return null;
        }
        return dirWithSlash + mkExeSimpleName(executable);
    }

    private static String mkExeSimpleName(String executable) {
        // The ".exe" suffix depends on the running OS, checked separately from the directory
        // choice above.
        return executable + (isWindows() ? ".exe" : "");
    }

    public static String getCanonicalPath(Path path) {
    	return getCanonicalPath(path.toFile()).replace("\\", "/");
    }

    public static String getCanonicalPath(String path) {
        File file = new File(path);
        return getCanonicalPath(file).replace("\\", "/");
    }

    public static String getCanonicalPath(File file) {
        return CanonicalPathCache.INSTANCE.getCanonicalPath(file);
    }

    public static <T>  T getOsDependantValue(T windowsValue, T linuxValue){
        return isWindows() ? windowsValue : linuxValue;
    }

    /**
     * PrintWriter(File) creates or truncates the file, and println adds a line separator after the
     * content. An open failure (FileNotFoundException) is also an IOException, so it ends up
     * wrapped here too.
     */
    public static void write(String content, File file) { // TODO: move to util or FileUtils
        try (PrintWriter writer = new PrintWriter(file)) {
            writer.println(content);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't write to file", e);
        }
    }

    public static boolean isSameFile(File file1, File file2){
        // Both files are resolved through the canonical-path cache, so symbolic links and "." or
        // ".." segments don't make equal files differ.
        return getCanonicalPath(file2).equals(getCanonicalPath(file1));
    }
    public static boolean isDebugging() {
        List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String argument : arguments) {
            // Only the exact JVM argument "-Xdebug" counts, so a debugger attached via
            // -agentlib:jdwp alone is not detected.
            if ("-Xdebug".equals(argument)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIdenticalCanonicalPath(String pathA, String pathB) {
        return getCanonicalPath(pathA).equals(getCanonicalPath(pathB));
    }

    /**
     * @return the started thread, for callers that wait until the stream is read to the end
     */
    public static Thread logAsynchronouslyAndCloseStream(InputStream inputStream, String streamDescForLog, Consumer<String> lineConsumer) {
        // Reads the stream as UTF-8 lines, logging each with the description and passing it to the
        // consumer. Pass NOOP_LINE_CONSUMER to only log. The try-with-resources closes the reader,
        // and so the stream, at end of input or on error. Errors are logged, not propagated.
        Thread thread = new Thread(() -> {
            try (var br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                br.lines().forEach(line -> {
                    log.info("{}: {}", streamDescForLog, line);
                    lineConsumer.accept(line);
                });
            } catch (Exception ex) {
                log.warn("Problem while gobbling up stream {}", streamDescForLog, ex);
            }
        });
        thread.start();
        return thread;
    }
}
