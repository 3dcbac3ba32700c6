/*
 * Turns a Vue single-file component into JavaScript text and records position mappings from the
 * generated lines back to the Vue file. extractElements reads the file and collects src imports,
 * script text and template elements from the parsed document. With exactly one script and at least
 * one template, the script is split right after "export default {". A generated method holding
 * calls for each v-html variable of the first template is inserted there, and the rest of the
 * script follows shifted by the inserted lines. Otherwise only the imports and script text are
 * written. Each generated call is mapped through rangeMapper to the template position that caused
 * it.
 */
package io.mend.javascript.core.ast;

import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.parser.mapping.RangeMapper;
import io.mend.core.parser.mapping.RangeMapper.RangeMapperException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Range;
import org.jsoup.select.Elements;

@Slf4j
public class VueAstCreator extends HtmlAstCreator {

	// Reserved words in JavaScript
	static final Set<String> jsKeywords = Set.of(
			// ECMAScript 5 keywords
			"break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do", "else", "enum", "export", "extends", "false", "finally", "for", "function", "if", "implements", "import", "in", "instanceof", "interface", "let", "new", "null", "package", "private", "protected", "public", "return", "static", "super", "switch", "this", "throw", "true", "try", "typeof", "var", "void", "while", "with", "yield");

	/**
	 * Passes the shared JavaScript creator to the parent constructor.
	 */
	public VueAstCreator(JavascriptGccAstCreator jsGccAstCreator) {
		super(jsGccAstCreator);
	}

	@Override
	protected void extractElements(RangeMapper rangeMapper, FileWriter fw, Document res, File file) {
		String fileContent;
		try {
			// The raw file text is needed because template text is sliced by character offsets
			// taken from the jsoup source ranges.
			fileContent = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.warn("Failed to read file: {}", file.getName());
			// If the file cannot be read, nothing is written to the output.
			return;
		}
		List<ElementDataPositionDto> srcImports = createSrcImports(res);
		List<ElementDataPositionDto> scriptAttributesText = extractScriptAttributesText(res);
		List<ElementDataPositionDto> vueTemplateElements = extractVueTemplateElements(res, fileContent);

		// Only the first template is used when there are several, while zero or several script
		// tags fall to the script-only path.
		if (scriptAttributesText.size() == 1 && !vueTemplateElements.isEmpty()) {
			saveDataToFile(rangeMapper, fw, srcImports, scriptAttributesText.get(0), vueTemplateElements.get(0));
		} else {
			log.warn("Vue file should have exactly one script tag and one top level template tag, extracting only the script tag");
			// No binding method is generated on this path.
			saveDataToFile(rangeMapper, fw, srcImports, scriptAttributesText);
		}
	}


	private void saveDataToFile(RangeMapper rangeMapper, FileWriter fw, List<ElementDataPositionDto> srcImports, ElementDataPositionDto scriptAttributeText, ElementDataPositionDto vueTemplateElement) {
		ArPosition startPosition = ArPosition.of(1, 1);
		try {
			startPosition = writeSrcImportsToFile(rangeMapper, fw, srcImports, startPosition);
			writeScriptAttributesTextToFile(rangeMapper, fw, scriptAttributeText, vueTemplateElement, startPosition);
		} catch (IOException | RangeMapperException e) {
			// Write and mapping failures are logged and swallowed, leaving whatever was already
			// written.
			log.warn("Failed to write to file: {}", e.getMessage());
		}
	}

	protected void writeScriptAttributesTextToFile(RangeMapper rangeMapper, FileWriter fw, ElementDataPositionDto scriptAttributeText, ElementDataPositionDto vueTemplateElement,
			ArPosition startPosition) throws IOException, RangeMapperException {
		List<ElementDataPositionDto> vueExportedObject = splitVueExportedObject(scriptAttributeText);
		// The split returns either exactly two parts or an empty list.
		if (vueExportedObject.size() != 2) {
			log.warn("Could not find vue exported object, extracting only the script tag");
			writeContentData(rangeMapper, fw, startPosition, scriptAttributeText, 0);
			return;
		}

		// The first part ends with the object's opening brace, so the generated method becomes the
		// first member of the exported object.
		startPosition = writeContentData(rangeMapper, fw, startPosition, vueExportedObject.get(0), 0);
		// The returned line count is passed on so the second part's positions account for the
		// inserted lines.
		int linesAdded = writeVueTemplateBindings(rangeMapper,fw, vueTemplateElement, startPosition);

		writeContentData(rangeMapper, fw, startPosition, vueExportedObject.get(1), linesAdded);
	}

