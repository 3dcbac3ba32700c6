package io.mend.javascript.core.imports;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class JsImportResolverConfiguration {
    /**
     * Passed unchanged to JsPathImportsUtils.externalPackageResolve. Its effect is decided there.
     */
    @Builder.Default private boolean forceExactExternalResolution = false;
    // Flag for transforming root node_modules imports as being external
    @Builder.Default private boolean resolveLocalNodeModulesImportsAsExternal = false;
}
