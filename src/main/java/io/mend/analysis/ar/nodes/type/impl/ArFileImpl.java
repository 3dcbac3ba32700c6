/*
 * Represents one source file as a type node and acts as the index of all its nodes by id. The node
 * map is filled lazily by a pre-order traversal of the file, its startup helper methods and each
 * type's entry and exit nodes. getVolume and getNodeList rebuild that map when it is empty.
 * recomputeSuccessorsAndPredecessorsOfStatementsInType then resolves stored successor ids through
 * it. The directly contained types, including those of imported files, are cached behind a soft
 * reference and recomputed after a reset or after the garbage collector clears it. A lazily
 * created JavaScript file with an empty path serves as the shared global file.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArBase;
import io.mend.analysis.ar.nodes.ArBaseImpl;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArFileProxy;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.HeapBasedCache;
import io.mend.core.util.StringCanonifier;

import java.lang.ref.SoftReference;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

public class ArFileImpl extends ArTypeImpl implements ArFile, HeapBasedCache.IVolumeCarrier {

    private static final long serialVersionUID = -796875470862312205L;

    /**
     * Lazily created shared file for global declarations; see getGlobal.
     */
    private static ArFile global = null;

    private final Language language;
    @Getter
    private String filepath = null;
    /**
     Initially equal to {@link #filepath}
     */
    @Getter
    private String fileKey = null;

    @Getter
    private final Map<Integer, ArBaseImpl> nodeIdMap = new ConcurrentHashMap<>();
    @Getter
    private final List<ArFile> importedAllFiles = new ArrayList<>();
    @Getter
    private final Set<String> externalMethodsUsedByFile = new HashSet<>();
    @Getter
    private final Set<String> methodsDeclaredByFile = new HashSet<>();
    @Getter
    @Setter
    private String sourceRootOrNull = null;
    @Getter
    private transient SoftReference<List<ArType>> cachedDirectlyContainedArTypes;
    /**
     * Helper methods whose nodes are added to the node map in addition to the file's own nodes
     */
    @Getter
    private final List<ArMethod> startupHelperMethods = new ArrayList<>();
    /**
     * Names of variables registered as startup helper method variables
     */
    @Getter
    private final Set<String> startupHelperMethodVariableNames = new HashSet<>();

    /**
     * Double-checked creation under the class lock so concurrent first callers create only one
     * global file.
     */
    public static ArFile getGlobal() {
        if (global != null) return global;
        synchronized (ArFileImpl.class) {
            if (global == null) {
                global = new ArFileImpl(Language.JavaScript, "", List.of());
            }
        }
        return global;
    }

    public ArFileImpl(final Language language,
                      final String filepath,
                      final List<ArType> importedAllFiles) {
        this(language, filepath);
        // The list goes to setDeclarations; importedAllFiles stays empty after this constructor.
        this.setDeclarations(importedAllFiles);
    }

    public ArFileImpl(final Language language, final String filepath, final ArRange arRange) {
        this.language = language;
        // The name is the last path element, e.g. src/app/main.js gives main.js; the full path is
        // canonicalised and also becomes the initial file key.
        this.setName(Paths.get(filepath).getFileName().toString());
        this.filepath = StringCanonifier.get(filepath);
        this.fileKey = this.filepath;
        this.setArRange(arRange);
    }

    public ArFileImpl(Language language, String filepath) {
        this.language = language;
        this.setName(Paths.get(filepath).getFileName().toString());
        this.filepath = StringCanonifier.get(filepath);
        this.fileKey = this.filepath;
    }

    @Override
    public long getVolume() {
        // Volume is the number of indexed nodes and ids, so an empty map is rebuilt first; a file
        // with no nodes still has itself, giving at least 1.
        if (this.nodeIdMap.isEmpty()) reCalculateNodeIdMap();
        return this.nodeIdMap.size();
    }

    @Override
	public Language getLanguage() {
        return this.language;
    }

    public void addToStartupHelperMethods(final ArMethod dummyMethod) {
        this.startupHelperMethods.add(dummyMethod);
    }

    @Override
    public void addStartupHelperMethodVariable(final String variableName) {
        this.startupHelperMethodVariableNames.add(variableName);
    }

    @Override
    public boolean isStartupHelperMethodVariable(final String variableName) {
        return this.startupHelperMethodVariableNames.contains(variableName);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    @Override
    public boolean isCallable() {
        return true;
    }

    @Override
    public void resetDirectlyContainedArTypesCache() {
        // Clears this file's soft cache before the parent's so both levels recompute on the next
        // request.
        cachedDirectlyContainedArTypes = null;
        super.resetDirectlyContainedArTypesCache();
    }

    @Override
    public List<ArType> getDirectlyContainedArTypes() {
        List<ArType> result;
        // Recomputes when the cache was never built, was reset, or its referent was
        // garbage-collected.
        if (null == cachedDirectlyContainedArTypes || null == (result = cachedDirectlyContainedArTypes.get())) {
            result = computeDirectlyContainedArTypes();
            cachedDirectlyContainedArTypes = new SoftReference<>(result);
        }
        return result;
    }

    @Override
    public List<ArType> computeDirectlyContainedArTypes() {
        List<ArType> directlyContainedArTypes = new ArrayList<>(super.getDirectlyContainedArTypes());
        // Imported files contribute through their own cached getter, so their results are reused
        // rather than recomputed.
        importedAllFiles.forEach(file -> directlyContainedArTypes.addAll(file.getDirectlyContainedArTypes()));
        return directlyContainedArTypes;
    }

    /**
     * Searches for the artype which is most precisely enclosed by the given line and column
     * @param row {@code int}
     * @param column {@code int}
     * @return {@code ArType}
     */
    @Override
    public ArType getArTypeAtPosition(final int row, final int column) {
        // The file itself goes first so that it is the fallback result when no nested type
        // contains the position.
        List<ArNode> descendants = getDescendantsCopy();
        descendants.add(0,this);
        ArType minType = null;
        for (ArNode node : descendants) {
            if (node instanceof ArType arType) {
                ArPosition startPosition = arType.getStartPosition();
                ArPosition endPosition = arType.getEndPosition();
                if (null == startPosition || null == endPosition) {
                    continue;
                }
                // Among containing types the one with the latest start wins, and ties go to the
                // later node in traversal order; e.g. a file starting at 1:0 and a method starting
                // at 3:4 both containing 5:2 yield the method.
                if(arType.containsPosition(row, column)) {
                    if (null == minType
                            || minType.getStartPosition().getLine() < startPosition.getLine()
                            || minType.getStartPosition().getLine() == startPosition.getLine()
                            && minType.getStartPosition().getColumn() <= startPosition.getColumn()) {
                        minType = arType;
                    }
                }
            }
        }
        // Null when no type with known start and end positions contains the position.
        return minType;
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArFileProxy(this);
    }

    @Override
    public void reCalculateNodeIdMap() {
        // Clearing first drops ids of nodes no longer in the tree before re-adding the current
        // ones.
        nodeIdMap.clear();
        updateNodeMapWithChildren(this);
    }

    @Override
    public void updateNodeMapWithChildren(final ArNode node) {
        if (node instanceof ArFileImpl arFile) {
            // Startup helper methods are not children of the file, so they are traversed
            // explicitly before the file's own tree.
            for (ArMethod startupHelperMethod : arFile.getStartupHelperMethods()) {
                startupHelperMethod.preOrderDfsTraversal(this::addNodeToMap);
            }
        }
        node.preOrderDfsTraversal(this::addNodeToMap);
    }

    private void addNodeToMap(final ArNode arNode) {
        this.addBaseNodeToMap(arNode);
        if (arNode instanceof ArTypeImpl type) {
            // Entry and exit nodes are indexed alongside each type so successor ids that point to
            // them can be resolved.
            this.addBaseNodeToMap(type.getEntryNode());
            this.addBaseNodeToMap(type.getExitNode());
        }
    }

    private void addBaseNodeToMap(final ArBase arNode) {
        if (arNode != null) {
            // A repeated id overwrites the earlier entry; the proxy is cleared so the indexed node
            // is used directly.
            this.nodeIdMap.put(arNode.getId(), (ArBaseImpl) arNode);
            arNode.setProxy(null);
        }
    }

    public synchronized void recomputeSuccessorsAndPredecessorsOfStatementsInType(final ArTypeImpl arType) {
        // All predecessors are cleared before any successor is processed; clearing inside the
        // second loop would erase back-links already added by earlier statements.
        arType.getStatements().forEach(statement -> statement.setPredecessors(Set.of()));

        arType.getStatements().stream()
				.map(ArNodeImpl.class::cast)
                .forEach(stmt -> {
                    // Ids are resolved through the node map, so it must be built first; ids with
                    // no entry are silently dropped from the successor list.
                    List<ArNode> successorsFromIds = new ArrayList<>(stmt.getSuccessorIds()).stream()
							.map(id -> (ArNode) this.nodeIdMap.get(id))
							.filter(node -> node != null)
							.toList();
                    stmt.setSuccessors(successorsFromIds);
                    // Rebuilds the back-links so predecessors mirror the resolved successors
                    // exactly.
                    successorsFromIds.forEach(succ -> succ.addToPredecessors(stmt));

                });
    }

    @Override
    public List<ArNode> getNodeList() {
        if (this.nodeIdMap.isEmpty()) {
            this.reCalculateNodeIdMap();
        }
        // The map holds ArBaseImpl values, so only those that are also ArNode instances are
        // returned.
        return nodeIdMap.values().stream()
                .filter(ArNode.class::isInstance)
                .map(ArNode.class::cast)
                .collect(Collectors.toList());
    }

    @Override
    public List<ArMethod> findMethodsByName(final String methodName) {
        // Searches all declarations recursively; methods with a null name never match, and an
        // empty list means no match.
        return this.getRecursiveDeclarations().stream()
                .filter(ArMethod.class::isInstance)
                .map(ArMethod.class::cast)
                .filter(arMethod -> arMethod.getName() != null)
                .filter(arMethod -> arMethod.getName().equals(methodName))
                .toList();
    }

    public boolean hasAnyStartupMethodVariable() {
        return !this.startupHelperMethodVariableNames.isEmpty();
    }
}
