/*
 * Builds a Closure Compiler AST for one JavaScript file and retries through Babel when the first
 * parse reports errors. getAstBuildResultFromFileWithMessages compiles the project file first. If
 * that yields errors and transpiling is allowed, transpileFile reuses or produces a transpiled
 * file and source map in the shared cache directory. The transpiled file is then compiled again,
 * still recording the project file as the original. A successful retry gets a mapping handler
 * built from the transpiled file and map, and a configuration flag decides whether compile errors
 * are dropped whenever an AST exists.
 */
package io.mend.javascript.core.ast;

import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_COMPILE_FILE;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.FAILED_TO_TRANSPILE_FILE;
import static io.mend.javascript.core.utils.JsCoreErrorMessages.ROOT_NODE_WAS_NOT_CREATED_BY_COMPILER;

import com.google.javascript.rhino.Node;

import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.WithMessages;
import io.mend.core.parser.ast.AstCreator;
import io.mend.core.util.ProcessRunner;
import io.mend.javascript.core.ast.compiler.MendClosureCompiler;
import io.mend.javascript.core.ast.mapping.SourceMappingHandler;
import io.mend.javascript.core.ast.transpiler.BabelExecutableDto;
import io.mend.javascript.core.ast.transpiler.BabelTranspiler;
import io.mend.javascript.core.ast.transpiler.BabelTranspilerConfiguration;
import io.mend.javascript.core.ast.transpiler.BabelTranspilerResult;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;

@Getter
@EqualsAndHashCode
@ToString
@Slf4j
public class JavascriptGccAstCreator implements AstCreator<Node> {

	/**
	 * When true, a failed first compile is returned as is and Babel is never run.
	 */
	private final boolean neverTranspile;

	public JavascriptGccAstCreator() {
		// The default allows the Babel retry.
		this(false);
	}

	/**
	 * @param neverTranspile If true, skip transpilation
	 */
	public JavascriptGccAstCreator(boolean neverTranspile) {
		this.neverTranspile = neverTranspile;
	}

	/**
	 * Creates an AST from a single JavaScript file.
	 *
	 * @param rootPath the path to the root of the JavaScript project.
	 * @param relativeFile the path to the file inside the project.
	 * @return A WithMessages instance containing the {@link JsAstBuildResult} and any occurring messages
	 */
	@Override
	public WithMessages<JsAstBuildResult> getAstBuildResultFromFileWithMessages(Path rootPath, Path relativeFile) {
		Path originalPath = rootPath.resolve(relativeFile);

		// Both paths are the same on the first attempt, so the result's original file and
		// single-file mapping both point at the project file.
		WithMessages<JsAstBuildResult> firstCompileResult = compileFile(originalPath, originalPath);

		// compileFile can return an AST together with an error message, so the retry is triggered
		// by errors even when a partial AST already exists.
		if (!neverTranspile && firstCompileResult.hasErrors()) {
			WithMessages<BabelTranspilerResult> transpilerResult = transpileFile(rootPath, relativeFile);
			if (transpilerResult.isPresent()) {
				// The transpiled file is parsed, but the project path is passed as the original
				// file so the build result stays tied to the file the caller asked for.
				WithMessages<JsAstBuildResult> secondCompileResult = compileFile(
						transpilerResult.extract(BabelTranspilerResult::getTranspiledFile),
						originalPath);
				if (secondCompileResult.isPresent()) { // Use only the errors from the second compilation if it was able to create an AST
					Path transpiledFile = transpilerResult.getValue().getTranspiledFile();
					Path mappingFile = transpilerResult.getValue().getMappingFile();
					// This replaces the single-file handler set in compileFile, so node positions
					// in the transpiled AST are translated back through the source map.
					secondCompileResult.getValue().setMappingHandler(SourceMappingHandler.withTranspiledFile(transpiledFile, mappingFile));

					// With this flag set, the AST is rewrapped with no messages, which drops the
					// compile errors of the second pass.
					if (secondCompileResult.isPresent() && BabelTranspilerConfiguration.getInstance().getCreateArFileOnPartialAST()) {
						return WithMessages.of(secondCompileResult.getValue()); // Ignore ast creation errors
					}
					return secondCompileResult;
				}
			}
			// Reached when transpiling gave no usable files or the second compile built no AST, so
			// the first result is the fallback.
			if (firstCompileResult.isPresent() && BabelTranspilerConfiguration.getInstance().getCreateArFileOnPartialAST()) {
				return WithMessages.of(firstCompileResult.getValue()); // Ignore ast creation errors
			}
			// Transpiler messages are appended so the caller can see why the retry did not help.
			return firstCompileResult.addAllMessages(transpilerResult.getMessages());
		}
		return firstCompileResult;
	}

