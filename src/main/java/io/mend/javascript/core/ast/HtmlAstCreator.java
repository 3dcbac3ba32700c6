/*
 * Builds a JavaScript AST for an HTML file by turning its untyped script elements into a generated
 * JavaScript file and parsing that with the wrapped JavascriptGccAstCreator. The generated file
 * lives under the HTML storage directory and holds first one require line per script src, then
 * each inline script body wrapped in its own numbered function. A RangeMapper records generated
 * positions against HTML positions. After parsing, the result points back at the HTML file and its
 * mapping handler is combined with that RangeMapper. Imports must be written before inline bodies,
 * because each step starts where the previous one ended.
 */
package io.mend.javascript.core.ast;

import com.google.javascript.rhino.Node;

import io.mend.core.exceptions.WithMessages;
import io.mend.core.parser.ast.AstCreator;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.parser.mapping.RangeMapper;
import io.mend.core.parser.mapping.RangeMappingHandler;
import io.mend.core.util.Pair;
import io.mend.javascript.core.ast.transpiler.BabelTranspilerConfiguration;
import io.mend.javascript.core.utils.JsCoreErrorMessages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

@Slf4j
public class HtmlAstCreator implements AstCreator<Node> {

    private final JavascriptGccAstCreator jsAstCreator;

    public HtmlAstCreator() {
        this(new JavascriptGccAstCreator());
    }

    public HtmlAstCreator(JavascriptGccAstCreator jsAstCreator) {
        this.jsAstCreator = jsAstCreator;
    }

    /**
     * Resolved from the BabelTranspilerConfiguration singleton when the instance is created; both
     * the generated file path and the root passed to the JS parser derive from it, so the two
     * agree.
     */
    Path tmpRootPath = BabelTranspilerConfiguration.getInstance().getHtmlStorageDirAsPath();

    @Override
    public WithMessages<JsAstBuildResult> getAstBuildResultFromFileWithMessages(Path rootPath, Path relativeFile) {
        Path originalPath = rootPath.resolve(relativeFile);

        var jsFilePathWithMessages = createJsFile(rootPath, relativeFile);
        if (jsFilePathWithMessages.isPresent()) {
            Path jsFilePath = jsFilePathWithMessages.getValue().first;
            var rangeMapper = jsFilePathWithMessages.getValue().second;

            // The JS creator gets the storage directory as root and the generated file relative to
            // it, which works because getNewJsFilePath places the file under tmpRootPath.
            WithMessages<JsAstBuildResult> result = jsAstCreator.getAstBuildResultFromFileWithMessages(tmpRootPath, tmpRootPath.relativize(jsFilePath));
            if (result.isPresent()) {
                result.getValue().setOriginalFile(originalPath);
                var mappingHandler = result.getValue().getMappingHandler();
                // Keeps the JS mapping handler but wraps it together with the RangeMapper built
                // while writing, which records generated-JS ranges against their HTML positions.
                result.getValue().setMappingHandler(new RangeMappingHandler<>(mappingHandler, rangeMapper));
            }
            return result;
        } else {
            return WithMessages.ofErrors(jsFilePathWithMessages.getMessages());
        }
    }

    private WithMessages<Pair<Path, RangeMapper>> createJsFile(Path rootPath, Path relativeFile) {
        Path filePath = rootPath.resolve(relativeFile);
        Path newJsFilePath = getNewJsFilePath(rootPath, relativeFile);
        try {
            // Recreating the file first removes any content an earlier extraction left at the same
            // path.
            createNewJsFile(newJsFilePath);
        } catch (IOException e) {
            return WithMessages.ofError(JsCoreErrorMessages.FAILED_TO_EXTRACT_JS_FROM_HTML_FILE.withArguments(relativeFile.toString(), e.getMessage()));
        }
        try (FileWriter fw = new FileWriter(newJsFilePath.toString())) {
            RangeMapper rangeMapper = new RangeMapper();
            Parser parser = Parser.htmlParser();
            // Position tracking must be on, or the script elements' source ranges used for mapping
            // would carry no tracked line and column.
            parser.setTrackPosition(true);
            Document res = Jsoup.parse(filePath.toFile(), null, relativeFile.toString(), parser);
            extractElements(rangeMapper, fw, res, filePath.toFile());
            return WithMessages.of(Pair.of(newJsFilePath, rangeMapper));
        } catch (IOException | RangeMapper.RangeMapperException e) {
            return WithMessages.ofError(JsCoreErrorMessages.FAILED_TO_EXTRACT_JS_FROM_HTML_FILE.withArguments(relativeFile.toString(), e.getMessage()));
        }
    }

