/*
 * Builds and queries a symbol table for C# sources. It maps each declared namespace, type and
 * member to a prefixed fully qualified name and resolves name references in syntax trees to sets
 * of such names. Two per-file passes run in order: the first records which names exist in which
 * scope, which files declare each type, and the project-wide global usings; the second resolves
 * base types and member type references against that data. Lookups walk enclosing scopes,
 * supertypes, using clauses, aliases and global imports, and fall back to the external type info
 * for anything not declared in the project. Results are memoized in a per-file cache that callers
 * pass into most lookups.
 */
package io.mend.analysis.csharp.core;

import io.mend.analysis.externaltypeinfo.csharp.CsFqnUtil;
import io.mend.analysis.externaltypeinfo.csharp.JsonCSharpTypeInfo;
import io.mend.core.ISymbolTable;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.parser.ast.AbstractAstTraversal;
import io.mend.core.util.FqnUtils;
import io.mend.core.util.Pair;
import io.mend.core.util.StringCanonifier;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents the symbol table for a C#-project. Contains calculation logic (including caches).
 */
public class CSharpSymbolTable implements ISymbolTable {
    
    /**
     * Root of every type hierarchy: getDirectSuperFqns adds it to any non-empty supertype set of
     * another type, so upward searches end here.
     */
    public static final String ROOT_CLASS = CsFqnUtil.mkSystemTypeFqn("Object");
    
    /** Set of FQNs that are "number types". Consists only of fully qualified FQNs. */
    public static Set<String> NUMBER_TYPE_FQNS = Set.of(CsFqnUtil.mkSystemTypeFqn("Boolean"), //
            CsFqnUtil.mkSystemTypeFqn("SByte"), CsFqnUtil.mkSystemTypeFqn("Byte"), //
            CsFqnUtil.mkSystemTypeFqn("Int16"), CsFqnUtil.mkSystemTypeFqn("UInt16"), //
            CsFqnUtil.mkSystemTypeFqn("Int32"), CsFqnUtil.mkSystemTypeFqn("UInt32"), //
            CsFqnUtil.mkSystemTypeFqn("Int64"), CsFqnUtil.mkSystemTypeFqn("UInt64"), //
            CsFqnUtil.mkSystemTypeFqn("IntPtr"), CsFqnUtil.mkSystemTypeFqn("UIntPtr"), //
            CsFqnUtil.mkSystemTypeFqn("Single"), // float
            CsFqnUtil.mkSystemTypeFqn("Double"), //
            CsFqnUtil.mkSystemTypeFqn("Decimal")//
    );
    
    /**
     * Source of data for types and members outside the project; consulted whenever the project
     * maps have no answer.
     */
    private final CSharpExternalTypeInfo externalTypeInfo;
    
    /**
     * Calculation Pass 2: Maps the FQN of a type to its set of direct supertype FQNs.
     * <p>
     * This works for application types and external types.
     */
    private final Map<String, Set<String>> supertypeMap = new HashMap<>();
    
    /**
     * Calculation Pass 2: Returns a Map that maps a type FQN (pfixed) to the set of FQNs that directly extend/implement it (pfixed).
     * <p>
     * This currently only works for application types and not for external types. It will work for external types only in the rare
     * case when all source files from a given external DLL file are also part of the application project.
     */
    private final Map<String, Set<String>> subtypeMap = new HashMap<>();
    
    /**
     * Filled in pass 1 for type declarations only; a type split across several files collects each
     * file's path. Also the sole basis for isPresent.
     */
    private final Map<String, Set<Path>> typeFqnToPaths = new HashMap<>();
    /**
     * Keyed first by scope FQN, then by the prefixed last component of a member name, giving the
     * entries declared under that name. Pass 1 creates the keys with empty entry sets so existence
     * checks already work; pass 2 adds one entry per declaration, so overloads or partial
     * declarations share a key with several entries. The root scope is the empty string.
     */
    private final Map<String, Map<String, Set<CsSymtabEntry>>> fqnToAnnotatedMemberNamesToSymtabEntryData //
        = new HashMap<>();
    
    /** Only for application extension methods, and others are provided by the external type info. */
    private final Map<String, Set<String>> typeFqnToExtensionMethodFqns = new HashMap<>();
    
    /** Given as "/n:com/..." FQNs. */
    private final Set<String> globalNamespaceImports = new LinkedHashSet<>();
    
    /** Given as "/t:com/..." FQNs. */
    private final Set<String> globalStaticImports = new LinkedHashSet<>();
    
    /**
     * Maps a given alias name to one or more namespace FQNs. If an alias name corresponds to multiple FQNs, then it can be assumed that
     * all but one point to external namespaces, and we can therefore postulate that direct uses of that alias will be for the app
     * namespace.
     */
    private final Map<String, Set<String>> globalAliasNamespaceImports = new LinkedHashMap<>();
    
    
    /**
     * Seeds the global namespace imports with a fixed list of namespaces treated as implicitly
     * imported, before any file is processed.
     */
    public CSharpSymbolTable(
            CSharpExternalTypeInfo externalTypeInfo) {
        // Each name is converted below into the namespace-prefixed form. The linked set ignores
        // names listed more than once and keeps first-seen order, which is the order global
        // lookups try them in.
        var dfltImportedNamespaces = new String[] { "System", "System.Collections.Generic", "System.IO", "System.Linq", //
                "System.Net.Http", "System.Threading", "System.Threading.Tasks", //
                "System.Net.Http.Json", "Microsoft.AspNetCore.Builder", "Microsoft.AspNetCore.Hosting", "Microsoft.AspNetCore.Http", //
                "System.Threading", "Microsoft.AspNetCore.Routing", "Microsoft.Extensions.Configuration", "Microsoft.Extensions.DependencyInjection", //
                "Microsoft.Extensions.Hosting", "Microsoft.Extensions.Logging", //
        };
        for (var dfltImportedNamespace : dfltImportedNamespaces) {
            globalNamespaceImports
                    .add(FqnUtils.annotateEachDotSeparatedComponentOrNull(dfltImportedNamespace, "/n:"));
        }
        // The external info is only stored here; the constructor makes no external lookups.
        this.externalTypeInfo = externalTypeInfo;
    }
    
    
    /**
     * True only for types declared in project files seen by pass 1; external types answer false
     * here, unlike isAppTypeFqnOrExternalTypeFqn.
     */
    @Override
    public boolean isPresent(
            String typeFqn) {
        return typeFqnToPaths.containsKey(typeFqn);
    }
    
    /** Calculation Pass 1. Called once per CU. */
    public void fillInSymbolTableDataPass1(
            CSharpFileAstNode cu) { // something for one file
        // The file path is required: a CU without one fails here with a NullPointerException
        // before anything is registered.
        var sourceFile = Path.of(Objects.requireNonNull(cu.pathOrNull()));
        // A fresh cache for this file and pass, so resolutions made while the maps are still
        // partly filled are not reused by other files or by pass 2.
        final CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile = new CSharpSymbolTableCacheForOneFile();
        
        // register
        // - types and
        // - extension methods
        // - enum values
        // - enum types to enum values
        
        // The resulting data will be used to resolve alias definitions. The calculation does not (yet) need to precise member data
        //   like fields, constructors and methods, in order to resolve type references, though.
        
        // record types are taken care of because all auto-generated methods etc have no name so they don't play a role
        
        var typeAndExtensionMethodRegisteringTraversal = new AbstractAstTraversal<CSharpAstNode>() {
            // Runs before a node's children and always returns true, so every node in the file is
            // visited.
            @Override
            public boolean preChildren(
                    CSharpAstNode n) {
                
                // Global using clauses are resolved right away and feed the project-wide import
                // sets, which then apply to every file regardless of where the clause appears.
                if (CsAstNodeUtil.isGlobalUsingClause(n)) {
                    processGlobalImport(n);
                }
                
                // Any node with a name component of its own gets an FQN; other nodes yield null
                // and are skipped, and the CompilationUnit's empty FQN is skipped as well.
                String fqn = mkFqnOrNull(n);
                if (null != fqn && !fqn.isEmpty()) {
                    // Only type declarations are tied to files; members, namespaces and parameters
                    // are registered in the scope map alone.
                    if (CsAstNodeUtil.isTypeDeclaration(n)) {
                        typeFqnToPaths.computeIfAbsent(fqn, x -> new HashSet<>()).add(sourceFile);
                    }
                    
                    // register FQN in a nested Map structure
                    String lastComponent = FqnUtils.mkLastComponentOrNull(fqn);
                    if (null != lastComponent) {
                        // The scope is the FQN minus its trailing component; for a method that
                        // leaves the FQN of its type. The member key is created without entries,
                        // which pass 2 adds.
                        var scopeFqn = fqn.substring(0, fqn.length() - lastComponent.length());
                        // computeIfAbsent on both levels keeps repeated declarations, such as
                        // parts of a partial type, from resetting data registered earlier.
                        fqnToAnnotatedMemberNamesToSymtabEntryData
                                .computeIfAbsent(scopeFqn, x -> new HashMap<>())
                                .computeIfAbsent(lastComponent, x -> new HashSet<>());
                        // register all direct and transitive containment relationships, because this preregistration really only
                        // serves "scopeFqn" lookups and is therefore unrelated to selecting actual symbols
                        registerContainmentHierarchy(scopeFqn);
                    }
                }
                return true;
            }
            
            /** Handles "alias" imports, "namespace" imports, and "type" imports. */
            private void processGlobalImport(
                    CSharpAstNode n) {
                
                // A static keyword makes the clause a type import; alias and plain forms are
                // namespace imports.
                var isStatic = null != n.getChildForFieldNameOrNull("StaticKeyword");
                // The alias text comes from the Alias clause's Name field and is null when the
                // clause has no alias.
                String aliasNameOrNull = CsAstNodeUtil.mkIdentifierTextOrNull(n.mkTxtForFieldNamesOrNull("Alias", "Name"));
                CSharpAstNode nameAstOrNull = n.getChildForFieldNameOrNull("Name");
                if (null != nameAstOrNull) {
                    // Static imports resolve with type prefixes only, so they can only name types;
                    // an alias is not used on this path.
                    if (isStatic) {
                        List<String> resolved = resolveRefToFqns(nameAstOrNull, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile)//
                                .stream()//
                                .sorted() // sorted for reproducability
                                .toList();
                        // Sorting each batch before adding makes the insertion order of the linked
                        // sets independent of hash order, so first-match lookups over these sets
                        // give the same answer between runs.
                        globalStaticImports.addAll(resolved);
                    } else {
                        List<String> resolved = resolveRefToFqns(nameAstOrNull, CsFqnUtil.NAMESPACE_PFIX_LIST, cachedInfoForCurrentFile)//
                                .stream()//
                                .sorted() // sorted for reproducability
                                .toList();
                        // One alias may collect several namespaces across clauses and files; all
                        // are kept, in sorted batches.
                        if (null != aliasNameOrNull) {
                            globalAliasNamespaceImports.computeIfAbsent(aliasNameOrNull, x -> new LinkedHashSet<>()).addAll(resolved);
                        } else {
                            globalNamespaceImports.addAll(resolved);
                        }
                    }
                }
            }
            
            // Walks outward from a scope FQN, adding each missing component as a key under its
            // parent. It stops at the first component already present or when no trailing
            // component remains; for a three-component scope with nothing registered, the third
            // component goes under the first two, the second under the first, and the first under
            // the root.
            private void registerContainmentHierarchy(
                    String fqn) {
                // Each round moves one level outward; the loop only ends through one of the two
                // returns.
                while (true) {
                    String lastComponent = FqnUtils.mkLastComponentOrNull(fqn);
                    if (null == lastComponent) {
                        return;
                    }
                    var scopeFqn = fqn.substring(0, fqn.length() - lastComponent.length());
                    var outerMap = fqnToAnnotatedMemberNamesToSymtabEntryData.computeIfAbsent(scopeFqn, x -> new HashMap<>());
                    
                    // Stopping here keeps repeated registrations of the same scope cheap: the
                    // outer levels were handled when this component was first added in pass 1.
                    if (outerMap.containsKey(lastComponent)) {
                        return;
                    }
                    outerMap.put(lastComponent, new HashSet<>());
                    fqn = scopeFqn;
                }
            }
            
            // Nothing is needed after children; all work happens on entry.
            @Override
            public void postChildren(
                    CSharpAstNode n) {
            }
        };
        // The whole file is walked once; afterwards the shared maps and global import sets include
        // this file's names.
        typeAndExtensionMethodRegisteringTraversal.traverse(cu);
    }
    
