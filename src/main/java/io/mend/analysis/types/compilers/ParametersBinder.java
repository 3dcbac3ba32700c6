/*
 * Maps the values flowing into a call onto the called method's parameter names, producing
 * ParameterBinding records. It also records, in a caller-supplied MemoryLocationMapping, which
 * caller variable feeds each parameter. bind handles ordinary invocations: positional values go to
 * regular parameters, surplus positional values to the varargs parameter and named values to
 * matching parameters or kwargs, then the receiver goes to the instance parameter.
 * bindCallbackInvocation routes invocation positions to a callback's parameters through an index
 * map. A pluggable InstanceParameterHandlingStrategy decides which parameter is the receiver and
 * which parameters count as regular.
 */
package io.mend.analysis.types.compilers;

import com.google.common.collect.Lists;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.util.FqnUtils;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ParametersBinder {

    /**
     * Every binding path asks this strategy for parameter names, so replacing it changes which
     * names all bindings use.
     */
    private final InstanceParameterHandlingStrategy instanceParamHandlingStrategy;

    public ParametersBinder(InstanceParameterHandlingStrategy instanceParamHandlingStrategy) {
        this.instanceParamHandlingStrategy = instanceParamHandlingStrategy;
    }

    /**
     * Returns non-instance bindings first, then at most one instance binding, and static methods
     * get no receiver binding. memoryLocationMappingAccu is mutated as a side effect.
     * typeFqnToValuesResolver is only consulted for methods flagged as Python-style class methods.
     */
    public <V> List<ParameterBinding<V>> bind(
            ArMethod targetMethod,
            ArMethodInvocation invocation,
            AnalysisCompiler.ArgumentValues<V> argsValues,
            MemoryLocationMapping memoryLocationMappingAccu,
            Function<String, Set<V>> typeFqnToValuesResolver
    ){
        ArrayList<ParameterBinding<V>> result = new ArrayList<>();
        // Arguments
        addNonInstanceParamBindings(targetMethod, invocation, argsValues.explicitArgumentsValues(), memoryLocationMappingAccu, result);

        // instance parameter binding
        if(targetMethod.isInstanceMethod()){
            ParameterBinding<V> binding = mkInstanceParameterBindingOrNull(
                    targetMethod,
                    argsValues.instanceValuesOrNull(),
                    memoryLocationMappingAccu,
                    typeFqnToValuesResolver
            );
            // A null binding means the strategy reported no instance parameter, for example the
            // explicit strategy on a method with no declared parameters.
            if(null != binding){
                result.add(binding);
            }
        }
        return result;
    }

    /**
     * Bind the callback receiver argument, and the arguments that the caller passed that should be bound to only the
     * arguments expressions that matter for the callback. argsValues.explicitArgumentsValues() is ignored if
     * paramIndexToCallbackIndex is empty.
     */
    public <V extends Serializable> List<ParameterBinding<V>> bindCallbackInvocation(
            ArMethod calledArMethod,
            AnalysisCompiler.ArgumentValues<V> argsValues,
            Map<Integer, Integer> paramIndexToCallbackIndex,
            ArNode thisNodeOfCallbackExpressionOrNull,
            Set<V> valuesOfThisNodeOfCallbackExpressionOrNull,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        // Keys of paramIndexToCallbackIndex are positions in the caller's invocation: 0 for the
        // receiver and i+1 for explicit argument i. Values are positions in params below, where 0
        // is the callback's instance slot. For example, {0 -> 1, 2 -> 0} binds the receiver's
        // values to the callback's first regular parameter and explicit argument 1 to the
        // callback's instance parameter.
        ArrayList<ParameterBinding<V>> result = new ArrayList<>();

        List<Pair<Set<V>, ArNode>> regularArgsValues = argsValues.explicitArgumentsValues();
        // get callbackInstanceParameterName (if exists), and iterate on:
        // arg[0] as instance, arg[1...n] as regular args normally.
        String instanceParameterNameOrNull = calledArMethod.isInstanceMethod()
                ? instanceParamHandlingStrategy.getInstanceParameterNameOrNull(calledArMethod)
                : null;
        // An empty string stands in for a missing instance name so that the isEmpty check below
        // works and params index 0 is always occupied.
        String instanceParameterNameOrEmpty = instanceParameterNameOrNull != null ? instanceParameterNameOrNull : "";
        List<String> regularNonInstanceParameterNames = instanceParamHandlingStrategy.getRegularNonInstanceParameters(calledArMethod);
        List<String> params = new ArrayList<>();
        // Slot 0 is always the instance slot, so the regular parameters keep positions 1..n
        // whether or not an instance parameter exists.
        params.add(instanceParameterNameOrEmpty);
        params.addAll(regularNonInstanceParameterNames);

        // add callback value as invocation instance value
        boolean instanceHasBeenTreated = false;
        // The size check skips any callback index past the end of params without raising an error.
        if(argsValues.instanceValuesOrNull() != null &&
                paramIndexToCallbackIndex.containsKey(0) &&
                params.size() > paramIndexToCallbackIndex.get(0)){

            String instanceParamName = params.get(paramIndexToCallbackIndex.get(0));
            result.add(
                    new ParameterBinding<>(
                            calledArMethod,
                            instanceParamName,
                            argsValues.instanceValuesOrNull().first
                    )
            );

            addMemoryLocationMappingForCallbackArgument(calledArMethod,instanceParamName, argsValues.instanceValuesOrNull().second, memoryLocationMappingAccu);
            instanceHasBeenTreated = true;
        }

        // This fallback is skipped whenever the caller's receiver was already routed, even if it
        // went to a regular callback parameter rather than the instance slot. It also needs values
        // for the callback expression's receiver and a named instance parameter.
        if(!instanceHasBeenTreated
                && null != valuesOfThisNodeOfCallbackExpressionOrNull
                && !instanceParameterNameOrEmpty.isEmpty()
        ){
            result.add(
                    new ParameterBinding<>(
                        calledArMethod,
                        instanceParameterNameOrEmpty,
                        valuesOfThisNodeOfCallbackExpressionOrNull
                    )
            );
            addMemoryLocationMappingForCallbackArgument(calledArMethod, instanceParameterNameOrEmpty, thisNodeOfCallbackExpressionOrNull, memoryLocationMappingAccu);

        }

        // iterate on the arguments in the invocation of the caller of the callback that should be treated as arguments
        // for the callback.
        // In other words, any argument in the invocation that has an index that exists in paramIndexToCallbackIndex
        // should have their values loaded in the receiving method for the entity that is passed as argument to the
        // callback invocation.
        for(int i = 0; i < regularArgsValues.size(); i++){
            // Explicit argument i is looked up under key i+1 because key 0 belongs to the
            // receiver. Unmapped or out-of-range arguments produce no binding.
            Pair<Set<V>, ArNode> argValues = regularArgsValues.get(i);
            if(paramIndexToCallbackIndex.containsKey(i+1)
                    && params.size() > paramIndexToCallbackIndex.get(i+1) ){

                String normalParamName = params.get(paramIndexToCallbackIndex.get(i+1));
                result.add(
                        new ParameterBinding<>(
                                calledArMethod,
                                normalParamName,
                                argValues.first
                        )
                );
                addMemoryLocationMappingForCallbackArgument(calledArMethod, normalParamName, argValues.second, memoryLocationMappingAccu);
            }
        }

        return result;
    }

    /**
     * Unlike the other binding paths, this maps an identifier even without an explicit scope,
     * using its containing type as the scope. Non-identifier nodes, including null, add nothing.
     */
    private static void addMemoryLocationMappingForCallbackArgument(
            ArMethod calledCallbackArMethod,
            String callbackParamName,
            ArNode argNode,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        // add memory location mapping for all the callback values that come from the call to the
        // callback.
        if(argNode instanceof ArIdentifier){
            var argIdent = (ArIdentifier) argNode;
            String argName = argIdent.getName();
            ArType argScope = argIdent.getScopeOrNull();
            if(null == argScope){
                argScope = argNode.getContainingType();
            }
            memoryLocationMappingAccu.addMapping(
                    calledCallbackArMethod, callbackParamName, argScope, argName);
        }
    }

    /**
     * Returns null only when the strategy names no instance parameter. A null instanceValuesOrNull
     * still yields a binding, whose value set is null.
     */
    public <V> ParameterBinding<V> mkInstanceParameterBindingOrNull(
            ArMethod targetMethod,
            Pair<Set<V>, ArNode> instanceValuesOrNull,
            MemoryLocationMapping memoryLocationMappingAccu,
            Function<String, Set<V>> typeFqnToValueSetResolver
    ) {
        String instanceParameterName = instanceParamHandlingStrategy.getInstanceParameterNameOrNull(targetMethod);

        if(null == instanceParameterName){
            return null;
        }

        Set<V> valuesOrNull = null == instanceValuesOrNull ? null : instanceValuesOrNull.first;
        ArNode arNodeOrNull = null == instanceValuesOrNull ? null : instanceValuesOrNull.second;

        // The caller variable is mapped only when the identifier carries an explicit scope.
        if(arNodeOrNull instanceof ArIdentifier
                && null != ((ArIdentifier) arNodeOrNull).getScopeOrNull()){
            var ident = (ArIdentifier)arNodeOrNull;
            memoryLocationMappingAccu.addMapping(
                targetMethod, instanceParameterName, ident.getScopeOrNull(), ident.getName()
            );
        }

        // with the Python-style class method flag set, an instance named by a type FQN is resolved to that type's values
        if( (targetMethod.getFlags() & Flags.PYTHON_STYLE_CLASS_METHOD) != 0 && arNodeOrNull instanceof ArIdentifier){
            var ident = (ArIdentifier) arNodeOrNull;
            String fqn = ident.getName();
            if(FqnUtils.looksLikeAnFqn(fqn)){
                // The resolved type values replace the values the caller supplied for the receiver
                // instead of being added to them.
                valuesOrNull = typeFqnToValueSetResolver.apply(fqn);
            }
        }

        return new ParameterBinding<>(
                targetMethod,
                instanceParameterName,
                valuesOrNull
        );
    }

    /**
     * Binds the values to the regular, varargs and named parameters.
     */
    private <V> void addNonInstanceParamBindings(
            ArMethod targetMethod,
            ArMethodInvocation invocation,
            List<Pair<Set<V>, ArNode>> argumentsValues,
            MemoryLocationMapping memoryLocationMappingAccu,
            List<ParameterBinding<V>> resultAccu
    ) {
        // A single unpacking argument anywhere in the call switches to all-to-all binding, where
        // argument positions are ignored.
        if(isUnpackingInvocation(invocation)){
            addAllToAllBindings(targetMethod, invocation, argumentsValues, memoryLocationMappingAccu, resultAccu);
        }else{
            // regular bindings
            int argsWithoutNamesCount = argumentsValues.size() - invocation.getNamedParameters().size();
            // Named values are taken to occupy the tail of argumentsValues. Example: 5 values, 1
            // named parameter and 2 regular parameters give argsWithoutNamesCount 4 and
            // regularArgsCount 2. Values 0-1 are then regular, values 2-3 varargs and value 4
            // named.
            int regularArgsCount = Math.min(
                    argsWithoutNamesCount,
                    instanceParamHandlingStrategy.getRegularNonInstanceParameters(targetMethod).size()
            );
            // These three subLists are views over argumentsValues that split it into consecutive,
            // non-overlapping ranges.
            List<Pair<Set<V>, ArNode>> regularArgsValues = argumentsValues.subList(0, regularArgsCount);
            List<Pair<Set<V>, ArNode>> varargsValues = argumentsValues.subList(regularArgsCount, argsWithoutNamesCount);
            List<Pair<Set<V>, ArNode>> namedArgumentValues = argumentsValues.subList(argsWithoutNamesCount, argumentsValues.size());

            resultAccu.addAll(getRegularArgsBindings(targetMethod, regularArgsValues, memoryLocationMappingAccu));
            // Surplus positional values are dropped when the target has no varargs parameter,
            // because getVarargsBindings then returns an empty list.
            resultAccu.addAll(getVarargsBindings(varargsValues, targetMethod, invocation, memoryLocationMappingAccu));
            resultAccu.addAll(getNamedBindings(namedArgumentValues, targetMethod, invocation, memoryLocationMappingAccu));

        }
    }

    /**
     * Inspects the invocation's argument nodes, not the value list passed to the binding methods.
     */
    protected boolean isUnpackingInvocation(ArMethodInvocation invocation){
        return invocation.getArguments().stream().anyMatch(s -> s instanceof ArUnpackArgument);
    }

    /**
     * Every regular parameter receives the union of all argument value sets and is mapped to every
     * scoped identifier among the arguments. For example, two arguments with values {A} and {B}
     * bound to parameters a and b give a={A,B} and b={A,B}. The varargs parameter then gets one
     * more binding with that union, and each named parameter of the invocation is bound as if it
     * carried the union.
     */
    private <V> void addAllToAllBindings(ArMethod method, ArMethodInvocation invocation, List<Pair<Set<V>, ArNode>> argValues,
                                         MemoryLocationMapping memoryLocationMappingAccu, List<ParameterBinding<V>> resultAccu) {
        // Flattening discards which value came from which argument; that is what lets every
        // parameter share one set.
        Set<V> flattenArgValues = argValues.stream().map(p -> p.first).collect(HashSet::new, Set::addAll, Set::addAll);
        List<Pair<ArType,String>> varsWithNonEmptyArgValues = argValues.stream()
                .filter( p ->
                        null != p.first
                        && null != p.second
                        && p.second instanceof ArIdentifier
                        && null != ((ArIdentifier) p.second).getScopeOrNull()
                )
                .map(p -> Pair.of(((ArIdentifier) p.second).getScopeOrNull(),((ArIdentifier) p.second).getName() ))
                .toList();

        instanceParamHandlingStrategy.getRegularNonInstanceParameters(method)
                .stream()
                .peek(
                        paramName -> varsWithNonEmptyArgValues
                                .forEach(
                                        p -> memoryLocationMappingAccu.addMapping(method, paramName, p.first, p.second)
                                )
                )
                .map(
                        paramName -> new ParameterBinding<>(method, paramName, flattenArgValues)
                )
                .forEach(resultAccu::add)
        ;
        // The null node means the varargs and named bindings below add no memory location
        // mappings; only the regular parameters above get them.
        var flattenArgValuesWithNullArNode = Pair.<Set<V>, ArNode>of(flattenArgValues, null);
        var listOfAllValues = Lists.newArrayList(flattenArgValuesWithNullArNode);
        resultAccu.addAll(getVarargsBindings(listOfAllValues, method, invocation, memoryLocationMappingAccu));
        resultAccu.addAll(getNamedBindingsToSameValues(flattenArgValuesWithNullArNode, method, invocation, memoryLocationMappingAccu));
    }

    /**
     * Repeats values once per named parameter of the invocation. The first copy is added
     * unconditionally, but when there are zero named parameters getNamedBindings ignores it, since
     * it only reads indices below the named count.
     */
    private <V> List<ParameterBinding<V>> getNamedBindingsToSameValues(Pair<Set<V>, ArNode> values, ArMethod method, ArMethodInvocation invocation, MemoryLocationMapping memoryLocationMappingAccu) {
        List<Pair<Set<V>, ArNode>> namedArgumentsTypes = new LinkedList<>();

        namedArgumentsTypes.add(values);
        int numOfNamedParameters = invocation.getNamedParameters().size();

        for (int i = 1; i < numOfNamedParameters; i++) {
            namedArgumentsTypes.add(values);
        }

        return getNamedBindings(namedArgumentsTypes, method, invocation, memoryLocationMappingAccu);

    }

    /**
     * Pairs value i with regular parameter i. Callers must pass no more values than there are
     * regular parameters, which addNonInstanceParamBindings ensures through its min.
     */
    protected <V> List<ParameterBinding<V>> getRegularArgsBindings(
            ArMethod targetMethod,
            List<Pair<Set<V>, ArNode>> regularArgsValues,
            MemoryLocationMapping memoryLocationMappingAccu
    ){
        List<ParameterBinding<V>> result = new ArrayList<>();
        List<String> params= instanceParamHandlingStrategy.getRegularNonInstanceParameters(targetMethod);
        for(int i = 0; i<regularArgsValues.size(); i++){
            Pair<Set<V>, ArNode> argValues = regularArgsValues.get(i);
            if(argValues.second instanceof ArIdentifier
                    && null != ((ArIdentifier) argValues.second).getScopeOrNull()
            ){
                var ident = (ArIdentifier) argValues.second;
                memoryLocationMappingAccu.addMapping(
                        targetMethod, params.get(i), ident.getScopeOrNull(), ident.getName()
                );
            }

            result.add(
                    new ParameterBinding<>(
                            targetMethod,
                            params.get(i),
                            argValues.first
                    )
            );
        }
        return result;
    }

    /**
     * Named value i belongs to the invocation's i-th named parameter. A name the target method
     * declares gets its own binding. Otherwise, if a kwargs parameter exists, the values are
     * unioned into a single kwargs binding emitted last; if not, the value is dropped. Values
     * beyond the named-parameter count are ignored.
     */
    protected <V> List<ParameterBinding<V>> getNamedBindings(
            List<Pair<Set<V>,ArNode>> namedArgumentValues,
            ArMethod targetMethod,
            ArMethodInvocation invocation,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        List<ParameterBinding<V>> result = new ArrayList<>();
        String kwargsOrNull = targetMethod.getKwargsOrNull();

        HashSet<V> valuesForKwargs = new HashSet<>();
        boolean haveValueForKwargs = false;
        for(int i = 0; i<namedArgumentValues.size(); i++){
            Pair<Set<V>, ArNode> valuesAndArNode = namedArgumentValues.get(i);
            if(i < invocation.getNamedParameters().size()) {
                String name = invocation.getNamedParameters().get(i);
                // This checks the method's full parameter list, not the strategy's regular list,
                // so a name matching the varargs or kwargs parameter also binds directly.
                if (targetMethod.getParameters().contains(name)) {
                    if (valuesAndArNode.second instanceof ArIdentifier
                            && null != ((ArIdentifier) valuesAndArNode.second).getScopeOrNull()
                    ) {
                        var ident = (ArIdentifier) valuesAndArNode.second;
                        memoryLocationMappingAccu.addMapping(
                                targetMethod, name, ident.getScopeOrNull(), ident.getName()
                        );
                    }
                    result.add(new ParameterBinding<>(targetMethod, name, valuesAndArNode.first));
                } else if (null != kwargsOrNull) {
                    if (valuesAndArNode.second instanceof ArIdentifier
                            && null != ((ArIdentifier) valuesAndArNode.second).getScopeOrNull()
                    ) {
                        var ident = (ArIdentifier) valuesAndArNode.second;
                        memoryLocationMappingAccu.addMapping(
                                targetMethod, kwargsOrNull, ident.getScopeOrNull(), ident.getName()
                        );
                    }
                    haveValueForKwargs = true;
                    valuesForKwargs.addAll(valuesAndArNode.first);
                }
            }
        }
        // At most one kwargs binding is produced, however many unmatched names fed into it.
        if(haveValueForKwargs){
            result.add(new ParameterBinding<>(targetMethod, kwargsOrNull, valuesForKwargs));
        }
        return result;
    }

    /**
     * Each value pair becomes its own binding to the same varargs name, so the result can repeat
     * that name several times. Each scoped identifier is mapped to the varargs parameter as well.
     */
    protected <V> List<ParameterBinding<V>> getVarargsBindings(
            List<Pair<Set<V>, ArNode>> varargsValues,
            ArMethod targetMethod,
            ArMethodInvocation invocation,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        if(targetMethod.getVarargsOrNull() == null){
            return Collections.emptyList();
        }

        List<ParameterBinding<V>> result = new ArrayList<>();
        String varargsParam = targetMethod.getVarargsOrNull();
        for (Pair<Set<V>, ArNode> argValues : varargsValues) {
            if(argValues.second instanceof ArIdentifier
                && null != ((ArIdentifier) argValues.second).getScopeOrNull()
            ){
                var ident = (ArIdentifier) argValues.second;
                memoryLocationMappingAccu.addMapping(
                        targetMethod, varargsParam, ident.getScopeOrNull(), ident.getName()
                );
            }
            result.add(new ParameterBinding<>(targetMethod, varargsParam, argValues.first));
        }
        return result;
    }


    /**
     * Implementations differ in whether the receiver occupies a declared parameter slot, which
     * changes both the instance name and the regular list.
     */
    public interface InstanceParameterHandlingStrategy {

        /**
         * Returns the name of the parameter that receives the instance, or null if there is none.
         */
        String getInstanceParameterNameOrNull(ArMethod arMethod);

        /**
         * Returns the parameters of the method without the instance parameter and without the
         * varargs and kwargs parameters.
         */
        List<String> getRegularNonInstanceParameters(ArMethod targetMethod);
    }

    public static class ExplicitInstanceParameterHandlingStrategy implements InstanceParameterHandlingStrategy {

        public ExplicitInstanceParameterHandlingStrategy() {

        }

        /**
         * Will return the first parameter, which is considered as the instance.
         */
        @Override
        public String getInstanceParameterNameOrNull(ArMethod method) {
            // Returns the first parameter even for non-instance methods. bind and
            // bindCallbackInvocation check isInstanceMethod before asking.
            if(method.getParameters().size() > 0){
                return method.getParameters().get(0);
            }
            return null;
        }

        @Override
        public List<String> getRegularNonInstanceParameters(ArMethod method) {
            // Example: an instance method with parameters [p, a, rest, kw], varargs rest and
            // kwargs kw yields [a]. The same parameters on a non-instance method yield [p, a].
            ArrayList<String> parameterNames = new ArrayList<>(method.getParameters());
            parameterNames.remove(method.getVarargsOrNull());
            parameterNames.remove(method.getKwargsOrNull());

            if(method.isInstanceMethod()) {
                if(parameterNames.isEmpty()){
                    return parameterNames;
                }
                // subList is a view of the fresh copy made above, so the method's own parameter
                // list stays untouched.
                return parameterNames.subList(1, parameterNames.size());
            }
            return parameterNames;
        }
    }

    public static class ImplicitInstanceParameterHandlingStrategy implements InstanceParameterHandlingStrategy {

        /**
         * Returned for every method, whether or not it is an instance method, and never removed
         * from the declared parameter list.
         */
        private final String instanceParamName;

        public ImplicitInstanceParameterHandlingStrategy(String instanceParamName) {
            this.instanceParamName = instanceParamName;
        }

        /**
         * Returns the standard instance name given at construction.
         */
        @Override
        public String getInstanceParameterNameOrNull(ArMethod arMethod) {
            return instanceParamName;
        }

        @Override
        public List<String> getRegularNonInstanceParameters(ArMethod targetMethod) {

            // Unlike the explicit strategy, no leading parameter is dropped for instance methods,
            // so every declared parameter except varargs and kwargs counts as regular.
            ArrayList<String> parameterNames = new ArrayList<>(targetMethod.getParameters());
            parameterNames.remove(targetMethod.getVarargsOrNull());
            parameterNames.remove(targetMethod.getKwargsOrNull());

            return parameterNames;
        }
    }
}