    protected void extractElements(RangeMapper rangeMapper, FileWriter fw, Document res, File file) {
        var srcImports = createSrcImports(res);
        var scriptAttributesText = extractScriptAttributesText(res);
        saveDataToFile(rangeMapper, fw, srcImports, scriptAttributesText);
    }

    protected void saveDataToFile(RangeMapper rangeMapper, FileWriter fw, List<ElementDataPositionDto> srcImports, List<ElementDataPositionDto> scriptAttributesText) {
        ArPosition startPosition = ArPosition.of(1, 1);
        try {
            startPosition = writeSrcImportsToFile(rangeMapper, fw, srcImports, startPosition);
            writeScriptAttributesTextToFile(rangeMapper, fw, scriptAttributesText, startPosition);
            if (srcImports.isEmpty() && scriptAttributesText.isEmpty()) {
                // without any import or script content, map the empty first line to the empty first line
                // so the file still has a mapping
                rangeMapper.addRangeMapping(ArRange.of(1, 1, 1, 1), ArRange.of(1, 1, 1, 1));
            }
        } catch (IOException | RangeMapper.RangeMapperException e) {
            // Write failures are only logged, so createJsFile still returns the path and whatever
            // mappings were added before the failure.
            log.warn("Failed to write to file: {}", e.getMessage());
        }
    }

    protected void writeScriptAttributesTextToFile(RangeMapper rangeMapper, FileWriter fw, List<ElementDataPositionDto> scriptAttributesText, ArPosition startPosition) throws IOException, RangeMapper.RangeMapperException {
        int index = 0;
        // Each inline body becomes _ws_html_element_entry_N, numbered 0, 1, 2 in list order, and
        // wrappers follow each other on one line because nothing writes a newline after the
        // closing brace. From (1,1), the 36-character prefix for index 0 ends at (1,37), a body
        // "a();" spans (1,37) to (1,41), the brace sits at column 41 and the next wrapper starts
        // at (1,42).
        for (ElementDataPositionDto elementDataPositionDto : scriptAttributesText) {
            ArPosition contentStart = writeSyntheticFunctionPrefix(rangeMapper, fw, startPosition, index, elementDataPositionDto);
            // prefixLineOffset 0 means content continues on the line of the synthetic prefix, right
            // after it. The returned end position is where the closing brace goes.
            startPosition = writeContentData(rangeMapper, fw, contentStart, elementDataPositionDto, 0);
            fw.write("}");
            // The next wrapper starts after the closing brace.
            startPosition = ArPosition.of(startPosition.getLine(), startPosition.getColumn() + 1);
            index++;
        }
    }

    protected ArPosition writeSyntheticFunctionPrefix(RangeMapper rangeMapper, FileWriter fw, ArPosition startPosition, int index, ElementDataPositionDto elementDataPositionDto) throws IOException {
        // The prefix is a single line, so its range ends on the same line, its length in columns
        // further on.
        String declarationText = "function _ws_html_element_entry_" + index + "(){";
        ArRange declarationRange = ArRange.of(
                startPosition,
                ArPosition.of(startPosition.getLine(), startPosition.getColumn() + declarationText.length())
        );
        // The whole synthetic prefix collapses onto the script element's start position in the
        // HTML.
        rangeMapper.addCollapsedMapping(declarationRange, elementDataPositionDto.startPosition);
        fw.write(declarationText);
        return declarationRange.getEnd();
    }

    protected ArPosition writeContentData(RangeMapper rangeMapper, FileWriter fw, ArPosition startPosition, ElementDataPositionDto elementDataPositionDto, int prefixLineOffset) throws IOException, RangeMapper.RangeMapperException {
        // Expects non-empty elementData, as extractScriptAttributesText supplies; the
        // last-character check below reads index length minus one.
        fw.write(elementDataPositionDto.elementData);

        // For data "\n  x();\n", lines() gives two entries and the trailing newline adds a third,
        // empty one, so the range spans three lines.
        List<String> lines = new ArrayList<>(elementDataPositionDto.elementData.lines().toList());
        // String::lines drops a trailing empty line after a final line terminator, but it still needs a mapping
        if (elementDataPositionDto.elementData.charAt(elementDataPositionDto.elementData.length() - 1) == '\n') {
            lines.add("");
        }

        // The HTML side of the mapping starts at the end position recorded for the element, not at
        // its start position.
        ArPosition toStartPosition = ArPosition.of(elementDataPositionDto.endPosition.getLine(), elementDataPositionDto.endPosition.getColumn());

        ArPosition toEndPosition;
        // Single-line data shifts only the column by its length; multi-line data ends on its last
        // line at that line's length plus one, because that line starts at column 1 in both files.
        // For the three-line example the end is two lines down at column 1.
        if (lines.size() == 1) {
            toEndPosition = ArPosition.of(toStartPosition.getLine() + lines.size() - 1, toStartPosition.getColumn() + elementDataPositionDto.elementData.length());
        } else {
            toEndPosition = ArPosition.of(toStartPosition.getLine() + lines.size() - 1, lines.get(lines.size() - 1).length() + 1);
        }

        // writeScriptAttributesTextToFile passes 0, so content begins right at startPosition.
        ArPosition fromStartPosition = ArPosition.of(startPosition.getLine() + prefixLineOffset, startPosition.getColumn());
        ArPosition fromEndPosition;
        if (lines.size() == 1) {
            fromEndPosition = ArPosition.of(fromStartPosition.getLine(), fromStartPosition.getColumn() + elementDataPositionDto.elementData.length());
        } else {
            fromEndPosition = ArPosition.of(fromStartPosition.getLine() + lines.size() - 1, toEndPosition.getColumn());
        }
        rangeMapper.addRangeMapping(ArRange.of(fromStartPosition, fromEndPosition), ArRange.of(toStartPosition, toEndPosition));
        // The generated end equals the end of the mapped range, which is where the caller writes
        // the closing brace.
        startPosition = fromEndPosition;
        return startPosition;
    }

