package io.mend.analysis.cpp.core.reachability;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DotFileUtil {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(DotFileUtil.class);

    public static ReachabilityResult write(
            TreeMap<String,TreeSet<String>> resultMap,
            Map<String, Set<String>> mangledNameToDefiningFiles,
            String requestId,
            Path analysisRootDir,
            Path tgtDirForDotFile) {
        try {
            Files.createDirectories(tgtDirForDotFile);
        }
        catch (Exception ex) {
            String msg = "Caught exception while creating output directory";
            log.warn(msg, ex);
            return new ReachabilityResult(requestId, null, List.of("Caught exception while creating output directory: " + ex.getMessage()), false);
        }

        Path outputFile = tgtDirForDotFile.resolve(requestId + ".dot");

        try (PrintStream printStream = new PrintStream(Files.newOutputStream(outputFile))) {

            writeAsDotFile(resultMap, mangledNameToDefiningFiles, analysisRootDir, printStream);
        }
        catch (Exception ex) {
            String msg = String.format("Caught exception while writing dot output file '%s'", outputFile);
            log.warn(msg, ex);
            return new ReachabilityResult(requestId, null, List.of(msg + ": " + ex.getMessage()), false);
        }

        return new ReachabilityResult(requestId, outputFile, List.of(), true);
    }

    public static void writeAsDotFile(
            TreeMap<String,TreeSet<String>> dependencyGraph,
            Map<String, Set<String>> mangledNameToDefiningFiles,
            Path rootDir,
            PrintStream printStream) throws Exception
    {
        int[] lastNumber = new int[] { 0 };
        HashMap<String,Integer> labelToNumber = new HashMap<>();

        // vertices are printed while collecting the edges, so all vertices
        // come before the edges in the dot file

        TreeMap<Integer,TreeSet<Integer>> edges = new TreeMap<>();
        printStream.println("strict digraph G {");

        HashSet<Integer> seen = new HashSet<>();

        for (var e : dependencyGraph.entrySet()) {
            NumberAndLabel startNumberAndLabel = mkNumberAndLabel(e.getKey(), labelToNumber, lastNumber, rootDir, mangledNameToDefiningFiles);
            int startNumber = startNumberAndLabel.number;
            if (seen.add(startNumber)) {
                printVertex(startNumberAndLabel, printStream);
            }

            TreeSet<Integer> endNumbers = edges.computeIfAbsent(startNumber, x -> new TreeSet<>());

            var refedTypeFqns = e.getValue();
            for (String refedTypeFqn : refedTypeFqns) {
                NumberAndLabel endNumberAndLabel = mkNumberAndLabel(refedTypeFqn, labelToNumber, lastNumber, rootDir, mangledNameToDefiningFiles);
                if (seen.add(endNumberAndLabel.number)) {
                    printVertex(endNumberAndLabel, printStream);
                }

                endNumbers.add(endNumberAndLabel.number);
            }
        }

        for (Map.Entry<Integer, TreeSet<Integer>> e : edges.entrySet()) {
            Integer startNumber = e.getKey();
            for (Integer endNumber : e.getValue()) {
                printStream.println("  " + startNumber + " -> " + endNumber + ";");
            }
        }

        printStream.println("}");
    }

    private static void printVertex(NumberAndLabel numberAndLabel, PrintStream printStream) {
        var files = numberAndLabel.files.stream().sorted().toList();
        if (files.isEmpty()) {
            printStream.println("  " + numberAndLabel.number + " [ label=\"" + mkDotStringContent(numberAndLabel.label) + "\" ];");
        }
        else {
            printStream.println("  " + numberAndLabel.number + " [ label=\"" + mkDotStringContent(numberAndLabel.label) + "\" files=\"" + String.join(";", files) + "\" ];");
        }
    }

    private static String mkDotStringContent(String raw) {
        return raw.replace("\"", "\\\"");
    }

    private static NumberAndLabel mkNumberAndLabel(
            String mangledName, Map<String,Integer> labelToNumber, int[] lastNumber, Path rootDir, Map<String, Set<String>> mangledNameToDefiningFiles)
    {
        String label;

        label = mangledName;

        Integer number = labelToNumber.computeIfAbsent(label, x -> ++lastNumber[0]);
        return new NumberAndLabel(number, label, mangledNameToDefiningFiles.getOrDefault(mangledName, Set.of()));
    }

    private record NumberAndLabel(int number, String label, Set<String> files) {
    }

}
