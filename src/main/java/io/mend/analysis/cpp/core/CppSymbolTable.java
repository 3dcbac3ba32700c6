package io.mend.analysis.cpp.core;

import io.mend.core.ISymbolTable;
import io.mend.core.util.StringCanonifier;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds project-wide tables guarded by this object's monitor, plus per-thread tables that are
 * valid only while one compilation-unit file is being processed.
 */
public class CppSymbolTable implements ISymbolTable {
    /**
     * 1 key function name ==> all files in which there is a definition of a top-level function with this function
     * name.
     */
    private final Map<String, Set<Path>> funcNameToFiles = new HashMap<>();
    private final Map<String, Set<TypeRepresentant>> fqnToTypeRepresentantsMap = new HashMap<>();
    private final Map<String, Set<TypeRepresentant>> mangledNameToTypeRepresentantsMap = new HashMap<>();
    /**
     * Per-thread, so several files can be parsed in parallel without their decl ids colliding;
     * these maps are reset by startOneCuFile and finishOneCuFile.
     */
    private final ThreadLocal<Map<String, String>> declIdToMangledName = new ThreadLocal<>();
    private final ThreadLocal<Map<String, String>> declIdToFqn = new ThreadLocal<>();
    /**
     * Read and written under synchronization, like funcNameToFiles and the type representant maps.
     */
    private final Map<String, Set<String>> subToSuperQualType = new HashMap<>();
    /**
     * The symbol table data of each compilation-unit file, whether freshly collected or restored
     * from an earlier (incremental) scan.
     */
    private final Map<String, IncrementalCppSymbolTableData> cuFileToIncrementalData = new HashMap<>();

    /**
     * What one compilation-unit file contributes to the symbol table; serialised with Jackson so
     * that an incremental scan can reuse it for an unchanged file.
     */
    public static class IncrementalCppSymbolTableData {
        public boolean compilationIsForWindows;
        public Set<String> typeFqnsWithMethods = new HashSet<>();
        public Set<String> mangledNames = new HashSet<>();
        public Set<String> typeFqns = new HashSet<>();
        public Map<String, Set<String>> supertypeMap = new HashMap<>();
        public Map<String, String> varFqnToQualType = new HashMap<>();
        public Map<String, Long> qualTypeToSize = new HashMap<>();
    }

    /**
     * Used to map a type fqn ==> set of {@link TypeRepresentant}s
     */
    public record TypeRepresentant(
            String absCuFile,
            int typeId
    ) {
    }

    /**
     * Keys and file names go through StringCanonifier so that repeated strings share one instance;
     * the LinkedHashSet keeps insertion order and drops duplicate (file, typeId) pairs.
     */
    public synchronized void registerTypeRepresentantForFqn(final String typeFqn,
                                                            final String cuFilename,
                                                            final int typeId) {
        fqnToTypeRepresentantsMap
                .computeIfAbsent(StringCanonifier.get(typeFqn), x -> new LinkedHashSet<>())
                .add(new TypeRepresentant(
                        StringCanonifier.get(Path.of(cuFilename).toString()),
                        typeId));
    }

    /**
     * @return non-null, possibly empty
     */
    public synchronized Set<TypeRepresentant> getTypeRepresentantsForFqn(final String typeFqn) {
        // Returns the live internal set, not a copy; later registrations show up in it.
        return fqnToTypeRepresentantsMap.getOrDefault(typeFqn, Set.of());
    }

    public synchronized void registerTypeRepresentantForMangledName(final String mangledName,
                                                                     final String cuFilename,
                                                                     final int typeId) {
        mangledNameToTypeRepresentantsMap
                .computeIfAbsent(StringCanonifier.get(mangledName), x -> new LinkedHashSet<>())
                .add(new TypeRepresentant(
                        StringCanonifier.get(Path.of(cuFilename).toString()),
                        typeId));
    }

    /**
     * @return non-null, possibly empty
     */
    public synchronized Set<TypeRepresentant> getTypeRepresentantsForMangledName(final String mangledName) {
        return mangledNameToTypeRepresentantsMap.getOrDefault(mangledName, Set.of());
    }

    /**
     * Replaces any data held for the same file, as when a changed file is parsed again.
     */
    public synchronized void incorporateIncrementalDataForOneCuFile(final String cuAbsFile,
                                                                    final IncrementalCppSymbolTableData data) {
        cuFileToIncrementalData.put(StringCanonifier.get(Path.of(cuAbsFile).toString()), data);
    }

