package io.mend.analysis.csharp.core;

import io.mend.analysis.externaltypeinfo.csharp.CsFqnUtil;
import io.mend.analysis.externaltypeinfo.csharp.JsonCSharpMethodInfo;
import io.mend.analysis.externaltypeinfo.csharp.JsonCSharpNamespaceInfo;
import io.mend.analysis.externaltypeinfo.csharp.JsonCSharpTypeInfo;
import io.mend.core.externaltypeinfo.BasicExternalTypeInfo;
import io.mend.core.externaltypeinfo.IExternalTypeInfo;
import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.util.FqnUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Answers lookups of C# types, namespaces and their members from the JSON type infos held by the
 * wrapped BasicExternalTypeInfo; namespace FQNs are derived once, on first need.
 */
public class CSharpExternalTypeInfo implements IExternalTypeInfo
{
    private final BasicExternalTypeInfo basicExternalTypeInfo;
    /**
     * Stays null until namespaceFqnExists first runs; after that it is filled and never rebuilt,
     * so keys added to the backing store later are not seen.
     */
    private Set<String> namespaceFqns; // lazily initialized

    public CSharpExternalTypeInfo(BasicExternalTypeInfo basicExternalTypeInfo)
    {
        this.basicExternalTypeInfo = basicExternalTypeInfo;
    }

    @Override
    public List<JsonCSharpTypeInfo> mkTypeInfos(String fqn)
    {
        return this.basicExternalTypeInfo.mkObjects(fqn, JsonCSharpTypeInfo.class);
    }

