/*
 * Maps each non-test Java source file under a root to the set of names it imports. The tree is
 * walked for .java files, and each file is parsed for its package and imports only. The file's
 * node name becomes a key whose value collects its import targets. A file whose parse gives no
 * compilation unit is left out of the map.
 */
package com.soltavex.prioritize.language.java;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.expr.Name;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.parser.EntryParser;
import com.soltavex.prioritize.common.utils.ParserUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JavaClassEntryParser implements EntryParser {
  private static final Logger logger = LoggerFactory.getLogger(JavaClassEntryParser.class);

  private static final String JAVA_EXT = ".java";

  /**
   * Computed once from ParserUtils; any file whose root-relative path contains this string is
   * excluded.
   */
  private static final String TEST_SUB_DIR = ParserUtils.subDir("test");

  private static final String ASTERISK = "*";
  private static final String DOT = ".";

  @Override
  public Map<String, Set<String>> parseEntryEdges(Path srcRoot) throws IOException {
    // Delegates with a null dependency collection.
    return parseEntryEdges(srcRoot, null);
  }

  @Override
  public Map<String, Set<String>> parseEntryEdges(
      Path srcRoot, Collection<Dependency> dependencies) throws IOException {
    final Map<String, Set<String>> result = new HashMap<>();

    final Set<File> javaFiles = listJavaFiles(srcRoot);
    final JavaParser javaParser = getJavaParser();

    for (File javaFile : javaFiles) {
      logger.debug("Parsing java file: {}", javaFile);

      final ParseResult<CompilationUnit> parseResult = javaParser.parse(javaFile);
      final Optional<CompilationUnit> compUnitOptional = parseResult.getResult();

      if (compUnitOptional.isPresent()) {

        final CompilationUnit compilationUnit = compUnitOptional.get();
        // The relative path, extension included, becomes the node name only when the file has no
        // package declaration.
        final String relativeFilename = srcRoot.relativize(javaFile.toPath()).toString();

        final String fqn = generateFqn(compilationUnit, relativeFilename, javaFile.getName());
        // A file with no imports still gets a key with an empty set, and files that map to the
        // same name share one merged set.
        result.putIfAbsent(fqn, new HashSet<>());

        compilationUnit.getImports().stream()
            .map(this::getImportedFqn)
            .filter(Objects::nonNull)
            .forEach(importedFqn -> result.get(fqn).add(importedFqn));
      }
    }

    return result;
  }

  private JavaParser getJavaParser() {
    final JavaParser javaParser = new JavaParser();

    final ParserConfiguration parserConfiguration = javaParser.getParserConfiguration();
    // Only package and import declarations are read, so token storage and line-separator detection
    // are switched off.
    parserConfiguration.setDetectOriginalLineSeparator(false);
    parserConfiguration.setStoreTokens(false);

    return javaParser;
  }

  /**
   * import java.util.List gives "java.util.List", import java.util.* gives "java.util.*", and
   * static import org.junit.Assert.assertEquals gives its qualifier "org.junit.Assert".
   */
  private String getImportedFqn(ImportDeclaration declaration) {
    if (declaration.isStatic()) {
      final Optional<Name> qualifierOptional = declaration.getName().getQualifier();
      if (qualifierOptional.isPresent()) {
        return qualifierOptional.get().asString();
      }
      // The null return is filtered out in parseEntryEdges, so this import adds no edge.
      logger.error("Static import has no qualifier: {}", declaration);
      return null;
    }
    if (declaration.isAsterisk()) {
      return declaration.getNameAsString() + DOT + ASTERISK;
    }
    return declaration.getNameAsString();
  }

  /**
   * Uses the file name, not the declared type: package com.acme in Foo.java gives "com.acme.Foo".
   */
  private String generateFqn(
      CompilationUnit compilationUnit, String entryNameFallback, String javaFileName) {
    final Optional<PackageDeclaration> packageDeclarationOptional =
        compilationUnit.getPackageDeclaration();
    if (packageDeclarationOptional.isEmpty()) {
      logger.warn("No package declaration for {}, using it as fallback", entryNameFallback);
      return entryNameFallback;
    }
    final PackageDeclaration packageDeclaration = packageDeclarationOptional.get();
    final String fileNameNoExt = FilenameUtils.removeExtension(javaFileName);

    return packageDeclaration.getNameAsString() + DOT + fileNameNoExt;
  }

  private Set<File> listJavaFiles(Path srcRoot) throws IOException {
    try (Stream<Path> stream = Files.walk(srcRoot)) {
      // Each path is made relative to the root and given a leading File.separator before the test
      // check, so its first directory has a separator before it like any deeper one.
      return stream.filter(JavaClassEntryParser::isJavaFile)
          .filter(path -> !(File.separator + srcRoot.relativize(path)).contains(TEST_SUB_DIR))
          .map(Path::toFile).collect(Collectors.toSet());
    }
  }

  /**
   * isFile rejects directories, even one named like Foo.java.
   */
  private static boolean isJavaFile(Path path) {
    final File file = path.toFile();
    // The test check runs in listJavaFiles on the path relative to the source root, so a test
    // directory above the source root excludes nothing.
    return file.isFile()
        && file.getName().endsWith(JAVA_EXT);
  }
}
