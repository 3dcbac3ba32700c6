/*
 * Copies classpath resources named by a subclass into a new temporary directory and hands out the
 * absolute paths of the copies. The first get() runs a one-time, synchronized initialization. It
 * opens each resource, from a jar or a plain URL, and copies it into the directory unless a file
 * of that name already exists there. It then appends the path to the shared list that get()
 * returns. Subclasses must call setCorefilePaths before the first get(), because later changes are
 * never read.
 */
package io.mend.analysis.ar;

import io.mend.analysis.utils.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public abstract class AbsCoreFilesGetter implements CoreFilesGetter {

	private final String coreLib;
	/**
	 * Slash-separated classpath resource names; with the empty default, get() returns an empty
	 * list.
	 */
	private String[] corefilePaths = new String[0];
	private List<Path> files = null;
	private String coreLibPath;
	private boolean initialized = false;

	protected AbsCoreFilesGetter(String coreLib) {
		this.coreLib = coreLib;
	}

	protected final void setCorefilePaths(String... paths) {
		corefilePaths = paths;
	}

	@Override
	public List<Path> get() {
		initialize();
		if (files == null) {
			files = new ArrayList<>();
		}
		return files;
	}

	private synchronized void initialize() {
		if (initialized) return;
		// Set before the loop so that the nested get() call below re-enters initialize() and
		// returns at once instead of recursing; the lock is reentrant, so this does not block.
		initialized = true;
		Path tempCoreLibs = createTempDir(coreLib);
		coreLibPath = tempCoreLibs.toString();
		List<FilenameAndStream> coreFiles = getCoreFiles();
		for (FilenameAndStream coreFile : coreFiles) {
			String fileName = coreFile.filename;
			Path newCoreFile = Paths.get(coreLibPath, fileName);
			try {
				// If canonicalization fails, the code falls back to a plain absolute path so
				// initialization still goes on.
				newCoreFile = newCoreFile.toFile().getCanonicalFile().getAbsoluteFile().toPath();
			} catch (IOException e) {
				newCoreFile = newCoreFile.toFile().getAbsoluteFile().toPath();
			}
			if (!newCoreFile.toFile().exists()) {
				copyFile(coreFile.inputStream, newCoreFile);
			}
			get().add(newCoreFile);
		}
	}

	private void copyFile(InputStream source, Path target) {
		try {
			Files.copy(source, target);
		} catch (IOException e) {
			throw new RuntimeException("Cannot copy file from " + source.toString() + " to " + target.toString(), e);
		}
	}

	private List<FilenameAndStream> getCoreFiles() {
		List<FilenameAndStream> res = new ArrayList<>();
		try {
			for (String corefilePath : corefilePaths) {
				FilenameAndStream fs = getFilenameAndStream(corefilePath);
				res.add(fs);
			}
			return res;
		} catch (IOException e) {
			throw new RuntimeException("Failed to load core files, check that auxiliary files are extracted successfully.", e);
		}
	}

	private FilenameAndStream getFilenameAndStream(String slashSeparatedCorefilePath) throws IOException {
		String[] splitPath = slashSeparatedCorefilePath.split("/");
		// The last segment becomes the target file name, e.g. "a/b/core.js" gives "core.js";
		// resources with the same last segment share one target, and only the first is copied.
		String filename = splitPath[splitPath.length - 1];
		URL url = getClass().getClassLoader().getResource(slashSeparatedCorefilePath);
		return toFilenameAndStream(filename, url);
	}

	private FilenameAndStream toFilenameAndStream(String filename, URL url) throws IOException {
		if (isInsideJar(url)) {
			JarURLConnection jarURLConnection = (JarURLConnection) url.openConnection();
			return new FilenameAndStream(filename, jarURLConnection.getInputStream());
		} else {
			return new FilenameAndStream(filename, url.openStream());
		}
	}

	private boolean isInsideJar(URL url) {
        return url.getProtocol().equals("jar");
	}

	private Path createTempDir(String prefix) {
		try {
			// The configured temp directory is created first, because createTempDirectory needs
			// its parent to exist.
			Configuration.getInstance().getTempDirAsPath().toFile().mkdirs();
			return Files.createTempDirectory(Configuration.getInstance().getTempDirAsPath(), prefix);
		} catch (IOException e) {
			throw new RuntimeException("Cannot create temp directory", e);
		}
	}

	private record FilenameAndStream(String filename, InputStream inputStream) {}
}
