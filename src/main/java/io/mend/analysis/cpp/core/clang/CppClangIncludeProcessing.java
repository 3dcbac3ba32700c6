package io.mend.analysis.cpp.core.clang;

import io.mend.core.util.Ptr;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/** Clang parsing needs the correct include directories to be provided explicitly, hence
 * we need to compute for each file included in the set we want to parse what the correct
 * set of include directories are.
 */
@Slf4j
public class CppClangIncludeProcessing {

  /**
   * Matches plain and _next include directives and captures the argument with its delimiters, e.g.
   * "<foo/bar.h>" or "\"x.h\"". Anything after the closing delimiter is ignored.
   */
  private final static Pattern INCLUDE_DIRECTIVE_MATCHER = Pattern.compile(
      "^\\s*#\\s*include(?:_next)?\\s*([<][^>]+[>]|[\"][^\"]+[\"]).*$");

  /**
   * Only a bare "#ifdef NAME" line with nothing after the name matches. "#if defined(...)" and
   * "#ifndef" are not collected.
   */
  private final static Pattern IFDEF_DIRECTIVE_MATCHER = Pattern.compile(
      "^\\s*#\\s*ifdef\\s+\\b(\\S+)\\b\\s*$");

  /**
   * A line that mentions one of the _O_ open-mode constants marks the file as probably being built
   * for Windows.
   */
  private final static Pattern FOR_WINDOWS_MATCHER = Pattern
      .compile(".*\\b_O_(?:RDONLY|RDWR|APPEND|CREAT|TRUNC|EXCL|TEXT|BINARY|WTEXT|U16TEXT|U8TEXT|ACCMODE|RAW|NOINHERIT|TEMPORARY|SHORT_LIVED|SEQUENTIAL|RANDOM)\\b.*");


  private final ILibraryIncludesHandler libraryIncludesHandler;

  /**
   * Key is the bare file name, e.g. "bar.h". The value lists every collected path with that name,
   * using forward slashes, in scan order.
   */
  private final Map<String, List<String>> fileNameToNormalizedPaths =
      new HashMap<>();
  private final Map<String,Path> normalizedPathToPath = new HashMap<>();
  private final Map<Path, Set<String>> includeDirectivesByPath = new HashMap<>();
  private final Map<Path, Set<String>> ifdefDirectivesByPath = new HashMap<>();
  private final Set<Path> looksLikeAFileToBeCompiledForWindows = new HashSet<>();


  public CppClangIncludeProcessing(ILibraryIncludesHandler libraryIncludesHandler) {
    this.libraryIncludesHandler = libraryIncludesHandler;
  }


  /**
   * Fills the lookup maps for every file in allFiles. This must run before any include paths are
   * computed, because resolution only sees files collected here.
   */
  public void processAllFiles(List<Path> allFiles) {

    /* We will stumble upon the same string (e.g. "include" directives) over and
     * over again, hence let's dedupe this a bit to use less space.
     */
    UnSynchronizedCanonifier<String> stringCanonifier = new UnSynchronizedCanonifier<>();

    TreeSet<String> allIncludesFound = new TreeSet<>();

    log.info(">> Collecting include directives");
    long lastLogMillis = System.currentTimeMillis();
    int fileCount = 0;
    try {
      for (Path srcFile : allFiles) {
        ++fileCount;
        {
          long nowMillis = System.currentTimeMillis();
          if (nowMillis >= lastLogMillis + 10_000) {
            log.info("... collecting include directives of file {}", fileCount);
            lastLogMillis = nowMillis;
          }
        }
        // Backslashes become '/' so that the suffix matching in resolveLocally works the same on
        // Windows paths.
        String pathAsString = srcFile.toString().replace('\\','/');
        fileNameToNormalizedPaths.computeIfAbsent(
                srcFile.getFileName().toString(), x->new LinkedList<>())
                .add(pathAsString);
        normalizedPathToPath.put(pathAsString, srcFile);
        TreeSet<String> includesFound = new TreeSet<>(); // Although we might discover similar lines over and over again, we only consider each unique line once when computing include paths
        TreeSet<String> ifdefsFound = new TreeSet<>(); // Although we might discover similar lines over and over again, we only consider each unique line once when computing include paths
        boolean windowsFlag = false;
        try (
            BufferedReader rdr = mkLenientUtf8Reader(srcFile);
        ) {
          String line;
          while (null != (line = rdr.readLine())) {
            Matcher includeDirectiveMatcher = INCLUDE_DIRECTIVE_MATCHER.matcher(line);
            if (includeDirectiveMatcher.matches()) {
              includesFound.add(stringCanonifier.get(includeDirectiveMatcher.group(1)));
            }
            Matcher ifdefMatcher = IFDEF_DIRECTIVE_MATCHER.matcher(line);
            if (ifdefMatcher.matches()) {
              String matched = ifdefMatcher.group(1);
              // __cplusplus is never emitted as a -D flag. Defining it on the command line would
              // change how headers are parsed.
              if ( ! matched.equals("__cplusplus") ) {
                ifdefsFound.add(stringCanonifier.get(matched));
              }
            }
            if (!windowsFlag && FOR_WINDOWS_MATCHER.matcher(line).matches()) {
              windowsFlag = true;
              looksLikeAFileToBeCompiledForWindows.add(srcFile);
            }
          }
        } catch (Exception ex) {
          log.warn("Problem collecting #include and #ifdef directives from '{}'",
                  srcFile, ex);
        }
        allIncludesFound.addAll(includesFound);
        includeDirectivesByPath.put(srcFile, includesFound);
        ifdefDirectivesByPath.put(srcFile, ifdefsFound);
      }
    } catch(Exception ex) {
      log.warn("Caught exception while collecting include directives by path", ex);
    } finally {
      log.info("<< Collected {} different include directives from {} files",
              allIncludesFound.size(), fileCount);
    }

  }


