/*
 * Writes an analysis control-flow graph as Graphviz DOT text. printGraph walks every node
 * reachable from the entry by depth-first search over successors. For each node the filter
 * accepts, it emits a box, dashed edges to successors, and red dotted call and return edges taken
 * from the supplied call graph. When a data port API is given, it also emits blue edges between
 * data ports. writeDebugDotAndPdf writes that text to a file and starts the dot tool to render a
 * PDF next to it.
 */
package io.mend.analysis.ar;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.core.graph.GraphIterations;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public class CfgPrinter {
    /**
     * Dumps the CFG to a dot file and renders it to PDF for debug purposes.
     *
     * @param entry the CFG root node
     * @param prefix Base of filename to write
     * @param callGraphForCfgPrinter Call graph for joining CFGs
     * @param dataPortApiOrNull data port API for printing data edges, or {@code null}
     */
    public static void writeDebugDotAndPdf(ArNode entry, String prefix, ICallGraph callGraphForCfgPrinter, IDataPortApi dataPortApiOrNull) {
        try (PrintStream ps = new PrintStream(prefix + ".dot")) {
            CfgPrinter.printGraph(ps, x -> true, entry, callGraphForCfgPrinter, dataPortApiOrNull);
            Runtime rt = Runtime.getRuntime();
            // printGraph flushes the stream, so the DOT text is written before dot is launched;
            // the process is started without waiting for it to finish.
            rt.exec(new String[] {"dot", "-Tpdf", prefix + ".dot", "-o", prefix + ".pdf"});
        } catch (FileNotFoundException e) {
            System.err.println("Couldn't write out.dot. " + e);
        } catch (IOException e) {
        }
    }

    public static void printGraph(PrintStream out, Predicate<ArNode> filter, ArNode entry, ICallGraph callGraphForCfgPrinter, IDataPortApi dataPortApiOrNull) {
        try {
            out.println("digraph unnamed {");
            out.println("center=1;");
            out.println("graph [fontname=\"Arial\", fontsize=16, labeljust=l];");
            out.println("node [fontname=\"Courier New bold\", fontsize=12, shape=box, height=0.2, weight=10];");
            out.println("edge [fontname=Arial, fontsize=10, arrowsize=0.5, fontcolor=deepskyblue, labelfontcolor=deepskyblue];");
            // The filter only suppresses a node's own box and outgoing edges; filtered nodes are
            // still traversed and can still appear as the target of other nodes' edges.
            List<ArNode> nodes = GraphIterations.dfs(ArNode::getSuccessors).findAllNodesStartingFrom(entry);
            for (ArNode node : nodes) {
                if (filter.test(node)) {
                    printNode(out, node);
    
                    // Control Edges
                    printControlEdges(out, node, callGraphForCfgPrinter);
    
                    // Data Edges 
                    if (null != dataPortApiOrNull) {
                        printDataEdges(out, node, dataPortApiOrNull);
                    }
                }
            }
            // The closing brace is written only if every node printed without an exception, while
            // the finally block flushes in either case.
            out.println("}");
        } finally {
            out.flush();
        }
    }

    private static void printNode(PrintStream out, ArNode node) {
        out.print(node.getId() + " [");
        out.print("label=\"");
        if (node instanceof ArEntryNode) {
            // Entry nodes also show their code on a first label line; the escaped "\\n" puts a
            // literal backslash-n in the DOT text, which Graphviz renders as a line break.
            out.print(node.toCode() + "\\n");
        }
        out.print(node.toString() + "\"");
        // Entry nodes and the exit node of their containing type are drawn with a double border.
        if (node instanceof ArEntryNode || (node.getContainingType() != null && node.getContainingType().getExitNode() == node)) {
            out.print(" , peripheries=2");
        }
        out.println("];");
    }

    private static void printDataEdges(PrintStream out, ArNode node, IDataPortApi dataPortApi) {
        Collection<IDataPort> postDps = dataPortApi.getPostDataPorts(node);
        for (IDataPort postDp : postDps) {
            for (IDataPort succ : postDp.getSuccessors()) {
                printDataEdge(out, node, postDp, succ);
            }
        }
    }

    private static void printControlEdges(PrintStream out, ArNode node, ICallGraph callGraphForCfgPrinter) {
        for (ArNode dest : node.getSuccessors()) {
            printControlEdge(out, node, dest);
        }
        if (node instanceof ArMethodInvocation) {
            ArMethodInvocation methodCall = (ArMethodInvocation) node;
            // The call graph is queried only for invocations with a containing type; for others,
            // and for a null result, no interprocedural edges are drawn.
            Set<ArType> targets = ((methodCall.getContainingType() == null) ? null : callGraphForCfgPrinter.getTargets(methodCall));
            if (targets != null) {
                for (ArType target : targets) {
                    printInterproceduralControlEdge(out, node, target);
                    // For each target, a Call edge runs from the invocation to the target, and a
                    // Return edge runs from the exit node of the target's containing type back to
                    // the invocation's first successor; next() throws if the invocation has no
                    // successors.
                    printInterproceduralControlEdge(out, target.getContainingType().getExitNode(), node.getSuccessors().iterator().next());
                }
            }
        }
    }

    private static void printInterproceduralControlEdge(PrintStream out, ArNode source, ArNode target) {
        printEdge(out, source, target);

        out.print(" [style=\"dotted, bold\", label=\"" + getInterproceduralType(source) + "\", color=red, fontcolor=black");
        out.println("];");
    }

    private static String getInterproceduralType(ArNode source) {
        // The label depends only on the source node: an invocation means a call edge, and anything
        // else a return edge.
        return ((source instanceof ArMethodInvocation) ? "Call" : "Return");
    }

    private static void printControlEdge(PrintStream out, ArNode node, ArNode destination) {
        printEdge(out, node, destination);

        out.print(" [style=\"dashed");
        // An ordinary successor edge from an invocation straight to an entry node is also marked
        // as a call, giving e.g. 12 -> 15 [style="dashed ,bold", label="Call", fontcolor=black];
        // other edges give 12 -> 15 [style="dashed"];.
        if (node instanceof ArMethodInvocation && destination instanceof ArEntryNode) {
            out.print(" ,bold\", label=\"Call\", fontcolor=black");
        } else {
            out.print("\"");
        }
        out.println("];");
    }

    private static void printEdge(PrintStream out, ArNode source, ArNode dest) {
        out.print(source.getId() + " -> " + dest.getId());
    }

    private static void printDataEdge(PrintStream out, ArNode node, IDataPort port, IDataPort succ) {
        ArNode targetNode = succ.getOwner();
        printEdge(out, node, targetNode);

        String label;
        out.print(" [color=blue");
        // The label pairs the outgoing port with its successor port as "port/succ", and the edge
        // runs from this node to the node that owns the successor port.
        label = port.toString() + "/" + succ.toString();
        out.print(", label=\"" + label + "\"");
        out.println("];");
    }

    /**
     * Supplies the possible target types of an invocation for drawing call and return edges; a
     * null result means none are drawn.
     */
    public interface ICallGraph {
        Set<ArType> getTargets(ArInvocation call);
    }
}
