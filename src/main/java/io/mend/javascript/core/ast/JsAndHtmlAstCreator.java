package io.mend.javascript.core.ast;

import static io.mend.core.exceptions.SastCoreErrorMessages.FAILED_TO_RESOLVE_RELEVANT_AST_CREATOR;
import static io.mend.core.util.filedetection.FilePredicatePresets.isFileOfType;
import static io.mend.core.util.filedetection.FilePredicatePresets.isJavascriptFile;

import com.google.javascript.rhino.Node;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.parser.ast.AstCreator;
import io.mend.core.util.filedetection.FilePredicatePresets.FileLanguageType;

import java.nio.file.Path;

/**
 * Sends each file to the JS, HTML or Vue creator according to its type, checked in that order.
 * Every creator shares one JavascriptGccAstCreator.
 */
public class JsAndHtmlAstCreator implements AstCreator<Node> {

	private final JavascriptGccAstCreator jsGccAstCreator;
	private final HtmlAstCreator htmlAstCreator;
	private final VueAstCreator vueAstCreator;

	public JsAndHtmlAstCreator() {
		jsGccAstCreator = new JavascriptGccAstCreator();
		htmlAstCreator = new HtmlAstCreator(jsGccAstCreator);
		vueAstCreator = new VueAstCreator(jsGccAstCreator);
	}

	public JsAndHtmlAstCreator(JavascriptGccAstCreator jsGccAstCreator, HtmlAstCreator htmlAstCreator) {
		this.jsGccAstCreator = jsGccAstCreator;
		this.htmlAstCreator = htmlAstCreator;
		// The Vue creator is always built here around the given JS creator; it cannot be injected.
		vueAstCreator = new VueAstCreator(this.jsGccAstCreator);
	}

	/**
	 * Creates an AST from a single file.
	 * JavaScript files get a JS AST, HTML files an HTML AST and Vue files a Vue AST; any other file yields an error.
	 *
	 * @param rootPath     the path to the root of the project.
	 * @param relativeFile the path to the file that needs to be parsed.
	 * @return A WithMessages instance containing the {@link JsAstBuildResult} and any occurring messages.
	 */
	@Override
	public WithMessages<JsAstBuildResult> getAstBuildResultFromFileWithMessages(Path rootPath, Path relativeFile) {
		Path relevantPath = rootPath.resolve(relativeFile);
		// The JavaScript check comes first, so a file matching both predicates is parsed as
		// JavaScript.
		if (isJavascriptFile(relevantPath)) {
			return jsGccAstCreator.getAstBuildResultFromFileWithMessages(rootPath, relativeFile);
		}
		if (isFileOfType(relevantPath, FileLanguageType.HTML)) {
			return htmlAstCreator.getAstBuildResultFromFileWithMessages(rootPath, relativeFile);
		}
		if (isFileOfType(relevantPath, FileLanguageType.VUE)) {
			return vueAstCreator.getAstBuildResultFromFileWithMessages(rootPath, relativeFile);
		}
		return WithMessages.ofError(FAILED_TO_RESOLVE_RELEVANT_AST_CREATOR.withArguments(relativeFile.toString(), rootPath.toString()));
	}
}