  /**
   * Sources aren't always valid UTF-8. Bad bytes become '?' so that reading never stops on a
   * decoding error.
   */
  private static BufferedReader mkLenientUtf8Reader(Path srcFile) throws Exception {
    CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith("?") ;
    InputStreamReader reader = new InputStreamReader(Files.newInputStream(srcFile), decoder);
    return new BufferedReader(reader);
  }

  public List<String> mkExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(
          List<Path> cuFiles,
          Path jsonAstsDir,
          int parseBatchNum) {
    ArrayList<String> allFlags = new ArrayList<>();
    addExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(cuFiles,jsonAstsDir,parseBatchNum,allFlags);
    return allFlags;
  }

  /**
   * The flags for one file parsed on its own; the include search does not depend on whether the
   * file is C or C++.
   */
  public List<String> mkExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(
          boolean isC,
          Path cuFile,
          Path jsonAstsDir,
          int parseJobNum) {
    return mkExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(List.of(cuFile), jsonAstsDir, parseJobNum);
  }

  /** Look through all include directives in the files reachable from {@code cuFiles}
   * and determine set of directories to add to include search path such that as many include
   * directives as possible have a matching include path.
   *
   * @param cuFiles
   *        Files for which we want to compute the include directories
   * @param jsonAstsDir
   *        Where to put files we generate
   * @param parseBatchNum
   *        For naming generated files
   * @param flagsAccu
   *        Accumulator for additional command line arguments when parsing {@code cuFiles} (an
   *        {@code @<file>} argument pointing to a file with the -D and -I flags; for includes
   *        that can't be resolved empty files are created in a dummy include directory so
   *        that the parse doesn't fail because it can't find an included file).
   */
  public void addExtraCommandLineFlagsBecauseOfIncludesAndIfdefs(
          List<Path> cuFiles,
          Path jsonAstsDir,
          int parseBatchNum,
          List<String> flagsAccu) {

    LinkedHashSet<String> altogetherNonHandledIncludesAccu = new LinkedHashSet<>();
    long lastLogMillis = System.currentTimeMillis();
    int fileCount = 0;
    LinkedHashSet<String> definesToAdd = new LinkedHashSet<>();
    LinkedHashSet<Path> dirsToAdd = new LinkedHashSet<>();
    LinkedHashSet<Path> libDirsToAdd = new LinkedHashSet<>();
    Ptr<Boolean> thisLooksLikeAWindowsRunAccu = new Ptr<>(false);
    try {
      // Depth-first walk over the collected files, starting from the compilation units.
      // resolveLocally pushes the files it resolves, and "seen" stops include cycles from looping.
      ArrayDeque<Path> workList = new ArrayDeque<>();
      workList.addAll(cuFiles);
      HashSet<Path> seen = new HashSet<>();
      Path cur;
      while (null != (cur= workList.pollLast() )) {
        if ( ! seen.add(cur) ) { continue; }
        ++fileCount;
        {
          long nowMillis = System.currentTimeMillis();
          if (nowMillis >= lastLogMillis + 10_000) {
            log.info("Determining include paths of file {}", fileCount);
            lastLogMillis = nowMillis;
          }
        }
        // Defines come only from the compilation units themselves, not from the headers they
        // reach.
        if ( cuFiles.contains(cur) ) {
          definesToAdd.addAll(ifdefDirectivesByPath.getOrDefault(cur,Set.of()));
        }
        Set<String> includesForCur = includeDirectivesByPath.getOrDefault(cur, Set.of());


        if ( looksLikeAFileToBeCompiledForWindows.contains(cur) ) {
          thisLooksLikeAWindowsRunAccu.set(true);
        }
        fillInDirsToAddAndResolvedFiles(
                includesForCur,
                dirsToAdd,
                libDirsToAdd,
                workList,
                altogetherNonHandledIncludesAccu,
                thisLooksLikeAWindowsRunAccu
        );
      };
    } catch(Exception ex) {
      log.warn("Caught exception while computing additional include paths to use", ex);
    }

    {
      /* It looks like at least for Installation of mingw64 from winlibs clang prefers
       * to first search for system files in /mingw/x86_64-w64-mingw32/include and then in
       * /0012-llvm-mingw/x86_64-w64-mingw32/include despite the fact that the latter is listed
       * first in the command line.
       * Hence let's see if we can hard-code have /0012-llvm-mingw/x86_64-w64-mingw32/include
       * be processed first.
       */
      ArrayList<Path> libDirsToAddAsList = new ArrayList<>(libDirsToAdd);
      // Library dirs are appended after the local dirs, so local headers are found first on the
      // search path.
      if (!libDirsToAddAsList.isEmpty() && thisLooksLikeAWindowsRunAccu.get()) {
        Path toBePutInFrontOrNull = null;
        for (Path candidate : libDirsToAddAsList) {
          String norm = candidate.toString().replace('\\', '/');
          if (norm.contains("/0012-llvm-mingw/")) {
            toBePutInFrontOrNull = candidate;
            break;
          }
        }
        if (null != toBePutInFrontOrNull) {
          libDirsToAddAsList.remove(toBePutInFrontOrNull);
          libDirsToAddAsList.add(0, toBePutInFrontOrNull);
        }
      }
      dirsToAdd.addAll(libDirsToAddAsList);
    }

    if (!altogetherNonHandledIncludesAccu.isEmpty()) {
      /* We have a couple of non-existing includes. Let's create empty
       * files for them nevertheless and make sure that the paths to those
       * files (chopped down appropriately) are included.
       */
      Path dummyIncludeDirPath = jsonAstsDir.resolve("dummyIncDir_" + parseBatchNum);
      dirsToAdd.add(dummyIncludeDirPath);
      for (String nonHandledInclude : altogetherNonHandledIncludesAccu) {
        createEmptyFile(nonHandledInclude, dummyIncludeDirPath);
      }
    }


    // With nothing to add, no file is written and flagsAccu stays unchanged.
    if (dirsToAdd.isEmpty() && definesToAdd.isEmpty()) {
      return;
    }

    log.info("Adding {} directories to include search path and {} defines to command line",
            dirsToAdd.size(), definesToAdd.size());
      /* Write defines and include directories to an intermediate file and pass the path
       * to that file as a single argument, which keeps the command line for Clang simple.
       */
    {

      Path incPathFile = jsonAstsDir.resolve("incPath_" + parseBatchNum);
      try (
          BufferedWriter writer = Files.newBufferedWriter(incPathFile);
      ) {
        for(String defineToAdd : definesToAdd) {
          // Each flag is wrapped in single quotes for Clang's response-file syntax, which keeps
          // paths with spaces as one argument.
          writer.write("'-D"+defineToAdd+"'\n");
        }
        for(Path dirToAdd : dirsToAdd) {
          writer.write("'-I"+dirToAdd.toString().replace('\\','/')+"'\n");
        }
      } catch(Exception ex) {
        log.warn("Caught exception while writing additional include paths to use to {}", incPathFile, ex);
      }
      // The @ argument is added even if writing the file failed part way.
      flagsAccu.add("@"+incPathFile);
    }
  }

