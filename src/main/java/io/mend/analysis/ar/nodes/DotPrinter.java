package io.mend.analysis.ar.nodes;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.core.graph.GraphIterations;
import io.mend.core.parser.mapping.ArRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiPredicate;

import org.apache.commons.text.StringEscapeUtils;

/**
 * DotPrinter prints an Abstract Representation in a .dot graph format which then
 * can be visualized using GraphViz.
 */
public class DotPrinter extends ArVisitor<Void, Void> {
  /**
   * Prefixes for record port names: a data port x becomes field in_x on the pre side and out_x on
   * the post side, and data edges address these as id:in_x or id:out_x.
   */
  public static final String IN_PREFIX = "in";
  public static final String OUT_PREFIX = "out";
  /**
   * Counts colours handed to new variable names; getColor reads it modulo eight, and addDataEdges
   * folds it back into 0..7 after each node.
   */
  private int colorCounter = 0;
  public static final int NUMBER_OF_COLOURS_IN_COLORSCHEME = 8;
  private static final int INDENTATION_STEP = 2;
  private final StringBuilder graphBuilder = new StringBuilder();

  /**
   * build inter-procedural edges to the end of graph string i.e. after all subgraph definitions.
   */
  private final StringBuilder interEdgesBuilder = new StringBuilder();
  private final StringBuilder dataEdgesBuilder = new StringBuilder();
  /**
   * Current indent in spaces; a cluster body sits one step deeper than its opening line.
   */
  private int indentation;
  private Set<ArType> visited = new HashSet<>();
  /**
   * Appended to every cluster id, so types whose names collapse to the same identifier after
   * underscore replacement still get distinct clusters.
   */
  private int clusterEnumerator = 1;
  private ICallGraph callGraphForDotPrinter;
  /**
   * Keeps one colour per variable name, so all data edges for that name share a colour across the
   * whole graph.
   */
  private Map<String, Integer> varToColor = new HashMap<>();
  private final IDataPortApi dataPortApiOrNull;
  /**
   * True exactly when a data port API was given; every path that dereferences dataPortApiOrNull
   * runs only behind this flag.
   */
  private final boolean printDataEdges;
  private final boolean printLocation;
  private Set<Integer> highlightedNodeIds = new HashSet<>();

  /**
   * Instantiates a new Dot printer.
   */
  public DotPrinter() {
    this(null, false);
  }

  /**
   * Instantiates a new Dot printer.
   *
   * @param dataPortApiOrNull the data port api, can be null
   */
  public DotPrinter(final IDataPortApi dataPortApiOrNull, final boolean printLocation) {
    this.callGraphForDotPrinter = new ICallGraph() {

      @Override
      public Map<ArInvocation, Set<ArType>> getCallSitesMap(ArType type) {
        return Map.of();
      }

      @Override
      public Set<ArType> getTargets(ArType caller) {
        return Set.of();
      }
    };
    this.dataPortApiOrNull = dataPortApiOrNull;
    this.printDataEdges = null != dataPortApiOrNull;
    this.printLocation = printLocation;
  }

  public DotPrinter(ICallGraph callGraphForDotPrinter) {
    // Prints with the given call graph but without data ports or ranges; a null graph fails at
    // once with NullPointerException.
    this.callGraphForDotPrinter = Objects.requireNonNull(callGraphForDotPrinter);
    this.dataPortApiOrNull = null;
    this.printDataEdges = false;
    this.printLocation = false;
  }


  /**
   * Returns this so that calls can be chained; ids are matched against node ids only when node
   * lines are written.
   */
  public DotPrinter highlight(int nodeId) {
    this.highlightedNodeIds.add(nodeId);
    return this;
  }

