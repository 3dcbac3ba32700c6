/*
 * Hashes a type's source snippet, taken by SnippetUtils with the project's root path, as UTF-8
 * bytes with FileUtil.calcHash, so identical snippet text gives identical hashes. A null type, a
 * missing snippet or an unavailable hash algorithm each give null.
 */
package io.mend.analysis.reachability.hashing;

import io.mend.analysis.ar.SnippetUtils;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;
import io.mend.core.file.FileUtil;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

public class SourceCodeHashBuilder implements TypeHashBuilder {
    @Override
    public String getHashForType(IProjectContext projectContext, ArType arType) {
        if (arType == null) {
            return null;
        } else {
            String contentString = SnippetUtils.getSnippetForNodeOrNull(arType, projectContext.getRootPath());
            if (contentString == null)
                return null;
            try {
                return FileUtil.calcHash(contentString.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }
    }
}