  private static void createEmptyFile(String nonHandledInclude, Path dummyIncludeDirPath) {
    String normalized = mkNormalizedIncludedFileName(nonHandledInclude);
    Path tgt = dummyIncludeDirPath.resolve(normalized).normalize();
    // Drops any include whose ".." segments would place the file outside the dummy directory.
    if ( ! tgt.startsWith(dummyIncludeDirPath) ) {
      return;
    }
    try {
      if ( ! Files.exists(tgt) ) {
        Files.createDirectories(tgt.getParent());
        Files.createFile(tgt);
      }
    } catch (Exception ex) {
      log.warn("Unable to create empty file '{}'", tgt, ex);
    }
  }

  /**
   * Resolves each include first against the collected files and then against the external
   * libraries. Only includes that are unresolved locally are passed to the library handler.
   */
  private void fillInDirsToAddAndResolvedFiles(
          Set<String> includesFound,
          Set<Path> localDirsToAddAccu,
          Set<Path> libDirsToAddAccu,
          Deque<Path> workListAccu,
          Set<String> altogetherNonHandledAccu,
          Ptr<Boolean> thisLooksLikeAWindowsRunAccu) {
    // Once the Windows flag is set it is never cleared, so this check is skipped after that.
    if ( ! thisLooksLikeAWindowsRunAccu.get() ) {
      boolean foundHeadersFile = includesFound.stream()
              .map(CppClangIncludeProcessing::mkNormalizedIncludedFileName)
              .anyMatch(s-> s.equalsIgnoreCase("Windows.h"));
      if (foundHeadersFile) {
        thisLooksLikeAWindowsRunAccu.set(true);
      }
    }
    LinkedHashSet<String> nonHandledIncludes = new LinkedHashSet<>();
    for(String includeFound : includesFound) {
      Set<Path> locallyResolvedIncludePaths = resolveLocally(includeFound, workListAccu);
      if ( ! locallyResolvedIncludePaths.isEmpty() ) {
        localDirsToAddAccu.addAll(locallyResolvedIncludePaths);
      } else {
        nonHandledIncludes.add(includeFound);
      }
    }
    if (!nonHandledIncludes.isEmpty()) {
      libDirsToAddAccu.addAll(libraryIncludesHandler.mkIncludeDirsForNeededExternalLibraries(
              nonHandledIncludes,
              altogetherNonHandledAccu
      ));
    }
  }

