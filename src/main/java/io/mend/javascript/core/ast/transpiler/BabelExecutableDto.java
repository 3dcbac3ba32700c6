/*
 * Holds the arguments for launching a Node transpile script on explicit files relative to a source
 * folder. getArgs emits the executable, the script, the source folder and the output folder, then
 * each relative file in order. The executable defaults to "node", unless an environment variable
 * names an existing path. The two-path constructor takes only the parent folders and adds no
 * files.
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
public class BabelExecutableDto {
  private String command = "node";
  private String babel = "transpile.js";
  private String sourceFolder;
  /**
   * Initialised here so the constructors can append to it without a null check.
   */
  private List<String> relativeFiles = new ArrayList<>();
  private String outputFolder;

  public BabelExecutableDto(String sourceFolder, String outputFolder, String relativeFile) {
    this.sourceFolder = sourceFolder;
    this.outputFolder = outputFolder;
    this.relativeFiles.add(relativeFile);
  }

  public BabelExecutableDto(String sourceFolder, String outputFolder, List<String> relativeFiles) {
    this.sourceFolder = sourceFolder;
    this.outputFolder = outputFolder;
    this.relativeFiles.addAll(relativeFiles);
  }

  public BabelExecutableDto(String sourceFile, String outputFile) {
    Path sourceFileAsPath = Path.of(sourceFile);
    Path soureFolderAsPath = sourceFileAsPath.getParent();
    // Both paths must have a parent directory, or toString is called on null.
    this.sourceFolder = soureFolderAsPath.toString();
    this.outputFolder = Path.of(outputFile).getParent().toString();
  }

  public List<String> getArgs() {
    List<String> result = new ArrayList<>();

    //Check if there is a provided Node location in the environment var and use if exists
    String nodeLocation = System.getenv("MEND_SAST_NODE_JS");
    // A valid override replaces the command field permanently, not only for this call.
    if (StringUtils.isNotEmpty(nodeLocation) && Path.of(nodeLocation).toFile().exists()) {
        this.command = nodeLocation;
    }

    result.add(command);
    result.add(babel);
    result.add(sourceFolder);
    result.add(outputFolder);
    // With no relative files, only the four fixed arguments are produced.
    if (!relativeFiles.isEmpty()) {
      result.addAll(relativeFiles);
    }
    return result;
  }
}
