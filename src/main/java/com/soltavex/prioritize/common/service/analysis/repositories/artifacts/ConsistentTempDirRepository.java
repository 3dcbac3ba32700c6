/*
 * Spring singleton artifact repository whose root is the shared local repository directory; the
 * superclass constructor still creates a temporary directory first, and init then replaces it as
 * root.
 */
package com.soltavex.prioritize.common.service.analysis.repositories.artifacts;

import com.soltavex.prioritize.common.utils.TempDirUtils;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ConsistentTempDirRepository extends TempDirRepository {

    public ConsistentTempDirRepository() throws IOException {
        init(TempDirUtils.localRepo());
    }
}
