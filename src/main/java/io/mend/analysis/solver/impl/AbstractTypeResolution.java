/*
 * Maps AR nodes to the set of types they may denote during type analysis. An identifier is looked
 * up first in the analysis state's mappings for its containing type, then among external types
 * known to the project, then in declarations visible from its position, and finally in the core
 * files. Each stage runs only if the earlier ones found nothing. Subclasses supply
 * resolveAsExistingArTypes and may change how the current instance is named, which scopes are
 * searched and how inherited members are found. The external type cache is shared so that repeated
 * lookups of one name reuse one external type.
 */
package io.mend.analysis.solver.impl;

import com.google.common.collect.Sets;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArEmptyType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArExternalTypeImpl;
import io.mend.analysis.intf.IProjectContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractTypeResolution extends MappingsResolver<TypeAnalysisValue> {

    /**
     * Files searched last, by plain name, when nothing else resolves an identifier.
     */
    private final Set<ArFile> coreFiles;

    protected final IDirectSupertypeResolver directSupertypeResolver;
    private final IProjectContext projectContext;

    /**
     * Shared source of external types; getOrCreate is called with the looked-up name for
     * unresolved identifiers and with a fully qualified name for declared field types.
     */
    protected final ArExternalTypeImpl.ExternalTypeCache externalTypeCache;

    public AbstractTypeResolution(Set<ArFile> coreFiles, IDirectSupertypeResolver directSupertypeResolver, IProjectContext projectContext, ArExternalTypeImpl.ExternalTypeCache externalTypeCache) {
        this.coreFiles = coreFiles;
        this.directSupertypeResolver = directSupertypeResolver;
        this.projectContext = projectContext;
        this.externalTypeCache = externalTypeCache;
    }

    @Override
    public Set<TypeAnalysisValue> resolve(ArLiteral<?> literal,
                                          AnalysisState<TypeAnalysisValue> state) {
        // Literals carry no type reference here, so they resolve to an empty set rather than
        // failing.
        return Collections.emptySet();
    }

    @Override
    public Set<TypeAnalysisValue> resolve(ArEmptyType et,
                                          AnalysisState<TypeAnalysisValue> state) {
        return Sets.newHashSet(TypeAnalysisValue.of(et));
    }

    @Override
    public Set<TypeAnalysisValue> resolve(ArMemberExpression memberExpression,
                                          AnalysisState<TypeAnalysisValue> state) {
        throw new IllegalStateException("TODO");
    }

    /**
     * A reference of an identifier is resolved in the order:
     * 1. Using already defined mappings
     * 2. Using known external types
     * 3. Using declarations
     * 4. Using the core files
     */
    @Override
    public Set<TypeAnalysisValue> resolve(final ArIdentifier identifier,
                                          final AnalysisState<TypeAnalysisValue> state) {
        String name = identifier.getName();

        // "super" is looked up as the current instance, except for a call without a method name
        if (Objects.equals(identifier.getLanguage().getSuperKeywordOrNull(), name) && (!(identifier.getParent() instanceof ArMethodInvocation mi) || null != mi.getMethodNameOrNull())) {
            // The replacement is chosen in two steps: a non-null result of
            // getNameOfThisInstanceOrNull is taken first, but a non-null this keyword of the
            // project language then replaces it, so the hook's value only survives for languages
            // without such a keyword; if both are null the name stays the super keyword.
            final var nameOfThisInstance = this.getNameOfThisInstanceOrNull(identifier.getContainingType());
            if (null != nameOfThisInstance) {
                name = nameOfThisInstance;
            }
            if (null != projectContext.getLanguage().getThisKeywordOrNull()) {
                name = projectContext.getLanguage().getThisKeywordOrNull();
            }
        }

        // The mappings are copied into a new set so that the later stages add to a collection
        // owned by this call; the possibly substituted name is used here and in the external
        // lookup.
        Set<TypeAnalysisValue> resolved = new HashSet<>(state.resolveMappings(identifier.getContainingType(), name));
        // An external type ends the lookup: the result holds exactly one immutable element, and
        // declarations and core files are not consulted.
        if (resolved.isEmpty() && projectContext.getExternalTypeInfo().isPresent(name)) {
            return Set.of(TypeAnalysisValue.of(externalTypeCache.getOrCreate(name)));
        }
        if (resolved.isEmpty()) {
            this.resolveFromDeclarations(identifier, resolved, state);
        }
        if (resolved.isEmpty()) {
            // Core files are searched with the identifier's own name, not with a substituted this
            // or super name.
            this.resolveFromCoreFiles(identifier.getName(), resolved);
        }
        return resolved;
    }

    /**
     * Hook for languages that refer to the current instance differently; by default it returns the
     * language's this keyword and ignores the caller type.
     */
    protected String getNameOfThisInstanceOrNull(final ArType caller) {
        return projectContext.getLanguage().getThisKeywordOrNull();
    }

    @Override
    public void resolveFromCoreFiles(String name, Collection<TypeAnalysisValue> accu) {
        // Every core file contributes all accessible types of that name, so matches from several
        // files are all kept.
        coreFiles.forEach(f -> accu.addAll(TypeAnalysisValue.of(f.getAccessibleTypes(name))));
    }

    private void resolveFromDeclarations(final ArIdentifier identifier, final Collection<TypeAnalysisValue> accu, final AnalysisState<TypeAnalysisValue> state) {
        // Both searches add to the same accumulator; declared field types are added even when the
        // first search already found types.
        this.resolveFromDeclarationsToRepresentedArTypes(identifier, accu, state);
        this.resolveTypeOfDeclaredField(identifier, accu);
    }

    /**
     * Updates {@code accu} with the declared types of the variable the identifier names in its scope. Types that
     * exist as ArTypes are used as such, all others as external types.
     */
    private void resolveTypeOfDeclaredField(final ArIdentifier identifier, final Collection<TypeAnalysisValue> accu) {
        final SymtabKind symtabKindOrNull = identifier.getSymtabKindOrNull();
        // A null kind places no restriction; only a known kind that does not allow fields stops
        // the lookup.
        if (null != symtabKindOrNull && !symtabKindOrNull.allowsFields()) {
            return;
        }
        final ArType scopeOrNull = identifier.getScopeOrNull();
        if (null == scopeOrNull) {
            return;
        }
        final ArVariableDeclaration declOrNull = scopeOrNull.getArVariableDeclarationFromScope(identifier.getName());
        if (null == declOrNull) {
            return;
        }
        final TreeSet<String> typeFqnsOrNull = declOrNull.getTypeFqnsOrNull();
        if (null == typeFqnsOrNull) {
            return;
        }

        // Names are visited in ascending order. For each one, types already present in the
        // analysis are preferred: if a.B is found as an ArType it is added and no external type is
        // made for it, while an unknown x.Y becomes an external type from the shared cache.
        for (final String fqn : typeFqnsOrNull.stream().sorted().toList()) {
            final Set<ArType> arTypes = resolveAsExistingArTypes(fqn, true);
            if (!arTypes.isEmpty()) {
                accu.addAll(TypeAnalysisValue.of(arTypes));
                continue;
            }
            accu.add(TypeAnalysisValue.of(this.externalTypeCache.getOrCreate(fqn)));
        }

    }

    /**
     * Without a known scope, walks up the containing types of the given ArIdentifier and looks for a directly
     * contained ArType of the same name; in an ArClass the direct supertypes are searched as well. With a known
     * scope, only that scope is searched. Hierarchy: Parent has NO access over children nodes, children can only
     * access parents.
     */
    private void resolveFromDeclarationsToRepresentedArTypes(final ArIdentifier identifier,
                                                             final Collection<TypeAnalysisValue> accu, final AnalysisState<TypeAnalysisValue> state) {

        Set<ArType> result = new HashSet<>();
        ArType definitionScopeOrNull = identifier.getScopeOrNull();
        if (null == definitionScopeOrNull) {
            ArType parent = identifier.getContainingType();
            // The walk stops at the first enclosing type that yields a match, so an inner
            // declaration hides outer ones of the same name; otherwise it ends after the outermost
            // type.
            while (result.isEmpty() && parent != null) {
                // skip scope types in which identifiers are not looked up
                if (!validIdentifierScopeType(parent)) {
                    parent = parent.getContainingType();
                    continue;
                }
                result = parent.getDirectlyContainedArTypes().stream()
                        .filter(x -> null != x && x.getName().equals(identifier.getName()))
                        .collect(Collectors.toSet());
                // Supertypes of a class are searched only if the class itself directly contains no
                // type of that name.
                if (parent instanceof ArClass && result.isEmpty()) {
                    Set<ArType> matchingClassMembers = this.findIdentifierInBaseClass(identifier, (ArClass) parent, state);
                    result.addAll(matchingClassMembers);
                }
                if (parent == definitionScopeOrNull && result.isEmpty()) {
                    break;
                }
                parent = parent.getContainingType();
            }
        } else {

            // A null element in the contained types is reported so that it can be investigated.
            if (definitionScopeOrNull.getDirectlyContainedArTypes().stream().anyMatch(Objects::isNull)) {
                log.warn("Concurrency: There is at least one null element in the collection returned by definitionScopeOrNull.getDirectlyContainedArTypes() for {}. Class: {}. File: {}",
                        definitionScopeOrNull.getName(),
                        definitionScopeOrNull.getClass().getSimpleName(),
                        null == definitionScopeOrNull.getArFileOrNull() ? null : definitionScopeOrNull.getArFileOrNull().getFilepath());
            }

            result = definitionScopeOrNull.getDirectlyContainedArTypes().stream()
                    .filter(x -> null != x && x.getName().equals(identifier.getName()))
                    .collect(Collectors.toSet());
        }

        // keep only the elements that match the identifier's symbol kind
        final SymtabKind kindOrNull = identifier.getSymtabKindOrNull();
        // The filter works in place on the result set, so it must run before the types are added
        // to the accumulator.
        if (null != kindOrNull) {
            kindOrNull.keepOnlyMatchingElements(result);
        }
        accu.addAll(TypeAnalysisValue.of(result));
    }

    protected boolean validIdentifierScopeType(ArType parent) {
        // every scope type is valid by default
        return true;
    }

    /**
     * Collects the types of the identifier's name accessible in each direct supertype of the
     * class, with the supertypes taken from the injected resolver under the current state.
     */
    protected Set<ArType> findIdentifierInBaseClass(final ArIdentifier identifier, final ArClass parent, AnalysisState<TypeAnalysisValue> state) {
        return this.directSupertypeResolver
                .mkDirectSupertypes(parent, state).stream()
                .flatMap(superClass -> superClass.getAccessibleTypes(identifier.getName()).stream())
                .collect(Collectors.toSet());
    }

    /**
     * Looks up types already represented in the analysis by fully qualified name; an empty result
     * makes the declared field lookup fall back to an external type.
     */
    public abstract Set<ArType> resolveAsExistingArTypes(final String fqn, final boolean nullAllowed);

}