  /**
   * File graph string.
   *
   * @param callers the callers
   * @return the string
   */
  public String fileGraph(final Map<ArType, Set<ArInvocation>> callers) {
    // Each call site adds an edge from its own file to the callee's file. Files are compared by
    // identity, and calls within one file or with a missing file are skipped. The per-file set
    // drops duplicates, so file A calling file B from three sites yields one "A" -> "B" line.
    // Lines come out in HashMap iteration order.
    final Map<ArFile, Set<ArFile>> fileGraph = new HashMap<>();
    final StringBuilder fileGraphBuilder = new StringBuilder();
    for (final ArType type : callers.keySet()) {
      final ArFile targetFile = type.getArFileOrNull();
      for (final ArInvocation invocation : callers.get(type)) {
        final ArFile callerFile = invocation.getArFileOrNull();
        if (targetFile != null && callerFile != null && targetFile != callerFile) {
          fileGraph.putIfAbsent(callerFile, new HashSet<>());
          fileGraph.get(callerFile).add(targetFile);
        }
      }
    }
    fileGraphBuilder.append("digraph  LinkedGraph {\n");
    for (final Map.Entry<ArFile, Set<ArFile>> entry : fileGraph.entrySet()) {
      for (final ArFile target : entry.getValue()) {
        fileGraphBuilder.append(String.format("  \"%s\" -> \"%s\"%n", entry.getKey().getName(), target.getName()));
      }
    }
    fileGraphBuilder.append("}\n");
    return fileGraphBuilder.toString();
  }

  /**
   * Method call graph string.
   *
   * @param callers the callers
   * @return the string
   */
  public String methodCallGraph(final Map<ArType, Set<ArInvocation>> callers) {
    return methodCallGraph(callers, (invocation, type) -> true);
  }

  /**
   * Method call graph string.
   *
   * @param callers the callers
   * @return the string
   */
  public String methodCallGraph(
    final Map<ArType, Set<ArInvocation>> callers,
    BiPredicate<ArInvocation, ArType> shouldPrint
  ) {
    // Works like fileGraph one level down: the caller is the invocation's containing type, self
    // calls and null types are skipped, and shouldPrint can drop single (invocation, callee)
    // pairs. Nodes carry their file, so type run in file A prints as "run[A]", with No-File when a
    // type has no file.
    final Map<ArType, Set<ArType>> callerGraph = new HashMap<>();
    final StringBuilder fileGraphBuilder = new StringBuilder();
    for (final ArType type : callers.keySet()) {
      for (final ArInvocation invocation : callers.get(type)) {
        final ArType callerType = invocation.getContainingType();
        if (type != null && callerType != null && type != callerType && shouldPrint.test(invocation, type)) {
          callerGraph.putIfAbsent(callerType, new HashSet<>());
          callerGraph.get(callerType).add(type);
        }
      }
    }
    fileGraphBuilder.append("digraph  LinkedGraph {\n");
    for (final Map.Entry<ArType, Set<ArType>> entry : callerGraph.entrySet()) {
      for (final ArType target : entry.getValue()) {
        final ArFile targetFile = target.getArFileOrNull();
        final String targetFileName = (targetFile == null) ? "No-File" : targetFile.getName();
        final ArFile callerFile = entry.getKey().getArFileOrNull();
        final String callerFileName = (callerFile == null) ? "No-File" : callerFile.getName();
        fileGraphBuilder.append(String.format("  \"%s[%s]\" -> \"%s[%s]\"%n", entry.getKey().getName(), callerFileName, target.getName(), targetFileName));
      }
    }
    fileGraphBuilder.append("}\n");
    return fileGraphBuilder.toString();
  }

  /**
   * Converts a list of Types into one dot graph
   *
   * @param types the types
   * @return string
   */
  public String toDot(final List<ArType> types) {
    // The node defaults make every node a filled record, which the port fields of getNodeLine rely
    // on.
    appendLine("digraph  LinkedGraph {");
    this.indentation = INDENTATION_STEP;
    appendLine("node [fillcolor=lightblue2, style=filled, shape=record];");
    appendLine("edge [colorscheme=set28];");

    // sorted() needs ArType to be Comparable, or it throws ClassCastException.
    types.stream()
      .sorted() // ensures deterministic order
      .forEach(type -> {
        // The outer file cluster opens at the current indent, and the entry-node visit inside
        // bfsVisit opens the type's own cluster one step deeper. The first decrement and brace
        // below close that inner cluster and the second pair closes the outer one, bringing the
        // indent back to its starting value.
        if (type.isCallable() && !visited.contains(type)) {
          visited.add(type);
          // For example, name a.b$c with enumerator 1 gives label File_a_b$c and id
          // cluster_File_a_b_c_1; Graphviz draws a box only for subgraphs named cluster….
          final String name = "File_" + type.getName().replace(".", "_");
          appendLine(String.format("subgraph cluster_%s_%d {", replaceSpecialCharactersByUnderline(name), clusterEnumerator++));
          appendLine(String.format("label = \"%s\";", name));
          this.indentation += INDENTATION_STEP;
          this.bfsVisit(type, null);
          this.indentation -= INDENTATION_STEP;
          appendLine("}");
          // Call edges are queued rather than written here, since Graphviz assigns a node to the
          // subgraph in which it is first mentioned.
          addInterProceduralEdges(type);
          this.indentation -= INDENTATION_STEP;
          appendLine("}");
        }
      });
    graphBuilder.append(interEdgesBuilder);
    graphBuilder.append(dataEdgesBuilder); // dataflow edges at the end
    this.indentation -= INDENTATION_STEP;
    appendLine("}");
    return graphBuilder.toString();
  }

