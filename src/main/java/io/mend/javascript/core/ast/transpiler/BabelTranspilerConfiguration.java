/*
 * Holds the transpiler's directory settings in a lazily created, process-wide instance. The
 * working, cache and HTML storage directories are each derived on first read as a subfolder of the
 * temp dir, created on disk and stored, unless a setter supplied a value earlier. For that reason
 * setTempDir has to be called before any of those getters resolves a default. The synchronized
 * methods lock on the instance, while the plain accessors at the end guard tempDir, the cache dir
 * and the flag with the separate lock object.
 */
package io.mend.javascript.core.ast.transpiler;

import java.io.IOException;
import java.nio.file.Path;

public class BabelTranspilerConfiguration {
    private static final String BABEL_TRANSPILER_FOLDER = "babel_transpiler";
    private static final String TRANSPILER_CACHE_FOLDER = "transpiler_cache";
    private static final String HTML_STORAGE_FOLDER = "html_storage";

    /**
     * Monitor for the simple setters and getters at the end of the class, distinct from the
     * instance monitor that the synchronized methods use.
     */
    private final Object lock = new Object();
    private static BabelTranspilerConfiguration INSTANCE;
    private String tempDir = null;
    private String transpilerWorkingDir;
    private String transpilerCacheDir;
    /**
     * Starts as true until a caller sets it.
     */
    private Boolean createArFileOnPartialAST = true;
    private String htmlStorageDir;

    private BabelTranspilerConfiguration() {
    }

    public static synchronized BabelTranspilerConfiguration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BabelTranspilerConfiguration();
        }
        return INSTANCE;
    }

    /**
     * Since there is no default temp folder, subfolders of the temp folder will not be initialized meanwhile
     */
    public synchronized Path getTempDirAsPath() {
        // A null temp dir makes Path.of throw; a relative value resolves against the JVM's current
        // directory.
        return Path.of(getTempDir()).toAbsolutePath();
    }

    public synchronized String getTranspilerWorkingDir() {
        if (transpilerWorkingDir == null) {
            Path transpilerDir = getTempDirAsPath().resolve(BABEL_TRANSPILER_FOLDER);
            // With temp dir "/tmp/scan" the default becomes /tmp/scan/babel_transpiler, created if
            // absent and then stored in canonical form.
            transpilerDir.toFile().mkdirs();
            setTranspilerWorkingDir(transpilerDir.toString());
        }
        return transpilerWorkingDir;
    }

    public synchronized Path getTranspilerWorkingDirAsPath() {
        return Path.of(getTranspilerWorkingDir());
    }

    public synchronized void setTranspilerWorkingDir(String transpilerWorkingDir) {
        // Canonicalized, so child paths built from it later are absolute and carry no "." or ".."
        // parts.
        this.transpilerWorkingDir = toCanonicalDir(transpilerWorkingDir);
    }

    public synchronized String getTranspilerCacheDir() {
        if (this.transpilerCacheDir == null) {
            Path transpilerCacheDir = getTempDirAsPath().resolve(TRANSPILER_CACHE_FOLDER);
            transpilerCacheDir.toFile().mkdirs();
            // The default cache folder is stored through the plain setter, so unlike the other two
            // directories it keeps the form built from the absolute temp path, with no
            // canonicalisation.
            setTranspilerCacheDir(transpilerCacheDir.toString());
        }
        return this.transpilerCacheDir;
    }

    public synchronized Path getTranspilerCacheDirAsPath() {
        return Path.of(getTranspilerCacheDir());
    }

    public synchronized String getHtmlStorageDir() {
        if (this.htmlStorageDir == null) {
            Path htmlStorageDir = getTempDirAsPath().resolve(HTML_STORAGE_FOLDER);
            htmlStorageDir.toFile().mkdirs();
            setHtmlStorageDir(htmlStorageDir.toString());
        }
        return this.htmlStorageDir;
    }

    public synchronized Path getHtmlStorageDirAsPath() {
        return Path.of(getHtmlStorageDir());
    }

    public synchronized void setHtmlStorageDir(String htmlStorageDir) {
        this.htmlStorageDir = toCanonicalDir(htmlStorageDir);
    }

    /**
     * Resolves ".." and symbolic links, so "/tmp/a/../b" becomes "/tmp/b" when no links are
     * involved; on an IOException the input string is returned unchanged.
     */
    private synchronized String toCanonicalDir(String dir) {
        String result = dir;
        try {
            result = Path.of(dir).toFile().getCanonicalPath();
        } catch (IOException ignored) {
        }
        return result;
    }

    public void setTempDir(String tempDir) {
        synchronized (lock) {
            this.tempDir = tempDir;
        }
    }

    public String getTempDir() {
        synchronized (lock) {
            return this.tempDir;
        }
    }

    public void setTranspilerCacheDir(String transpilerCacheDir) {
        synchronized (lock) {
            this.transpilerCacheDir = transpilerCacheDir;
        }
    }

    public void setCreateArFileOnPartialAST(Boolean createArFileOnPartialAST) {
        synchronized (lock) {
            this.createArFileOnPartialAST = createArFileOnPartialAST;
        }
    }

    public Boolean getCreateArFileOnPartialAST() {
        synchronized (lock) {
            return this.createArFileOnPartialAST;
        }
    }
}
