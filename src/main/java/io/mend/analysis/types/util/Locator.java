/*
 * Finds source locations in one file by parsing it with the language's parser and narrowing to
 * nested scopes, one namespace part per level. It then matches either statements against an
 * expression or declarations against a type name. Every find call parses the file again, and
 * instances are built through LocatorBuilder.
 */
package io.mend.analysis.types.util;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.parser.Parser;
import io.mend.analysis.ar.parser.ParserMapper;
import io.mend.analysis.ar.parser.exceptions.ParserNotFoundException;
import io.mend.analysis.types.api.SourceLocation;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArRange;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Locator {

  private final Path sourcePath;
  private final List<String> namespaceParts;
  private final Parser parser;

  /**
   * The name-part list is stored by reference, not copied. ParserMapper throws
   * ParserNotFoundException when no parser exists for the language.
   */
  Locator(Language language, Path source, List<String> nameParts) throws ParserNotFoundException {
    super();
    this.sourcePath = source;
    this.namespaceParts = nameParts;
    this.parser = ParserMapper.getParser(language);
  }

  public static LocatorBuilder forLanguage(Language language) {
    return new LocatorBuilder(language);
  }

  /**
   * Only the direct statements of the scope types are scanned. A statement matches if its code
   * equals expr, it assigns to expr, or it invokes expr as a target. The result is empty if no
   * scope matched.
   */
  public Set<SourceLocation> findExpr(String expr) {

    ArFile parsedFile = parser.parse(sourcePath.toAbsolutePath());
    Set<ArType> scopesForNamespace = getScopeForNamespace(parsedFile);
    return scopesForNamespace.stream()
        .map(ArType::getStatements)
        .flatMap(Collection::stream)
        .filter(node -> nodeEqualsOrAssignsToOrInvokes(expr, node))
        .map(this::getSourceLocation)
        .collect(Collectors.toSet());
  }

  public SourceLocation findLastExpr(String expr) {
    Set<SourceLocation> sourceLocations = findExpr(expr);
    // SourceLocation::comesAfter serves as the comparator, and null is returned when nothing
    // matches.
    return sourceLocations.stream().max(SourceLocation::comesAfter).orElse(null);
  }

  private SourceLocation getSourceLocation(ArNode node) {
    return new SourceLocation(
        sourcePath, ArRange.of(node.getStartPosition(), node.getEndPosition()));
  }

  private boolean nodeEqualsOrAssignsToOrInvokes(String expr, ArNode node) {
    return node.toCode().equals(expr)
        || isNodeAssignsToExpr(expr, node)
        || isNodeInvocationOfExpr(expr, node);
  }

  private boolean isNodeInvocationOfExpr(String expr, ArNode node) {
    return node instanceof ArMethodInvocation && ((ArMethodInvocation) node).getTarget().toCode().equals(expr);
  }

  private boolean isNodeAssignsToExpr(String expr, ArNode node) {
    return node instanceof ArAssignment && ((ArAssignment) node).getLhs().toCode().equals(expr);
  }

  /**
   * Each namespace part replaces the current set with the types directly contained under that
   * name. For example, parts ["A", "b"] go from the file to its types named A, then to types named
   * b inside those. With no parts, only the file is returned; a part that matches nothing leaves
   * an empty set.
   */
  private Set<ArType> getScopeForNamespace(ArFile parsedFile) {
    Set<ArType> currTypes = new HashSet<>();
    currTypes.add(parsedFile);
    for (String namespacePart : namespaceParts) {
      currTypes =
          currTypes.stream()
              .map((ArType type) -> type.getDirectlyContainedArTypes(namespacePart))
              .flatMap(Collection::stream)
              .collect(Collectors.toSet());
    }
    return currTypes;
  }

  public Set<SourceLocation> findType(String typeName) {
    ArFile parsedFile = parser.parse(sourcePath.toAbsolutePath());
    Set<ArType> scopesForNamespace = getScopeForNamespace(parsedFile);
    // Declarations with a null name are dropped before the exact name comparison.
    return scopesForNamespace.stream()
        .map(ArType::getDeclarations)
        .flatMap(Collection::stream)
        .filter(type -> type.getName() != null)
        .filter(type -> type.getName().equals(typeName))
        .map(this::getSourceLocation)
        .collect(Collectors.toSet());
  }
}