  /**
   * Every graphBuilder line passes through here to get the current indent; the two edge builders
   * use a fixed two-space indent instead.
   */
  private void appendLine(String line) {
    appendIndentation();
    graphBuilder.append(line).append("\n");
  }

  private void appendInterEdge(String line) {
    interEdgesBuilder
      .append("  ")
      .append(line)
      .append("\n");
  }

  private void appendDataEdge(String line) {
    dataEdgesBuilder
      .append("  ")
      .append(line)
      .append("\n");
  }

  /**
   * Convert Type into dot graph string.
   *
   * @param type the type
   * @return string
   */
  public String toDot(final ArType type) {
    return toDot(Collections.singletonList(type));
  }

  private void appendIndentation() {
    graphBuilder.append(getIndentationString());
  }

  private String getIndentationString() {
    return Strings.repeat(" ", Math.max(0, this.indentation));
  }

  /**
   * Adds the inter procedural edges.
   *
   * @param type the type
   */
  private void addInterProceduralEdges(final ArType type) {
    // For each call site and each callee, adds a red edge from the invocation to the callee's
    // entry node and a red return edge from the callee's exit node to the one successor that
    // getAnySuccessor picks.
    callGraphForDotPrinter.getCallSitesMap(type).forEach((invocation, arTypes) ->
      arTypes.forEach(arType -> {
        appendInterEdge(String.format("%d -> %d [color = red];", invocation.getId(), arType.getEntryNode().getId()));
        appendInterEdge(String.format("%d -> %d [color = red];", arType.getExitNode().getId(), invocation.getAnySuccessor().getId()));
      }));
  }

  private String getNodeLine(ArNode stmt) {
    String suffix = (highlightedNodeIds.contains(stmt.getId()))
      ? ", fillcolor=red];"
      : "];";
    // With data ports the label is a record: id and range, then a row of pre-port fields, the
    // code, and a row of post-port fields that data edges point at. Without them it is plain text;
    // node 5 with execution order 3, code x = 1 and no range prints 5 [label = "[5] [3] x = 1"];
    if (printDataEdges) {
      return String.format("%d [label = \"[%d]%s | { {%s} |%s | {%s}}\"" + suffix,
        stmt.getId(),
        stmt.getId(),
        getNodeLocation(stmt),
        formatPreDataPorts(stmt),
        getLabel(stmt),
        formatPostDataPorts(stmt)
      );
    } else {
      return String.format("%d [label = \"[%d]%s [%d] %s\"" + suffix,
        stmt.getId(),
        stmt.getId(),
        getNodeLocation(stmt),
        stmt.getExecutionOrder(),
        getLabel(stmt)
      );
    }
  }

  private String getNodeLocation(ArNode stmt) {
    String result = "";
    // A range appears only when enabled and ArRange.isValid accepts it; otherwise the empty string
    // leaves the label unchanged.
    if (printLocation && ArRange.isValid(stmt.getArRange())) {
      result = String.format(" [Range:%s]", stmt.getArRange().toString());
    }
    return result;
  }

  private String formatPostDataPorts(ArNode stmt) {
    return formatListOfDataPorts(this.dataPortApiOrNull.getPostDataPorts(stmt), false);
  }

  private String formatPreDataPorts(ArNode stmt) {
    return formatListOfDataPorts(this.dataPortApiOrNull.getPreDataPorts(stmt), true);
  }

  private String getLabel(final ArNode stmt) {
    final String stringToBeEncoded = stmt.toCode(false, false);
    return encode(stringToBeEncoded);
  }