    protected static ArPosition writeSrcImportsToFile(RangeMapper rangeMapper, FileWriter fw, List<ElementDataPositionDto> srcImports, ArPosition startPosition) throws IOException {
        for (ElementDataPositionDto srcImport : srcImports) {
            fw.write(srcImport.elementData);
            // as imports are on single line we can use collapsed range mapping
            ArRange importRange = ArRange.of(
                    startPosition,
                    ArPosition.of(startPosition.getLine(), startPosition.getColumn() + srcImport.elementData.length())
            );
            // The import maps to the start of its script element in the HTML.
            rangeMapper.addCollapsedMapping(importRange, srcImport.startPosition);
            // Each import text ends with a newline, so the next one starts at column 1 of the
            // following line; after two imports from (1,1), inline wrappers begin at (3,1).
            startPosition = ArPosition.of(startPosition.getLine() + 1, 1);
        }
        return startPosition;
    }

    protected List<ElementDataPositionDto> extractScriptAttributesText(Document res) {
        Elements elements = res.getElementsByTag("script");
        List<ElementDataPositionDto> scriptAttributesText = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            final String data = element.data();
            // Only script elements without a type attribute and with inline text are taken; a
            // script with both src and a body contributes an import and a wrapper.
            if (element.attr("type").isEmpty() && !data.isEmpty()) {
                var start = element.sourceRange().start();
                var end = element.sourceRange().end();
                scriptAttributesText.add(new ElementDataPositionDto(data, ArPosition.of(start.lineNumber(), start.columnNumber()), ArPosition.of(end.lineNumber(), end.columnNumber())));
            }
        }
        return scriptAttributesText;
    }

    protected List<ElementDataPositionDto> createSrcImports(Document res) {
        Elements elements = res.getElementsByTag("script");
        List<ElementDataPositionDto> srcImports = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            // Selects untyped scripts with a non-empty src; the src value goes into the require
            // call unchanged.
            if (element.attr("type").isEmpty() && !element.attr("src").isEmpty()) {
                String src = element.attr("src");
                // N is the element's index among all script tags, so any script skipped here
                // leaves a gap in the numbering.
                String importText = "var _ws_html_element_import_" + i + " = require('" + src + "')\n";
                final var start = element.sourceRange().start();
                final var end = element.sourceRange().end();
                srcImports.add(new ElementDataPositionDto(importText, ArPosition.of(start.lineNumber(), start.columnNumber()), ArPosition.of(end.lineNumber(), end.columnNumber())));
            }
        }
        return srcImports;
    }

    private void createNewJsFile(Path jsPath) throws IOException {
        // Deletes any existing file, creates missing parent directories, then creates an empty
        // file; of these steps only createNewFile can throw the IOException passed to the caller.
        jsPath.toFile().delete();
        jsPath.getParent().toFile().mkdirs();
        jsPath.toFile().createNewFile();
    }

    private Path getNewJsFilePath(Path rootPath, Path relativePath) {
        // Mirrors the input layout under tmpRootPath, keyed by the root folder's name: root
        // /work/proj with web/index.html gives tmpRootPath/proj/web/index.html.ws.js.
        Path rootFolderName = rootPath.getFileName();
        Path htmlExtPath = tmpRootPath.resolve(rootFolderName).resolve(relativePath);
        return htmlExtPath.getParent().resolve(htmlExtPath.getFileName().toString() + ".ws.js");
    }

    /**
     * Holds the text to write plus the element's HTML start and end positions taken from its
     * source range.
     */
    protected record ElementDataPositionDto(String elementData, ArPosition startPosition, ArPosition endPosition) {
    }

}
