/*
 * Resolves the Python dependencies of a Poetry-managed pyproject.toml into a tree of
 * DependencyInfo objects, drawing on three sources. The first is the neighbouring poetry.lock,
 * which supplies each package's name, version and optional flag. The second is the set of package
 * files fetched with `poetry run pip freeze` and `poetry run pip download`, which
 * PipDependencyResolver reads for checksum data. The third is the parent/child layout printed by
 * `poetry show --tree`. collectDependenciesOfResolver checks that the TOML belongs to Poetry and
 * stores the manifest path and the dev-group flag in fields, which the later steps read. It then
 * optionally runs `poetry install --no-root`, builds the name-to-download map, reads the lock file
 * and finally walks the tree output, matching each line against the lock map. Lock-file,
 * tree-command and tree-parsing problems are reported to scaRes against the manifest and can end
 * in a null result, while an empty lock file or empty tree output gives an empty list.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.python.model.PackageLockInfo;
import org.lorlerix.agent.dependency.resolver.python.model.poetry.PPTTool;
import org.lorlerix.agent.dependency.resolver.python.model.poetry.PyProjectToml;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.termination.FailErrorLevelHandler;
import org.lorlerix.utils.WssStringUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.files.UniqueNamesGenerator;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.scaResults.dto.CmdRes;
import org.lorlerix.utils.scaResults.enums.LevelEnum;
import org.lorlerix.utils.scaResults.enums.ResTypeEnum;

@EnableRecommendation(prefix = "python")
@EnableDependencyResolver(enableFlags = "python.resolveDependencies", disableFlags = "quickMode")
public class PoetryDependencyResolver extends AbstractPythonDependencyResolver {

  /**
   * Key read from both the in-tree hooks table and the build-system table; its value counts as
   * Poetry only when it starts with "poetry.", for example "poetry.core.masonry.api".
   */
  private static final String BUILD_BACKEND = "build-backend";

  private static final String LOCK_FILE_NAME = "poetry.lock";

  private static final String POETRY = "poetry";

  private static final String SHOW = "show";

  private static final String TREE = "--tree";

  private static final String INSTALL = "install";

  /**
   * Compared with the whole trimmed line, while PACKAGE_DEP and METADATA below are matched as
   * prefixes.
   */
  private static final String PACKAGE = "[[package]]";

  private static final String PACKAGE_DEP = "[package.dependencies]";

  private static final String METADATA = "[metadata]";

  private static final String NAME = "name";

  private static final String VERSION = "version";

  private static final String OPTIONAL = "optional";

  private static final int INDEX_ZERO = 0;

  /**
   * Column step between tree levels, e.g. a first-level line "├── a" has its dash-space at index 2
   * and a second-level line "│   └── b" at index 6.
   */
  private static final int INDENTATION_SIZE = 4;

  /**
   * The %s is filled with a generated unique string; the leading dot keeps the file hidden in the
   * project folder where it is written.
   */
  private static final String REQ_TXT_TEMPLATE = ".ws-temp-%s-requirements.txt";

  private boolean runPreStep;

  private boolean poetryIncludeDevDependencies;

  /**
   * Path of the manifest being resolved; overwritten by each collectDependenciesOfResolver call
   * and read by every scaRes report and command result below.
   */
  private String bomFile = "";

  private final Logger logger = LoggerFactory.getLogger(PoetryDependencyResolver.class);

  /**
   * Used only to turn the files in tempDirPackages into DependencyInfo objects carrying checksum
   * data.
   */
  private PipDependencyResolver pipResolver;

  private static final String NO_ROOT = "--no-root";

  /**
   * Recomputed for each manifest; together with poetryIncludeDevDependencies it decides whether
   * "--without dev" is added to the install and show --tree commands.
   */
  private boolean isDevGroupExist;

  public PoetryDependencyResolver(Map<String, Object> configMap) {
    super(configMap);
    // These two values are unboxed into primitive fields, so each key must be present with a
    // Boolean value or construction throws.
    runPreStep = (Boolean) configMap.get("python.runPoetryPreStep");
    poetryIncludeDevDependencies = (Boolean) configMap
        .get("python.includePoetryDevDependencies");
    failErrorLevelHandler = FailErrorLevelHandler.getInstance();
    resolveHierarchyTree = (Boolean) configMap.get("python.resolveHierarchyTree");
    pipResolver = new PipDependencyResolver(configMap);
    resolvePoetryEditablePackages = (Boolean) configMap.get("python.resolvePoetryEditablePackages");
  }

  /**
   * Leaves pipResolver null and every flag false.
   */
  public PoetryDependencyResolver() {
  }

  @Override
  public Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile) {
    // A null result means the TOML could not be mapped; it is skipped with an empty list rather
    // than reported as a failure.
    PyProjectToml ppt = FilesUtils.mapTomlToClass(new File(bomFile), PyProjectToml.class);
    if (ppt == null) {
      // File parsing failed
      logger.debug("Skipping {} - failed to parse", bomFile);
      return Collections.emptyList();
    }
    if (!isPoetryPyProjectToml(ppt)) {
      // File may be not related to poetry
      logger.debug("Skipping {} - not poetry related", bomFile);
      return Collections.emptyList();
    }
    // Both fields must be set before collectDependenciesOfPoetry, which reads them when building
    // commands and reports.
    isDevGroupExist = hasDevDependenciesSection(ppt);

    this.bomFile = bomFile;
    Collection<DependencyInfo> dependencies = collectDependenciesOfPoetry();
    // Only null counts as a manifest failure; an empty collection is a valid result with no
    // dependencies.
    if (dependencies == null) {
      addManifestFailure(bomFile);
    }
    return dependencies;
  }

  private Collection<DependencyInfo> collectDependenciesOfPoetry() {
    List<DependencyInfo> hierarchyMap = null;
    try {
      // A manifest path with no parent makes getParent return null, and the resulting exception is
      // handled by the catch below.
      String bomFileFolder = Paths.get(bomFile).getParent().toString();
      String lockFilePath = Paths.get(bomFileFolder, LOCK_FILE_NAME).toString();
      if (runPreStep) {
        runPreStep(bomFileFolder);
      }
      // Runs the pip freeze and download commands before the lock file is read, so they run even
      // when poetry.lock turns out to be missing.
      Map<String, DependencyInfo> nameToDepInfo = nameToDepInfo(bomFileFolder);
      Map<String, PackageLockInfo> packageLockInfoMap = parseLockFile(
          lockFilePath);
      if (packageLockInfoMap == null) {
        return null;
      }
      if (packageLockInfoMap.isEmpty()) {
        logger.debug(
            "PoetryDependencyResolver - collectDependenciesOfResolver - poetry.lock file is empty");
        return Collections.emptyList();
      }
      hierarchyMap = parseDependenciesTree(bomFileFolder, packageLockInfoMap, nameToDepInfo);
    } catch (Exception e) {
      logger.warn("Error: class- {}, message- {}", e.getClass(), e.getMessage());
      scaRes.addProjRes(bomFile, POETRY,
          LevelEnum.ERROR, ResTypeEnum.EXCEPTION,
          "Error occurred while resolving the *"+bomFile+"* file. Error:"+"<br>"+e.getMessage());
    }
    return hierarchyMap;
  }

  /**
   * Looks for tool.poetry.group.dev.dependencies; for example a group table {"dev":
   * {"dependencies": {...}}} gives true, while a dev entry that is not a table gives false.
   */
  public boolean hasDevDependenciesSection(PyProjectToml ppt) {
    PPTTool tool = ppt.getTool();

    if(tool == null)
      return false;

    if (tool.getPoetry() != null) {
      Map<String, Object> groupMap = tool.getPoetry().getGroup();

      if (groupMap == null) {
        return false;
      }

      Object devObj = groupMap.get("dev");
      if (!(devObj instanceof Map)) {
        return false;
      }

      @SuppressWarnings("unchecked")
      Map<String, Object> devMap = (Map<String, Object>) devObj;

      return devMap.containsKey("dependencies");
    }
    return false;
  }

  /* ####	Get Dependencies with SHA1	#### */
  private Map<String, DependencyInfo> nameToDepInfo(String bomFileFolder) {
    // Builds a lookup from normalized package name to the DependencyInfo obtained by downloading
    // every package that pip freeze lists in the Poetry environment.
    logger.debug("PoetryDependencyResolver - nameToDepInfo - START");
    Map<String, DependencyInfo> result = new HashMap<>();
    List<String> lines = runPoetryPipFreeze(bomFileFolder);
    Collection<DependencyInfo> depInfos = pipDownloadDeps(bomFileFolder, lines);
    for (DependencyInfo depInfo : depInfos) {
      try {
        // Keys are lowercased with dashes turned into underscores, e.g. groupId "Foo-Bar" becomes
        // "foo_bar"; entries with a null or empty groupId are dropped.
        String depKey = normalizeDepKey(depInfo.getGroupId(), "_");
        if (depKey != null) {
          // When two downloads normalize to the same key, the later one replaces the earlier.
          result.put(depKey, depInfo);
        }
      } catch (Exception e) {
        logger.debug("nameToDepInfo - Error: {}", e.getMessage());
      }
    }
    logger.debug("PoetryDependencyResolver - nameToDepInfo - END");
    return result;
  }

  /**
   * Returns null for null or empty input so callers can skip such names.
   */
  private String normalizeDepKey(String depKey, String separator) {
    if (depKey == null || (depKey.isEmpty())) {
      return null;
    }
    return depKey.replace("-", separator).toLowerCase();
  }

  private File createTempFile(String bomFileFolder) {
    String name = String.format(REQ_TXT_TEMPLATE,
            UniqueNamesGenerator.createUniqueString(6));
    File f = new File(bomFileFolder,name);
    // Removal happens only when the JVM exits, so the file stays in the project folder for the
    // rest of the run.
    f.deleteOnExit();
    return f;
  }
  /**
   * Best effort: any failure is logged and an empty or partial collection is returned, and
   * packages without a match later fall back to lock-file data.
   */
  private Collection<DependencyInfo> pipDownloadDeps(String bomFileFolder, List<String> lines) {
    logger.debug("PoetryDependencyResolver - pipDownloadDeps - START");
    Collection<DependencyInfo> deps = new LinkedList<>();
    List<String> pipDownloadOut;
    try {
      File requirementsTxt = createTempFile(bomFileFolder);
      FileUtils.writeLines(requirementsTxt, lines);
      pipDownloadOut = runPoetryPipDownload(bomFileFolder, requirementsTxt.toString());
      if (pipDownloadOut.isEmpty()) {
        logger.debug("PoetryDependencyResolver - pipDownloadDeps - pip download output is empty");
        return deps;
      }
      // tempDirPackages is the folder that runPoetryPipDownload has just assigned, so this read
      // depends on that call coming first.
      deps = pipResolver.collectDependenciesFromFolder(new File(tempDirPackages),
          requirementsTxt.getAbsolutePath());
    } catch (Exception e) {
      // ignore and continue
      logger.warn("failed to download poetry dependencies for sha1 calculation");
      logger.debug("PoetryDependencyResolver - error - {}", e.getMessage());
    }
    logger.debug("PoetryDependencyResolver - pipDownloadDeps - END");
    return deps;
  }

  public List<String> runPoetryPipDownload(String bomFileFolder, String requirementsTxt) {
    // Sets inherited state (topLevelFolder and both temp folders) that the pip resolver and later
    // steps use.
    topLevelFolder = bomFileFolder;
    tempDirEditablePackages = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
    tempDirPackages = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
    // commandList is an inherited, reused list; clearing it keeps arguments from an earlier
    // command out of this one.
    commandList.clear();
    commandList.addAll(Arrays.asList(POETRY, "run", "pip"));
    commandList.addAll(Arrays.asList("download","-r",requirementsTxt,"-d",tempDirPackages,"--src",tempDirEditablePackages));
    if (StringUtils.isNotBlank(pythonIndexUrl)) {
      commandList.add("-i");
      commandList.add(pythonIndexUrl);
    }
    return processCommandWithLines(commandList,null);
  }

  private List<String> runPoetryPipFreeze(String bomFileFolder) {
    // With resolvePoetryEditablePackages off, "--exclude-editable" keeps editable installs out of
    // the requirement list.
    Command cmd = new Command(bomFileFolder, POETRY, "run", "pip", "freeze", resolvePoetryEditablePackages ? "" : "--exclude-editable");
    cmd.setAppendFailure(false);
    cmd.execute();
    // Output lines are returned whether or not the command succeeded; an empty list leads to an
    // empty requirements file.
    return cmd.getOutputLines();
  }

  @Override
  public boolean isPackageManagerInstalled(String rootDirectory) {
    // Runs in the current working directory; rootDirectory is not used.
    return new Command(".", POETRY, "--version").execute();
  }

  @Deprecated
  public Collection<DependencyInfo> resolvePoetryDependencies(String projectFolder,
      String topLevelFolder, Set<String> dependenciesFiles) {
    // Uses only the first element in the set's iteration order; an empty set throws from the array
    // access.
    return collectDependenciesOfResolver((String) dependenciesFiles.toArray()[0]);
  }

  @Override
  public Set<String> getPackageManagers() {
    return new HashSet<>(Collections.singletonList(POETRY));
  }

  @Override
  public Collection<String> getManifestFiles() {
    return Collections.singletonList("pyproject.toml");
  }

  @Override
  public String getDependencyTypeName() {
    return POETRY.toUpperCase();
  }

  @Override
  public String[] getBomPattern() {
    String[] bomPattern = super.getBomPattern();
    return Arrays.stream(bomPattern).filter(patterns -> patterns.endsWith(".toml")).toArray(String[]::new);
  }

  @Override
  public String[] getDefaultBomPattern() {
    return new String[]{"**/*pyproject.toml"};
  }

  @Override
  public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
    // Stops at the first non-excluded pyproject.toml; putIfAbsent keeps any value the user already
    // set for python.resolveDependencies.
    for (String file : filesSet) {
      if (!isExcludedTargetFolder(file) && file.endsWith("pyproject.toml")) {
        logger.info("{} file/folder detected", file);
        params.putIfAbsent("python.resolveDependencies", true);
        break;
      }
    }
  }

  @Override
  public Collection<String> getRecommendationIncludes() {
    List<String> includes = new LinkedList<>();
    includes.add("**/*pyproject.toml");
    return includes;
  }

  private List<DependencyInfo> parseDependenciesTree(String bomFileFolder,
      Map<String, PackageLockInfo> packageLockInfoMap, Map<String, DependencyInfo> nameToDepInfo) {
    List<DependencyInfo> hierarchyMap = null;
    try {
      Command cmd = new Command(bomFileFolder, POETRY, SHOW, TREE);
      // "--without dev" is added only when dev dependencies are not wanted and the manifest
      // actually declares a dev group.
      if(!poetryIncludeDevDependencies && isDevGroupExist){
        cmd.addArgs("--without","dev");
      }
      cmd.setCmdRes(new CmdRes(POETRY, bomFile, LevelEnum.ERROR));
      boolean success = cmd.execute();
      List<String> treeOutput = cmd.getOutputLines();
      // A failed command returns null, which the caller records as a manifest failure, while empty
      // output below gives an empty list.
      if (!success) {
        failErrorLevelHandler.handleFailErrorLevel("Failed to execute poetry show --tree command", logger, "error",isImpactAnalysisEnabled);
        return hierarchyMap;
      }
      if (!treeOutput.isEmpty()) {
        hierarchyMap = parseTree(treeOutput, packageLockInfoMap, nameToDepInfo);
      } else {
        logger.debug("PoetryDependencyResolver - parseDependenciesTree - poetry show --tree output is empty");
        return Collections.emptyList();
      }
    } catch (Exception e) {
      logger.warn("Couldn't parse line, error: {} - {}", e.getClass(), e.getMessage());
      scaRes.addProjRes(bomFile, POETRY,
          LevelEnum.ERROR, ResTypeEnum.EXCEPTION,
          "Error occurred while running the *poetry show --tree* command on the *"
              +bomFile+"* file. Error:"+"<br>"+e.getMessage());
      // On exception hierarchyMap is still null, so null is returned after this report.
      addManifestFailure(bomFile);
    }
    return hierarchyMap;
  }

  /**
   * Rebuilds the hierarchy from the indentation of `poetry show --tree` lines: a stack holds the
   * current chain of ancestors, and each child is attached to the entry on top after popping back
   * to the right depth.
   */
  private List<DependencyInfo> parseTree(List<String> treeOutput,
      Map<String, PackageLockInfo> packageLockInfoMap,
      Map<String, DependencyInfo> nameToDepInfo) {
    List<DependencyInfo> hierarchyTree = new LinkedList<>();
    Stack<DependencyInfo> parentDependencies = new Stack<>();
    // check if package already visited - if so skip it
    Set<PackageLockInfo> visited = new HashSet<>();
    boolean exception = false;
    Set<String> missingDeps = new HashSet<>();
    // Column of the previous child's dash; reset to zero at each top-level line so its first child
    // never triggers a pop.
    int prevLineIndentation = INDEX_ZERO;
    for (String singleLine : treeOutput) {
      String dependencyName;
      PackageLockInfo packageLockInfo;
      try {
        // Top-level lines start with a letter; child lines start with a tree-drawing character or
        // a space.
        if (!isChildLine(singleLine)) {
          prevLineIndentation = INDEX_ZERO;
          dependencyName = dependencyNameFrom(singleLine);
          // Top-level packages missing from poetry.lock are collected for a single report and
          // skipped, together with their children, since the stack is emptied so they find no
          // parent.
          if (!packageLockInfoMap.containsKey(dependencyName)) {
            parentDependencies.clear();
            logger.debug("PoetryDependencyResolver - line {}", singleLine);
            logger.debug(
                "PoetryDependencyResolver - dependency {} found in `poetry show --tree`, but not in `poetry run pip freeze`",
                dependencyName);
            missingDeps.add(dependencyName);
            continue;
          }
          // The stack is not cleared for a known top-level package; it is pushed on top, and its
          // first child attaches to it because the indentation was reset.
          packageLockInfo = packageLockInfoMap.get(dependencyName);
          visited.add(packageLockInfo);
          DependencyInfo depInfo = getDependencyInfo(packageLockInfo, nameToDepInfo);
          hierarchyTree.add(depInfo);
          parentDependencies.push(depInfo);
        } else {
          // Trailing whitespace is removed first; only the leading connector columns matter for
          // depth.
          singleLine = rtrim(singleLine);
          int indexOfLastDash = getIndexOfLastDash(singleLine);
          dependencyName = dependencyNameFrom(singleLine);
          if (!packageLockInfoMap.containsKey(dependencyName)) {
            missingDeps.add(dependencyName);
            continue;
          }
          PackageLockInfo packageInfo = packageLockInfoMap.get(dependencyName);
          // A package is attached only at its first appearance in the tree, so a shared dependency
          // appears under one parent only and repeated subtrees are not expanded again. A child of
          // a skipped top-level package is left unvisited, so it still attaches where it appears
          // under a known package.
          if (visited.contains(packageInfo) || parentDependencies.isEmpty()) {
            continue;
          }
          visited.add(packageInfo);
          DependencyInfo depInfo = getDependencyInfo(packageInfo, nameToDepInfo);
          if (isChildLine(singleLine)) {
            if (parentDependencies.isEmpty()) {
              continue;
            }
            // Same column as the previous child means a sibling, so the previous child is popped
            // and the shared parent becomes the top.
            if (indexOfLastDash == prevLineIndentation) {
              parentDependencies.pop();
            } else if (indexOfLastDash < prevLineIndentation) {
              while (prevLineIndentation > indexOfLastDash - INDENTATION_SIZE && !parentDependencies.isEmpty()) {
                parentDependencies.pop();
                prevLineIndentation = prevLineIndentation - INDENTATION_SIZE;
              }
            }
            if (!parentDependencies.isEmpty()) {
              parentDependencies.peek().getChildren().add(depInfo);
            } else {
              // Reached only when popping emptied the stack; the package is then kept as a root
              // instead of being lost.
              hierarchyTree.add(depInfo);
            }
            parentDependencies.push(depInfo);
          } else {
            // new hierarchy dependency
            hierarchyTree.add(depInfo);
            clearStackAndPushDirectParent(parentDependencies, depInfo);
          }
          // Depth is recorded only for lines that were attached; skipped lines leave the previous
          // value in place.
          prevLineIndentation = indexOfLastDash;
        }
      } catch (Exception e) {
        logger.warn("Couldn't parse line {}, error: {} - {}", singleLine, e.getClass(),
            e.getMessage());
        // One bad line is logged and the rest of the output is still parsed; the flag drives the
        // single report after the loop.
        exception = true;
      }
    }
    if(exception){
      // Severity depends on whether anything was parsed: ERROR for an empty tree, WARN when a
      // partial tree survives.
      scaRes.addProjRes(bomFile, POETRY,hierarchyTree.isEmpty()?LevelEnum.ERROR:LevelEnum.WARN,ResTypeEnum.TREE_BUILD,
              "Error occurred while parsing the *poetry show --tree* command on the *"
                  +bomFile+"* file");
      addManifestFailure(bomFile);
    }
    else if(!missingDeps.isEmpty()){
      scaRes.addProjRes(bomFile, POETRY,hierarchyTree.isEmpty()?LevelEnum.ERROR:LevelEnum.WARN,ResTypeEnum.MISSING_DEPS,
              "The following dependencies were found in the *poetry show --tree* command," +
                      "but not in the *poetry run pip freeze* command:"+"<br>"+missingDeps,true);
    }
    // null is returned only when nothing was parsed and there was a parse error or a missing
    // package; otherwise even a partial tree is returned.
    return hierarchyTree.isEmpty() && (exception || !missingDeps.isEmpty())? null : hierarchyTree;
  }

  /**
   * Returns the position of the dash directly before the name's space, trying the ASCII "- " first
   * and then the box-drawing "─ ", e.g. 2 for "├── certifi >=1", or -1 when neither appears.
   */
  private int getIndexOfLastDash(String singleLine) {
    int indexOfDash = singleLine.indexOf("- ");
    if (indexOfDash < 0) {
      indexOfDash = singleLine.indexOf("─ ");
    }
    return indexOfDash;
  }

  /**
   * Covers both the Unicode tree characters and their ASCII forms (|, `), plus lines indented with
   * spaces.
   */
  private boolean isChildLine(String singleLine) {
    return singleLine.startsWith("│") || singleLine.startsWith("├") || singleLine.startsWith("└")
        || singleLine.startsWith("|") || singleLine.startsWith("`") || singleLine.startsWith(" ");
  }

  private void clearStackAndPushDirectParent(Stack<DependencyInfo> parentDependencies, DependencyInfo tmpDepInfo) {
    parentDependencies.clear();
    parentDependencies.push(tmpDepInfo);
  }

  /**
   * Takes the text from the position that WssStringUtils.firstLetterPositionOf returns up to the
   * next space, e.g. "├── certifi >=2017" gives "certifi"; a name with no following space throws,
   * which parseTree catches.
   */
  private String dependencyNameFrom(String line) {
    int firstCharacterIndex = WssStringUtils.firstLetterPositionOf(line);
    String stringFromCharacter = line.substring(firstCharacterIndex);
    int firstSpaceIndex = stringFromCharacter.indexOf(" ");
    return stringFromCharacter.substring(INDEX_ZERO, firstSpaceIndex);
  }

  private DependencyInfo getDependencyInfo(PackageLockInfo packageLockInfo,
      Map<String, DependencyInfo> nameToDepInfo) {
    // Prefers the downloaded entry, which carries file-based checksum data, over a record built
    // only from the lock file.
    DependencyInfo dependencyInfo = lookupDepInfo(nameToDepInfo, packageLockInfo);
    if (dependencyInfo != null) {
      return dependencyInfo;
    } else {
      logger.debug("PoetryDependencyResolver - getDependencyInfo - sha1 was not calculated for {}", packageLockInfo);
      return getDefaultDepInfo(packageLockInfo);
    }
  }

  /**
   * Tries the underscore form first and then the dot form, e.g. lock name "zope-interface" misses
   * "zope_interface" but matches the key "zope.interface" built from a groupId that already used
   * dots.
   */
  private DependencyInfo lookupDepInfo(Map<String, DependencyInfo> nameToDepInfo,
      PackageLockInfo packageInfo) {
    String name = packageInfo.getName();
    String depKey = normalizeDepKey(name, "_");
    DependencyInfo dependencyInfo = nameToDepInfo.get(depKey);
    if (dependencyInfo == null) {
      String depKeyAlt = normalizeDepKey(name, ".");
      dependencyInfo = nameToDepInfo.get(depKeyAlt);
    }
    return dependencyInfo;
  }

  /**
   * Fallback when no downloaded package matched: groupId and artifactId are both the lock name,
   * and the additional SHA1 is computed from the lowercased name and the version.
   */
  private DependencyInfo getDefaultDepInfo(PackageLockInfo packageLockInfo) {

    String name = packageLockInfo.getName();
    String version = packageLockInfo.getVersion();

    DependencyInfo dependencyInfo = new DependencyInfo();
    dependencyInfo.setDependencyType(DependencyType.PYTHON);
    dependencyInfo.setGroupId(name);
    dependencyInfo.setArtifactId(name);
    dependencyInfo.setVersion(version);
    dependencyInfo.setAdditionalSha1(DependencyInfoUtils
        .calculateAdditionalSha1(name.toLowerCase(), version, DependencyType.PYTHON));
    dependencyInfo.setOptional(packageLockInfo.isOptional());

    return dependencyInfo;
  }

  /**
   * Removes only trailing whitespace; an all-whitespace string becomes empty.
   */
  private static String rtrim(String s) {
    int i = s.length() - 1;
    while (i >= 0 && Character.isWhitespace(s.charAt(i))) {
      i--;
    }
    return s.substring(0, i + 1);
  }

  private void runPreStep(String folderPath) {
    logger.debug("running pre-steps on folder {}", folderPath);
    boolean success = false;
    // run poetry install command
    List<String> compileOutput = runPoetryInstall(folderPath);
    // Success here means only that the install printed at least one line; empty output, including
    // after a caught exception, triggers the pre-step fail-level handling.
    if (!compileOutput.isEmpty()) {
      success = true;
    }
    // check status
    if (!success) {
      logger.warn("Can't run '{} {}'", POETRY, INSTALL);
      String errMsg = "python.runPreStep = true, but the pre-step failed";
      failErrorLevelHandler.handleFailErrorLevel(errMsg, logger, "preStep", isImpactAnalysisEnabled);
    }
  }

  private List<String> runPoetryInstall(String folderPath) {
    // install
    List<String> compileOutput = new LinkedList<>();
    try {
      // "--no-root" keeps Poetry from installing the project itself, only its dependencies.
      Command cmd = new Command(folderPath, POETRY, INSTALL, NO_ROOT);
      if(!poetryIncludeDevDependencies && isDevGroupExist){
        cmd.addArgs("--without","dev");
      }
      cmd.setAppendFailure(false);
      // bomFile must already hold the current manifest, which collectDependenciesOfResolver
      // guarantees before this runs.
      cmd.setCmdRes(new CmdRes(POETRY, bomFile));
      boolean success = cmd.execute();
      compileOutput = cmd.getOutputLines();
      if (!success) {
        logger.warn("Failed to execute poetry install command, folderPath: {}", folderPath);
        failErrorLevelHandler.handleFailErrorLevel("python.runPoetryPreStep = true, but the pre-step failed",
                logger, "preStep",isImpactAnalysisEnabled);
      }
    } catch (Exception e) {
      logger.warn("Failed during run poetry install command, Exception: {}", e.getMessage());
      // Exceptions are reported only at INFO level, and the empty output list returned then makes
      // runPreStep apply the fail-level handling.
      scaRes.addProjRes(bomFile, POETRY,
          LevelEnum.INFO, ResTypeEnum.EXCEPTION,
          "Error occurred while running the *poetry install* command on the *"
              + bomFile+ "* file. Error:"+"<br>"+e.getMessage());
    }
    return compileOutput;
  }

  ////lock file parsing


  private Map<String,  PackageLockInfo> parseLockFile(String lockFilePath) {

    // Line-based reader for poetry.lock: a "[[package]]" line opens an entry, its name, version
    // and optional keys are collected, and the next empty line stores the entry under its name.
    Map<String, PackageLockInfo> result = new HashMap<>();
    boolean inSidePackage = false;
    String version = "";
    String dependencyName = "";
    boolean optional = false;
    try (FileReader reader = new FileReader(lockFilePath);
        BufferedReader bufferedReader = new BufferedReader(reader)) {
      String currLine;
      while ((currLine = bufferedReader.readLine()) != null) {
        // The empty-line check comes before trimming, so a whitespace-only line does not close an
        // entry.
        if(currLine.isEmpty() && inSidePackage){
          PackageLockInfo packageLockInfo = new PackageLockInfo(dependencyName, version, optional);
          // putIfAbsent keeps the first entry when a name appears more than once in the lock file.
          result.putIfAbsent(dependencyName, packageLockInfo);
          inSidePackage = false;
          version="";
          dependencyName="";
        }
        currLine = currLine.trim();
        // Sub-tables and metadata stop key collection, so keys such as a dependency's version
        // inside [package.dependencies] never overwrite the package's own values.
        if (currLine.startsWith(PACKAGE_DEP) || currLine.startsWith(METADATA)) {
          inSidePackage = false;
          continue;
        }
        if (currLine.equals(PACKAGE)) {
          inSidePackage= true;
          continue;
        }
        if (inSidePackage) {
          // Strips everything up to the last "= " and all quotes, e.g. `version = "2.0.1"` gives
          // 2.0.1 and `optional = false` gives false.
          String value = currLine.replaceAll("(.*= |\")", "");
          int equalsIndex = currLine.indexOf('=');
          // Lines without '=' inside an entry, such as the closing "]" of a files array, are
          // ignored.
          if (equalsIndex < 0){
            continue;
          }
          // Keys are taken before the first '=', so array items like `{file = ...}` produce keys
          // that fall into the default branch.
          String key = currLine.substring(0, equalsIndex).trim();
          switch (key){
            case NAME:
              dependencyName=value;
              break;
            case VERSION:
              version=value;
              break;
            case OPTIONAL:
              optional = Boolean.parseBoolean(value);
              break;

            default:
          }
        }
      }
    } catch (IOException e) {
      logger.warn("Error {}: parsing poetry.lock file", e.getMessage());
      LevelEnum level;
      // A missing lock file also lands here; with nothing parsed the result is null and the
      // manifest fails, otherwise the partial map is kept with a warning.
      if(result.isEmpty()){
        level = LevelEnum.ERROR;
        addManifestFailure(bomFile);
      } else{
        level = LevelEnum.WARN;
      }
      scaRes.addProjRes(bomFile, POETRY, level, ResTypeEnum.FILE_PARSING,
          "Error occurred while parsing the *"+lockFilePath+"* file. Error:"+"<br>"+e.getMessage(),true);
      if(result.isEmpty())
        return null;
    }
    return result;
  }

  ////toml file parsing
  
  protected boolean isPoetryPyProjectToml(PyProjectToml ppt) {
    logger.debug("isPoetryPyProjectToml - START - {}", bomFile);
    boolean result = false;
    // Checks three places in order: a tool.poetry table, a Poetry build-backend in the in-tree
    // hooks table, and a Poetry build-backend in build-system.
    PPTTool tool = ppt.getTool();
    if (tool != null) {
      if (tool.getPoetry() != null) {
        result = true;
      } else { // check inTreeHooks
        Map<String, Object> inTreeHooks = tool.getInTreeHooks();
        if (inTreeHooks != null && inTreeHooks.containsKey(BUILD_BACKEND)) {
          result = isValidForPoetry((String) inTreeHooks.get(BUILD_BACKEND));
        }
      }
    }
    // build-system is consulted only when the tool checks did not already succeed.
    if (!result) { // check build-system
      Map<String, Object> buildSystem = ppt.getBuildSystem();
      if (buildSystem != null && buildSystem.containsKey(BUILD_BACKEND)) {
        result = isValidForPoetry((String) buildSystem.get(BUILD_BACKEND));
      }
    }
    logger.debug("isPoetryPyProjectToml - END - status: {}", result);
    return result;
  }

  private boolean isValidForPoetry(String buildBackend) {
    // A null backend gives false; the match is a case-sensitive prefix test.
    return (buildBackend != null && buildBackend.startsWith("poetry."));
  }
}
