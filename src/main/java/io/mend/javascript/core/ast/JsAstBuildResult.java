/*
 * Holds the outcome of parsing one JavaScript file: the compiler that parsed it, the root node,
 * the project file it stands for, and the handler that maps node positions back to that file.
 */
package io.mend.javascript.core.ast;

import com.google.javascript.rhino.Node;

import io.mend.core.parser.ast.AstBuildResult;
import io.mend.core.parser.mapping.EmptyMappingHandler;
import io.mend.core.parser.mapping.MappingHandler;
import io.mend.javascript.core.ast.compiler.MendClosureCompiler;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder
public class JsAstBuildResult implements AstBuildResult<Node> {
	private MendClosureCompiler compiler;
	private Node node;
	@Setter
	private Path originalFile; // Original file that was parsed

	@Setter
	@Builder.Default
	private MappingHandler<Node> mappingHandler = new EmptyMappingHandler<>();
}