  /**
   * Finds a collected file whose normalized path ends with "/" plus the include argument, and
   * returns the directory prefix to pass as -I. For example "a/b/c/d.h" with include "c/d.h" gives
   * "a/b". Only the first match counts, and that file is added to the work list.
   */
  private Set<Path> resolveLocally(String include, Deque<Path> workListAccu) {
    String includedFileNameWithLeadingSlash = "/" + mkNormalizedIncludedFileName(include);
    int lastSlashIdx = includedFileNameWithLeadingSlash.lastIndexOf('/');
    String shortName = includedFileNameWithLeadingSlash.substring(lastSlashIdx + 1);
    HashSet<Path> result = new HashSet<>();
    for (String candidate : fileNameToNormalizedPaths.getOrDefault(shortName, List.of())) {
      if ( ! candidate.endsWith(includedFileNameWithLeadingSlash)) { continue; }
      String pfix = candidate.substring(0,candidate.length()-includedFileNameWithLeadingSlash.length());
      // An empty prefix means the file is found relative to the working directory, so no -I is
      // needed. The file is still queued for traversal.
      if ( ! pfix.isEmpty()) {
        result.add(Path.of(pfix));
      }
      workListAccu.add(normalizedPathToPath.get(candidate));
      break;
    }
    return result;
  }

  /**
   * Strips the <> or "" delimiters, converts '\\' to '/', and drops one leading '/'. For example
   * "<sys\\x.h>" becomes "sys/x.h".
   */
  public static String mkNormalizedIncludedFileName(String includeDirectiveArgumentWithDelimiters) {
    if (
            includeDirectiveArgumentWithDelimiters.startsWith("<")
                    && includeDirectiveArgumentWithDelimiters.endsWith(">")
                    || includeDirectiveArgumentWithDelimiters.length()>2
                    && includeDirectiveArgumentWithDelimiters.startsWith("\"")
                    && includeDirectiveArgumentWithDelimiters.endsWith("\"")
    ) {
      includeDirectiveArgumentWithDelimiters = includeDirectiveArgumentWithDelimiters.substring(
              1, includeDirectiveArgumentWithDelimiters.length() - 1
      );
    }
    includeDirectiveArgumentWithDelimiters = includeDirectiveArgumentWithDelimiters.replace('\\','/');
    if ( includeDirectiveArgumentWithDelimiters.startsWith("/") ) {
      includeDirectiveArgumentWithDelimiters = includeDirectiveArgumentWithDelimiters.substring(1);
    }
    return includeDirectiveArgumentWithDelimiters;
  }

  /**
   * Adds every include argument of srcFile, with its delimiters, to includesAccu. Read errors are
   * logged and not thrown.
   */
  public static void mkDirectIncludesFromFile(
          Path srcFile,
          Collection<String> includesAccu,
          UnSynchronizedCanonifier<String> canonifier) {
    try (
        BufferedReader rdr = mkLenientUtf8Reader(srcFile);
        ) {
      String line;
      while (null != (line = rdr.readLine())) {
        Matcher includeDirectiveMatcher = INCLUDE_DIRECTIVE_MATCHER.matcher(line);
        if (includeDirectiveMatcher.matches()) {
          includesAccu.add(canonifier.get(includeDirectiveMatcher.group(1)));
        }
      }
    } catch (Exception ex) {
      log.warn("Problem collecting #include directives from '{}'",
              srcFile, ex);
    }
  }

}
