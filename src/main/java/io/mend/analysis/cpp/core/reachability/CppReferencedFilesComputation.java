package io.mend.analysis.cpp.core.reachability;

import io.mend.analysis.cpp.core.CppAbstractAstTraversal;
import io.mend.analysis.cpp.core.CppSymbolTable;
import io.mend.analysis.cpp.core.clang.ClangAstNode;
import io.mend.analysis.cpp.core.clang.CppClangAstCreator;
import io.mend.analysis.cpp.core.clang.CppClangIncludeProcessing;
import io.mend.analysis.cpp.core.clang.CppClangParseDataForOneFile;
import io.mend.analysis.cpp.core.clang.ILibraryIncludesHandler;
import io.mend.analysis.cpp.core.clang.IRefedFileRegistration;
import io.mend.analysis.cpp.core.clang.SymbolTableHelper;
import io.mend.analysis.utils.Configuration;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CppReferencedFilesComputation {
  /**
   * Patterns are searched with find() on the part of a file URI below the root directory, so each
   * one matches anywhere in that part; the slashes on both sides keep a directory name such as
   * "/bin/" from matching part of a longer name.
   */
  private static final List<Pattern> DEFAULT_URI_EXCLUSION_PATTERNS =
      List.of(
              "\\.Test(s?)/",
              "/release/",
              "/e2e/",
              "/test(s?)/",
              "/target/",
              "/public/plugins/",
              "/TEST(S?)/",
              "/build/",
              "/vendor/",
              "/out/",
              "/dist/",
              "/\\.yarn/",
              "/\\.git/",
              "/\\.github/",
              "/features/",
              "/__spec(s?)__/",
              "/\\.vscode/",
              "/node_modules/",
              "/bin/",
              "/Test(s?)/",
              "/locales/",
              "/spec/",
              "/cypress/",
              "/\\.idea/",
              "/__test(s?)__/")
          .stream()
          .map(Pattern::compile)
          .toList();

  private static final Predicate<String> DEFAULT_URI_EXCLUSION_PREDICATE =
          pathUriAsString -> DEFAULT_URI_EXCLUSION_PATTERNS.stream().anyMatch(pat -> pat.matcher(pathUriAsString).find());

  /**
   * Receives the URI string of each candidate path, shortened to the part below the analyzed root
   * directory (with its leading slash) when the path lies there; returning true excludes that file
   * from parsing.
   */
  private final Predicate<String> uriExclusionPredicate;
  private Path cppParserExecutableOrNull;
  /**
   * When not null it accumulates all dependencies between files. In essence the edges of the
   * dependency graph.
   */
  private Map<String, Set<String>> graphAccuOrNull;

  public CppReferencedFilesComputation() {
    this(DEFAULT_URI_EXCLUSION_PREDICATE);
  }

  public CppReferencedFilesComputation(Predicate<String> uriExclusionPredicate) {
    this.uriExclusionPredicate = uriExclusionPredicate;
  }

  public void setGraphAccu(Map<String, Set<String>> graphAccu) {
    graphAccuOrNull = Objects.requireNonNull(graphAccu);
  }

  public void setCppParserExecutable(Path cppParserExecutable) {
    cppParserExecutableOrNull = cppParserExecutable;
  }

  /**
   * Take the files at rootDir and 'parses' with Clang to build CppSymbolTable to find
   * linker-references. returned reachabilityResult.outputDotFilePath points to a directed
   * dependency graph.
   *
   * @param requestId                    identifier for this request
   * @param rootDir                      the directory to collect all files within it
   * @param tgtDirForDotFile             the target directory to write the dot files into
   * @param dirsWith3rdPartyIncludes     list of directories where included third party headers
   *                                     could exist
   * @return the reachability result, with the dot file on success or error messages otherwise
   */
  public ReachabilityResult mkReachabilityResult(
      String requestId,
      Path rootDir,
      Path tgtDirForDotFile,
      List<Path> dirsWith3rdPartyIncludes
  ) {
    // The path is made absolute so that mkNumberAndLabel can test graph keys with startsWith
    // against it.
    Path absRootDir = rootDir.toAbsolutePath();
    TreeMap<String, Set<String>> resultMap = new TreeMap<>();

    String errorMessageOrNull = fillInReturningNullOrError(
        absRootDir,
        resultMap,
        dirsWith3rdPartyIncludes);
    if (null != errorMessageOrNull) {
      return new ReachabilityResult(requestId, null, List.of(errorMessageOrNull), false);
    }

    // The caller's map receives a copy of the edges only after the graph has been built without
    // error; a file present in both maps gets its whole set replaced, not merged.
    if (null != graphAccuOrNull) {
      graphAccuOrNull.putAll(resultMap);
    }

    try {
      Files.createDirectories(tgtDirForDotFile);
    } catch (Exception ex) {
      String msg = "Caught exception while creating output directory";
      log.warn(msg, ex);
      return new ReachabilityResult(
          requestId,
          null,
          List.of("Caught exception while creating output directory: " + ex.getMessage()),
          false);
    }
    // The file name comes from the request id, so two requests with the same id overwrite each
    // other's graph.
    Path outputFile = tgtDirForDotFile.resolve(requestId + ".dot");
    try (
        PrintStream printStream = new PrintStream(Files.newOutputStream(outputFile))
    ) {
      writeAsDotFile(resultMap, absRootDir, printStream);
    } catch (Exception ex) {
      String msg = String.format("Caught exception while writing dot output file '%s'", outputFile);
      log.warn(msg, ex);
      return new ReachabilityResult(requestId, null, List.of(msg + ": " + ex.getMessage()), false);
    }
    return new ReachabilityResult(requestId, outputFile, List.of(), true);
  }

  private String fillInReturningNullOrError(
      Path rootPath,
      TreeMap<String, Set<String>> resultMapAccu,
      List<Path> dirsWith3rdPartyIncludes) {
    int numberOfThreadsToBeUsed = Runtime.getRuntime().availableProcessors();

    // A file is excluded if its URI matches the exclusion predicate or its name has none of the
    // listed C/C++ suffixes; the suffix check ignores case, so "A.CPP" is kept.
    String rootUri = rootPath.toUri().toString();
    String rootUriPrefix = rootUri.endsWith("/") ? rootUri.substring(0, rootUri.length() - 1) : rootUri;
    Predicate<Path> exclusionPredicate = path -> {
      String pathUri = path.toUri().toString();
      // Only the part below the root directory is tested, so folders above the root do not count.
      String testedUri = pathUri.startsWith(rootUriPrefix + "/")
          ? pathUri.substring(rootUriPrefix.length())
          : pathUri;
      if (uriExclusionPredicate.test(testedUri)) {
        return true;
      }

      String lcFileName = path.getFileName().toString().toLowerCase();
      return
          !lcFileName.endsWith(".c")
              && !lcFileName.endsWith(".cc")
              && !lcFileName.endsWith(".cxx")
              && !lcFileName.endsWith(".cpp")
              && !lcFileName.endsWith(".h")
              && !lcFileName.endsWith(".hh")
              && !lcFileName.endsWith(".hxx")
              && !lcFileName.endsWith(".hpp");
    };
    HashMap<Path, Path> srcFileToAstFileAccu = new HashMap<>();
    var includingFileToIncludedFilesAccu = new HashMap<Path, Set<Path>>();

    // Parsing runs on several threads, so the shared include map is changed only while holding its
    // own lock.
    IRefedFileRegistration refedFileRegistration = (fileName, includedFromOrNull) -> {
      if (null != includedFromOrNull) {
        synchronized (includingFileToIncludedFilesAccu) {
          includingFileToIncludedFilesAccu.computeIfAbsent(Path.of(includedFromOrNull), x -> new HashSet<>()).add(Path.of(fileName));
        }
      }
    };

    CppClangIncludeProcessing cppIncludeProcessing = mkCppIncludeProcessing(
        dirsWith3rdPartyIncludes);
    CppClangAstCreator.mkJsonAsts(
        rootPath,
        srcFileToAstFileAccu,
        cppParserExecutableOrNull,
        exclusionPredicate,
        cppIncludeProcessing,
        numberOfThreadsToBeUsed,
        Configuration.getInstance().getParseBatchSize(),
        Configuration.getInstance().isGzipCppParseJsons(),
        refedFileRegistration,
        false);

    var symbolToUsingFiles = new HashMap<String, Set<String>>();
    var symbolToDefiningFiles = new HashMap<String, Set<String>>();

    CppSymbolTable symbolTable = new CppSymbolTable();
    // The symbol table keeps its state across all translation units, so each file is wrapped in a
    // start and finish pair, and usages are collected right after declarations so that the member
    // declaration ids of this unit are already known.
    for (Path srcFile : srcFileToAstFileAccu.keySet()) {
      CppClangParseDataForOneFile parseData;
      try {
        parseData = CppClangParseDataForOneFile.mkOrNull(srcFile, srcFileToAstFileAccu::get);
      } catch (Exception ex) {
        log.warn("Unable to determine parse data for '{}', skipping symbol table filling", srcFile, ex);
        continue; // unable to recover data for symbol table for this translation unit
      }
      if (null == parseData) {
        continue; // no readable AST for this translation unit, already logged
      }
      symbolTable.startOneCuFile();
      // This passes per-file locations, file-local and global collection, and no FQN util.
      SymbolTableHelper.collectLinkerVisibleDeclarations(parseData, symbolTable, false, true, true, null);
      collectPossiblyLinkerVisibleFunctionUsages(parseData, symbolToUsingFiles, symbolTable);
      symbolTable.finishOneCuFile();
    }
    // A symbol may be defined in several files, for example an inline function in a header
    // included by several units; every defining file becomes an edge target.
    for (Entry<String, Set<Path>> e : symbolTable.getFilesForGlobalFunctionNameMap().entrySet()) {
      String symbol = e.getKey();
      for (Path declaringFile : e.getValue()) {
        symbolToDefiningFiles.computeIfAbsent(symbol, x -> new HashSet<>())
            .add(declaringFile.normalize().toString());
      }
    }

    // Construct the result data-structure
    for (Path srcFile : srcFileToAstFileAccu.keySet()) {
      resultMapAccu.computeIfAbsent(srcFile.normalize().toString(), x -> new HashSet<>());
    }

    for (var e : includingFileToIncludedFilesAccu.entrySet()) {
      String including = e.getKey().normalize().toString();
      for (Path included : e.getValue()) {
        resultMapAccu.computeIfAbsent(including, x -> new HashSet<>()).add(included.normalize().toString());
      }
    }

    // Symbols that are used but never defined in the parsed files, such as library functions,
    // produce no edge.
    for (Entry<String, Set<String>> e : symbolToUsingFiles.entrySet()) {
      String symbol = e.getKey();
      Set<String> usingFiles = e.getValue();
      Set<String> declaringFiles = symbolToDefiningFiles.get(symbol);
      if (null == declaringFiles) {
        continue;
      }
      for (String usingFile : usingFiles) {
        for (String declaringFile : declaringFiles) {
          // A using file may also be one of the defining files, which gives a self-edge.
          // Note: outgoing edges may be reported for non-root files here
          resultMapAccu.computeIfAbsent(usingFile, x -> new HashSet<>()).add(declaringFile);
        }
      }
    }

    return null; // no error
  }

  private static void collectPossiblyLinkerVisibleFunctionUsages(
      CppClangParseDataForOneFile parseData,
      Map<String, Set<String>> symbolToUsingFilesAccu,
      CppSymbolTable symbolTable) {
    CppAbstractAstTraversal<ClangAstNode> traversal = new CppAbstractAstTraversal<>() {
      @Override
      protected boolean preChildren(ClangAstNode node) {
        // A DeclRefExpr is keyed by the plain referenced name, while a MemberExpr is keyed by a
        // mangled name; only names that match the keys of the definition map create edges.
        if (Objects.equals(node.getType(), "DeclRefExpr")) {
          ClangAstNode.AstNodeReferencedDecl refedDecl = node.referencedDecl;
          if (null == refedDecl) {
            return true;
          }
          String name = refedDecl.name;
          if (name == null) {
            return true;
          }
          Path sourceFileOrNull = SymbolTableHelper.mkLocationPathOrNull(node);
          // Register current file to use function
          if (null != sourceFileOrNull) {
            symbolToUsingFilesAccu.computeIfAbsent(name, x -> new HashSet<>()).add(sourceFileOrNull.normalize().toString());
          }
        }

        if (Objects.equals(node.getType(), "MemberExpr")) {
          String refedMemberDeclId = node.referencedMemberDecl;
          if (null != refedMemberDeclId) {
            // This lookup finds only decl ids that were registered while the current unit was
            // processed.
            String mangledName = symbolTable.getRegisteredMangledNameForDeclIdOrNull(refedMemberDeclId);
            if (null != mangledName) {
              Path sourceFileOrNull = SymbolTableHelper.mkLocationPathOrNull(node);
              // Register current file to use function
              if (null != sourceFileOrNull) {
                symbolToUsingFilesAccu.computeIfAbsent(mangledName, x -> new HashSet<>()).add(sourceFileOrNull.normalize().toString());
              }
            }
          }
        }

        return true;
      }
    };
    traversal.traverse(parseData.getRoot());
  }

  private static CppClangIncludeProcessing mkCppIncludeProcessing(List<Path> dirsWith3rdPartyIncludes) {
    ILibraryIncludesHandler libraryIncludesHandler =
        (includeDirectiveArgumentsWithDelimiters, nonHandledIncludesAccu) -> {
            /*
             * - for each includeDirectiveArgumentsWithDelimiters first extract
             *   includedFileName using method mkNormalizedIncludedFileName
             * - for each directory dir in dirsWith3rdPartyIncludes resolve includeFileName
             *   against the directory
             * - if no such file exists in any of the directories then accumulate
             *   includeDirectiveArgumentWithDelimiter to nonHandledIncludesAccu
             */
          for (String includeDirectiveArgWithDelimiters : includeDirectiveArgumentsWithDelimiters) {
            // The include is counted as handled as soon as the first directory holds a regular
            // file with that name; when the list is empty, every include is reported as not
            // handled.
            String normalized = CppClangIncludeProcessing.mkNormalizedIncludedFileName(includeDirectiveArgWithDelimiters);
            // Look for the file in the third party include directories
            boolean found = false;
            for (Path dir : dirsWith3rdPartyIncludes) {
              Path resolved = dir.resolve(normalized);
              if (Files.isRegularFile(resolved)) {
                found = true;
                break;
              }
            }
            if (!found) {
              nonHandledIncludesAccu.add(includeDirectiveArgWithDelimiters);
            }
          }
          return dirsWith3rdPartyIncludes;
        };
    return new CppClangIncludeProcessing(libraryIncludesHandler);
  }

  /**
   * Writes the dependency graph as a dot file
   * @param dependencyGraph  the graph
   * @param rootDir          files below this directory are internal
   * @param printStream      the place for out
   * @throws Exception       on failure while writing
   */
  private void writeAsDotFile(TreeMap<String, Set<String>> dependencyGraph, Path rootDir, PrintStream printStream)
      throws Exception {
    // A single-element array lets the counter be changed from inside the computeIfAbsent lambda;
    // numbers start at 1 and are shared by internal and external labels, so they stay unique.
    final int[] lastNumber = {0};
    Map<String, Integer> internalLabelToNumber = new HashMap<>();
    Map<String, Integer> externalLabelToNumber = new HashMap<>();

    TreeMap<Integer, TreeSet<Integer>> edges = new TreeMap<>();
    printStream.println("strict digraph G {");
    Set<Integer> seen = new HashSet<>();

    for (Entry<String, Set<String>> e : dependencyGraph.entrySet()) {
      NumberAndLabel startNumberAndLabel = mkNumberAndLabel(
          e.getKey(),
          internalLabelToNumber,
          externalLabelToNumber,
          lastNumber,
          rootDir);
      // Only internal files get outgoing edges; external files appear only as edge targets.
      if (!startNumberAndLabel.isInternal) {
        // we skip the outgoing edges for files which are not from the analyzed module
        continue;
      }
      int startNumber = startNumberAndLabel.number();
      // print the start node only when accessed first time
      if (seen.add(startNumber)) {
        printVertex(startNumberAndLabel, printStream);
      }

      // TreeMap and TreeSet make the edge lines come out sorted by number, and together with the
      // sorted keys of the graph this keeps the output the same from run to run.
      TreeSet<Integer> endNumbers = edges.computeIfAbsent(startNumber, x -> new TreeSet<>());
      Set<String> refedTypeFqns = e.getValue();
      for (String refedTypeFqn : refedTypeFqns) {
        NumberAndLabel endNumberAndLabel =
            mkNumberAndLabel(
                refedTypeFqn,
                internalLabelToNumber,
                externalLabelToNumber,
                lastNumber,
                rootDir);
        // print the end node only when accessed first time
        if (seen.add(endNumberAndLabel.number())) {
          printVertex(endNumberAndLabel, printStream);
        }
        endNumbers.add(endNumberAndLabel.number());
      }
    }

    for (var e : edges.entrySet()) {
      var startNumber = e.getKey();
      for (var endNumber : e.getValue()) {
        // Because the graph is "strict", any duplicate edge would be merged by dot, though the
        // sets already keep edges distinct.
        printStream.println("  " + startNumber + " -> " + endNumber + ";");
      }
    }
    printStream.println("}");
  }

  private static void printVertex(NumberAndLabel numberAndLabel, PrintStream printStream) {
    printStream.println(
        "  "
            + numberAndLabel.number
            + " [ internal=\""
            + numberAndLabel.isInternal
            + "\" label=\""
            + mkDotStringContent(numberAndLabel.label)
            + "\" ];");
  }

  private static String mkDotStringContent(String raw) {
    // Only double quotes are escaped; a label holding a backslash, such as a Windows path, is
    // written unchanged.
    return raw.replace("\"", "\\\"");
  }


  private static record NumberAndLabel(
      int number, String label, boolean isInternal) {

  }

  private NumberAndLabel mkNumberAndLabel(
      String fileFqn,
      Map<String, Integer> internalLabelToNumber,
      Map<String, Integer> externalLabelToNumber,
      int[] lastNumberOrZero,
      Path rootDir) {
    String label = fileFqn;
    // The test compares whole path parts, so "/a/bc" does not count as lying under "/a/b".
    boolean isInternal = Path.of(label).startsWith(rootDir);
    Map<String, Integer> labelToInt = isInternal ? internalLabelToNumber : externalLabelToNumber;
    Integer number =
        labelToInt.computeIfAbsent(
            label, x -> ++(lastNumberOrZero[0]));
    return new NumberAndLabel(number, label, isInternal);
  }
}