	private WithMessages<JsAstBuildResult> compileFile(Path filepath, Path originalFile) {
		// A new compiler is created per call, and it is stored in the result alongside the node it
		// produced.
		MendClosureCompiler mendCompiler = new MendClosureCompiler();
		List<MessageDto> messages = new ArrayList<>();

		try {
			Node node = mendCompiler.parseFile(filepath);
			// The result is built before the null check and is discarded if the compiler returned
			// no root node.
			JsAstBuildResult astBuildResult = JsAstBuildResult.builder()
					.compiler(mendCompiler)
					.node(node)
					.originalFile(originalFile)
					.mappingHandler(SourceMappingHandler.withSingleFile(originalFile))
					.build();

			if (node == null) {
				// Without a root node, only an error comes back and no AST is returned.
				return WithMessages.ofError(ROOT_NODE_WAS_NOT_CREATED_BY_COMPILER.withArguments(filepath.toString()));
			}

			if (!mendCompiler.getErrors().isEmpty()) {
				// Only the first compiler error is reported, and the AST is still returned
				// together with this message.
				messages.add(FAILED_TO_COMPILE_FILE.withArguments(filepath.toString(), mendCompiler.getErrors().get(0).toString()));
			}

			return WithMessages.of(astBuildResult, messages);
		} catch (Exception e) {
			log.debug("Failed to compile file: {}. Error: {}", filepath, e.getMessage());
			// Any exception from parsing becomes an error-only result carrying the exception
			// message.
			return WithMessages.ofError(FAILED_TO_COMPILE_FILE.withArguments(filepath.toString(), e.getMessage()));
		}
	}

	private WithMessages<BabelTranspilerResult> transpileFile(Path rootPath, Path relativeFile) {
		Path filePath = rootPath.resolve(relativeFile);
		Path outputPath = BabelTranspilerConfiguration.getInstance().getTranspilerCacheDirAsPath().toAbsolutePath();
		Path transpiledFile = outputPath.resolve(relativeFile);
		Path mappingFile = outputPath.resolve(relativeFile + ".map");
		Path errorFile = outputPath.resolve(relativeFile + ".error");
		BabelTranspilerResult transpilerResult = null;
		List<MessageDto> messages = new ArrayList<>();

		// A cache hit needs both the transpiled file and the map, and in that case Babel is not
		// run.
		if (transpiledFile.toFile().exists() && mappingFile.toFile().exists()) {
			transpilerResult = BabelTranspilerResult.builder().mappingFile(mappingFile).transpiledFile(transpiledFile).build();
		} else if (!errorFile.toFile().exists()) {
			// Babel runs only when no error file is present, so a file with a recorded transpile
			// error is not transpiled again.
			log.warn("Transpiling single file: {}", relativeFile);
			BabelExecutableDto babelExecutableDto = new BabelExecutableDto(rootPath.toAbsolutePath().toString(), outputPath.toString(), relativeFile.toString());
			ProcessRunner.ProcessRunnerResult processRunnerResult = BabelTranspiler.getInstance().transpile(babelExecutableDto.getArgs());

			// A result is created only if the run left both output files, whatever the exit code
			// was.
			if (mappingFile.toFile().exists() && transpiledFile.toFile().exists()) {
				transpilerResult = BabelTranspilerResult.builder().mappingFile(mappingFile).transpiledFile(transpiledFile).build();
			}

			String transpilerError = processRunnerResult.getErrorOutput();
			int exitCode = processRunnerResult.getCode();

			// A non-zero exit and non-empty error output each add a message, so one failing run
			// can add two.
			if (exitCode != 0) {
				messages.add(FAILED_TO_TRANSPILE_FILE.withArguments(filePath.toString(), "Non 0 exit code " + exitCode));
			}

			if (transpilerError != null && !transpilerError.isEmpty()) {
				messages.add(FAILED_TO_TRANSPILE_FILE.withArguments(filePath.toString(), transpilerError));
			}
		}

		// This is checked after a run as well, so an error file from this run or an earlier one
		// adds a message, and then the result may carry messages with no value.
		if (errorFile.toFile().exists()) {
			String errorMessage;
			try {
				errorMessage = FileUtils.readFileToString(errorFile.toFile(), "UTF-8");
			} catch (IOException e) {
				// A read failure is replaced by a placeholder so the transpile failure is still
				// reported.
				errorMessage = "Unknown error";
			}
			messages.add(FAILED_TO_TRANSPILE_FILE.withArguments(filePath.toString(), errorMessage));
		}

		// transpilerResult stays null when no usable output exists, and the caller tests isPresent
		// before using it.
		return WithMessages.of(transpilerResult, messages);
	}
}
