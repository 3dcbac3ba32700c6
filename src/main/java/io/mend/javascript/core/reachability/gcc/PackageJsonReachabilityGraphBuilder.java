/*
 * Turns one package.json into a small local reachability graph: the file's own vertex, marked
 * internal, with an edge to each node_modules bin file that a command in its "scripts" object
 * resolves to, marked external. getLocalReachabilityGraph resolves the root identifier and parses
 * the file, then splits each string script into program names with mkCommands and hands each name
 * to addEdgesForCommand. addEdgesForCommand asks the shared modules storage for the matching bins
 * and their identifiers. Problems come back as messages beside the graph rather than as
 * exceptions, so a bad script or an unknown command drops only its own edges.
 */
package io.mend.javascript.core.reachability.gcc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.builder.interfaces.FileReachabilityGraphBuilder;
import io.mend.core.reachability.model.AttributeEdge;
import io.mend.core.reachability.model.LocalReachabilityGraph;
import io.mend.core.reachability.model.ReachabilityVertex;
import io.mend.core.util.Pair;
import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;
import io.mend.javascript.core.reachability.model.JavascriptModulesStorage;
import io.mend.javascript.core.utils.JsCoreErrorMessages;
import io.mend.javascript.core.utils.PackageJsonUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jgrapht.nio.DefaultAttribute;

/**
 * Builds the graph of one package.json: its vertex linked to the node_modules bin targets of the
 * commands its "scripts" run, e.g. "app-1.0.0/package.json -> lodash-4.17.21/bin/cli.js".
 */
public class PackageJsonReachabilityGraphBuilder implements FileReachabilityGraphBuilder {
    private static final String SCRIPTS = "scripts";
    private static final String NPX = "npx";
    /**
     * Shell operators that start a new command within one script.
     */
    private static final Pattern COMMAND_SEPARATOR = Pattern.compile("&&|\\|\\||;|\\|");
    /**
     * Must match the whole word, as in "NODE_ENV=test"; \w has no hyphen, so a word such as
     * "--port=3000" is not an assignment and would be kept as the program name.
     */
    private static final Pattern ENV_ASSIGNMENT = Pattern.compile("\\w+=.*");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * One lookup serves two jobs: it gives this package.json its own identifier, and it resolves
     * bin commands to module files and their identifiers.
     */
    private final JavascriptModulesStorage modulesStorage;

    public PackageJsonReachabilityGraphBuilder(JavascriptModulesStorage modulesStorage) {
        this.modulesStorage = modulesStorage;
    }