    /** Calculation Pass 2. Called once per CU. */
    public void fillInSymbolTableDataPass2(
            CSharpAstNode cu) { // something for one file
        // Resolution here looks names up in the maps pass 1 filled, so a type declared in a file
        // that has not been through pass 1 cannot be found; pass 1 must therefore have run over
        // every file first. The cache is separate from pass 1's.
        CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile = new CSharpSymbolTableCacheForOneFile();
        
        var directSupertypeRegisteringTraversal = new AbstractAstTraversal<CSharpAstNode>() {
            @Override
            public boolean preChildren(
                    CSharpAstNode n) {
                // Supertype edges come from three node kinds; every node, whatever its kind, still
                // goes through member registration below.
                switch (n.kind()) {
                    case "SimpleBaseType":
                    case "PrimaryConstructorBaseType": { // a direct supertype
                        // The base type reference may resolve to several candidates and each
                        // becomes a supertype edge; an unresolved reference adds none.
                        CSharpAstNode typeAst = n.getChildForFieldNameOrNull("Type");
                        Set<String> resolved = resolveRefToFqns(typeAst, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                        if (!resolved.isEmpty()) {
                            // Base type nodes and their list have no name component, so the search
                            // climbs to the declaration that owns them, which becomes the subtype.
                            var containingTypeFqn = mkContextFqnOrNull(n);
                            if (null != containingTypeFqn) {
                                for (var oneResolved : resolved) {
                                    registerSupertypeForSubtype(/*supertypeFqn*/oneResolved, /*subtypeFqn*/containingTypeFqn);
                                }
                            }
                        }
                        break;
                    }
                    // Delegates have no base list, so their fixed superclass is registered
                    // directly; the delegate node's own FQN is the subtype.
                    case "DelegateDeclaration": {
                        var containingTypeFqn = mkContextFqnOrNull(n);
                        if (null != containingTypeFqn) {
                            registerSupertypeForSubtype(/*supertypeFqn*/CsFqnUtil.FQN_OF_DELEGATE_SUPER_CLASS,
                                    /*subtypeFqn*/containingTypeFqn);
                        }
                        break;
                    }
                    // Enums likewise get the fixed enum superclass, with the enum declaration's
                    // own FQN as the subtype.
                    case "EnumDeclaration": {
                        var containingTypeFqn = mkContextFqnOrNull(n);
                        if (null != containingTypeFqn) {
                            registerSupertypeForSubtype(/*supertypeFqn*/CsFqnUtil.FQN_OF_ENUM_SUPER_CLASS,
                                    /*subtypeFqn*/containingTypeFqn);
                        }
                        break;
                    }
                }
                
                // register member data
                String fqn = mkFqnOrNull(n);
                // Every named node gets an entry, including namespaces, types, members and
                // parameters, keyed by scope and last component exactly as in pass 1.
                if (null != fqn && !fqn.isEmpty()) {
                    String lastComponent = FqnUtils.mkLastComponentOrNull(fqn);
                    if (lastComponent != null) {
                        var scopeFqn = fqn.substring(0, fqn.length() - lastComponent.length());
                        
                        // The entry stores declaration flags and resolved declared and parameter
                        // types, which is why building it needs the pass 1 data.
                        CsSymtabEntry symtabEntry = mkSymtabEntry(n, lastComponent, scopeFqn, cachedInfoForCurrentFile);
                        fqnToAnnotatedMemberNamesToSymtabEntryData.computeIfAbsent(scopeFqn, x -> new HashMap<>())
                                .computeIfAbsent(lastComponent, x -> new HashSet<>())
                                .add(symtabEntry);
                        
                        // Extension methods are also indexed under their scope, the type declaring
                        // them, so mkAccessibleExtensionMethodFqnsForScope can fetch them per
                        // visible type.
                        if (symtabEntry.isExtensionMethod()) {
                            typeFqnToExtensionMethodFqns.computeIfAbsent(scopeFqn, x -> new HashSet<>()).add(fqn);
                        }
                    }
                }
                return true;
            }
            
            // Records each edge in both directions so upward and downward walks need no inversion;
            // sets make repeated edges harmless.
            private void registerSupertypeForSubtype(
                    String supertypeFqn,
                    String subtypeFqn) {
                supertypeMap.computeIfAbsent(subtypeFqn, x -> new HashSet<>()).add(supertypeFqn);
                subtypeMap.computeIfAbsent(supertypeFqn, x -> new HashSet<>()).add(subtypeFqn);
            }
            
            @Override
            public void postChildren(
                    CSharpAstNode n) {
            }
        };
        // A type's supertype set grows as each file declaring one of its parts passes through
        // here.
        directSupertypeRegisteringTraversal.traverse(cu);
    }
    
    /**
     * Builds the entry for one declaration from its flags, its declared type and its parameter
     * types, each resolved with type prefixes.
     */
    private CsSymtabEntry mkSymtabEntry(
            CSharpAstNode astNode,
            String fqnComponent,
            String scopeFqn,
            CSharpSymbolTableCacheForOneFile cSharpSymbolTableCacheForOneFile) {
        
        int flags = CsAstNodeUtil.mkDeclarationFlags(astNode);
        CSharpAstNode typeRefAstOrNull = CsAstNodeUtil.mkTypeRefAstOrNull(astNode);
        // A null type reference gives null type FQNs; a reference that fails to resolve gives an
        // empty set, which the fallback below may replace.
        Set<String> typeFqnsOrNull = (null != typeRefAstOrNull) ? resolveRefToFqns(typeRefAstOrNull, CsFqnUtil.TYPE_PFIX_LIST, cSharpSymbolTableCacheForOneFile) : null;
        
        // Fallback for references written with the global alias prefix that ordinary resolution
        // could not find.
        if (null != typeFqnsOrNull && null != typeRefAstOrNull && typeFqnsOrNull.isEmpty()) {
            String txt = typeRefAstOrNull.mkTxt();
            // The text is used literally: the prefix is cut, type arguments are removed and the
            // rest is turned into a prefixed type FQN, without checking that such a type exists.
            if (txt.startsWith("global::")) {
                String fqnCandidate = txt.substring("global::".length());
                fqnCandidate = FqnUtils.removeTypeArgumentsFromFqn(fqnCandidate);
                fqnCandidate = CsFqnUtil.mkPfixedTypeFqnFromNakedTypeFqn(fqnCandidate);
                
                typeFqnsOrNull = Set.of(fqnCandidate);
            }
        }
        
        // Null when the node has no parameter list; otherwise one resolved set per parameter in
        // declaration order, empty for parameters that do not resolve.
        List<CSharpAstNode> paramTypeAstsOrNull = CsAstNodeUtil.mkParamTypeRefAstsOrNull(astNode);
        List<Set<String>> paramTypeFqnsOrNull = (null == paramTypeAstsOrNull) ? null : //
                paramTypeAstsOrNull.stream()//
                        .map(paramTypeAst -> resolveRefToFqns(paramTypeAst, CsFqnUtil.TYPE_PFIX_LIST, cSharpSymbolTableCacheForOneFile))//
                        .toList();
        
        return new CsSymtabEntry(fqnComponent, scopeFqn, flags, typeFqnsOrNull, paramTypeFqnsOrNull);
    }
    
    /**
     * Resolves the given AST node to one or more fully-qualified FQNs with an appropriate type pfix, based on the provided pfixes. In
     * some cases where local context may be relevant (e.g. resolving simple or partly qualified names), the provided astNode needs to be
     * an actual part of the AST.
     * <p>
     * Use the "pfixes" parameter in order to put restrictions on the kind of elements that may be returned (e.g. only namespace, but not
     * type, fqns). Note that this parameter is relevant for selecting the correct AST node for a given selection -- when multiple
     * nodes/things could be involved, choose the name of the one that should take "priority" in order to be returned in the case of
     * doubt.
     * <p>
     * The provided {@param astNode} does not have to be the overall-Ast originating from a file.
     */
    public Set<String> resolveRefToFqns(
            CSharpAstNode astNodeOrNull,
            List<String> pfixes,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        
        // A null node resolves to nothing and is not cached.
        if (null == astNodeOrNull) {
            return Set.of();
        }
        var astNode = astNodeOrNull;
        
        // The key pairs the node with the prefix list, so the same node resolved as a namespace
        // and as a type is cached separately.
        var key = Pair.of(astNode, pfixes);
        var result = cachedInfoForCurrentFile.get(key);
        // A null lookup counts as a miss; a cached empty set is a hit, so a failed resolution is
        // not retried within this file.
        if (null != result) {
            return result;
        }
        
        result = resolveRefToFqns_noCache(astNode, pfixes, cachedInfoForCurrentFile);
        // The fallback only applies when exactly one prefix, the namespace prefix, was requested
        // and the node is a dotted name.
        if (result.isEmpty() && //
                1 == pfixes.size() && pfixes.contains("/n:") && //
                astNode.kind().equals("QualifiedName") //
        ) {
            // use "as-is-if-unknown" strategy because this can be a partial namespace name
            result = Set.of(
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(CsAstNodeUtil.mkIdentifierTextOrNull(astNodeOrNull),
                            "/n:"));
        }
        
        // The value cached is the result after any fallback.
        cachedInfoForCurrentFile.put(key, result);
        return result;
    }
    
    /**
     * Dispatches on node kind. Qualified forms resolve their left part with namespace-or-type
     * prefixes and then look the right part up inside those candidates; type syntax forms map to
     * proxy FQNs built from resolved components. Unknown kinds resolve to nothing.
     */
    private Set<String> resolveRefToFqns_noCache(
            CSharpAstNode astNode,
            List<String> pfixes,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        switch (astNode.kind()) {
            // The scope walk starts at the token's parent, and the token's start offset limits
            // which using clauses count: only those ending at or before it. Zero type arguments
            // are requested.
            case "IdentifierToken": // most common case
                return resolveInCurrentAndEnclosingScopes(pfixes, CsAstNodeUtil.mkIdentifierTextOrNull(astNode), astNode.parentOrNull,
                        astNode.start(),
                        cachedInfoForCurrentFile, /*returnFirstRatherThanCollectAll*/true, /*neededNumberOfTypeArgumentsOrZeroOrMinus1*/
                        0);
            // A missing or empty identifier resolves to nothing, because passing an empty
            // identifier on would request every member of the scope.
            case "IdentifierName": {
                var ident = CsAstNodeUtil.mkIdentifierTextOrNull(astNode.mkTxtForFieldNamesOrNull("Identifier"));
                return (null == ident || ident.isEmpty()) ? Set.of() : //
                        resolveInCurrentAndEnclosingScopes(pfixes, ident, astNode.parentOrNull, astNode.start(), cachedInfoForCurrentFile,
                                /*returnFirstRatherThanCollectAll*/true, /*neededNumberOfTypeArgumentsOrZeroOrMinus1*/0);
            }
            case "GenericName": { // a single name, but with type arguments
                var ident = CsAstNodeUtil.mkIdentifierTextOrNull(astNode.mkTxtForFieldNamesOrNull("Identifier"));
                if (null == ident) {
                    return Set.of();
                }
                
                // The argument count is passed to the scope walk, where external lookups use it;
                // checks against the project maps match by name only.
                var numberOfTypeArguments = astNode.getChildrenForFieldNames("TypeArgumentList", "Arguments").size();
                var candidate = resolveInCurrentAndEnclosingScopes(pfixes, ident, astNode.parentOrNull, astNode.start(),
                        cachedInfoForCurrentFile, /*returnFirstRatherThanCollectAll*/true, numberOfTypeArguments);
                // Arguments are resolved and combined with every candidate; if any argument is
                // unresolvable the whole generic name yields nothing.
                return candidate.isEmpty() ? Set.of() : processTypeArguments(astNode, candidate, cachedInfoForCurrentFile);
            }
            // For x?.Name the left side must resolve to a namespace or type; only member-binding
            // right sides are looked up, and element bindings yield nothing.
            case "ConditionalAccessExpression": {
                var expressionAst = astNode.getChildForFieldNameOrNull("Expression");
                Set<String> resolvedLeft = resolveRefToFqns(expressionAst, CsFqnUtil.NAMESPACE_OR_TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                if (resolvedLeft.isEmpty()) {
                    return Set.of();
                }
                
                var whenNotNullAst = astNode.getChildForFieldNameOrNull("WhenNotNull");
                // The name after the conditional access is looked up as a member of each left
                // candidate with the caller's prefixes.
                if (whenNotNullAst.isKind("MemberBindingExpression")) {
                    CSharpAstNode nameAst = whenNotNullAst.getChildForFieldNameOrNull("Name");
                    return resolveSimpleNameAstForContextFqns(resolvedLeft, nameAst, pfixes, cachedInfoForCurrentFile);
                } else if (whenNotNullAst.isKind("ElementBindingExpressionSyntax")) {
                    // nothing interesting for us
                }
                
                return Set.of();
            }
            // For Left.Right the left side may be a namespace or a type; missing children give an
            // empty result.
            case "QualifiedName": { // recursion
                var leftAst = astNode.getChildForFieldNameOrNull("Left");
                if (null == leftAst) {
                    return Set.of();
                }
                
                var rightAst = astNode.getChildForFieldNameOrNull("Right");
                if (null == rightAst) {
                    return Set.of();
                }
                
                Set<String> resolvedLeft = resolveRefToFqns(leftAst, CsFqnUtil.NAMESPACE_OR_TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                return resolvedLeft.isEmpty() ? Set.of() : //
                        resolveSimpleNameAstForContextFqns(resolvedLeft, rightAst, pfixes, cachedInfoForCurrentFile);
            }
            // Handled like a qualified name: a left expression that is not itself a namespace or
            // type reference resolves to nothing, so the member access does too.
            case "SimpleMemberAccessExpression": { // an expression that evaluates to a namespace or type, followed by a ".", followed
                // by identifier [and something]
                var leftAst = astNode.getChildForFieldNameOrNull("Expression");
                if (null == leftAst) {
                    return Set.of();
                }
                
                var rightAst = astNode.getChildForFieldNameOrNull("Name");
                if (null == rightAst) {
                    return Set.of();
                }
                
                Set<String> resolvedLeft = resolveRefToFqns(leftAst, CsFqnUtil.NAMESPACE_OR_TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                return resolvedLeft.isEmpty() ? Set.of() : //
                        resolveSimpleNameAstForContextFqns(resolvedLeft, rightAst, pfixes, cachedInfoForCurrentFile);
            }
            // For alias::Name the alias is looked up among using clauses visible at this node's
            // start, walking outward; the global alias maps to the root scope.
            case "AliasQualifiedName": { // can have reference to a namespace or a type
                String aliasTxt = CsAstNodeUtil.mkIdentifierTextOrNull(astNode.mkTxtForFieldNamesOrNull("Alias")); //
                if (null == aliasTxt) {
                    return Set.of();
                }
                
                var nameAst = astNode.getChildForFieldNameOrNull("Name");
                if (null == nameAst) {
                    return Set.of();
                }
                
                var resolvedAlias = resolveAlias(aliasTxt, astNode, astNode.start(), cachedInfoForCurrentFile);
                return resolvedAlias.isEmpty() ? Set.of() : //
                        resolveSimpleNameAstForContextFqns(resolvedAlias, nameAst, pfixes, cachedInfoForCurrentFile);
            }
            // Keywords map to fixed System type FQNs, and only when type prefixes are allowed; an
            // unknown keyword resolves to nothing.
            case "PredefinedType": {
                if (!pfixes.contains("/t:")) {
                    return Set.of();
                }
                
                var keywordTxt = astNode.mkTxtForFieldNamesOrNull("Keyword");
                if (null == keywordTxt) {
                    return Set.of();
                }
                var fqn = switch (keywordTxt) {
                    case "bool" -> CsFqnUtil.mkSystemTypeFqn("Boolean");
                    case "byte" -> CsFqnUtil.mkSystemTypeFqn("Byte");
                    case "sbyte" -> CsFqnUtil.mkSystemTypeFqn("SByte");
                    case "int" -> CsFqnUtil.mkSystemTypeFqn("Int32");
                    case "uint" -> CsFqnUtil.mkSystemTypeFqn("UInt32");
                    case "short" -> CsFqnUtil.mkSystemTypeFqn("Int16");
                    case "ushort" -> CsFqnUtil.mkSystemTypeFqn("UInt16");
                    case "long" -> CsFqnUtil.mkSystemTypeFqn("Int64");
                    case "ulong" -> CsFqnUtil.mkSystemTypeFqn("UInt64");
                    case "float" -> CsFqnUtil.mkSystemTypeFqn("Single");
                    case "double" -> CsFqnUtil.mkSystemTypeFqn("Double");
                    case "decimal" -> CsFqnUtil.mkSystemTypeFqn("Decimal");
                    case "string" -> CsFqnUtil.mkSystemTypeFqn("String");
                    case "char" -> CsFqnUtil.mkSystemTypeFqn("Char");
                    case "object" -> CsFqnUtil.mkSystemTypeFqn("Object");
                    case "void" -> CsFqnUtil.mkSystemTypeFqn("Void");
                    default -> null;
                };
                // The FQN is canonified so equal names share one string instance.
                return (null == fqn) ? Set.of() : Set.of(StringCanonifier.get(fqn));
            }
            // Arrays become proxy type FQNs that carry the rank and the element type. A missing
            // element type or rank list, an unresolved element type, or a rank specifier with no
            // size entries each give an empty result.
            case "ArrayType": {
                if (!pfixes.contains("/t:")) {
                    return Set.of();
                }
                
                String arrayBaseFqn = CsFqnUtil.FQN_OF_ARRAY_PROXY;
                CSharpAstNode elementTypeAst = astNode.getChildForFieldNameOrNull("ElementType");
                if (null == elementTypeAst) {
                    return Set.of();
                }
                List<CSharpAstNode> rankSpecifierAsts = astNode.getChildrenForFieldNames("RankSpecifiers");
                if (rankSpecifierAsts.isEmpty()) {
                    return Set.of();
                }
                
                Set<String> resolvedElementType = resolveRefToFqns(elementTypeAst, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                if (resolvedElementType.isEmpty()) {
                    return Set.of();
                }
                
                List<String> cur = new ArrayList<>(resolvedElementType);
                // Specifiers are applied from last to first so the first one ends outermost. For
                // element E with specifiers holding one and two sizes, E is first wrapped as proxy
                // plus "2<E>", and that as proxy plus "1<" plus the previous string plus ">".
                for (int i = rankSpecifierAsts.size() - 1; i >= 0; --i) {
                    CSharpAstNode rankSpecifierAst = rankSpecifierAsts.get(i);
                    // The rank is the number of size entries in the specifier.
                    int rank = rankSpecifierAst.getChildrenForFieldNames("Sizes").size();
                    if (rank == 0) {
                        return Set.of();
                    }
                    
                    cur = cur.stream()//
                            .map(fqn -> arrayBaseFqn + rank + "<" + fqn + ">")//
                            .toList();
                }
                
                // One entry per element candidate, as an immutable set.
                return Set.copyOf(cur);
            }
            // Pointer types wrap each element candidate in the pointer proxy, as proxy plus "<E>";
            // nothing resolves unless type prefixes are requested.
            case "PointerType": {
                if (!pfixes.contains("/t:")) {
                    return Set.of();
                }
                
                String pointerFqn = CsFqnUtil.FQN_OF_POINTER_PROXY;
                CSharpAstNode elementTypeAst = astNode.getChildForFieldNameOrNull("ElementType");
                if (null == elementTypeAst) {
                    return Set.of();
                }
                
                Set<String> resolvedElementType = resolveRefToFqns(elementTypeAst, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                return resolvedElementType.isEmpty() ? Set.of() : //
                        Set.copyOf(resolvedElementType.stream()//
                                .map(fqn -> pointerFqn + "<" + fqn + ">")//
                                .toList()//
                        );
            }
            case "FunctionPointerType": {
                if (!pfixes.contains("/t:")) {
                    return Set.of();
                }
                var functionPointerFqn = CsFqnUtil.PROXY_NAMESPACE_FQN + "/t:FunctionPointer";
                
                // One for the return type (which is the last entry!) and one for each param type
                List<CSharpAstNode> typeAsts = astNode.getChildrenForFieldNames("ParameterList", "Parameters", "Type");
                // A function pointer with no component types resolves to nothing, and any
                // unresolvable component below empties the result.
                if (typeAsts.isEmpty()) {
                    return Set.of();
                }
                
                var resolvedComponentTypes = new ArrayList</*all resolved candidates for a given type position*/Set<String>>();
                for (var typeAst : typeAsts) {
                    Set<String> oneResolved = resolveRefToFqns(typeAst, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                    if (oneResolved.isEmpty()) {
                        return Set.of();
                    }
                    resolvedComponentTypes.add(oneResolved);
                }
                
                var result = new HashSet<String>();
                // The name carries the parameter count, one less than the number of types because
                // the return type is included. For parameters A and B with return type R the
                // result is the proxy name plus "2<A,B,R>", one string per combination of
                // candidates.
                fillInCombinationsRecursively(/*startOfFqn*/functionPointerFqn + (typeAsts.size() - 1) + "<", /*idx*/0,
                        /*resolvedTypeArgumentList*/resolvedComponentTypes, /*accu*/result);
                
                return result.isEmpty() ? Set.of() : result;
            }
            // The nullable marker is dropped: T? resolves exactly as T.
            case "NullableType": {
                if (!pfixes.contains("/t:")) {
                    return Set.of();
                }
                var elementTypeAst = astNode.getChildForFieldNameOrNull("ElementType");
                return null == elementTypeAst ? Set.of() : //
                        resolveRefToFqns(elementTypeAst, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
            }
            // Tuples become a tuple proxy named with the element count, combining all candidates:
            // for (A, B) with A resolving to A1 or A2, the results are the proxy plus "2<A1,B>"
            // and "2<A2,B>". If any element fails, so does the tuple.
            case "TupleType": {
                if (!pfixes.contains("/t:")) {
                    return Set.of();
                }
                var tupleFqn = CsFqnUtil.PROXY_NAMESPACE_FQN + "/t:Tuple";
                
                List<CSharpAstNode> elementTypeAsts = astNode.getChildrenForFieldNames("Elements", "Type");
                var resolvedComponentTypes = new ArrayList</*all resolved candidates for a given type position*/Set<String>>();
                for (var elementTypeAst : elementTypeAsts) {
                    Set<String> oneResolved = resolveRefToFqns(elementTypeAst, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
                    if (oneResolved.isEmpty()) {
                        return Set.of();
                    }
                    resolvedComponentTypes.add(oneResolved);
                }
                
                var result = new HashSet<String>();
                fillInCombinationsRecursively(/*startOfFqn*/tupleFqn + elementTypeAsts.size() + "<", /*idx*/0, //
                        /*resolvedTypeArgumentList*/resolvedComponentTypes, /*accu*/result);
                
                return result.isEmpty() ? Set.of() : result;
            }
            // Omitted type arguments resolve to nothing whatever the prefixes.
            case "OmittedTypeArgument": {
                return !pfixes.contains("/t:") ? Set.of() : //
                        Set.of();
            }
            // A ref type resolves to its referenced type, dropping the ref marker.
            case "RefType": {
                if (!pfixes.contains("/t:")) {
                    return Set.of();
                }
                var elementTypeAst = astNode.getChildForFieldNameOrNull("Type");
                return null == elementTypeAst ? Set.of() : //
                        resolveRefToFqns(elementTypeAst, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
            }
            default:
                return Set.of();
        }
    }
    
    /**
     * Resolves an alias name to the namespace or type FQNs it stands for at a node, considering
     * only using clauses that end at or before the limit offset.
     */
    private Set<String> resolveAlias(
            String aliasTxt,
            CSharpAstNode astNode,
            int limitIdxForUsingClauses,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        // The global alias stands for the root scope, whose FQN is the empty string, so names
        // after it are looked up from the root.
        if (aliasTxt.equals("global")) {
            return Set.of("");
        }
        
        // Loops over the node and its ancestors, looking up the usings of each one in turn, so the
        // innermost alias definition wins.
        for (var cur = astNode; null != cur; cur = cur.parentOrNull) {
            // A null result means this node declares no matching alias, so the search continues
            // outward; an empty set means a matching alias was found whose target did not resolve,
            // which ends the search.
            Set<String> resolved = resolveAliasHereOrNull(aliasTxt, cur, limitIdxForUsingClauses, cachedInfoForCurrentFile);
            if (null != resolved) {
                return resolved;
            }
        }
        // No matching alias anywhere up to the root.
        return Set.of();
    }
    
    /**
     * Checks the Usings children of this one node only; the caller handles the walk outward.
     */
    private Set<String> resolveAliasHereOrNull(
            String aliasTxt,
            CSharpAstNode astNode,
            int limitIdxForUsingClauses,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        List<CSharpAstNode> usingAsts = astNode.getChildrenForFieldNames("Usings");
        for (var usingAst : usingAsts) {
            // Global clauses are skipped because they live in the project-wide alias map consulted
            // at the root; clauses ending after the limit are not yet in effect at the reference.
            if (usingAst.end() <= limitIdxForUsingClauses && null == usingAst.getChildForFieldNameOrNull("GlobalKeyword")) {
                String candidateAliasTxt = CsAstNodeUtil.mkIdentifierTextOrNull(usingAst.mkTxtForFieldNamesOrNull("Alias", "Name"));
                // The first matching clause in child order wins; its target is resolved as a
                // namespace or type.
                if (null != candidateAliasTxt && Objects.equals(candidateAliasTxt, aliasTxt)) {
                    return resolveRefToFqns(usingAst.getChildForFieldNameOrNull("Name"), CsFqnUtil.NAMESPACE_OR_TYPE_PFIX_LIST,
                            cachedInfoForCurrentFile);
                }
            }
        }
        return null;
    }
    
    /**
     * Looks an identifier up inside each namespace or type named by the given using clauses or,
     * for an empty identifier, collects all their members with the prefix.
     */
    private Set<String> resolveFromImportedNamespace(
            String pfix,
            String identOrEmpty,
            List<CSharpAstNode> usingNamespaceAsts,
            int limitIdxForUsingClauses,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile,
            boolean returnFirstRatherThanCollectAll,
            int neededNumberOfTypeArgumentsOrZeroOrMinus1) {
        var result = new HashSet<String>();
        for (var usingAst : usingNamespaceAsts) {
            // A static using names a type and a plain one a namespace, so the prefix list follows
            // the clause kind.
            var resolvedFromImportedNamespace = resolveRefToFqns(usingAst.getChildForFieldNameOrNull("Name"),
                    mkPfixListForUsingAst(usingAst), cachedInfoForCurrentFile);
            if (!resolvedFromImportedNamespace.isEmpty()) {
                for (var oneResolved : resolvedFromImportedNamespace) {
                    // An empty identifier gathers every member of the imported scope that carries
                    // the prefix, from project and external data.
                    if (identOrEmpty.isEmpty()) {
                        collectMembersForPfix(oneResolved, pfix, /*onlyStatic*/false, /*accu*/result,
                                neededNumberOfTypeArgumentsOrZeroOrMinus1);
                    } else if (fqnIsKnown(oneResolved, pfix + identOrEmpty, /*onlyStatic*/false,
                            neededNumberOfTypeArgumentsOrZeroOrMinus1)) {
                        result.add(oneResolved + pfix + identOrEmpty);
                    }
                }
                
                // In first-match mode the earliest clause in source order that yields anything
                // wins; later clauses are not examined.
                if (returnFirstRatherThanCollectAll && !result.isEmpty()) {
                    return result;
                }
            }
        }
        return result.isEmpty() ? Set.of() : result;
    }
    
    /**
     * Works like resolveFromImportedNamespace, but only static members of the imported types
     * count, matching what a static using brings into scope.
     */
    private Set<String> resolveFromStaticImport(
            String pfix,
            String identOrEmpty,
            List<CSharpAstNode> usingStaticAsts,
            int limitIdxForUsingClauses,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile,
            boolean returnFirstRatherThanCollectAll,
            int neededNumberOfTypeArgumentsOrZeroOrMinus1) {
        var result = new HashSet<String>();
        for (var usingAst : usingStaticAsts) {
            var resolvedFromImportedType = resolveRefToFqns(usingAst.getChildForFieldNameOrNull("Name"),
                    mkPfixListForUsingAst(usingAst), cachedInfoForCurrentFile);
            if (!resolvedFromImportedType.isEmpty()) {
                for (var oneResolved : resolvedFromImportedType) {
                    if (identOrEmpty.isEmpty()) {
                        collectMembersForPfix(oneResolved, pfix, /*onlyStatic*/true, /*accu*/result,
                                neededNumberOfTypeArgumentsOrZeroOrMinus1);
                    } else if (fqnIsKnown(oneResolved, pfix + identOrEmpty, /*onlyStatic*/true, neededNumberOfTypeArgumentsOrZeroOrMinus1)) {
                        result.add(oneResolved + pfix + identOrEmpty);
                    }
                }
                if (returnFirstRatherThanCollectAll && !result.isEmpty()) {
                    return result;
                }
            }
        }
        return result.isEmpty() ? Set.of() : result;
    }
    
    /**
     * Using clauses with a static keyword resolve their name as a type, others as a namespace.
     */
    private static List<String> mkPfixListForUsingAst(
            CSharpAstNode usingAst) {
        return (null != usingAst.getChildForFieldNameOrNull("StaticKeyword")) ? //
                CsFqnUtil.TYPE_PFIX_LIST : CsFqnUtil.NAMESPACE_PFIX_LIST;
    }
    
    /**
     * Looks the simple right-hand name up as a member of each left candidate, trying the prefixes
     * in the caller's order and keeping only the first that matches per candidate.
     */
    private Set<String> resolveSimpleNameAstForContextFqns(
            Set<String> resolvedLeft,
            CSharpAstNode rightAst,
            List<String> pfixes,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        switch (rightAst.kind()) {
            case "IdentifierName":
            case "GenericName": {
                var ident = CsAstNodeUtil.mkIdentifierTextOrNull(rightAst.mkTxtForFieldNamesOrNull("Identifier"));
                if (null == ident) {
                    return Set.of();
                }
                
                var identResult = new HashSet<String>();
                for (var oneResolvedLeft : resolvedLeft) {
                    for (var pfix : pfixes) {
                        // -1 is passed as the type argument count; for a generic name the
                        // arguments are attached afterwards instead of filtering here.
                        if (fqnIsKnown(oneResolvedLeft, pfix + ident, /*onlyStatic*/false, /*neededNumberOfTypeParamsOrZeroOrMinus1*/-1)) {
                            identResult.add(oneResolvedLeft + pfix + ident);
                            // For a given left candidate an earlier prefix hides later ones: with
                            // the namespace prefix first, a name that is both a namespace and a
                            // type only gives the namespace.
                            break;
                        }
                    }
                }
                
                // Simple names return the member FQNs directly; generic names get their type
                // arguments combined onto each.
                return identResult.isEmpty() ? Set.of() : //
                        rightAst.isKind("IdentifierName") ? identResult : //
                                processTypeArguments(rightAst, identResult, cachedInfoForCurrentFile);
            }
            default:
                return Set.of();
        }
    }
    
    /**
     * Given a "something is known" FQN "fqn" and a known "owner", such as "/t:System.Console" for "fqn".
     * <p>
     * "pfix" is given such as "/t:"
     */
    private void collectMembersForPfix(
            String fqn,
            String pfix,
            boolean onlyStatic,
            Collection<String> accu,
            int neededNumberOfTypeParamsOrZeroOrMinus1) {
        // Project members are the scope map keys that start with the prefix; with onlyStatic, a
        // key counts when any of its entries is static.
        fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(fqn, Map.of()).entrySet().stream()
                .filter(e -> e.getKey().startsWith(pfix) && (!onlyStatic || hasAStaticElement(e.getValue())))//
                .forEach(e -> accu.add(fqn + e.getKey()));
        
        // External members for the same owner are added too, so the result can mix both sources.
        externalTypeInfo.collectMembersForPfix(fqn, pfix, onlyStatic, accu, neededNumberOfTypeParamsOrZeroOrMinus1);
    }
    
    /**
     * True when at least one entry of an overload set is static; an empty set gives false.
     */
    private static boolean hasAStaticElement(
            Set<CsSymtabEntry> value) {
        for (var elem : value) {
            if (elem.isStatic()) {
                return true;
            }
        }
        return false;
    }
    
    /** "member" is pfixed, such as "/m:f(T)V". */
    private boolean fqnIsKnown(
            String fqn,
            String member, //
            boolean onlyStatic,
            int numberOfTypeArgumentsOrZeroOrMinus1) {
        // Project data first: the member key must exist under the FQN and, with onlyStatic, at
        // least one of its entries must be static.
        var stream = fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(fqn, Map.of()).entrySet().stream();
        if (onlyStatic) {
            stream = stream.filter(e -> hasAStaticElement(e.getValue()));
        }
        if (stream.anyMatch(e -> e.getKey().equals(member))) { // ^^^ can be sped up
            return true;
        }
        
        // Otherwise the external info decides, and it alone receives the type argument count.
        return externalTypeInfo.isPresent(fqn, member, onlyStatic, numberOfTypeArgumentsOrZeroOrMinus1);
    }
    
    /**
     * Resolves the type arguments of a generic name node and appends them to each base FQN in
     * every combination.
     */
    public Set<String> processTypeArguments(
            CSharpAstNode astNode,
            Set<String> baseFqns,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        
        var typeArguments = astNode.getChildrenForFieldNames("TypeArgumentList", "Arguments");
        // A node without type arguments gives an empty set rather than the unchanged base names.
        if (typeArguments.isEmpty()) {
            return Set.of();
        }
        var resolvedTypeArgumentList = new LinkedList<Set<String>>();
        for (var typeArgument : typeArguments) {
            Set<String> resolvedTypeArguments = resolveRefToFqns(typeArgument, CsFqnUtil.TYPE_PFIX_LIST, cachedInfoForCurrentFile);
            // One unresolvable argument makes the whole result empty.
            if (resolvedTypeArguments.isEmpty()) {
                return Set.of();
            }
            resolvedTypeArgumentList.add(resolvedTypeArguments);
        }
        
        var result = new HashSet<String>();
        // For base X with arguments resolving to {A} and {B, C}, the result is X<A,B> and X<A,C>.
        for (var baseFqn : baseFqns) {
            fillInCombinationsRecursively(/*startOfFqn*/baseFqn + "<", /*idx*/0, resolvedTypeArgumentList, result);
        }
        return result;
    }
    
    /**
     * Builds the cartesian product depth-first: idx is the argument position, and a comma precedes
     * every argument but the first. Once idx passes the last position the closing bracket is added
     * and the canonified string stored.
     */
    private static void fillInCombinationsRecursively(
            String startOfFqn,
            int idx,
            List<Set<String>> resolvedTypeArgumentList,
            Set<String> accu) {
        if (idx >= resolvedTypeArgumentList.size()) {
            accu.add(StringCanonifier.get(startOfFqn + ">"));
        } else {
            // Each candidate at this position branches the recursion, so the result size is the
            // product of the set sizes.
            for (var nxtLevel : resolvedTypeArgumentList.get(idx)) {
                fillInCombinationsRecursively(/*startOfFqn*/startOfFqn + (idx > 0 ? "," : "") + nxtLevel, /*idx*/idx + 1,
                        resolvedTypeArgumentList, accu);
            }
        }
    }
    
    /**
     * Returns a set of FQNs with pfix. If multiple can be found, then "ordering" is done in such a way that members from the
     * same scope take priority.
     * <p>
     * This also handles "alias" definitions as well as import of namespaces and types.
     * <p>
     * If "identOrEmpty" is empty, then 1) nothing is done regarding alias definitions (because the whole point of those is that there
     * is an ident, and 2) whole sets of members (namespaces, types, fields, whatever) are returned, when otherwise this would just
     * return the instance itself.
     */
    private Set<String> resolveInCurrentAndEnclosingScopes(
            List<String> pfixes,
            String identOrEmpty,
            CSharpAstNode scope,
            int limitIdxForUsingClauses,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile,
            boolean returnFirstRatherThanCollectAll,
            int neededNumberOfTypeArgumentsOrZeroOrMinus1) {
        
        // Scopes are searched innermost first; only nodes with a name component of their own
        // count, such as namespaces, types, methods and the CompilationUnit.
        var result = new HashSet<String>();
        
        for (; null != scope; scope = scope.parentOrNull) {
            // traverse via parent, starting from the current scope
            if (null != mkFqnComponentOrNull(scope)) {
                // All prefixes are tried at a scope before deciding, so a name matching under two
                // prefixes at the same level returns both.
                for (var pfix : pfixes) {
                    Set<String> candidate = resolveInScope(pfix, identOrEmpty, scope, limitIdxForUsingClauses, cachedInfoForCurrentFile,
                            returnFirstRatherThanCollectAll, neededNumberOfTypeArgumentsOrZeroOrMinus1);
                    result.addAll(candidate); // if empty set, does not matter what is added here; only consider addAll valuable
                }
                // In first-match mode the innermost scope with any hit wins; in collect mode every
                // enclosing scope contributes.
                if (returnFirstRatherThanCollectAll && !result.isEmpty()) {
                    return result; // return immediately
                }
            }
        }
        // made it up to the root scope! Check global stuff (only "if, else" despite the fact that we can have multiple accepted pfixes!
        for (var pfix : pfixes) {
            // With an empty identifier, members of the root namespace, static members of globally
            // imported types and members of globally imported namespaces are all added.
            if (identOrEmpty.isEmpty()) {
                collectMembersForPfix("", pfix, /*onlyStatic*/false, /*accu*/result, neededNumberOfTypeArgumentsOrZeroOrMinus1);
                for (var globalStaticImport : globalStaticImports) {
                    collectMembersForPfix(globalStaticImport, pfix, /*onlyStatic*/true, /*accu*/result,
                            neededNumberOfTypeArgumentsOrZeroOrMinus1);
                }
                for (var globalNamespaceImport : globalNamespaceImports) {
                    collectMembersForPfix(globalNamespaceImport, pfix, /*onlyStatic*/false, /*accu*/result,
                            neededNumberOfTypeArgumentsOrZeroOrMinus1);
                }
            } else {
                // With an identifier, the root namespace, global static imports, global namespace
                // imports and global aliases are checked in that order; in first-match mode the
                // first hit returns.
                String pfixAndIdent = pfix + identOrEmpty;
                
                // in default namespace?
                if (fqnIsKnown("", pfixAndIdent, /*onlyStatic*/false, neededNumberOfTypeArgumentsOrZeroOrMinus1)) {
                    if (returnFirstRatherThanCollectAll) {
                        return Set.of(pfixAndIdent); // unprefixed FQN
                    } else {
                        result.add(pfixAndIdent);
                    }
                }
                
                // Imports are tried in insertion order, which the sorted batches from pass 1 make
                // deterministic.
                for (String globalStaticImport : globalStaticImports) {
                    String candidate = globalStaticImport + pfixAndIdent;
                    if (fqnIsKnown(globalStaticImport, pfixAndIdent, /*onlyStatic*/true, neededNumberOfTypeArgumentsOrZeroOrMinus1)) {
                        if (returnFirstRatherThanCollectAll) {
                            return Set.of(candidate);
                        } else {
                            result.add(pfixAndIdent);
                        }
                    }
                }
                
                for (String globalNamespaceImport : globalNamespaceImports) {
                    String candidate = globalNamespaceImport + pfixAndIdent;
                    if (fqnIsKnown(globalNamespaceImport, pfixAndIdent, /*onlyStatic*/false, neededNumberOfTypeArgumentsOrZeroOrMinus1)) {
                        if (returnFirstRatherThanCollectAll) {
                            return Set.of(candidate);
                        } else {
                            result.add(pfixAndIdent);
                        }
                    }
                }
                
                // The alias map is keyed by the bare identifier without prefix; a hit in
                // first-match mode returns the namespace FQNs behind the alias.
                var value = globalAliasNamespaceImports.get(identOrEmpty);
                if (null != value) { // we know the alias and there is some namespace behind it!
                    if (returnFirstRatherThanCollectAll) {
                        return value;
                    } else {
                        result.add(pfixAndIdent);
                    }
                }
            }
        }
        
        return result.isEmpty() ? Set.of() : result;
    }
    
    /** "scope" is an elemental scope like the topmost class or namespace, whose imports can be considered. */
    private Set<String> resolveInScope(
            String pfix,
            String identOrEmpty,
            CSharpAstNode scope,
            int limitIdxForUsingClauses,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile,
            boolean returnFirstRatherThanCollectAll,
            int neededNumberOfTypeArgumentsOrZeroOrMinus1) {
        
        /*
         * Note: Classes etc still don't know their FQN if they are not named explicitly (e.g. in a query with generics). -- But it is
         * then also not possible to look up anything in them , so we'll be fine.
         */
        
        var backupResult = new HashSet<String>();
        
        // An empty identifier is only valid in collect mode, since a single first match among all
        // members would be arbitrary.
        assert (!identOrEmpty.isEmpty() || !returnFirstRatherThanCollectAll);
        // The linked set keeps insertion order, so the scope's own hits come before those from
        // supertypes, aliases, imports and outer namespace parts.
        var result = new LinkedHashSet<String>(); // has priority ordering
        // A scope without an FQN contributes nothing and the empty backup set is returned.
        var scopeFqn = mkFqnOrNull(scope);
        if (null != scopeFqn) {
            String pfixAndIdent = pfix + identOrEmpty;
            
            // With an empty identifier every member of this scope carrying the prefix is
            // collected.
            if (identOrEmpty.isEmpty()) {
                fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(scopeFqn, Map.of()).keySet().stream()//
                        .filter(member -> member.startsWith(pfix)) //
                        .forEach(member -> result.add(scopeFqn + member));
            } else if (fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(scopeFqn, Map.of()).containsKey(pfixAndIdent)) { // FIRST, the
                // current scope itself
                if (scopeFqn.isEmpty()) {
                    // Hits in the root scope, whose FQN is empty, are held back as a backup so
                    // that any hit from supertypes, usings or outer namespace parts takes
                    // precedence.
                    backupResult.add(scopeFqn + pfixAndIdent);
                } else if (returnFirstRatherThanCollectAll) {
                    return Set.of(scopeFqn + pfixAndIdent);
                } else {
                    result.add(scopeFqn + pfixAndIdent);
                }
            }
            
            // For a type, inherited members are searched through all transitive supertypes, with
            // type arguments removed from each FQN so lookups hit the declarations as registered.
            if (CsAstNodeUtil.isTypeDeclaration(scope)) {
                // Now consider all supertypes. Those have generic parameters as well, but we can't expect that to match,
                //    so type arguments are removed before looking up members
                var perhapsNakedFqn = FqnUtils.removeTypeArgumentsFromFqn(scopeFqn);
                // Elements are taken from the end and new ones put at the front, which makes the
                // list a queue: direct supertypes are checked before their own supertypes.
                var work = new LinkedList<>(List.of(perhapsNakedFqn)); // naked supertypes
                var seen = new HashSet<>(work);
                
                while (!work.isEmpty()) {
                    var cur = work.removeLast();
                    var superFqns = getDirectSuperFqns(cur);
                    for (var superFqn_ : superFqns) {
                        var perhapsNakedSuperFqn = FqnUtils.removeTypeArgumentsFromFqn(superFqn_);
                        // The seen set stops cycles and repeated visits through diamond-shaped
                        // hierarchies.
                        if (seen.add(perhapsNakedSuperFqn)) {
                            if (identOrEmpty.isEmpty()) {
                                fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(perhapsNakedSuperFqn, Map.of()).keySet().stream()//
                                        .filter(member -> member.startsWith(pfix))//
                                        .forEach(member -> result.add(perhapsNakedSuperFqn + member));
                                // External members are gathered only while nothing has been
                                // collected yet, so earlier project members suppress the external
                                // lookup.
                                if (result.isEmpty()) {
                                    externalTypeInfo.collectMembersForPfix(/*ownerFqn*/perhapsNakedSuperFqn, pfix, /*onlyStatic*/false, /*accu*/result,
                                            neededNumberOfTypeArgumentsOrZeroOrMinus1);
                                    if (!result.isEmpty() && returnFirstRatherThanCollectAll) {
                                        return result;
                                    }
                                }
                            } else {
                                if (fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(perhapsNakedSuperFqn, Map.of())
                                        .containsKey(pfixAndIdent)) {
                                    if (returnFirstRatherThanCollectAll) {
                                        return Set.of(perhapsNakedSuperFqn + pfixAndIdent);
                                    } else {
                                        result.add(perhapsNakedSuperFqn + pfixAndIdent);
                                    }
                                }
                                // The external info is only asked while there is no hit of any
                                // kind, including the scope's own, so in collect mode at most one
                                // external supertype member is added.
                                if (result.isEmpty()) {
                                    // else consider external types
                                    if (externalTypeInfo.isPresent(perhapsNakedSuperFqn, pfixAndIdent, /*onlyStatic*/false,
                                            neededNumberOfTypeArgumentsOrZeroOrMinus1)) {
                                        result.add(perhapsNakedSuperFqn + pfixAndIdent);
                                        if (returnFirstRatherThanCollectAll) {
                                            return result;
                                        }
                                    }
                                }
                            }
                            // Each new supertype is queued so its own supertypes are explored
                            // after the current level.
                            work.addFirst(perhapsNakedSuperFqn);
                        }
                    }
                }
            }
            
            // Only this scope's own clauses that end before the limit and are neither global nor
            // aliases qualify; aliases go through resolveAlias and global clauses through the
            // shared import sets.
            var nonGlobalNamespaceImports = new ArrayList<CSharpAstNode>();
            var nonGlobalStaticImports = new ArrayList<CSharpAstNode>();
            List<CSharpAstNode> usingAsts = scope.getChildrenForFieldNames("Usings");
            for (var usingAst : usingAsts) {
                if (usingAst.end() <= limitIdxForUsingClauses && null == usingAst.getChildForFieldNameOrNull("GlobalKeyword") && //
                        null == usingAst.getChildForFieldNameOrNull("Alias")) {
                    if (null != usingAst.getChildForFieldNameOrNull("StaticKeyword")) {
                        nonGlobalStaticImports.add(usingAst);
                    } else {
                        nonGlobalNamespaceImports.add(usingAst);
                    }
                }
            }
            
            // This works the same for "must match": Local alias definitions shadow everything else in global scope (where "using"s are
            // legal)
            if (!identOrEmpty.isEmpty()) {
                // consider currently-valid alias definitions
                Set<String> resolved = resolveAlias(identOrEmpty, scope, limitIdxForUsingClauses, cachedInfoForCurrentFile);
                // Aliases come before namespace and static imports, so an alias with the
                // identifier's name shadows imported members in first-match mode. resolveAlias
                // also searches scopes further out than this one.
                if (!resolved.isEmpty()) {
                    if (returnFirstRatherThanCollectAll) {
                        return resolved;
                    }
                    result.addAll(resolved);
                }
            }
            
            // Namespace imports are checked before static imports.
            Set<String> resolved = resolveFromImportedNamespace(pfix, identOrEmpty, nonGlobalNamespaceImports, limitIdxForUsingClauses,
                    cachedInfoForCurrentFile, returnFirstRatherThanCollectAll, neededNumberOfTypeArgumentsOrZeroOrMinus1);
            if (!resolved.isEmpty()) {
                if (returnFirstRatherThanCollectAll) {
                    return resolved;
                }
                result.addAll(resolved);
            }
            
            // No conflicts among "using X" and "using static X", hopefully ???
            resolved = resolveFromStaticImport(pfix, identOrEmpty, nonGlobalStaticImports, limitIdxForUsingClauses, cachedInfoForCurrentFile,
                    returnFirstRatherThanCollectAll, neededNumberOfTypeArgumentsOrZeroOrMinus1);
            if (!resolved.isEmpty()) {
                if (returnFirstRatherThanCollectAll) {
                    return resolved;
                }
                result.addAll(resolved);
            }
            
            // A namespace declared with a dotted name opens no separate nodes for its outer parts,
            // so those are searched here as well.
            if (scope.isKind("NamespaceDeclaration") || scope.isKind("FileScopedNamespaceDeclaration")) {
                var namespaceTxt = CsAstNodeUtil.mkIdentifierTextOrNull(scope.mkTxtForFieldNamesOrNull("Name"));
                if (null != namespaceTxt && namespaceTxt.contains(".")) {
                    // lines like "namespace A.B.C" containing several components do not open
                    //   nested namespaces "A" and "A.B"; therefore we need to consider these
                    //   additional scopes for symbol lookups as well
                    var numComponents = namespaceTxt.split("[.]").length;
                    // Starting from the full FQN, the last component is cut once per extra
                    // component: a three-part name loops twice, checking the first two parts and
                    // then the first part alone.
                    var curFqn = scopeFqn;
                    for (int i = 0; i < numComponents - 1; ++i) {
                        curFqn = FqnUtils.cutOffLastComponent(curFqn);
                        
                        if (identOrEmpty.isEmpty()) {
                            String finalCurFqn = curFqn;
                            fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(curFqn, Map.of()).keySet().stream()
                                    .filter(member -> member.startsWith(pfix))//
                                    .forEach(member -> result.add(finalCurFqn + member));
                        } else if (fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(curFqn, Map.of()).containsKey(pfixAndIdent)) {
                            if (returnFirstRatherThanCollectAll) {
                                return Set.of(curFqn + pfixAndIdent);
                            } else {
                                result.add(curFqn + pfixAndIdent);
                            }
                        }
                    }
                }
            }
        }
        // In collect mode collected hits win over the root-scope backup; in first-match mode every
        // other hit has already returned, so only the backup can remain.
        return (!returnFirstRatherThanCollectAll && !result.isEmpty()) ? result : backupResult;
    }
    
    /**
     * Direct supertypes of a type in sorted order; data registered in pass 2 wins, and the
     * external info is only used when nothing was registered for the type.
     */
    @Override
    public Set<String> getDirectSuperFqns(
            String fqn) {
        var result = new TreeSet<String>();
        Collection<String> supertypeFqnsOrNull = supertypeMap.get(fqn);
        if (null != supertypeFqnsOrNull) {
            result.addAll(supertypeFqnsOrNull);
        } else {
            // no locally-registered supertype data => look up external type info
            supertypeFqnsOrNull = externalTypeInfo.mkSupertypesOrNull(fqn);
            if (null != supertypeFqnsOrNull) {
                result.addAll(supertypeFqnsOrNull);
            }
        }
        
        // The root class is added to every non-empty result except its own, so a type with known
        // supertypes always reaches it; a type with no supertype data returns an empty set.
        if (!fqn.equals(ROOT_CLASS) && !result.isEmpty()) {
            result.add(ROOT_CLASS);
        }
        return result;
    }
    
    /**
     * Direct subtypes as registered in pass 2, covering project declarations only.
     */
    @Override
    public Set<String> getDirectSubclassFqnsForProjectTypeFqn(
            String fqn) {
        return subtypeMap.getOrDefault(fqn, Set.of());
    }
    
    /**
     * Files that declare the type, or an empty set for types not declared in the project.
     */
    @Override
    public Set<Path> getPaths(
            String typeFqn) {
        return typeFqnToPaths.getOrDefault(typeFqn, Set.of());
    }
    
    
    /**
     * Checks project types first and then the external info.
     */
    public boolean isAppTypeFqnOrExternalTypeFqn(
            String candidateFqn) {
        return isPresent(candidateFqn) || externalTypeInfo.isPresent(candidateFqn);
    }
    
    /**
     * Walks from the node itself outward and returns the first FQN found. Since a CompilationUnit
     * yields the empty string, a node under one always gets a result; null only arises without
     * such a root.
     */
    public static String mkContextFqnOrNull(
            CSharpAstNode astNode) {
        while (null != astNode) {
            String candidate = mkFqnOrNull(astNode);
            if (null != candidate) {
                return candidate;
            }
            astNode = astNode.parentOrNull;
        }
        return null;
    }
    
    /**
     * Builds a node's FQN by concatenating the name components along the path from the root to the
     * node, skipping ancestors without one. A node without a component of its own gives null, so
     * only named declarations get FQNs.
     */
    public static String mkFqnOrNull(
            /* not-null */ CSharpAstNode astNode) {
        // The file root stands for the root namespace, whose FQN is the empty string.
        if (astNode.isKind("CompilationUnit")) {
            return "";
        }
        if (null == mkFqnComponentOrNull(astNode)) {
            return null;
        }
        // Inserting each ancestor at the front yields the path from root to node.
        LinkedList<CSharpAstNode> ancestors = new LinkedList<>();
        for (var cur = astNode; null != cur; cur = cur.parentOrNull) {
            ancestors.add(0, cur);
        }
        var sb = new StringBuilder();
        for (var cur : ancestors) {
            String toBeInsertedOrNull = mkFqnComponentOrNull(cur);
            if (null != toBeInsertedOrNull) {
                sb.append(toBeInsertedOrNull);
            }
        }
        // An all-empty concatenation gives null rather than the empty string; canonical instances
        // keep equal FQNs as one string.
        return sb.isEmpty() ? null : canonify(sb.toString());
    }
    
    /** A very simple mechanism for canonifying the not-so-many strings so that we always have a certain kind of reference equality. */
    private static String canonify(
            String stringOrNull) {
        return null == stringOrNull ? null : StringCanonifier.get(stringOrNull);
    }
    
    /**
     * Maps a node kind to its prefixed name component: namespaces put the namespace prefix on each
     * dotted part, and types, methods, constructors, properties, enum members, operators,
     * conversions, destructors and parameters each get their own prefix. Other kinds give null and
     * are transparent to FQN building.
     */
    private static String mkFqnComponentOrNull(
            CSharpAstNode astNode) {
        String s = switch (astNode.kind()) {
            case "CompilationUnit" -> ""; // important beginning of any top-level entity FQN
            case "NamespaceDeclaration", "FileScopedNamespaceDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Name")), //
                            "/n:");
            // Note that the first two cases are not allowed inside of other types!
            case "ClassDeclaration", "StructDeclaration", "InterfaceDeclaration", "RecordDeclaration", "EnumDeclaration", //
                    "DelegateDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Identifier")), //
                            "/t:");
            case "MethodDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Identifier")), //
                            "/m:");
            case "ConstructorDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Identifier")), //
                            "/ctor:");
            case "PropertyDeclaration", "EventDeclaration", "IndexerDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Identifier")), //
                            "/p:");
            // A field declaration can declare several variables, so it gets no component; each
            // variable's identifier token gets one instead, making a declaration of a and b two
            // fields.
            case "FieldDeclaration", "EventFieldDeclaration" -> null; // field case will be handled by "IdentifierToken"
            case "IdentifierToken" -> { // the parent statements have already been registered
                // Handle one special case: Fields like "private int i;"
                if (CsAstNodeUtil.selfAndAncestorsAreAtFields(astNode, "Identifier", "Variables", "Declaration")) {
                    // Three levels up from the identifier is the node holding the variable
                    // declaration; the token only becomes a field component when that node is a
                    // field kind.
                    CSharpAstNode ancestor = astNode.parentOrNull.parentOrNull.parentOrNull;
                    if (CsAstNodeUtil.isSomeFieldDeclKind(ancestor)) {
                        yield FqnUtils.annotateEachDotSeparatedComponentOrNull(CsAstNodeUtil.mkIdentifierTextOrNull(astNode),
                                "/f:");
                    }
                }
                yield null;
            }
            case "EnumMemberDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Identifier")), //
                            "/enumMember:");
            // Operators are named by their operator token text and conversion operators by their
            // target type text, since neither has an identifier.
            case "OperatorDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            astNode.mkTxtForFieldNamesOrNull("OperatorToken"), //
                            "/op:");
            case "ConversionOperatorDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(//
                            astNode.mkTxtForFieldNamesOrNull("Type"), //
                            "/convOp:");
            case "DestructorDeclaration" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(//
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Identifier")), //
                            "/dtor:");
            // Parameters get components too, so they are registered and looked up as members of
            // their method's scope.
            case "Parameter" -> //
                    FqnUtils.annotateEachDotSeparatedComponentOrNull(
                            CsAstNodeUtil.mkIdentifierTextOrNull(
                                    astNode.mkTxtForFieldNamesOrNull("Identifier")), //
                            "/pa:");
            default -> null;
            /*
             * note, FieldDeclarationSyntax / .VariableDeclarationSyntax / .VariableDeclaratorSyntax / .VariableDeclaratorSyntax Identifier:
             * .IdentifierToken
             */
        };
        // All components are canonified; null passes through unchanged.
        return canonify(s);
    }
    
    /**
     * Provides a list of the FQNs of extension methods with the given name that are accessible in the given context -- no warranty
     * that this list is complete, though.
     */
    public List<String> mkAccessibleExtensionMethodsForName(
            CSharpAstNode methodNameAst,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        // The linked set keeps discovery order and drops duplicates before the list is built.
        String methodName = CsAstNodeUtil.mkIdentifierTextOrNull(methodNameAst);
        var result = new LinkedHashSet<String>();
        
        // The lookup starts at the name's parent; a name node without a parent yields an empty
        // list.
        CSharpAstNode scope = methodNameAst.parentOrNull;
        if (null != scope) {
            fillInExtensionMethodFqnsForScope(scope, methodName, result, cachedInfoForCurrentFile);
        }
        
        return new ArrayList<>(result);
    }
    
    public void fillInExtensionMethodFqnsForScope(
            CSharpAstNode scope,
            String methodName,
            HashSet<String> accu,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        var accessibleExtensionMethodFqns = mkAccessibleExtensionMethodFqnsForScope(scope, cachedInfoForCurrentFile);
        // Candidates are matched by suffix against the method-prefixed name.
        String pfixedMethodName = "/m:" + methodName;
        for (String candidate : accessibleExtensionMethodFqns) {
            if (candidate.endsWith(pfixedMethodName)) {
                accu.add(candidate);
            }
        }
    }
    
    /**
     * Collects every extension method declared in any type visible from the scope, computed once
     * per scope through the per-file cache.
     */
    private Set<String> mkAccessibleExtensionMethodFqnsForScope(
            CSharpAstNode scope,
            CSharpSymbolTableCacheForOneFile cachedInfoForCurrentFile) {
        // Visible types are gathered in collect mode with an empty identifier and no offset limit,
        // so every using clause of each enclosing scope counts regardless of its position.
        return cachedInfoForCurrentFile.mkAccessibleExtensionMethodFqnsInScope(scope, () -> { // creates a Set<FQN of ext method>
            Set<String> accessibleTypeFqns = resolveInCurrentAndEnclosingScopes(List.of("/t:"), "", scope,
                    Integer.MAX_VALUE, cachedInfoForCurrentFile, /*returnFirstRatherThanCollectAll*/false,
                    /*numberOfTypeArgumentsOrNeg1*/-1);
            var result = new HashSet<String>();
            // Project extension methods are authoritative for a type that has any; the external
            // info is only consulted for types with none registered.
            for (var accessibleType : accessibleTypeFqns) { // better name: "container FQN"
                Set<String> localResult = typeFqnToExtensionMethodFqns.getOrDefault(accessibleType, /*dflt*/Set.of()); // ownership is
                // definite
                // for app data
                if (localResult.isEmpty()) {
                    // => no app data
                    // => use external type info
                    var annotatedStaticMethodNames = new HashSet<String>();
                    // External static methods with the method prefix are listed first and then
                    // filtered down to extension methods.
                    externalTypeInfo.collectMembersForPfix(/*ownerFqn*/accessibleType,
                            /*pfix*/"/m:", /*onlyStatic*/true, /*accu*/annotatedStaticMethodNames,
                            /*neededNumberOfTypeParamsOrZeroOrMinus1*/-1);
                    for (var annotatedStaticMethodName : annotatedStaticMethodNames) {
                        if (externalTypeInfo.isExtensionMethod(/*ownerTypeFqnPfixed*/accessibleType,
                                /*pfixedMemberPart*/annotatedStaticMethodName)) {
                            result.add(accessibleType + annotatedStaticMethodName);
                        }
                    }
                } else {
                    result.addAll(localResult);
                }
            }
            return result.isEmpty() ? Set.of() : result;
        });
    }
    
    
    /**
     * For a given CS type, returns a set of CS types that it can be cast to implicitly.
     * <p>
     * Does not process supertypes, and only handles selected primitives.
     * <p>
     * fqn is naked => return will contain naked FQNs
     */
    @Override
    public Set<String> getImplicitCastTargetFqns(
            String fqn) {
        // Only these naked primitive names are handled; other names, including prefixed FQNs, give
        // an empty set.
        return switch (fqn) {
            case "byte", "char" -> Set.of("short", "int", "long"); // CS-"char" has 16 bits while C-"char" has 8
            case "short" -> Set.of("int", "long");
            case "int" -> Set.of("long");
            case "float" -> Set.of("double");
            default -> Set.of();
        };
    }
    
    
    /** Does not generify */
    @Override
    public Set<String> getSelfAndAllSubtypeFqns(
            String fqn) {
        // Depth-first walk over project subtype edges; the start is included, and the seen set
        // doubles as result and cycle guard.
        ArrayList<String> work = new ArrayList<>();
        work.add(fqn);
        HashSet<String> seen = new HashSet<>();
        while (!work.isEmpty()) {
            var cur = work.remove(work.size() - 1);
            if (seen.add(cur)) {
                work.addAll(getDirectSubclassFqnsForProjectTypeFqn(cur));
            }
        }
        return seen;
    }
    
    /**
     * Resolves a reference with property prefixes through the same cache as other lookups.
     */
    public Set<String> mkPropertyFqns(
            CSharpAstNode astNode,
            CSharpSymbolTableCacheForOneFile cache) {
        return resolveRefToFqns(astNode, CsFqnUtil.PROPERTY_PFIX_LIST, cache);
    }
    
    /**
     * True when any project entry for the member is static; the external info decides only when
     * the project has no entry.
     */
    public boolean isPossiblyStaticTypeMember(
            String fqn) {
        var symtabEntries = determineSymtabEntries(fqn);
        if (!symtabEntries.isEmpty()) {
            return symtabEntries.stream().anyMatch(x -> x.isStatic());
        }
        
        // external type info then?
        return externalTypeInfo.isStaticTypeMember(fqn, -1);
    }
    
    /**
     * Splits the FQN into its container and last component and returns the project entries under
     * them, empty when the FQN has no container.
     */
    private Set<CsSymtabEntry> determineSymtabEntries(
            String fqn) {
        var directContainer = FqnUtils.cutOffLastComponent(fqn);
        if (null == directContainer) {
            return Set.of();
        }
        var lastCompo = fqn.substring(directContainer.length());
        return fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(directContainer, Map.of()).getOrDefault(lastCompo, Set.of());
    }
    
    @Override
    public Set<String> resolveToTypeFqns(
            String name,
            String containingTypeFqnOrNull) {
        return Set.of();
    }
    
    @Override
    public Set<String> mkFieldTypeFqns(
            String typeFqn,
            String fieldName,
            boolean onlyStatic) {
        return mkValueTypeFqns(typeFqn, fieldName, true, onlyStatic);
    }
    
    public Set<String> mkPropertyTypeFqns(
            String typeFqn,
            String fieldName,
            boolean onlyStatic) {
        return mkValueTypeFqns(typeFqn, fieldName, false, onlyStatic);
    }
    
    /**
     * Finds the declared types of a field or property by searching the type and then its
     * supertypes depth-first, stopping at the first type that has an answer from project data or
     * external info.
     */
    private Set<String> mkValueTypeFqns(
            String typeFqn,
            String fieldOrPropertyName,
            boolean wantFieldRatherThanProperty,
            boolean onlyStatic) {
        // The member key is the field or property prefix plus the bare name.
        String fqnComponent = (wantFieldRatherThanProperty ? "/f:" : "/p:") + fieldOrPropertyName;
        ArrayList<String> work = new ArrayList<>();
        work.add(typeFqn);
        HashSet<String> seen = new HashSet<>(work);
        
        while (!work.isEmpty()) {
            var cur = work.remove(work.size() - 1);
            // Type arguments are removed before lookups, since project declarations are registered
            // under names without them.
            var perhapsNakedCur = FqnUtils.removeTypeArgumentsFromFqn(cur);
            
            Set<CsSymtabEntry> symtabEntries = fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(perhapsNakedCur, Map.of())
                    .getOrDefault(fqnComponent, Set.of());
            // A fresh set per visited type, so an answer always comes from a single type in the
            // hierarchy.
            var result = new TreeSet<String>();
            for (var symtabEntry : symtabEntries) {
                boolean isStatic = symtabEntry.isStatic();
                // Non-static entries are skipped when only static ones are wanted, and entries
                // with flag bit 8 set are skipped unless this is the starting type exactly as
                // given.
                if ((!isStatic && onlyStatic) || (0 != (symtabEntry.flags() & 8) && !typeFqn.equals(cur))) {
                    continue;
                }
                Set<String> typeFqnsOrNull = symtabEntry.typeFqns();
                if (null != typeFqnsOrNull) {
                    result.addAll(typeFqnsOrNull);
                }
            }
            // At any one type, project answers win over external ones.
            if (!result.isEmpty()) {
                return result;
            }
            // consider external type info
            List<IFieldInfo> fieldOrPropertyInfos = wantFieldRatherThanProperty
                    ? externalTypeInfo.mkFieldsForName(perhapsNakedCur, fieldOrPropertyName, onlyStatic, /*checkOverrides*/false)
                    : externalTypeInfo.mkPropertiesForName(perhapsNakedCur, fieldOrPropertyName, onlyStatic, /*checkOverrides*/false);
            for (var fieldInfo : fieldOrPropertyInfos) {
                result.add(fieldInfo.getTypeFqn());
            }
            if (!result.isEmpty()) {
                return result;
            }
            // Supertypes are pushed onto the work list and the seen set keeps each one visited
            // once.
            var directSuperFqns = getDirectSuperFqns(perhapsNakedCur);
            for (var directSuperFqn : directSuperFqns) {
                if (seen.add(directSuperFqn)) {
                    work.add(directSuperFqn);
                }
            }
        }
        // No type in the hierarchy knew the member.
        return Set.of();
    }
    
    /**
     * Returns "false" if the member is known not to be static or nothing is known about it; returns "true" if all known entries of
     * that name are static. For external types only fields are considered.
     * <p>
     * Can not look at supertypes.
     */
    public boolean isKnownToBeAStaticMember(
            String typeFqn,
            String pfixedMemberName) {
        // Project entries first: one non-static entry gives false, otherwise any entries at all
        // give true.
        var csSymtabEntries = fqnToAnnotatedMemberNamesToSymtabEntryData.getOrDefault(typeFqn, Map.of()).getOrDefault(pfixedMemberName,
                Set.of());
        for (var csSymtabEntry : csSymtabEntries) {
            if (!csSymtabEntry.isStatic()) {
                return false; // not everything is static!!!
            }
        }
        if (!csSymtabEntries.isEmpty()) {
            return true; // all known local members were static
        }
        
        // Well, external type info then?
        List<JsonCSharpTypeInfo> typeInfos = externalTypeInfo.mkTypeInfos(typeFqn);
        // External data covers fields only: the first type info holding a field with that name
        // decides, and a single non-static match among its fields gives false.
        for (var typeInfo : typeInfos) {
            List<? extends IFieldInfo> fields = typeInfo.getFields();
            boolean sawFieldOfCorrectName = false;
            for (var field : fields) {
                if (!pfixedMemberName.equals("/f:" + field.getName())) {
                    continue;
                }
                sawFieldOfCorrectName = true;
                if (!field.isStatic()) {
                    return false;
                }
            }
            if (sawFieldOfCorrectName) {
                return true; // resolved the matching field; all good
            }
        }
        return false; // no field data found at all
    }
    
    /**
     * Builds a signature list: slot 0 the containing class, slot 1 the return type, then one slot
     * per parameter type, and for setters and init accessors a final slot for the property type.
     * Each slot holds candidate FQNs and is empty when unresolved.
     */
    public List<Set<String>> mkTypeSignatureOrNull(
            CSharpAstNode methodDeclOrSimilar,
            CSharpSymbolTableCacheForOneFile csharpSymbolTableCacheForOneFile) {
        var result = new ArrayList<Set<String>>();
        
        // first one is type that method is declared in
        var containingClassDeclAst = CsAstNodeUtil.mkNearestAncestorOfKindOrNull(methodDeclOrSimilar, "ClassDeclaration");
        // Only the nearest ClassDeclaration counts as the container; without one the slot is
        // empty.
        result.add(null == containingClassDeclAst ? Set.of() : Set.of(mkFqnOrNull(containingClassDeclAst)));
        
        // Get, set and init accessors take their types from the enclosing property or indexer
        // rather than from a declaration of their own.
        var isSetter = methodDeclOrSimilar.isKind("SetAccessorDeclaration") || methodDeclOrSimilar.isKind("InitAccessorDeclaration");
        var isGetter = methodDeclOrSimilar.isKind("GetAccessorDeclaration");
        var containingPropertyDeclAstOrNull = !isSetter && !isGetter ? null : CsAstNodeUtil.mkNearestAncestorOfKindOrNull(
                methodDeclOrSimilar, "PropertyDeclaration", "IndexerDeclaration");
        // second one is return type
        if (isSetter) {
            // Setters and init accessors return void.
            result.add(CsFqnUtil.SYSTEM_VOID_FQN_SET);
        } else if (isGetter) {
            result.add(null == containingPropertyDeclAstOrNull ? Set.of() : //
                    resolveRefToFqns(containingPropertyDeclAstOrNull.getChildForFieldNameOrNull("Type"), CsFqnUtil.TYPE_PFIX_LIST,
                            csharpSymbolTableCacheForOneFile));
        } else {
            // normal method
            CSharpAstNode returnTypeAstOrNull = methodDeclOrSimilar.getChildForFieldNameOrNull("ReturnType");
            // A declaration without a ReturnType child gets an empty slot so parameter slots keep
            // their positions.
            if (null == returnTypeAstOrNull) {
                result.add(Set.of());
            } else {
                var fqns = resolveRefToFqns(returnTypeAstOrNull, CsFqnUtil.TYPE_PFIX_LIST, csharpSymbolTableCacheForOneFile);
                result.add(fqns);
            }
        }
        // Next, add param types
        List<CSharpAstNode> typeAstsForParameters = null != containingPropertyDeclAstOrNull ? //
                containingPropertyDeclAstOrNull.getChildrenForFieldNames("ParameterList", "Parameters", "Type") : //
                methodDeclOrSimilar.getChildrenForFieldNames("ParameterList", "Parameters", "Type");
        // For accessors the parameters come from the enclosing property or indexer; an empty
        // parameter list adds no slots.
        for (var typeAst : typeAstsForParameters) {
            var fqns = resolveRefToFqns(typeAst, CsFqnUtil.TYPE_PFIX_LIST, csharpSymbolTableCacheForOneFile);
            result.add(fqns);
        }
        
        // The implicit value parameter of a setter is appended after any indexer parameters.
        if (isSetter) {
            result.add(null == containingPropertyDeclAstOrNull ? Set.of() : //
                    resolveRefToFqns(containingPropertyDeclAstOrNull.getChildForFieldNameOrNull("Type"), CsFqnUtil.TYPE_PFIX_LIST,
                            csharpSymbolTableCacheForOneFile));
        }
        
        return result;
    }


    public void addReturnTypeFqnsOfMatchingMethods(
            String typeFqn,
            String methodName,
            List<Set<String>> argumentTypeFqns,
            boolean methodIsStatic,
            Set<String> fqnsAccu) {
    }


}
