package io.mend.analysis.cpp.core.clang;

import io.mend.core.util.Pair;
import io.mend.core.util.TinyMap;
import io.mend.core.util.UnSynchronizedCanonifier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

/**
 * This class cleans up a C++ AST file, which might contain a lot of unused stuff.
 *
 * Nodes located in the analyzed file are kept, as well as all nodes reachable from them
 * via referenced ids, referenced type names and containment.
 */
@Slf4j
public class CppAstCleanup {

  //
  // Constants for path weight calculations for AST nodes.
  //

  private static final int EDGE_WEIGHT_FOR_REFED_IDS = 1;

  private static final int EDGE_WEIGHT_FROM_CONTAINING_TO_CONTAINED_ID = 1;

  private static final int EDGE_WEIGHT_FOR_REF_VIA_TYPE_NAME = 1;

  private static final int EDGE_WEIGHT_FROM_CONTAINED_ID_TO_ANCESTORS = 1;

  //
  // Fields
  //

  private final UnSynchronizedCanonifier<Long> longCanonifier = new UnSynchronizedCanonifier<>();

  private final UnSynchronizedCanonifier<Integer> intCanonifier = new UnSynchronizedCanonifier<>();

  private final Map<Long, Map<Long, Integer>> usingIdToUsedIdToWeight = new HashMap<>();

  private final Map<String, Set<Long>> definedTypeNameToIds = new HashMap<>();

  private final Map<Long, Set<String>> refingIdToRefedTypeNames = new HashMap<>();

  /**
   * These nodes are to be kept because they are located in the analyzed file itself.
   */
  private final Set<Long> toBeKeptBecauseOfThemselvesIds = new HashSet<>();

  //
  // Public API
  //

  /**
   * Fills in missing file locations, optionally removes AST nodes that are not reachable from
   * the nodes of the analyzed file, and optionally registers the referenced files.
   */
  public void removeExtraneousContent(
    Map<String, Object> jsonObject,
    String cuFileName,
    IRefedFileRegistration refedFileRegistrationOrNull,
    boolean removeUnusedAstNodes
  )
    throws InterruptedException
  {
    // Runs before the dependency pass, so nodes without their own location are attributed to the
    // file last seen in traversal order and can be kept when that file is the analyzed one.
    addFileFieldsWhereMissing(jsonObject);

    ArrayList<NodeParentAndIndex> encounteredNodes = new ArrayList<>();

    // Also records every visited node, in DFS pre-order, into encounteredNodes; removal and
    // path-weight tagging work only on this list.
    collectDependencyData(
      jsonObject,
      cuFileName,
      removeUnusedAstNodes,
      encounteredNodes
    );

    if (removeUnusedAstNodes) {
      doRemoveUnusedAstNodes(encounteredNodes, cuFileName);
    }

    if (null != refedFileRegistrationOrNull) {
      determineReferencedFiles(refedFileRegistrationOrNull, cuFileName, jsonObject);
    }
  }

  private static final List<String> LOC_KEYS = List.of("loc", "spellingLoc", "expansionLoc");

