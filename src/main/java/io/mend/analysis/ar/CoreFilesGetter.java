package io.mend.analysis.ar;

import java.nio.file.Path;
import java.util.List;

/**
 * Implementations must return a non-null list, which may be empty.
 */
public interface CoreFilesGetter {

	/**
	 * Return absolute path for core files
	 *
	 * @return the core files Path collection. Never {@code null}
	 */
	List<Path> get();
}
