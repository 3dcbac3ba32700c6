/*
 * Builds GCC local reachability graphs for requests, each naming an id, a root and its module
 * information, and turns the result into a response. Each request gets a fresh module graph
 * builder that shares only the configuration. The batch and DOT variants all go through
 * buildLocalReachabilityGraph, and the DOT variants write a graph file only for successful
 * responses.
 */
package io.mend.javascript.core.reachability.gcc;

import io.mend.core.exceptions.MessageDto;
import io.mend.core.exceptions.SastRuntimeException;
import io.mend.core.exceptions.WithMessages;
import io.mend.core.reachability.model.LocalReachabilityGraph;
import io.mend.javascript.core.reachability.model.JavascriptModuleInformation;
import io.mend.javascript.core.utils.JsCoreErrorMessages;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.With;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GccReachability {
    private static final Logger logger = LoggerFactory.getLogger(GccReachability.class);

    private final GccReachabilityConfiguration configuration;

    public GccReachability(final GccReachabilityConfiguration configuration) {
        this.configuration = configuration;
    }

    public GccBuildLocalReachabilityGraphResponse buildLocalReachabilityGraph(
            final GccBuildLocalReachabilityGraphRequest request) {
        // A new builder per request, so nothing built for one root carries over to the next.
        final GccModuleReachabilityGraphBuilder builder =
                new GccModuleReachabilityGraphBuilder(request.root(), request.modulesInformation(), configuration);
        final GccBuildLocalReachabilityGraphResponse.GccBuildLocalReachabilityGraphResponseBuilder responseBuilder =
                GccBuildLocalReachabilityGraphResponse.builder().id(request.requestId());
        try {
            final WithMessages<LocalReachabilityGraph> graphWithMessages =
                    builder.getLocalReachabilityGraph(request.root());
            // Success keeps its default of true even when messages were reported; those messages
            // only mark the graph as not sound.
            return responseBuilder.graph(graphWithMessages.getValue())
                    .sound(graphWithMessages.getMessages().isEmpty())
                    .errorMessages(graphWithMessages.getMessages())
                    .build();
        } catch (SastRuntimeException e) {
            // Only SastRuntimeException is turned into a failed response, with the default null
            // graph; other exceptions propagate to the caller.
            return responseBuilder.success(false)
                    .sound(false)
                    .errorMessages(List.of(e.getMessageDto()))
                    .build();
        }
    }

    /**
     * Requests run one after another and responses keep their order, but an uncaught exception
     * from one request ends the whole batch.
     */
    public List<GccBuildLocalReachabilityGraphResponse> buildLocalReachabilityGraphs(
            final List<GccBuildLocalReachabilityGraphRequest> requests) {
        return requests.stream()
                .map(this::buildLocalReachabilityGraph)
                .toList();
    }

    public GccBuildLocalReachabilityGraphResponse buildLocalReachabilityGraphToDot(
            final GccBuildLocalReachabilityGraphRequest request,
            final Path path) {
        final GccBuildLocalReachabilityGraphResponse response = buildLocalReachabilityGraph(request);
        if (response.success) {
            // The file is named after the request id inside the given directory, so requests with
            // the same id overwrite each other's file.
            final Path savePath = path.resolve(request.requestId() + ".dot");
            try (final FileWriter writer = new FileWriter(savePath.toString())) {
                response.graph.exportToDot(writer);
            } catch (IOException e) {
                final MessageDto errorMessage = JsCoreErrorMessages.FAILED_TO_EXPORT_LOCAL_REACHABILITY_GRAPH_TO_FILE
                        .withArguments(savePath.toString(), e.getMessage());
                logger.error(errorMessage.getMessage());
                // Returns a copy marked as failed whose only message is the export error, dropping
                // any earlier messages; the graph is kept.
                return response.withSuccess(false).withErrorMessages(List.of(errorMessage));
            }
        }
        return response;
    }

    public List<GccBuildLocalReachabilityGraphResponse> buildLocalReachabilityGraphsToDot(
            final List<GccBuildLocalReachabilityGraphRequest> requests,
            final Path path) {
        return requests.stream()
                .map(r -> this.buildLocalReachabilityGraphToDot(r, path))
                .toList();
    }

    public record GccBuildLocalReachabilityGraphRequest(
            String requestId,
            Path root,
            Set<JavascriptModuleInformation> modulesInformation) {
    }

    @With
    @Getter
    @Setter
    @EqualsAndHashCode
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Builder
    @ToString
    public static class GccBuildLocalReachabilityGraphResponse {
        String id;
        /**
         * Lombok builder defaults: no graph, no messages, successful and sound unless set
         * otherwise.
         */
        @Builder.Default
        LocalReachabilityGraph graph = null;
        @Builder.Default
        Collection<MessageDto> errorMessages = Set.of();
        @Builder.Default
        boolean success = true;
        @Builder.Default
        boolean sound = true;
    }
}
