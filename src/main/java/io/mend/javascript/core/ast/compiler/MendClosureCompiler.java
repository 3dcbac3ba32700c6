/*
 * Wraps one Closure Compiler instance, set up to parse JavaScript leniently, and exposes the AST,
 * control-flow and DOT-rendering helpers built on it. The constructor creates and configures the
 * compiler once, and the same instance is used by parseFile and the instance getCfg. Diagnostics
 * raised while parsing go through the error handler into the errors and warnings lists. Those
 * lists keep growing across every parse, because no shown code clears them. The static helpers
 * take any Compiler, so they can also be used without this wrapper.
 */
package io.mend.javascript.core.ast.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.CompilerOptions.LanguageMode;
import com.google.javascript.jscomp.ControlFlowAnalysis;
import com.google.javascript.jscomp.ControlFlowGraph;
import com.google.javascript.jscomp.DotFormatter;
import com.google.javascript.jscomp.JSError;
import com.google.javascript.jscomp.SourceFile;
import com.google.javascript.jscomp.deps.ModuleLoader;
import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class MendClosureCompiler {

  private Compiler compiler;

  /**
   * Filled by the error handler set in initCompiler, not by callers.
   */
  private List<JSError> errors = new ArrayList<>();
  private List<JSError> warnings = new ArrayList<>();

  public MendClosureCompiler() {
    initCompiler();
  }

  public static String nodeToDot(Node node) {
    String result = null;
    try {
      // On an IOException the failure is logged and null is returned, so callers must handle a
      // null result.
      result = DotFormatter.toDot(node);
    } catch (IOException e) {
      log.error("Failed to create Dot graph for node: {}", node);
    }
    return result;
  }

  private void initCompiler() {
    CompilerOptions options = new CompilerOptions();
    // UNSTABLE accepts the newest syntax the parser knows, and continuing after errors lets later
    // code still be reached.
    options.setLanguage(LanguageMode.UNSTABLE);
    options.setModuleResolutionMode(ModuleLoader.ResolutionMode.NODE);
    options.setContinueAfterErrors(true);
    options.setStrictModeInput(false);
    options.setUseOriginalNamesInOutput(true);
    // Only diagnostics at ERROR level go to errors; every other level, such as WARNING, goes to
    // warnings.
    options.setErrorHandler(
        (level, error) -> {
          if (CheckLevel.ERROR.equals(level)) {
            errors.add(error);
          } else {
            warnings.add(error);
          }
        });

    compiler = new Compiler();
    // The options must be applied before any parse, which is why this runs from the constructor.
    compiler.initOptions(options);
  }

  public Node parseFile(Path fileToParse) {
    return compiler.parse(SourceFile.fromFile(fileToParse.toString()));
  }

  public List<Node> getChildFunctionsAndClasses(Node node) {
    List<Node> childFunctions = new ArrayList<>();

    // Only direct children are collected, so functions nested deeper are not returned. For a
    // script holding function a(){}, class B{} and a(); the result has two entries, since the call
    // sits inside an expression statement.
    if (node.hasChildren()) {
      // An ES module keeps its statements under a MODULE_BODY child, so descend one level to reach
      // its top-level declarations.
      if (node.getFirstChild().getToken() == Token.MODULE_BODY) {
        node = node.getFirstChild();
      } else if (node.getToken() == Token.FUNCTION) {
        // In a Closure FUNCTION node the third child is the body, after the name and the parameter
        // list.
        node = node.getChildAtIndex(2);
        // A call as the body, as in an arrow function like () => f(), has no declarations to scan,
        // so the result is empty.
        if (node.getToken() == Token.CALL) {
          return childFunctions;
        }
      }
      for (int i = 0; i < node.getChildCount(); i++) {
        Node child = node.getChildAtIndex(i);
        if (child.isFunction() || child.isClass()) {
          childFunctions.add(child);
        }
      }
    }

    return childFunctions;
  }

  public ControlFlowGraph<Node> getCfg(Node node) {
    return getCfg(compiler, node);
  }

  public static ControlFlowGraph<Node> getCfg(Compiler compiler, Node node) {
    // Nested function bodies are left out of the graph, and edges carry branch annotations such as
    // the true or false branch of a condition.
    return ControlFlowAnalysis.builder()
        .setCompiler(compiler)
        .setCfgRoot(node)
        .setTraverseFunctions(false)
        .setIncludeEdgeAnnotations(true)
        .computeCfg();
  }

  public static String getAstCfgDot(Node n, Compiler compiler) {
    ControlFlowGraph<Node> cfgEntry = getCfg(compiler, n);
    Class<?> dotFormatterClass = DotFormatter.class;
    try {
      // The overload taking a CFG is not public, so it is reached via reflection
      Method toDot = dotFormatterClass.getDeclaredMethod("toDot", Node.class, ControlFlowGraph.class);
      // Access must be forced because the method is not public. Any reflection failure is rethrown
      // unchecked, with the original exception as its cause.
      toDot.setAccessible(true);
      return (String) toDot.invoke(null, n, cfgEntry);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      throw new RuntimeException("Failed to invoke DotFormatter.toDot(Node,ControlFlowGraph)", e);
    }
  }
}