    @Override
    public List<IMethodInfo> mkMethodsForName(String classFqn,
                                              String methodName,
                                              boolean onlyStaticRatherThanBothStaticAndNonStatic,
                                              boolean alsoInherited)
    {
        // Depth-first walk over the type and, if alsoInherited is set, its supertypes; the seen
        // set makes each FQN be visited once, so cyclic or diamond-shaped supertype graphs end and
        // add no duplicate results.
        ArrayList<String> work = new ArrayList();
        work.add(classFqn);
        HashSet<String> seen = new HashSet(work);
        LinkedList<IMethodInfo> result = new LinkedList();
        while (!work.isEmpty())
        {
            // Only this walk translates array FQNs to the array proxy type, so methods such as
            // those of "int[]" are looked up on the proxy; the field, property and instance-method
            // walks use the FQN as given.
            String cur = CSharpNativeArrayToProxyFqnTranslation.translate(work.remove(work.size()-1));
            List<JsonCSharpTypeInfo> typeInfos = this.mkTypeInfos(cur);
            for (JsonCSharpTypeInfo typeInfo : typeInfos)
            {
                // With onlyStatic false both static and instance methods match; with it true only
                // static ones do.
                typeInfo.getMethods().stream().filter(mi -> methodName.equals(mi.getName()) && (!onlyStaticRatherThanBothStaticAndNonStatic || mi.isStatic())).forEach(result::add);
                if (alsoInherited)
                {
                    for (String superTypeFqn : typeInfo.getSupertypeFqns())
                    {
                        // Supertypes are tracked by their untranslated FQN, so an array supertype
                        // is translated only when it is popped.
                        if (seen.add(superTypeFqn))
                            work.add(superTypeFqn);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<IFieldInfo> mkFieldsForName(String classFqn, String fieldName,  boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited)
    {
        return this.mkFieldsOrPropertiesForName(classFqn, fieldName, onlyStaticRatherThanBothStaticAndNonStatic, alsoInherited, true);
    }

    public List<IFieldInfo> mkPropertiesForName(String classFqn, String propertyName,  boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited)
    {
        return this.mkFieldsOrPropertiesForName(classFqn, propertyName, onlyStaticRatherThanBothStaticAndNonStatic, alsoInherited, false);
    }

    /**
     * Shared walk for fields and properties; the last flag picks which list of each type info is
     * searched, with the same static filter and supertype handling as mkMethodsForName.
     */
    private List<IFieldInfo> mkFieldsOrPropertiesForName(String classFqn, String fieldOrPropertyName, boolean onlyStaticRatherThanBothStaticAndNonStatic, boolean alsoInherited, boolean fieldsRatherThanProperties)
    {
        ArrayList<String> work = new ArrayList();
        work.add(classFqn);
        HashSet<String> seen = new HashSet(work);
        LinkedList<IFieldInfo> result = new LinkedList();
        while (!work.isEmpty())
        {
            String cur = work.remove(work.size()-1);
            List<JsonCSharpTypeInfo> typeInfos = this.mkTypeInfos(cur);
            for (JsonCSharpTypeInfo typeInfo : typeInfos)
            {
                (fieldsRatherThanProperties ? typeInfo.getFields() : typeInfo.getProperties()).stream().filter(fi -> fieldOrPropertyName.equals(fi.getName()) && (!onlyStaticRatherThanBothStaticAndNonStatic || fi.isStatic())).forEach(result::add);
                if (alsoInherited)
                {
                    for (String superTypeFqn : typeInfo.getSupertypeFqns())
                    {
                        if (seen.add(superTypeFqn))
                            work.add(superTypeFqn);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean isPresent(String typeOrNamespaceFqn)
    {
        // A type FQN is checked against type infos and anything else against namespace infos, so a
        // namespace FQN never matches a type entry.
        return CsFqnUtil.isTypeFqn(typeOrNamespaceFqn) ? this.basicExternalTypeInfo.isPresent(typeOrNamespaceFqn, JsonCSharpTypeInfo.class) : this.basicExternalTypeInfo.isPresent(typeOrNamespaceFqn, JsonCSharpNamespaceInfo.class);
    }

    @Override
    public boolean instanceMethodExists(String fqnWithMethodName)
    {
        // The split is at the last top-level slash: "A/t:B/m:Foo" gives type "A/t:B" and method
        // text after the slash; an FQN with none has no method and yields false.
        int lastSlashIdx = FqnUtils.mkLastLevelZeroSlashStartingFrom(fqnWithMethodName, 0);
        if (-1 == lastSlashIdx)
            return false;
        String methodName = fqnWithMethodName.substring(1+lastSlashIdx);
        String fqn = fqnWithMethodName.substring(0, lastSlashIdx);
        // For an FQN ending in "]" these four names count as present without any lookup, as array
        // types get no type infos here.
        if (fqn.endsWith("]") && Set.of("iterator", "get", "set", "add").contains(methodName))
        {
            // array types are a special case
            return true;
        }
        ArrayList<String> workList = new ArrayList<String>();
        workList.add(fqn);
        HashSet<String> seen = new HashSet<String>(workList);
        while (!workList.isEmpty())
        {
            String cur = workList.remove(workList.size()-1);
            List<JsonCSharpTypeInfo> typeInfos = this.mkTypeInfos(cur);
            for (JsonCSharpTypeInfo typeInfo : typeInfos)
            {
                // Only instance methods count; the first match in the type or any supertype ends
                // the search.
                if (typeInfo.getMethods().stream().anyMatch((methodInfo) -> !methodInfo.isStatic() && methodInfo.getName().equals(methodName)))
                    return true;
                typeInfo.getSupertypeFqns().forEach((supertypeFqn) -> {
                    if (seen.add(supertypeFqn))
                        workList.add(supertypeFqn);
                });
            }
        }
        return false;
    }

    @Override
    public List<String> mkSupertypesOrNull(String fqn)
    {
        // A LinkedHashSet drops supertypes repeated across several type infos while keeping
        // first-seen order; an unknown type gives an empty list, not null.
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        List<JsonCSharpTypeInfo> typeInfos = this.mkTypeInfos(fqn);
        for (JsonCSharpTypeInfo typeInfo : typeInfos)
        {
            result.addAll(typeInfo.getSupertypeFqns());
        }
        return new ArrayList<>(result);
    }

    private static void collectFieldNames(List<? extends IFieldInfo> fieldInfos, String pfix, boolean onlyStatic, Collection<String> accu)
    {
        for (IFieldInfo fieldInfo : fieldInfos)
        {
            if (!fieldInfo.isStatic() && onlyStatic)
                continue;
            accu.add(pfix + fieldInfo.getName());
        }
    }

    private static void collectMethodNames(List<? extends IMethodInfo> methodInfos, String pfix, boolean onlyStatic, Collection<String> accu, int numberOfTypeArgumentsOrZeroOrMinus1)
    {
        for (IMethodInfo methodInfo : methodInfos)
        {
            // -1 turns off the type argument check; otherwise a method whose type parameter count
            // differs is skipped, a null list counting as 0.
            if (-1 != numberOfTypeArgumentsOrZeroOrMinus1)
            {
                int typeArgCount = mkNumberOfTypeArguments(methodInfo.getTypeParamNamesOrNull());
                if (typeArgCount != numberOfTypeArgumentsOrZeroOrMinus1)
                    continue;
            }
            if (!methodInfo.isStatic() && onlyStatic)
                continue;
            accu.add(pfix + methodInfo.getName());
        }
    }

    /**
     * Adds the last component of each inner type name; with a count other than -1, a name is added
     * only if one of the type infos found at containerTypeFqn + "/t:" + name has that many type
     * parameters.
     */
    private void collectTypeNames(String containerTypeFqn, List<String> typeNames, Collection<String> accu, int numberOfTypeArgumentsOrZeroOrMinus1)
    {
        for (String typeName : typeNames)
        {
            boolean hadMatch = true;
            if (-1 != numberOfTypeArgumentsOrZeroOrMinus1)
            {
                // if a type argument count is given, at least one inner type info must have that count
                hadMatch = false;
                List<JsonCSharpTypeInfo> innerTypeInfos = this.mkTypeInfos(containerTypeFqn + "/t:" + typeName);
                for (JsonCSharpTypeInfo innerTypeInfoCandidate : innerTypeInfos)
                {
                    if (matchesTypeArgumentCount(innerTypeInfoCandidate, numberOfTypeArgumentsOrZeroOrMinus1))
                    {
                        hadMatch = true;
                        break;
                    }
                }
            }
            if (hadMatch)
            {
                String lastComponentOrNull = FqnUtils.mkLastComponentOrNull(typeName);
                if (null != lastComponentOrNull)
                    accu.add(lastComponentOrNull);
            }
        }
    }

    /**
     * Checks whether some prefixed member is a member of the provided container fully qualified name.
     * <ul>
     *     <li>Namespace members are looked up among the namespaces derived from all known keys.</li>
     *     <li>If the container is a type, the member must be among the members of that type with the same prefix.</li>
     *     <li>If the container is a namespace and the member a type, that type must be known; if a type argument count
     *     is given, at least one of its type infos must have that count.</li>
     * </ul>
     * @param containerFqn fully qualified name of the container, a type or a namespace.
     * @param pfixedMember the prefixed member, e.g. "/f:blah".
     * @param onlyStatic whether only static members count.
     * @param neededNumberOfTypeArgumentsOrZeroOrMinus1 number of type arguments that must be declared, or -1 if you don't care.
     * @return whether pfixedMember is part of the container. If the container is of neither kind, the method returns <code>false</code>.
     */
    public boolean isPresent(String containerFqn, String pfixedMember, boolean onlyStatic, int neededNumberOfTypeArgumentsOrZeroOrMinus1)
    {
        // The member pfix decides the lookup kind, e.g. "/f:" for fields or "/n:" for a nested
        // namespace.
        String memberPfixOrNull = FqnUtils.mkPfixOfLastComponentOrNull(pfixedMember);
        if (null == memberPfixOrNull)
        {
            // contains no member pfix
            return false;
        }

        if (memberPfixOrNull.equals("/n:"))
            // It's a namespace; look it up among the namespaces derived from all known keys.
            return this.namespaceFqnExists(containerFqn + pfixedMember);

        if (CsFqnUtil.isTypeFqn(containerFqn))
        {
            HashSet<String> baseSet = new HashSet<>();
            this.collectMembersForPfix(containerFqn, memberPfixOrNull, onlyStatic, baseSet, neededNumberOfTypeArgumentsOrZeroOrMinus1);
            // The collected members carry their pfix, so the comparison is against the full
            // pfixedMember such as "/f:blah".
            return baseSet.contains(pfixedMember);
        }

        // If the member corresponds to a type (rather than a field/method/etc) and the container is a namespace, see whether the member exists.
        if (CsFqnUtil.isTypeFqn(pfixedMember) && CsFqnUtil.isNamespaceFqn(containerFqn))
        {
            String memberFqn = containerFqn + pfixedMember;
            List<JsonCSharpTypeInfo> typeInfos = this.mkTypeInfos(memberFqn);
            if (typeInfos.isEmpty())
                return false;
            if (-1 == neededNumberOfTypeArgumentsOrZeroOrMinus1)
                return true;
            // A null type parameter list counts as 0, so -1 is handled above and never compared
            // here.
            return typeInfos.stream().anyMatch(ti -> mkNumberOfTypeArguments(ti.typeParamNamesOrNull) == neededNumberOfTypeArgumentsOrZeroOrMinus1);
        }
        return false;
    }

    private static int mkNumberOfTypeArguments(List<String> typeParamNamesOrNull)
    {
        return null == typeParamNamesOrNull ? 0 : typeParamNamesOrNull.size();
    }

    /**
     * Builds the namespace set on first call; callers on several threads could each build it.
     */
    private boolean namespaceFqnExists(String namespaceFqnCandidate)
    {
        if (null == this.namespaceFqns)
        {
            this.namespaceFqns = new HashSet<>();
            this.fillInNamespaceFqns(this.namespaceFqns);
        }
        return this.namespaceFqns.contains(namespaceFqnCandidate);
    }

    /**
     * For each key, e.g. "/n:A/n:B/t:C/m:D", cuts down to "/n:A/n:B", then adds "/n:A/n:B" and
     * "/n:A". Once a namespace is already in the set its parents were added before, so the walk
     * stops early.
     */
    private void fillInNamespaceFqns(Set<String> accu)
    {
        for (String keyFqn : this.basicExternalTypeInfo.mkAllKeyFqns())
        {
            String cur = keyFqn;
            // Step 1: cut off components until the last one is a namespace component.
            while (cur != null && !cur.isEmpty() && !Objects.equals(FqnUtils.mkPfixOfLastComponentOrNull(cur), "/n:"))
                cur = FqnUtils.cutOffLastComponent(cur);
            // Step 2: walk up, adding namespaces on the way until one is already known.
            while (cur != null && Objects.equals(FqnUtils.mkPfixOfLastComponentOrNull(cur), "/n:"))
            {
                if (!accu.add(cur))
                    break;
                cur = FqnUtils.cutOffLastComponent(cur);
            }
        }
    }

    /**
     * Adds to some accumulator all members of a given type that start with a given member pfix.
     * @param typeFqn the type FQN
     * @param pfix the prefix of the members that we're looking for, such as e.g. "/t:" or "/f:".
     * @param onlyStatic whether all members should be static
     * @param accu the accumulator to add members to. This could be a set to eliminate duplicates.
     * @param neededNumberOfTypeArgumentsOrZeroOrMinus1 number of type arguments that must be declared, or -1 if you don't care.
     */
    public void collectMembersForPfix(String typeFqn, String pfix, boolean onlyStatic, Collection<String> accu, int neededNumberOfTypeArgumentsOrZeroOrMinus1)
    {
        List<JsonCSharpTypeInfo> typeInfos = this.mkTypeInfos(typeFqn);
        for (JsonCSharpTypeInfo typeInfo : typeInfos)
        {
            switch (pfix)
            {
                case "/f:":
                    collectFieldNames(typeInfo.getFields(), pfix, onlyStatic, accu);
                    break;

                case "/m:":
                    collectMethodNames(typeInfo.getMethods(), pfix, onlyStatic, accu, neededNumberOfTypeArgumentsOrZeroOrMinus1);
                    break;

                case "/p:":
                    collectFieldNames(typeInfo.getProperties(), pfix, onlyStatic, accu);
                    break;

                // Inner types: instance ones only when onlyStatic is false, static ones always.
                case "/t:":
                    ArrayList<String> intermediate = new ArrayList<>();
                    // collect into an intermediate list first, so that type argument counts can be checked below
                    if (!onlyStatic)
                        this.collectTypeNames(typeFqn, typeInfo.getNonStaticInnerTypeNames(), intermediate, neededNumberOfTypeArgumentsOrZeroOrMinus1);
                    this.collectTypeNames(typeFqn, typeInfo.getStaticInnerTypeNames(), intermediate, neededNumberOfTypeArgumentsOrZeroOrMinus1);
                    // With -1 every collected name is added as is.
                    if (-1 == neededNumberOfTypeArgumentsOrZeroOrMinus1)
                        accu.addAll(intermediate);
                    else
                    {
                        // check the type argument counts of the collected inner types
                        for (String oneIntermediate : intermediate)
                        {
                            // collectTypeNames already required a matching count, so this second
                            // check keeps the same names; a name is added once per matching type
                            // info, which a set accumulator collapses.
                            List<JsonCSharpTypeInfo> candidateTypeInfos = this.mkTypeInfos(typeFqn + "/t:" + oneIntermediate);
                            for (JsonCSharpTypeInfo candidateTypeInfo : candidateTypeInfos)
                            {
                                if (matchesTypeArgumentCount(candidateTypeInfo, neededNumberOfTypeArgumentsOrZeroOrMinus1))
                                    // add the name for each matching candidate
                                    accu.add(oneIntermediate);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private static boolean matchesTypeArgumentCount(JsonCSharpTypeInfo candidateTypeInfoOrNull, int neededNumberOfTypeArgumentsOrZero)
    {
        // A null candidate counts as a match, since an unknown type cannot be ruled out.
        if (null == candidateTypeInfoOrNull)
            // not found? It's an unknown type, so might match.
            return true;
        List<String> typeParams = candidateTypeInfoOrNull.typeParamNamesOrNull;
        int typeParamCount = null == typeParams ? 0 : typeParams.size();
        return typeParamCount == neededNumberOfTypeArgumentsOrZero;
    }

    /**
     * Checks whether the method with name given as the last component of <code>member</code> is an extension
     * method defined in <code>typeFqn</code>.
     *
     * @param typeFqn a type FQN
     * @param member something like <code>/m:Test3()</code>
     * @return whether there's an extension method with that name defined in that type.
     */
    public boolean isExtensionMethod(String typeFqn, String member)
    {
        List<JsonCSharpTypeInfo> typeInfos = this.mkTypeInfos(typeFqn);
        for (JsonCSharpTypeInfo typeInfo : typeInfos)
        {
            // The member name is taken from the last component, e.g. "Test3" from "/m:Test3()";
            // the cast assumes every method info of a C# type info is a JsonCSharpMethodInfo.
            String memberNameOrNull = FqnUtils.mkMemberNameOfLastComponentOrNull(member);
            if (null != memberNameOrNull && typeInfo.getMethods().stream().anyMatch(m -> ((JsonCSharpMethodInfo) m).isExtensionMethod() && memberNameOrNull.equals(m.getName())))
                return true;
        }
        return false;
    }

    /**
     * Checks whether the last component in the given FQN corresponds to a <b>static</b> member of the preceding type name.
     * More concretely, the last component needs to be a static member, with the same prefix, of the type given by the rest of the FQN.
     * See {@link #isPresent(String, String, boolean, int)} for details - except we take the container to check
     * directly from the input.
     *
     * @param fqn candidate FQN, such as "/ty/int/f:MaxValue".
     * @param numberOfTypeArgumentsOrZeroOrMinus1 -1 to ignore type argument counts, otherwise the exact number of type arguments required.
     * @return whether the member exists.
     */
    public boolean isStaticTypeMember(String fqn, int numberOfTypeArgumentsOrZeroOrMinus1)
    {
        String lastComponent = FqnUtils.mkLastComponentOrNull(fqn);
        if (null == lastComponent)
            // No such last component
            return false;
        // Whatever precedes the last component is used as the type FQN, e.g. "/ty/int" for
        // "/ty/int/f:MaxValue".
        String typeCandidateFqn = fqn.substring(0,fqn.length() - lastComponent.length());
        String pfix = FqnUtils.mkPfixOfLastComponentOrNull(lastComponent);
        if (null == pfix)
            return false;
        HashSet<String> accu = new HashSet<>();
        // onlyStatic is fixed to true here, so instance members never match.
        this.collectMembersForPfix(typeCandidateFqn, pfix, true, accu, numberOfTypeArgumentsOrZeroOrMinus1);
        return accu.contains(lastComponent);
    }
}
