/*
 * Fluent builder that gathers a language, a source path and namespace parts. Each find method
 * builds a new Locator from the current settings and picks the first or last match with
 * SourceLocation::comesAfter, returning null if nothing is found. inSource must be called before
 * any find, because a null source fails when the Locator resolves the absolute path.
 */
package io.mend.analysis.types.util;

import io.mend.analysis.ar.parser.exceptions.ParserNotFoundException;
import io.mend.analysis.types.api.SourceLocation;
import io.mend.core.Language;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LocatorBuilder {

  private final Language language;
  private final List<String> nameParts;
  private Path source;

  public LocatorBuilder(Language language) {
    super();
    this.language = language;
    this.nameParts = new ArrayList<>();
  }

  /**
   * Paths.get is used on the string as given, and any earlier source is replaced.
   */
  public LocatorBuilder inSource(String path) {
    this.source = Paths.get(path);
    return this;
  }

  /**
   * Parts are appended in nesting order, so at("Outer").at("inner") searches inside Outer and then
   * inside inner.
   */
  public LocatorBuilder at(String expr) {
    nameParts.add(expr);
    return this;
  }

  public SourceLocation findFirstType(String typeName) throws ParserNotFoundException {
    Locator locatorForLang = new Locator(language, source, nameParts);
    return locatorForLang.findType(typeName).stream()
        .min(SourceLocation::comesAfter)
        .orElse(null);
  }

  public SourceLocation findLastType(String typeName) throws ParserNotFoundException {
    Locator locatorForLang = new Locator(language, source, nameParts);
    return locatorForLang.findType(typeName).stream()
        .max(SourceLocation::comesAfter)
        .orElse(null);
  }

  public SourceLocation findLastExpr(String targetExpr) throws ParserNotFoundException {
    Locator locatorForLang = new Locator(language, source, nameParts);
    return locatorForLang.findLastExpr(targetExpr);
  }

  public SourceLocation findFirstExpr(String targetExpr) throws ParserNotFoundException {
    Locator locatorForLang = new Locator(language, source, nameParts);
    return locatorForLang.findExpr(targetExpr).stream()
        .min(SourceLocation::comesAfter)
        .orElse(null);
  }
}