  // Nodes with an id but without a "loc"/"file" entry get the file last seen in traversal order.
  private static void addFileFieldsWhereMissing(Map<String, Object> jsonObject) {

    dfsTraversal(
      jsonObject,
      new BiConsumer<String, Object>() {
        // Carries over from node to node, so the file persists in document order until another
        // "loc", "spellingLoc" or "expansionLoc" map names a new one.
        private String lastSeenFileOrNull;
        @Override
        public void accept(String keyOrNull, Object o) {
          if (o instanceof Map mapObj) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) mapObj;
            // Nodes seen before any file has been named are left untouched.
            if (null != lastSeenFileOrNull) {
              if (map.get("id") instanceof String) {
                Object thisLocFile = getValueForPathOrNull(map, List.of("loc", "file"));
                if (null == thisLocFile) {
                  Object loc = map.get("loc");
                  if (null == loc) {
                    loc = new TinyMap<>();
                    map.put("loc", loc);
                  }
                  // A "loc" that exists but is not a map is left as it is, and no file is added.
                  if (loc instanceof Map locMapObj) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> locMap = (Map<String, Object>) locMapObj;
                    locMap.put("file", lastSeenFileOrNull);
                  }
                }
              }
            }
            // The update comes after the fill-in, so a node's own "loc" map is visited as a child
            // later and only affects the nodes that follow it.
            if (null != keyOrNull) {
              if (LOC_KEYS.contains(keyOrNull)) {
                Object fileObj = map.get("file");
                if (fileObj instanceof String file) {
                  lastSeenFileOrNull = file;
                }
              }
            }
          }
        }
      }
    );
  }

  private void collectDependencyData(Map<String, Object> jsonObject, String cuFileName, boolean removeUnusedAstNodes, List<NodeParentAndIndex> encounteredNodesAccu) throws InterruptedException {
    // The file is inherited in DFS order, so a node without a "loc" file counts as belonging to
    // the file of the previous node that had one.
    String curFileOrEmpty = "";

    // Traverse all AST nodes by means of DFS.
    // While at it, remember which ids and type names each node with an id refers to.
    ArrayDeque<NodeParentAndIndex> workList = new ArrayDeque<>();
    workList.add(NodeParentAndIndex.mk(jsonObject, null, 0));

    for (;;) {
      // AST traversal might be heavy.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }

      NodeParentAndIndex curWorkListElem = workList.pollLast();
      if (null == curWorkListElem) {
        // All nodes processed
        break;
      }

      Map<String, Object> cur = curWorkListElem.node;

      // Recorded even when removeUnusedAstNodes is false, because the caller still needs the node
      // list.
      encounteredNodesAccu.add(curWorkListElem);

      //
      // Part 1: Collect file info
      //

      Object locObj = cur.get("loc");
      if (locObj instanceof Map locNode) {
        @SuppressWarnings("unchecked")
        Object fileNode = locNode.get("file");
        if (fileNode instanceof String fileString) {
          curFileOrEmpty = fileString;
        }
      }

      if (!removeUnusedAstNodes) {
        continue;
      }

      //
      // Part 2: Collect defined and used identifiers
      //

      long curIdOrMinus1 = curWorkListElem.idOrMinus1;
      if (-1L != curIdOrMinus1) {
        // The currently traversed node is named by an "id" field; remember it.
        long curId = curIdOrMinus1;
        // Only exact string equality with cuFileName marks a node as a root of reachability.
        if (curFileOrEmpty.equals(cuFileName)) {
          toBeKeptBecauseOfThemselvesIds.add(curId);
        }

        // Registered even when nothing is referenced, so every id-carrying node has an entry.
        Map<Long, Integer> usedIdsToWeightAccu = usingIdToUsedIdToWeight.computeIfAbsent(curId, x -> new HashMap<>());
        HashSet<String> refedQualTypesAccu = new HashSet<>();

        // Remember which ids the node references.
        // This is done by looking for 0x values.
        registerUsedIdsAndQualTypes(cur, usedIdsToWeightAccu, refedQualTypesAccu);

        // Remember which type names the node references textually.
        // This is done via a lexical scan of anything that might be a Java-style identifier.

        for (String refedQualType : refedQualTypesAccu) {
          refingIdToRefedTypeNames.computeIfAbsent(curId, (x -> new HashSet<>())).add(refedQualType);
        }

        String definedTypeNamePattern = mkDefinedTypeNameOrNull(cur);
        if (null != definedTypeNamePattern) {
          definedTypeNameToIds.computeIfAbsent(definedTypeNamePattern, (x -> new HashSet<>())).add(curId);
        }
      }

      //
      // Part 3: Drop empty location and range data
      //

      // Remove an empty file location.
      if (locObj instanceof Map locNodeOfCur) {
        if (locNodeOfCur.isEmpty()) {
          cur.remove("loc");
        }
      }

      // Remove if range begin and end are both empty.
      Object rangeObj = cur.get("range");
      if (rangeObj instanceof Map rangeNode) {
        // Only a range that has exactly the two keys "begin" and "end", both empty maps, is
        // dropped.
        if (rangeNode.size() == 2) {
          Object beginObj = rangeNode.get("begin");
          Object endObj = rangeNode.get("end");
          if (beginObj instanceof Map beginNode) {
            if (beginNode.isEmpty()) {
              if (endObj instanceof Map endNode) {
                if (endNode.isEmpty()) {
                  cur.remove("range");
                }
              }
            }
          }
        }
      }

      //
      // Step 4: Enqueue more work for DFS traversal
      //

      Object inner = cur.get("inner");
      if (inner instanceof List arrayNode) {
        // Children are pushed in reverse, so pollLast pops index 0 first and the traversal keeps
        // document order, which the file inheritance above depends on.
        for (int i = arrayNode.size() - 1; i >= 0; i--) {
          Object arrayElem = arrayNode.get(i);
          @SuppressWarnings("unchecked")
          Map<String, Object> arrayElemObject =
            arrayElem instanceof Map ? (Map<String, Object>) arrayElem : null;
          if (null != arrayElemObject) {
            // Index i is the child's position in the parent's original "inner" list; removal later
            // relies on it.
            workList.add(NodeParentAndIndex.mk(arrayElemObject, curWorkListElem, i));
          }
        }
      }
    }

    // Runs after the traversal because it needs every node's parent chain and the complete
    // subtree.
    for (NodeParentAndIndex encounteredNode : encounteredNodesAccu) {
      Map<String, Object> node = encounteredNode.node;

      // A type definition uses all id-carrying nodes beneath it,
      // so keeping the type keeps its content.
      long idOrMinus1 = encounteredNode.idOrMinus1;
      if (-1 != idOrMinus1) {
        if (null != mkDefinedTypeNameOrNull(node)) {
          Map<Long, Integer> usedIds = usingIdToUsedIdToWeight.computeIfAbsent(idOrMinus1, x -> new HashMap<>());
          addAllIdsBeneath(node, usedIds);
        }
      }

      // A declaration uses all of its ancestors that carry an id,
      // so keeping a declaration keeps its enclosing nodes.
      Object kindNode = encounteredNode.node.get("kind");
      if (kindNode instanceof String kind) {
        if (kind.endsWith("Decl")) {
          long id = encounteredNode.idOrMinus1;
          if (-1L != id) {
            Map<Long, Integer> usedIdToWeightAccu = usingIdToUsedIdToWeight.computeIfAbsent(id, x -> new HashMap<>());

            for (NodeParentAndIndex cur = encounteredNode.parent; null != cur; cur = cur.parent) {
              if (-1L != cur.idOrMinus1) {
                // Each id-carrying ancestor, not just the nearest one, gets a direct edge of
                // weight 1.
                usedIdToWeightAccu.put(longCanonifier.get(cur.idOrMinus1), EDGE_WEIGHT_FROM_CONTAINED_ID_TO_ANCESTORS);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Walks every field except "inner", so child nodes do not count as references of their parent.
   */
  private static void registerUsedIdsAndQualTypes(Map<String, Object> startNode, Map<Long, Integer> usedIdToWeightAccu, Set<String> refedQualTypesAccu) {
    ArrayDeque<Object> workList = new ArrayDeque<>();
    workList.add(startNode);
    for (;;) {
      Object curObj = workList.pollLast();
      if (null == curObj) {
        break;
      }

      if (curObj instanceof List cur) {
        for (int i = -1 + cur.size(); i >= 0; i--) {
          Object elem = cur.get(i);
          if ((elem instanceof Map) || (elem instanceof List)) {
            workList.add(elem);
          }
        }
        continue;
      }

      @SuppressWarnings("unchecked")
      Map<String /* fieldName */, Object> curMap = curObj instanceof Map ? (Map<String, Object>) curObj : null;
      if (null != curMap) {
        for (Entry<String, Object> e : curMap.entrySet()) {
          String fieldName = e.getKey();
          if (fieldName.equals("inner")) {
            continue;
          }

          Object valueObj = e.getValue();
          // Only maps and lists are pushed to be expanded further; strings are
          // examined below when their entry is read.
          if ((valueObj instanceof Map) || (valueObj instanceof List)) {
            workList.add(valueObj);
          }

          if (valueObj instanceof String value) {
            if (value.startsWith("0x")) {
              // This might refer to an id
              if (fieldName.toLowerCase().endsWith("id")) {
                // Field name indicates this is an id
                long longValue = CppAstUtil.parseHexLong(value.substring(2));
                usedIdToWeightAccu.put(longValue, EDGE_WEIGHT_FOR_REFED_IDS);
              }
            }

            // Any field whose name contains "qualType", such as "desugaredQualType", is scanned.
            // For "const Foo *" the tokens "const" and "Foo" are collected.
            if (e.getKey().contains("qualType")) {
              // Extract the type names mentioned in the type specification.
              // This does not resolve name aliases.

              // The syntax here can be complex, e.g. function pointers.
              // Initially, just look for identifier-like subsequences of characters.

              int len = value.length();
              int start = -1;

              for (int i = 0; i < len; i++) {
                char ch = value.charAt(i);
                if (-1 == start) {
                  if (Character.isJavaIdentifierStart(ch)) {
                    start = i;
                  }
                } else {
                  if (!Character.isJavaIdentifierPart(ch)) {
                    refedQualTypesAccu.add(value.substring(start, i));
                    start = -1;
                  }
                }
              }
              // Keeps an identifier that runs up to the end of the string.
              if (-1 != start) {
                refedQualTypesAccu.add(value.substring(start));
              }
            }
          }
        }
        continue;
      }
    }
  }

  private void doRemoveUnusedAstNodes(List<NodeParentAndIndex> encounteredNodes, String cuFileName) {
    // Try reaching as many ids from the ids kept "by themselves" as possible in a breadth-first linearization.
    // The breadth-first search will yield minimal path weights from a start node to other nodes.
    HashMap<Long, Integer> reachedIdsWithMinimalPathWeights = new HashMap<>();
    ArrayDeque<Long> workList = new ArrayDeque<>();
    toBeKeptBecauseOfThemselvesIds.forEach(id -> {
      workList.add(id);
      // Roots start with weight 0; with all edges of weight 1, the weight is the number of hops.
      reachedIdsWithMinimalPathWeights.put(id, intCanonifier.get(0));
    });
    while (!workList.isEmpty()) {
      long curId = workList.removeFirst();
      int curPathWeight = reachedIdsWithMinimalPathWeights.get(curId);

      Map<Long, Integer> usedIdToEdgeWeight = usingIdToUsedIdToWeight.getOrDefault(curId, Map.of());
      for (Entry<Long, Integer> e : usedIdToEdgeWeight.entrySet()) {
        Long usedId = e.getKey();
        int nextPathWeight = curPathWeight + e.getValue();
        // A node can be queued again when a shorter path turns up; that path is then propagated
        // afterward.
        addIfPathWeightIsNewOrSmaller(usedId, nextPathWeight, reachedIdsWithMinimalPathWeights, workList);
      }
      Set<String> refedTypeNames = refingIdToRefedTypeNames.getOrDefault(curId, Set.of());
      for (String refedTypeName : refedTypeNames) {
        // All declarations with that simple name are reached, whatever their scope; unknown names
        // reach nothing.
        Set<Long> typeNameIds = definedTypeNameToIds.getOrDefault(refedTypeName, Set.of());
        int nextPathWeight = curPathWeight + EDGE_WEIGHT_FOR_REF_VIA_TYPE_NAME;
        for (Long typeNameId : typeNameIds) {
          addIfPathWeightIsNewOrSmaller(typeNameId, nextPathWeight, reachedIdsWithMinimalPathWeights, workList);
        }
      }
    }

    log.info(
      "{} of {} AST ids to be kept after cleaning the AST of {}",
      reachedIdsWithMinimalPathWeights.size(),
      encounteredNodes.size(),
      cuFileName
    );

    // Now, eliminate all nodes whose id was not reached by removing them from the "inner" list of their parent.
    // Processing the highest indices first keeps the remaining indices valid.
    // Kept nodes get their minimal path weight recorded.
    Collections.sort(
      encounteredNodes,
      (n1, n2) -> Integer.compare(n2.idxOfElemInChildrenOfParent, n1.idxOfElemInChildrenOfParent)
    );
    for (NodeParentAndIndex encounteredNode: encounteredNodes) {
      NodeParentAndIndex parent = encounteredNode.parent;
      boolean removed = false;
      // The root has no parent and is never removed.
      if (null != parent) {
        long idOrMinus1 = encounteredNode.idOrMinus1;
        if (-1L != idOrMinus1) {
          // Only nodes that carry an id can be removed; a node without one stays unless its
          // ancestor is removed.
          if (!reachedIdsWithMinimalPathWeights.containsKey(idOrMinus1)) {
            Object childrenOfParentObj = parent.node.get("inner");
            if (childrenOfParentObj instanceof List childrenOfParent) {
              // The List.remove(int) overload removes by position, not by object.
              childrenOfParent.remove(encounteredNode.idxOfElemInChildrenOfParent);
            }
            removed = true;
          }
        }
      }
      if (!removed) {
        long idOrMinus1 = encounteredNode.idOrMinus1;
        // Nodes without an id, or kept without being reached, get weight 0.
        Integer pathWeight = reachedIdsWithMinimalPathWeights.getOrDefault(idOrMinus1, 0);
        encounteredNode.node.put("pathWeight", pathWeight);
      }
    }
  }

  private void addIfPathWeightIsNewOrSmaller(long id, int nextPathWeight, Map<Long, Integer> reachedIdsWithMinimalPathWeights, Deque<Long> workList) {
    Integer curPathWeight = reachedIdsWithMinimalPathWeights.get(id);
    // The weight is strictly smaller, so equal weights do not requeue the node, and the loop ends.
    if ((null == curPathWeight) || (nextPathWeight < curPathWeight)) {
      // The path to a target has not been seen yet, or the one just seen is smaller than previous ones, record it.
      Long canonicalId = longCanonifier.get(id);
      reachedIdsWithMinimalPathWeights.put(canonicalId, intCanonifier.get(nextPathWeight));
      workList.add(canonicalId);
    }
  }

  private static void determineReferencedFiles(IRefedFileRegistration refedFileRegistrationOrNull, String cuFileName, Map<String, Object> jsonObject) {
    // The analyzed file is registered first, with no including file.
    refedFileRegistrationOrNull.fileSeen(cuFileName, null);

    ArrayDeque<Map<String, Object>> workList = new ArrayDeque<>();
    workList.add(jsonObject);
    for (;;) {
      Map<String, Object> cur = workList.pollLast();
      if (null == cur) {
        break;
      }

      Object locObj = cur.get("loc");
      if (locObj instanceof Map locNode) {
        @SuppressWarnings("unchecked")
        Object fileObj = locNode.get("file");
        if (fileObj instanceof String fileNode) {
          @SuppressWarnings("unchecked")
          Object includedFromObj = locNode.get("includedFrom");
          String includedFromOrNull = null;
          if (includedFromObj instanceof Map includedFromMap) {
            @SuppressWarnings("unchecked")
            Object includedFromFileObj = includedFromMap.get("file");
            if (includedFromFileObj instanceof String includedFromFileString) {
              includedFromOrNull = includedFromFileString;
            }
          }
          refedFileRegistrationOrNull.fileSeen(fileNode, includedFromOrNull);
        }
      }

      Object inner = cur.get("inner");
      if (inner instanceof List arrayNode) {
        for (int i = arrayNode.size() - 1; i >= 0; i--) {
          Object arrayElem = arrayNode.get(i);
          @SuppressWarnings("unchecked")
          Map<String, Object> arrayElemObject =
            arrayElem instanceof Map ? (Map<String, Object>) arrayElem : null;
          if (null != arrayElemObject) {
            workList.add(arrayElemObject);
          }
        }
      }
    }
  }

  /**
   * Descends only through children that carry an id; children without an id, and their subtrees,
   * are skipped.
   */
  private static void addAllIdsBeneath(Map<String, Object> node, Map<Long, Integer> usedIdToWeightAccu) {
    ArrayList<Map<String, Object>> workList = new ArrayList<>();
    workList.add(node);

    while (!workList.isEmpty()) {
      Map<String, Object> cur = workList.remove(workList.size() -1);

      Object innerObj = cur.get("inner");
      if (innerObj instanceof List inner) {
        for (Object childObj: inner) {
          @SuppressWarnings("unchecked")
          Map<String, Object> child = childObj instanceof Map ? (Map<String, Object>) childObj : null;
          if (null != child) {
            Long idOrNull = CppAstUtil.mkIdOrNull(child);
            if (null != idOrNull) {
              usedIdToWeightAccu.put(idOrNull, EDGE_WEIGHT_FROM_CONTAINING_TO_CONTAINED_ID);
              workList.add(child);
            }
          }
        }
      }
    }
  }

  /**
   * Reports every value, maps, lists and scalars alike, in pre-order along with its map key; list
   * elements get a null key. Children are pushed in reverse, so they pop in iteration order.
   */
  private static void dfsTraversal(Map<String, Object> rootObj, BiConsumer<String, Object> dfsConsumer) {

    ArrayDeque<Pair<String, Object>> workList = new ArrayDeque<>();
    workList.add(Pair.of(null, rootObj));

    for (;;) {
      Pair<String, Object> curWorkListElem = workList.pollLast();
      if (null == curWorkListElem) {
        break;
      }
      dfsConsumer.accept(curWorkListElem.first, curWorkListElem.second);
      if (curWorkListElem.second instanceof Map mapObj) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) mapObj;
        // Entries are copied first, so the consumer can add keys to the map, such as "loc", during
        // the traversal.
        List<Map.Entry<String, Object>> entries = new ArrayList<>(map.entrySet());
        for (int i = entries.size() - 1; i >= 0; i--) {
          Map.Entry<String, Object> entry = entries.get(i);
          workList.add(Pair.of(entry.getKey(), entry.getValue()));
        }
      }
      else if (curWorkListElem.second instanceof List list) {
        for (int i = list.size() - 1; i >= 0; i--) {
          workList.add(Pair.of(null, list.get(i)));
        }

      }
    }
  }

  /**
   * Get a value inside nested maps that have String keys.
   * Null is returned if a null key or non-map object is encountered.
   */
  @SuppressWarnings("SameParameterValue")
  private static Object getValueForPathOrNull(Map<String, Object> elem, List<String> candidatePath) {
    Object cur = elem;
    for (String pathElem: candidatePath) {
      if (cur instanceof Map map) {
        //noinspection unchecked
        cur = map.get(pathElem);
      }
      else {
        return null;
      }
    }
    return cur;
  }

  /**
   * Returns only the simple name, so different scopes that declare the same name all map to the
   * same key.
   */
  private static String mkDefinedTypeNameOrNull(Map<String, Object> cur) {
    String kindOrNull = mkKindOrNull(cur);
    if (null == kindOrNull) {
      return null;
    }

    // Only these kinds define type names.
    switch (kindOrNull) {
      case "RecordDecl", "CXXRecordDecl", "TypedefDecl", "EnumDecl" -> {
        Object nameNode = cur.get("name");
        if (nameNode instanceof String name) {
          return name;
        }
      }
    }

    return null;
  }

  private static String mkKindOrNull(Map<String, Object> node) {
    Object kindNode = node.get("kind");
    if (kindNode instanceof String kindString) {
      return kindString;
    }
    return null;
  }

  //
  // Inner records
  //

  private record NodeParentAndIndex(
    Map<String, Object> node,
    NodeParentAndIndex parent,
    int idxOfElemInChildrenOfParent,
    long idOrMinus1  // Id if it exists, or -1 if it does not
  ) {

    /**
     * A node gets -1 when it has no id.
     */
    public static NodeParentAndIndex mk(Map<String, Object> node, NodeParentAndIndex parent, int idxOfElemInChildrenOfParent) {
      Long id = CppAstUtil.mkIdOrNull(node);
      long idOrMinus1 = null != id ? id : -1L;
      return new NodeParentAndIndex(node, parent, idxOfElemInChildrenOfParent, idOrMinus1);
    }
  }
}