  private String encode(final String stringToBeEncoded) {
    // escapeJava handles quotes, backslashes and control characters inside the quoted label;
    // braces and angle brackets are escaped too, because record labels use them as field and port
    // delimiters.
    String label = StringEscapeUtils.escapeJava(stringToBeEncoded);
    label = label.replace("{", "\\{");
    label = label.replace("}", "\\}");
    label = label.replace("<", "\\<");
    label = label.replace(">", "\\>");
    return label;
  }

  private String formatListOfDataPorts(Collection<? extends IDataPort> ports, final boolean isInDP) {
    if (ports == null || ports.isEmpty()) {
      return "";
    }
    final String prefix = this.getPrefix(isInDP);
    final StringJoiner joiner = new StringJoiner(" | ");
    // Each port becomes a field "<prefix_name> name " and fields are joined by " | "; in-ports x
    // and y give "<in_x> x  | <in_y> y ".
    ports.stream()
      .map(this::getEscapedVariableName)
      .map(n -> String.format("<%s_%s> %s ", prefix, n, n))
      .forEach(joiner::add);
    return joiner.toString();
  }

  private String getEscapedVariableName(final IDataPort port) {
    // A colon would read as the node:port separator in edge endpoints, so a:b becomes a_colon_b.
    return port.getData().name().replace(":", "_colon_");
  }

  private String getPrefix(boolean isInDP) {
    final String prefix;
    if (isInDP) {
      prefix = IN_PREFIX;
    } else {
      prefix = OUT_PREFIX;
    }
    return prefix;
  }

  private void addIncomingControlEdges(ArNode node) {
    // Only incoming edges are written, so each control edge appears once, from the side of its
    // target.
    node.getPredecessors()
      .stream()
      .sorted() // ensure deterministic order
      .forEach(predecessor -> {
        appendLine(String.format("%d -> %d;", predecessor.getId(), node.getId()));
      });
  }

  @Override
  public Void visit(ArNode node, Void data) {
    appendLine(getNodeLine(node));
    addIncomingControlEdges(node);
    if (printDataEdges) {
      addDataEdges(node);
    }
    return null;
  }

  private void addDataEdges(ArNode stmt) {
    this.dataPortApiOrNull.getPreDataPorts(stmt)
      .forEach(inDataPort -> {
        // A pre port with no predecessor gets a light-gray self-loop on its own in field, so
        // inputs with no source stay visible.
        if (inDataPort.getPredecessors().isEmpty()) {
          appendDataEdge(String.format("%d:%s_%s -> %d:%s_%s [ color = lightgray, label = \"%s\"]", stmt.getId(),
            IN_PREFIX, getEscapedVariableName(inDataPort), stmt.getId(), IN_PREFIX, getEscapedVariableName(inDataPort),
            getEscapedVariableName(inDataPort)));
        } else {
          // The colour is fixed once per in-port by variable name, then used for an edge from each
          // predecessor's out field to this port's in field.
          final Integer color = getColor(inDataPort);
          inDataPort.getPredecessors()
            .forEach(pred -> appendDataEdge(String.format("%d:%s_%s -> %d:%s_%s [color = blue, label = \"%s\", color = %d];", pred.getOwner().getId(),
              OUT_PREFIX, getEscapedVariableName(inDataPort), inDataPort.getOwner().getId(), IN_PREFIX,
              getEscapedVariableName(inDataPort), getDataEdgeLabel(pred, inDataPort), color)));
        }
      });
    // Post ports with no successor likewise get a gray self-loop on their out field.
    for (IDataPort outDataPort : this.dataPortApiOrNull.getPostDataPorts(stmt)) {
      if (outDataPort.getSuccessors().isEmpty()) {
        appendDataEdge(String.format("%d:%s_%s -> %d:%s_%s [ color = gray, label = \"%s\"]",
          stmt.getId(), DotPrinter.OUT_PREFIX, getEscapedVariableName(outDataPort),
          stmt.getId(), DotPrinter.OUT_PREFIX, getEscapedVariableName(outDataPort),
          getEscapedVariableName(outDataPort)));
      }
    }
    // Folding the counter back keeps it small without changing which colour comes next.
    colorCounter = colorCounter % NUMBER_OF_COLOURS_IN_COLORSCHEME;
  }

