/*
 * Holds the arguments for launching a Node script that transpiles a folder's files, selected by
 * include and exclude patterns. getArgs builds the process command line in a fixed order:
 * executable, script, source folder, output folder, include patterns, exclude patterns. The
 * two-path constructor takes only the parent folders and leaves both pattern fields null.
 */
package io.mend.javascript.core.ast.transpiler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
public class BabelExecutableByPatternsDto {
  private String command = "node";
  private String babel = "transpileByPatterns.js";
  private String sourceFolder;
  private String sourceFilePatterns;
  private String sourceFilesExcludePatterns;
  private String outputFolder;

  public BabelExecutableByPatternsDto(
      String sourceFolder,
      String outputFolder,
      String sourceFilePatterns,
      String sourceFilesExcludePatterns) {
    this.sourceFolder = sourceFolder;
    this.outputFolder = outputFolder;
    this.sourceFilePatterns = sourceFilePatterns;
    this.sourceFilesExcludePatterns = sourceFilesExcludePatterns;
  }

  public BabelExecutableByPatternsDto(String sourceFile, String outputFile) {
    Path sourceFileAsPath = Path.of(sourceFile);
    // Both paths must have a parent directory, or toString is called on null.
    Path soureFolderAsPath = sourceFileAsPath.getParent();
    this.sourceFolder = soureFolderAsPath.toString();
    this.outputFolder = Path.of(outputFile).getParent().toString();
  }

  public List<String> getArgs() {
    List<String> result = new ArrayList<>();

    //Check if there is a provided Node location in the environment var and use if exists
    String nodeLocation = System.getenv("MEND_SAST_NODE_JS");
    // If the variable names an existing path, it replaces the default executable, and the field
    // keeps that value after the call.
    if (StringUtils.isNotEmpty(nodeLocation) && Path.of(nodeLocation).toFile().exists()) {
        this.command = nodeLocation;
    }

    result.add(command);
    result.add(babel);
    result.add(sourceFolder);
    result.add(outputFolder);
    result.add(sourceFilePatterns);
    result.add(sourceFilesExcludePatterns);

    return result;
  }
}