	private List<ElementDataPositionDto> splitVueExportedObject(ElementDataPositionDto vueObjectData) {
		// Use regex to match whitespace between export and default
		Pattern pattern = Pattern.compile("\\s*export\\s+default\\s+\\{");
		Matcher matcher = pattern.matcher(vueObjectData.elementData());

		// If the pattern is found in content, split at the match location
		if (matcher.find()) {
			int endIndexOfDeclaration = matcher.end(); // Index just past the "{" of "export default {"
			String partIncludingDeclaration = vueObjectData.elementData().substring(0, endIndexOfDeclaration);
			// The leading newline is removed so the second part begins on the source line after
			// the declaration.
			String partAfterDeclaration = vueObjectData.elementData().substring(endIndexOfDeclaration).replaceFirst("^\r?\n", "");  // Remove newline at the beginning

			// Calculate line number for the start and end of both parts
			int lineCountIncludingDeclaration = partIncludingDeclaration.split("\r?\n|\r").length;

			// Create DTOs with appropriate positions
			List<ElementDataPositionDto> result = new ArrayList<>();
			result.add(new ElementDataPositionDto(partIncludingDeclaration, vueObjectData.startPosition(),
					ArPosition.of(vueObjectData.startPosition().getLine() + lineCountIncludingDeclaration - 1, 1)));

			// The second part reuses the script's start column as its starting column.
			result.add(new ElementDataPositionDto(partAfterDeclaration, ArPosition.of(vueObjectData.startPosition().getLine() + lineCountIncludingDeclaration, vueObjectData.startPosition().getColumn()),
					ArPosition.of(vueObjectData.endPosition().getLine(), vueObjectData.endPosition().getColumn())));
			return result;
		}

		// Fallback if "export default {" is not found
		return List.of();
	}

	private int writeVueTemplateBindings(RangeMapper rangeMapper, FileWriter fw, ElementDataPositionDto vueTemplateElement, ArPosition startPosition) throws IOException {
		Set<BoundedVariable> boundedVariables = new HashSet<>();
		// Positions found in the template text are relative to it and are converted to file
		// positions here.
		for (BoundedVariable variable : findBoundedVariables(vueTemplateElement.elementData())) {
			boundedVariables.add(new BoundedVariable(variable.name(), toFilePosition(vueTemplateElement.startPosition(), variable.start()),
					toFilePosition(vueTemplateElement.startPosition(), variable.end())));
		}
		return writeBindingStatements(rangeMapper, fw, startPosition, boundedVariables);

	}

	private int writeBindingStatements(RangeMapper rangeMapper, FileWriter fw, ArPosition startPosition, Set<BoundedVariable> boundedVariables) throws IOException {
		// With no bindings nothing is written and 0 is returned, so the rest of the script is not
		// shifted.
		if (boundedVariables.isEmpty()) {
			return 0;
		}

		// The leading newline ends the line holding the brace, so with the brace on line L the
		// comment, method header and data line take L+1 to L+3.
		fw.write("\n// Bounding variables\n");
		fw.write("__vueUpdateBoundedVariables() {\n");
		fw.write("__this_data = data()\n");

		// Four newlines precede the first binding call, so the calls begin on line L+4.
		int linesAdded = 4;
		ArPosition currentStartPosition = ArPosition.of(startPosition.getLine() + linesAdded, 1);

		// HashSet order is unspecified, so the order of generated calls can vary, but each mapping
		// follows the line its call is actually written on.
		for (BoundedVariable boundedVariable : boundedVariables) {
			// Add binding statements
			if (!boundedVariable.name().isEmpty()) {
				// Each variable gets two calls, one through this and one through the data()
				// result, and both are mapped to the v-html value's start in the file.
				String boundingNode = "__vueUpdateVariable(this." + boundedVariable.name() + ");\n";
				String boundingNodeData = "__vueUpdateVariable(__this_data." + boundedVariable.name() + ");\n";
				fw.write(boundingNode);
				fw.write(boundingNodeData);
				linesAdded += 2;
				ArRange range = ArRange.of(currentStartPosition,
						ArPosition.of(currentStartPosition.getLine(), currentStartPosition.getColumn() + boundingNode.length()));

				rangeMapper.addCollapsedMapping(range, boundedVariable.start());

				currentStartPosition = ArPosition.of(currentStartPosition.getLine() + 1, 1);
				ArRange rangeData = ArRange.of(currentStartPosition,
						ArPosition.of(currentStartPosition.getLine(), currentStartPosition.getColumn() + boundingNodeData.length()));

				rangeMapper.addCollapsedMapping(rangeData, boundedVariable.start());

				currentStartPosition = ArPosition.of(currentStartPosition.getLine() + 1, 1);
			}
		}

		fw.write("},\n");
		// For example, two variables give 4 header lines, 4 call lines and 1 closing line, for 9
		// in total.
		linesAdded ++; // End function

		// The span from the method header line to L plus the added lines is collapsed onto
		// position 1:1 of the file.
		ArRange range = ArRange.of(ArPosition.of(startPosition.getLine() + 2, 1), ArPosition.of(startPosition.getLine() + linesAdded, 1));
		rangeMapper.addCollapsedMapping(range, ArPosition.of(1, 1));

		return linesAdded;
	}

