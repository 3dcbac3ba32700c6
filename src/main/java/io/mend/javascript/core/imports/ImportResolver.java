/*
 * Contract for turning an import specifier and the importing file's path into a wrapped
 * ImportResolution.
 */
package io.mend.javascript.core.imports;

import io.mend.core.exceptions.WithMessages;

import java.nio.file.Path;

public interface ImportResolver {
    WithMessages<ImportResolution> resolve(String importedModuleOrFilePath, Path importContainingFilePath);
}