    public synchronized void registerGlobalFunctionNameAsDefinedInFile(final String funcName,
                                                                       final Path file) {
        // A TreeSet keeps each function's defining files in path order and without duplicates.
        funcNameToFiles.computeIfAbsent(funcName, x -> new TreeSet<>()).add(file);
    }

    /**
     * Lazily creates this thread's map, because it is null after each reset.
     */
    public void registerDeclIdToMangledName(String declId, String mangledName) {
        var map = declIdToMangledName.get();
        if (null == map) {
            map = new HashMap<String, String>();
            declIdToMangledName.set(map);
        }
        map.put(declId, mangledName);
    }

    /**
     * Returns null both when nothing has been registered on this thread since the last reset and
     * when the id is unknown.
     */
    public String getRegisteredMangledNameForDeclIdOrNull(String declId) {
        Map<String, String> map = declIdToMangledName.get();
        if (null == map) {
            return null;
        }
        return map.get(declId);
    }

    public void registerDeclIdToFqn(String declId, String fqn) {
        var map = declIdToFqn.get();
        if (null == map) {
            map = new HashMap<String, String>();
            declIdToFqn.set(map);
        }
        map.put(declId, fqn);
    }

    public String getRegisteredFqnForDeclIdOrNull(String declId) {
        var map = declIdToFqn.get();
        if (null == map) {
            return null;
        }
        return map.get(declId);
    }

    /**
     * Returns the files registered with this symbol table as containing a top-level definition of the given
     * <code>funcName</code>.
     *
     * @param funcName function name
     * @return non-null, possibly empty
     */
    public synchronized Set<Path> getDefiningFilesForGlobalFunctionName(final String funcName) {
        return funcNameToFiles.getOrDefault(funcName, Set.of());
    }

    /**
     * Exposes the internal map itself, so access to it after this call is outside the lock.
     */
    public synchronized Map<String, Set<Path>> getFilesForGlobalFunctionNameMap() {
        return funcNameToFiles;
    }

    /**
     * @param name                  non-null
     * @param containingTypeFqnOrNull null signals there isn't any containing class
     * @return non-null
     */
    @Override
    public Set<String> resolveToTypeFqns(String name, String containingTypeFqnOrNull) {
        return Set.of();
    }

    /**
     * @param governingObjectTypeFqn non-null
     * @param fieldName              non-null
     * @return non-null
     */
    @Override
    public Set<String> mkFieldTypeFqns(String governingObjectTypeFqn, String fieldName, boolean onlyStatic) {
        return Set.of();
    }

    @Override
    public boolean isPresent(String fqn) {
        return false;
    }

    /**
     * @param fqn non-null
     * @return non-null, possibly empty
     */
    @Override
    public Set<String> getDirectSuperFqns(String fqn) {
        return Set.of();
    }

    /**
     * @param fqn non-null
     * @return non-null possibly empty
     */
    @Override
    public Set<String> getDirectSubclassFqnsForProjectTypeFqn(String fqn) {
        return Set.of();
    }

    /**
     * @param fqn non-null
     * @return non-null possibly empty
     */
    @Override
    public Set<String> getImplicitCastTargetFqns(String fqn) {
        return Set.of();
    }

    /**
     * @param classFqn non-null
     * @return non-null
     */
    @Override
    public Set<Path> getPaths(String classFqn) {
        return Set.of();
    }

    /**
     * @param fqn non-null
     * @return non-null, includes <code>fqn</code>
     */
    @Override
    public Set<String> getSelfAndAllSubtypeFqns(String fqn) {
        // Returns only fqn itself, which keeps the contract that the result includes the argument.
        return Set.of(fqn);
    }

    /**
     * Resets at start as well as at finish, so data left behind by a file that failed midway
     * cannot leak into the next one.
     */
    public void startOneCuFile() {
        cleanUpSingleFileData();
    }

    public void finishOneCuFile() {
        cleanUpSingleFileData();
    }

    /**
     * Clears only the calling thread's maps; other threads keep theirs.
     */
    private void cleanUpSingleFileData() {
        declIdToMangledName.set(null);
        declIdToFqn.set(null);
    }

    public synchronized void registerQualTypeInheritance(String subQualType, String superQualType) {
        subToSuperQualType
                .computeIfAbsent(subQualType, x -> new HashSet<>())
                .add(superQualType);
    }

    public synchronized Set<String> getSuperQualTypesForSubQualType(String subQualType) {
        return subToSuperQualType.getOrDefault(subQualType, Set.of());
    }
}