    @Override
    public WithMessages<LocalReachabilityGraph> getLocalReachabilityGraph(Path packageJson) {
        final LocalReachabilityGraph graph = new LocalReachabilityGraph();
        // An empty result means the storage cannot name this file; the storage's own messages are
        // appended after the failure message, and the returned graph has no vertex.
        final WithMessages<String> rootIdentifier = modulesStorage.getStringIdentifierForFileOrNull(packageJson);
        if (rootIdentifier.isEmpty()) {
            return WithMessages.of(graph, JsCoreErrorMessages.FAILED_TO_RESOLVE_ROOT_MODULE_IDENTIFIER
                    .withArguments(packageJson.toString())).addAllMessages(rootIdentifier.getMessages());
        }
        // Null stands for a file that could not be read or parsed; no vertex has been added yet,
        // so the caller again gets an empty graph.
        final JsonObject packageJsonObject = PackageJsonUtils.parseConfigOrNull(packageJson);
        if (packageJsonObject == null) {
            return WithMessages.of(graph, JsCoreErrorMessages.FAILED_TO_PARSE_PACKAGE_JSON_FILE
                    .withArguments(packageJson.toString()));
        }
        // The root vertex is added before the scripts are inspected, so a package.json with no
        // usable scripts still shows up as a single internal vertex.
        final ReachabilityVertex rootVertex = mkVertex(rootIdentifier.getValue(), true);
        graph.addVertex(rootVertex);

        final JsonElement scripts = packageJsonObject.get(SCRIPTS);
        if (scripts == null) {
            // A missing "scripts" key is not an error: the graph holds only the root vertex and no
            // message is returned.
            return WithMessages.of(graph);
        }
        if (!scripts.isJsonObject()) {
            return WithMessages.of(graph, JsCoreErrorMessages.FAILED_TO_PARSE_PACKAGE_JSON_SCRIPTS_SECTION
                    .withArguments(packageJson.toString()));
        }
        final List<MessageDto> messages = new ArrayList<>();
        for (Map.Entry<String, JsonElement> script : scripts.getAsJsonObject().entrySet()) {
            final JsonElement value = script.getValue();
            // Arrays, objects, numbers and JSON nulls are reported one by one; the remaining
            // scripts are still processed.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                messages.add(JsCoreErrorMessages.FAILED_TO_PARSE_SCRIPT_COMMAND
                        .withArguments(script.getKey(), packageJson.toString()));
                continue;
            }
            // A script such as "a && b" yields two program names, and each is resolved on its own
            // against the modules storage.
            for (String command : mkCommands(value.getAsString())) {
                addEdgesForCommand(command, rootVertex, graph, messages);
            }
        }
        return WithMessages.of(graph, messages);
    }

    /**
     * The program name of each command in the script, skipping leading variable assignments and
     * npx, e.g. "NODE_ENV=test npx jest && tsc -p ." gives jest and tsc.
     */
    private static List<String> mkCommands(String script) {
        final List<String> commands = new ArrayList<>();
        for (String part : COMMAND_SEPARATOR.split(script)) {
            for (String word : WHITESPACE.split(part.trim())) {
                // Only the first word that is neither npx nor an assignment is kept; the rest of
                // the part are its arguments. A blank part trims to "", splits into a single empty
                // word and adds nothing.
                if (!word.isEmpty() && !word.equals(NPX) && !ENV_ASSIGNMENT.matcher(word).matches()) {
                    commands.add(word);
                    break;
                }
            }
        }
        return commands;
    }

    private void addEdgesForCommand(String command, ReachabilityVertex rootVertex,
                                    LocalReachabilityGraph graph, List<MessageDto> messages) {
        final List<Pair<JavascriptModuleInformation, String>> bins = modulesStorage.getRelevantPathStringForBin(command);
        // Null means the command matches no known bin and is reported; an empty list adds neither
        // an edge nor a message.
        if (bins == null) {
            messages.add(JsCoreErrorMessages.FAILED_TO_RESOLVE_COMMAND_AS_NODE_MODULE_BIN.withArguments(command));
            return;
        }
        for (Pair<JavascriptModuleInformation, String> bin : bins) {
            final WithMessages<String> binIdentifier = modulesStorage.getStringIdentifierFromModuleAndRelativePath(
                    bin.first.getModuleName(), Path.of(bin.second).normalize());
            // Resolution messages are kept even when an identifier was found, so warnings are not
            // lost on success.
            messages.addAll(binIdentifier.getMessages());
            if (binIdentifier.isPresent()) {
                final ReachabilityVertex binVertex = mkVertex(binIdentifier.getValue(), false);
                graph.addVertex(binVertex);
                final AttributeEdge edge = new AttributeEdge();
                // Both the edge and the bin vertex are marked external, while the root vertex
                // alone carries internal=true.
                edge.addEdgeAttribute(LocalReachabilityGraph.INTERNAL_ATTRIBUTE, DefaultAttribute.createAttribute(false));
                graph.addEdge(rootVertex, binVertex, edge);
            }
        }
    }

    private static ReachabilityVertex mkVertex(String identifier, boolean internal) {
        final ReachabilityVertex vertex = new ReachabilityVertex(identifier);
        vertex.addVertexAttribute(LocalReachabilityGraph.INTERNAL_ATTRIBUTE, DefaultAttribute.createAttribute(internal));
        return vertex;
    }
}
