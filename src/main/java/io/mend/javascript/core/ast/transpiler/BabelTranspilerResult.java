/*
 * Pairs a transpiled output file with its mapping file; Lombok adds the builder, accessors,
 * equality and toString.
 */
package io.mend.javascript.core.ast.transpiler;

import java.nio.file.Path;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class BabelTranspilerResult {
    private Path transpiledFile;
    private Path mappingFile;
}