  /**
   * Known names reuse their stored colour; new names take the next of colours 1 to 8, the +1
   * matching set28's indices starting at 1. The first new name gets 1, the eighth gets 8 and the
   * ninth gets 1 again.
   */
  private Integer getColor(final IDataPort inDataPort) {
    int colorNumber = 0;
    if (varToColor.containsKey(inDataPort.getData().name())) {
      colorNumber = this.varToColor.get(inDataPort.getData().name());
    } else {
      colorNumber = colorCounter++ % NUMBER_OF_COLOURS_IN_COLORSCHEME;
      colorNumber++;
      varToColor.putIfAbsent(inDataPort.getData().name(), colorNumber);
    }
    return colorNumber;
  }

  private String getDataEdgeLabel(final IDataPort start, final IDataPort end) {
    final String srcVariableName = getEscapedVariableName(start);
    final String destVariableName = getEscapedVariableName(end);

    if (srcVariableName.equals(destVariableName)) {
      return srcVariableName;
    } else {
      return String.format("%s -> %s", srcVariableName, destVariableName);
    }
  }

  @Override
  public Void visit(final ArEntryNode node, final Void data) {
    // Before opening its own cluster, this visit fully prints each callable, unseen nested
    // declaration: bfsVisit opens that declaration's cluster through this same method, and the
    // decrement and brace here close it. These clusters are written ahead of the enclosing type's
    // cluster as siblings, not nested inside it.
    node.getContainingType().getDeclarations().forEach(subType -> {
      if (subType.isCallable() && !visited.contains(subType)) {
        visited.add(subType);
        bfsVisit(subType, null);
        this.indentation -= INDENTATION_STEP;
        appendLine("}");
        addInterProceduralEdges(subType);
      }
    });
    if (node.getContainingType() instanceof ArFile) {
      final ArFile arFile = (ArFile) node.getContainingType();
      ((ArFileImpl) arFile.getArNodeImpl()).getStartupHelperMethods().forEach(startupHelperMethod -> {
        if (startupHelperMethod.isCallable() && !visited.contains(startupHelperMethod)) {
          visited.add(startupHelperMethod);
          bfsVisit(startupHelperMethod, null);
          this.indentation -= INDENTATION_STEP;
          appendLine("}");
          addInterProceduralEdges(startupHelperMethod);
        }
      });
    }
    final String name = (node.getContainingType().getName() != null && !node.getContainingType().getName().isEmpty())
      ? node.getContainingType().getName().replace(".", "_")
      : "ANONYMOUS";
    // The cluster stays open after this method returns, so the type's later nodes land inside it;
    // whoever called bfsVisit closes it.
    appendLine(String.format("subgraph cluster_%s_%d {", replaceSpecialCharactersByUnderline(name), clusterEnumerator++));
    this.indentation += INDENTATION_STEP;
    appendLine(String.format("label = \"%s\";", name));
    appendLine(getNodeLine(node));
    if (this.printDataEdges) {
      addDataEdges(node);
    }
    return null;
  }

  /**
   * Prints the node and adds outgoing edges.
   *
   * @param exitNode the {@link ArExitNode node} that represents the exit of a {@link ArMethod method}.
   * @param data the additional parameter
   * @return null
   */
  @Override
  public Void visit(ArExitNode exitNode, Void data) {
    appendLine(getNodeLine(exitNode));
    addIncomingControlEdges(exitNode);
    if (printDataEdges) {
      addDataEdges(exitNode);
    }
    return null;
  }

  private static String replaceSpecialCharactersByUnderline(final String name) {
    // Anything other than a letter, digit or underscore becomes an underscore, keeping the cluster
    // id a plain dot identifier.
    return name.replaceAll("[^_0-9a-zA-Z]", "_");
  }

  public String toExtendedDot(final ArType type) {
    final List<ArType> types = new ArrayList<>();
    types.add(type);
    GraphIterations
      .dfs(
        (ArType currentType) -> Sets.union(new HashSet<>(currentType.getDeclarations()), this.callGraphForDotPrinter.getTargets(currentType))
      )
      .setOnNewNode(types::add)
      .iterate(type)
    ;
    return toDot(types);
  }

  /**
   * getCallSitesMap maps each invocation inside a type to the types it may call; getTargets lists
   * the types a caller reaches and is used only by toExtendedDot.
   */
  public interface ICallGraph {
    Map<ArInvocation, Set<ArType>> getCallSitesMap(ArType type);

    Set<ArType> getTargets(ArType caller);
  }
}