	private List<ElementDataPositionDto> extractVueTemplateElements(Document res, String fileContent) {
		Elements elements = res.getElementsByTag("template");
		List<ElementDataPositionDto> vueTemplateElements = new ArrayList<>();
		for (Element element : elements) {
			// The slice runs from the start of the opening tag to the end of the closing tag, so
			// the markup is included, while the stored positions come from the opening tag.
			String data = fileContent.substring(element.sourceRange().start().pos(), element.endSourceRange().end().pos());
			if (!data.isEmpty()) {
				Range.Position start = element.sourceRange().start();
				Range.Position end = element.sourceRange().end();
				vueTemplateElements.add(new ElementDataPositionDto(data, ArPosition.of(start.lineNumber(), start.columnNumber()),
						ArPosition.of(end.lineNumber(), end.columnNumber())));
			}
		}
		return vueTemplateElements;
	}

	private static Set<BoundedVariable> findBoundedVariables(String templateContent) {
		Set<BoundedVariable> boundedVariables = new HashSet<>();
		// Regex pattern to match v-html="variable"

		Pattern pattern = Pattern.compile("v-html=\"(.+?)\"");
		// The reluctant group stops at the first closing quote, so v-html="msg" captures msg, and
		// expressions such as a.b later fail the name check.
		Matcher matcher = pattern.matcher(templateContent);

		// Regex to match valid JavaScript variable names for ECMAScript 5
		String variableNameRegex = "^[a-zA-Z_$][a-zA-Z\\d_$]*$";
		Pattern variableNamePattern = Pattern.compile(variableNameRegex);

		Set<String> addedVariables = new HashSet<>();
		// Iterate over matches
		while (matcher.find()) {
			// The pattern has one capturing group, so this loop body runs once per match.
			for (int i = 1; i <= matcher.groupCount(); i++) {
				if (matcher.group(i) != null) {
					// Braces and quotes are stripped and whitespace trimmed, so " {msg} " becomes
					// msg.
					String variableName = matcher.group(i).replaceAll("[{}\"']", "").trim();
					// Each name is kept once, with the position of its first occurrence, and
					// reserved words are skipped.
					if (variableNamePattern.matcher(variableName).matches() && !addedVariables.contains(variableName) && !jsKeywords.contains(variableName)) {
						// If the variable is valid (not a keyword, not already added, and matches the regex)
						addedVariables.add(variableName);

						// Offsets of the captured group are converted to 1-based line and column
						// within the template text.
						BoundedVariable variable = new BoundedVariable(variableName, getLineColumn(templateContent, matcher.start(i)), getLineColumn(templateContent, matcher.end(i)));

						boundedVariables.add(variable);
					}
				}
			}
		}
		return boundedVariables;
	}

	// Converts a template-relative position to a position in the file
	private static ArPosition toFilePosition(ArPosition templateStart, ArPosition relative) {
		// For example, a template starting at 5:3 turns relative 1:10 into 5:12, while relative
		// 2:4 becomes 6:4 because later lines keep their own column.
		int line = templateStart.getLine() + relative.getLine() - 1;
		int column = relative.getLine() == 1 ? templateStart.getColumn() + relative.getColumn() - 1 : relative.getColumn();
		return ArPosition.of(line, column);
	}

	// Helper method to get line and column from an absolute offset
	private static ArPosition getLineColumn(String content, int offset) {
		int line = 1;
		int column = 1;
		for (int i = 0; i < offset; i++) {
			if (content.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
		return ArPosition.of(line, column);
	}

	/**
	 * As a record it compares by name and both positions.
	 */
	private record BoundedVariable(String name, ArPosition start, ArPosition end){
	}
}
