/*
 * Turns the agent's update-request JSON into dependency sets and reads numeric environment
 * settings. The Path overload reads and parses the file and then hands the parsed request to the
 * request overload, which gathers the dependencies of every project.
 */
package com.soltavex.prioritize.common.utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;

public class InputUtils {

    /**
     * Reading and parsing happen in one call, so any IOException comes from reading the file,
     * before any projects are visited.
     */
    public static Set<DependencyInfo> getDependencyInfos (Path updateRequestPath) throws IOException {
        UpdateInventoryRequest updateInventoryRequest = readUpdateRequestFile(updateRequestPath);
        return getDependencyInfos(updateInventoryRequest);
    }

    public static Set<DependencyInfo> getDependencyInfos (UpdateInventoryRequest updateInventoryRequest) {
        // Each project's dependency collection is merged into one Set, so a dependency that
        // appears in several projects collapses to one entry when equal by DependencyInfo's
        // equals.
        return updateInventoryRequest.getProjects().stream()
                .map(AgentProjectInfo::getDependencies)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public static UpdateInventoryRequest readUpdateRequestFile (Path filePath) throws IOException {
        Gson gson = new Gson();
        File file = filePath.toFile();
        // The whole file is read into memory as UTF-8 text before Gson parses it.
        String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        return gson.fromJson(json, UpdateInventoryRequest.class);
    }

    /**
     * The positive integer value of an environment variable, or null when it is unset, not a
     * number or not positive.
     */
    public static Integer parseInteger(String envName) {
        // NumberUtils.toInt gives 0 for null or unparsable text, so unset and garbage values fall
        // into the same rejected case as "0" or "-3".
        int value = NumberUtils.toInt(System.getenv(envName));
        return value > 0 ? value : null;
    }

}
