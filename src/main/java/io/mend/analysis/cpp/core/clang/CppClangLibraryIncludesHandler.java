/*
 * Finds the bundled C/C++ library headers, or unpacks them from the external type information, and
 * maps include arguments to the library include directories that can satisfy them. The constructor
 * fixes a base directory once: either one found by an ancestor lookup, or a new temp directory
 * into which each library zip is unpacked as <base>/<libName>. Lookups list the library folders
 * under that base, search each folder's include subdirectory for every pending argument, and
 * follow the found headers' own includes. Arguments that no library provides are handed back
 * through the caller's accumulator.
 */
package io.mend.analysis.cpp.core.clang;

import io.mend.analysis.cpp.core.CppExternalTypeInfo;
import io.mend.analysis.utils.Configuration;
import io.mend.core.file.FileUtil;
import io.mend.core.util.PathComparator;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

/** Provides include directories for the library headers we have type information from,
 * to help with the local #include resolution of the headers of function prototypes and
 * type declarations.
 */
@Slf4j
public class CppClangLibraryIncludesHandler implements ILibraryIncludesHandler {


  /** Location of the library include directories. The content of each library zip gets
   * exploded into {@code <baseDir>/<libName>/...}
   */
  private final Path baseDirOrNull;


  public CppClangLibraryIncludesHandler(CppExternalTypeInfo cppExternalTypeInfo) {
    Path baseDir = FileUtil.resolveInSelfOrAncestorOrNull(
        Path.of("ExternalTypeInformation", "external-type-information-cpp", "Cpp", "headers"));

    // Only when the lookup yields null are the headers unpacked from the database into a fresh
    // temp directory.
    if (null == baseDir) {
      try {
        baseDir = Files.createTempDirectory(
            Configuration.getInstance().getTempDirAsPath(),
            "cppHeaders"
        );
        unpackZipsFromDatabase(cppExternalTypeInfo,baseDir);
      } catch (Exception ex) {
        log.warn("Unable to unzip headers from database into {}", baseDir, ex);
        // Any failure resets the base to null, so later lookups report every include as unhandled
        // instead of searching a partly filled directory.
        baseDir = null;
      }
    }

    baseDirOrNull = baseDir;
  }

  private static void unpackZipsFromDatabase(CppExternalTypeInfo cppExternalTypeInfo, Path destDir) {
    for (String libName : cppExternalTypeInfo.mkAllLibNames()) {
      Path destDirForLib = destDir.resolve(libName);
      // Libraries whose zip content is null are skipped without creating a folder.
      byte[] zipContent = cppExternalTypeInfo.mkZipContentForLibOrNull(libName);
      if (null != zipContent) {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipContent))) {
          for (ZipEntry zipEntry = zis.getNextEntry(); null != zipEntry; zipEntry = zis.getNextEntry()) {
            // A null result means the entry resolves outside the library folder, and that entry
            // alone is skipped.
            Path pathForEntry = mkPathForEntryGuardingAgainstZipSlipOrNull(destDirForLib, zipEntry);
            if (null != pathForEntry) {
              if (zipEntry.isDirectory()) {
                if (!Files.isDirectory(pathForEntry)) {
                  Files.createDirectories(pathForEntry);
                }
              } else {
                Path parent = pathForEntry.getParent();
                if (!Files.isDirectory(parent)) {
                  Files.createDirectories(parent);
                }
                // This copies only the bytes of the current entry; without replace options it
                // throws if the file already exists.
                Files.copy(zis, pathForEntry);
              }
            }
          }
        } catch (Exception ex) {
          // An exception ends unpacking of this library's remaining entries, but the loop goes on
          // with the next library.
          log.warn("Problem unpacking zip for library C/C++ '{}'", libName, ex);
        }
      }
    }
  }

  private static Path mkPathForEntryGuardingAgainstZipSlipOrNull(Path destDir, ZipEntry zipEntry) throws IOException {
    Path destFile = destDir.resolve(zipEntry.getName());

    // Canonical paths resolve ".." segments, so the prefix check compares real locations.
    String destDirPath = destDir.toFile().getCanonicalPath();
    String destFilePath = destFile.toFile().getCanonicalPath();

    // The appended separator rejects sibling folders sharing a prefix, e.g. destDir /t/zlib with
    // entry "../zlib2/x.h" gives /t/zlib2/x.h, which lacks "/t/zlib/" and yields null.
    if (!destFilePath.startsWith(destDirPath + File.separator)) {
      log.warn("Zip entry is outside of the target dir: {}", zipEntry.getName());
      return null;
    }
    return destFile;
  }

  /** Returns the include directories of those libraries (see {@link CppExternalTypeInfo})
   * that provide a header for any of the {@code includeArguments} or for the includes
   * transitively reached from those headers.
   *
   * @param includeArguments
   *        Include directive arguments, including their delimiters
   * @param nonHandledIncludesAccu
   *        Accumulator for include arguments for which no library header was found
   * @return the include directories of the matching libraries
   */
  @Override
  public List<Path> mkIncludeDirsForNeededExternalLibraries(
          Collection<String> includeArguments,
          Collection<String> nonHandledIncludesAccu) {
    // With no base directory nothing can be resolved, so every argument is reported back
    // unhandled.
    if ( null==baseDirOrNull ) {
      nonHandledIncludesAccu.addAll(includeArguments);
      return List.of();
    }
    Collection<String> libNames = mkLibNamesForIncludeArgument(includeArguments,nonHandledIncludesAccu);
    // Each matched library name becomes <base>/<libName>/include, in the sorted order of the name
    // set.
    return libNames.stream()
            .map(libName -> baseDirOrNull.resolve(Path.of(libName, "include")))
            .toList();
  }

  private Collection<String> mkLibNamesForIncludeArgument(
          Collection<String> includeArguments,
          Collection<String> nonHandledIncludesAccu) {
    if ( null==baseDirOrNull ) { return Set.of(); }


    ArrayList<Path> sortedCandidateLibraryBasePaths = new ArrayList<>();
    {
      try (
              DirectoryStream<Path> dirStream = Files.newDirectoryStream(baseDirOrNull)) {
        // Every direct child of the base counts as a candidate library, whether or not it has an
        // include folder.
        dirStream.forEach(candidate -> {
          sortedCandidateLibraryBasePaths.add(candidate);
        });
      } catch (IOException ex) {
        // We couldn't even find the base path?
        log.warn("Unable to access '{}' for includes", baseDirOrNull, ex);
      }
      // If the listing failed the list is empty, so every argument falls through to the unhandled
      // accumulator.
      Collections.sort(sortedCandidateLibraryBasePaths, PathComparator.INSTANCE);
    }


    TreeSet<String> result = new TreeSet<>();
    UnSynchronizedCanonifier<String> stringCanonifier = new UnSynchronizedCanonifier<>();
    ArrayList<String> work = new ArrayList<>();
    work.addAll(includeArguments);
    HashSet<String> seen = new HashSet<>();
    // The work list is processed last-in-first-out until no new headers are discovered.
    while ( ! work.isEmpty() ) {
      String cur = work.remove(work.size() - 1);
      String normalizedIncludeArgument = CppClangIncludeProcessing.mkNormalizedIncludedFileName(cur);
      // Deduplication uses the normalized name, so "<a/b.h>" and "\"a/b.h\"" are processed only
      // once.
      if ( ! seen.add(normalizedIncludeArgument)) { continue; }
      boolean hadAMatch = false;
      // There is no break: every library containing the header is added, e.g. two libraries that
      // both have include/config.h.
      for(Path candidateLibrary : sortedCandidateLibraryBasePaths) {
        Path includeDir = candidateLibrary.resolve("include");
        Path includedFileCandidate = includeDir.resolve(normalizedIncludeArgument);
        if ( Files.isRegularFile(includedFileCandidate) ) {
          result.add(candidateLibrary.getFileName().toString());
          hadAMatch = true;
          TreeSet<String> includesFromFile = new TreeSet<>();
          CppClangIncludeProcessing.mkDirectIncludesFromFile(
                  includedFileCandidate,
                  includesFromFile,
                  stringCanonifier
          );
          // The header's own include arguments are queued, so the headers it pulls in can add
          // further libraries.
          work.addAll(includesFromFile);
        }
      }
      if ( ! hadAMatch ) {
        // The original delimited argument is recorded, including arguments reached only through
        // library headers.
        nonHandledIncludesAccu.add(cur);
      }
    }
    return result;
  }
}
