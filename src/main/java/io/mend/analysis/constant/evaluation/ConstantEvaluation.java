/*
 * Runs a forward worklist dataflow analysis over the statement graph of an ArType, tracking a
 * constant Value (integer range, string, boolean or top) for each identifier and recording which
 * ArTest conditions read a known boolean. build seeds the entry node with an empty state, then
 * repeatedly polls a node and hands each successor a state through transform, which applies
 * assignment, method-invocation or test handling or passes the state on unchanged.
 * prepareSuccessor stores or replaces a successor's pre-state, or merges it at ArJoin nodes, and
 * requeues the successor only when its state changed. setTopOnLoops and the usedEdges set push an
 * identifier to top when an edge already seen at a join brings a different value, and a step
 * budget caps the total work. getTestValue and getTestValues read the results afterwards.
 */
package io.mend.analysis.constant.evaluation;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.type.ArBooleanLiteral;
import io.mend.analysis.ar.nodes.type.ArLongLiteral;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.constant.evaluation.value.BooleanValue;
import io.mend.analysis.constant.evaluation.value.IntegerValue;
import io.mend.analysis.constant.evaluation.value.StringValue;
import io.mend.analysis.constant.evaluation.value.Value;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConstantEvaluation {

    /**
     * State holding before each reached node; a node's presence as a key marks it as visited, and
     * its entry is replaced, or joined at ArJoin nodes, as new states arrive.
     */
    private final Map<ArNode, ConstantEvaluationState> preStatementStateMap;
    /**
     * FIFO queue of nodes whose pre-state changed and whose outgoing edges must be recomputed; the
     * same node can be queued again each time its state changes.
     */
    private final Queue<ArNode> workList;
    /**
     * (source id, join id, identifier) triples already seen on edges into ArJoin nodes; a later
     * arrival on a recorded triple with a value different from the join's current value forces
     * that identifier to top.
     */
    private final Set<EdgeVariable> usedEdges;
    /**
     * Last boolean seen for each ArTest's tested identifier; an entry is removed when that
     * identifier becomes top, and left untouched when it is absent or holds a non-boolean value.
     */
    private final Map<ArTest, BooleanValue> testValue;

    public ConstantEvaluation() {
        preStatementStateMap = new HashMap<>();
        workList = new ArrayDeque<>();
        usedEdges = new HashSet<>();
        testValue = new HashMap<>();
    }

    /**
     * The maps and queue are not reset here, so a second call on the same instance starts from the
     * earlier states. Budget example: 20 statements with multiplier 5 gives maxStepNum 100; steps
     * 1 to 99 each poll a node and step 100 breaks, so at most 99 nodes are processed. With zero
     * statements or a zero multiplier, the first step already breaks and only the entry state
     * exists.
     */
    public void build(ArType arType, int constantEvaluationStepMultiplier) {
        int maxStepNum = arType.getStatements().size() * constantEvaluationStepMultiplier;
        ArEntryNode entry = arType.getEntryNode();
        workList.add(entry);
        // The entry starts from an empty state, so every identifier reads as absent (null) until
        // something assigns it.
        preStatementStateMap.put(entry, new ConstantEvaluationState());
        int steps = 0;
        while (!workList.isEmpty()) {
            steps++;
            if (steps >= maxStepNum) {
                logStepCountAndCheckAr(arType, maxStepNum);
                break;
            }
            ArNode current = workList.poll();
            // Successors are visited in ArNode's natural order, which fixes the order of queue
            // entries and usedEdges records and so makes repeated runs give the same results.
            for (ArNode successor : current.getSuccessors().stream().sorted().toList()) {
                transform(current, successor);
            }
        }
    }

    /**
     * Logs the budget hit, then every non-join statement with more than one predecessor:
     * prepareSuccessor merges states only at ArJoin, so such a node has its state overwritten by
     * whichever edge arrives last and can be requeued repeatedly.
     */
    private void logStepCountAndCheckAr(ArType arType, int maxStepNum) {
        log.warn("""
                        [HEURISTIC LIMIT REACHED - {}] Stopping constant evaluation of node {}/{}: reached maximum number of steps {}""",
                "constantEvaluationStepMultiplier",
                arType.getName(),
                arType.getFilepathOrNull(),
                maxStepNum);

        arType.getStatements()
                .stream()
                .filter(stm -> !(stm instanceof ArJoin))
                .filter(stm -> stm.getPredecessors().size() > 1)
                .forEach(stm -> log.warn("Error in AR generation. ArNode {} of type {} in {}/{} has {} predecessors.",
                        stm.toCode(),
                        stm.getClass(),
                        arType.getName(),
                        arType.getFilepathOrNull(),
                        stm.getPredecessors().size()));
    }

    /**
     * Returns null both for non-test nodes and for tests with no recorded boolean (never reached,
     * identifier unknown, non-boolean or top).
     */
    public BooleanValue getTestValue(ArNode node) {
        if (node instanceof ArTest arTest) {
            return testValue.get(arTest);
        }
        return null;
    }

    /**
     * Dispatch: an assignment to a plain identifier writes its right side; an invocation with a
     * result identifier writes its value there; a standalone unary invocation such as i++ writes
     * back to its first argument; tests record their condition; anything else, including
     * assignments to non-identifier targets, passes the state on unchanged.
     */
    private void transform(ArNode currentNode, ArNode successor) {
        if (currentNode instanceof ArAssignment arAssignment && arAssignment.getLhs() instanceof ArIdentifier arIdentifier) {
            transformAssignment(currentNode, successor, arAssignment.getRhs(), arIdentifier);
        } else if (currentNode instanceof ArMethodInvocation arMethodInvocation) {
            if (arMethodInvocation.getIdentifierForResultOrNull() != null) {
                transformAssignment(currentNode, successor, arMethodInvocation, arMethodInvocation.getIdentifierForResultOrNull());
            } else if (isUnary(arMethodInvocation) && !arMethodInvocation.getArguments().isEmpty() && arMethodInvocation.getArguments().get(0) instanceof ArIdentifier arIdentifier) {
                transformAssignment(currentNode, successor, arMethodInvocation, arIdentifier);
            } else {
                transformGeneralNode(currentNode, successor);
            }
        } else if (currentNode instanceof ArTest arTest) {
            transformTest(arTest, successor);
        } else {
            transformGeneralNode(currentNode, successor);
        }
    }

    /**
     * Both successors receive the same state: the branch taken does not refine identifier values.
     * The test value is overwritten on every visit, so the map holds the value from the last state
     * processed.
     */
    private void transformTest(ArTest arTest, ArNode successor) {
        Value identifierValueOrNull = preStatementStateMap.get(arTest).getValueOrNull(arTest.getTestingIdentifier().getName());
        if (identifierValueOrNull instanceof BooleanValue booleanValue) {
            testValue.put(arTest, booleanValue);
        } else if (identifierValueOrNull != null && identifierValueOrNull.equals(Value.top)) {
            testValue.remove(arTest);
        }
        prepareSuccessor(arTest, successor, preStatementStateMap.get(arTest));
    }

    private void transformGeneralNode(ArNode current, ArNode successor) {
        prepareSuccessor(current, successor, preStatementStateMap.get(current));
    }

    /**
     * A right side that cannot be evaluated is stored as top rather than left absent, so a later
     * read sees "unknown" instead of "never assigned". Example: x = "a" followed by x = foo()
     * leaves x as top.
     */
    private void transformAssignment(ArNode current, ArNode successor, ArNode rhs, ArIdentifier lhs) {
        Value value = getValueOrNull(rhs, preStatementStateMap.get(current));
        List<NameAndValue> nameAndValues = new ArrayList<>();
        nameAndValues.add(new NameAndValue(lhs.getName(), value != null ? value : Value.top));

        // For a right side like ++i in y = ++i, the same computed value is also written back to i,
        // so both the result and the operand carry it.
        NameAndValue unaryNameAndValue = getUnaryAffectOrNull(rhs, preStatementStateMap.get(current));
        if (unaryNameAndValue != null) {
            nameAndValues.add(unaryNameAndValue);
        }
        addToState(current, successor, nameAndValues);
    }

    /**
     * Yields a write-back only for a unary invocation with exactly one identifier argument, e.g.
     * i++; for i++ on a literal or with extra arguments it returns null and nothing extra is
     * written.
     */
    private NameAndValue getUnaryAffectOrNull(ArNode node, ConstantEvaluationState state) {
        if (node instanceof ArMethodInvocation arMethodInvocation && isUnary(arMethodInvocation)) {
            List<ArNode> arguments = arMethodInvocation.getArguments();
            if (arguments.size() != 1) {
                return null;
            }
            ArNode argument = arguments.get(0);
            if (argument instanceof ArIdentifier argumentIdentifier) {
                Value value = getValueOrNull(arMethodInvocation, state);
                return new NameAndValue(argumentIdentifier.getName(), value != null ? value : Value.top);
            }
        }
        return null;
    }

    /**
     * Three cases: first arrival stores the state and queues the successor; a changed state
     * replaces it at ordinary nodes or is merged at ArJoin nodes; an equal state does nothing,
     * which is what lets the queue drain.
     */
    private void prepareSuccessor(ArNode current, ArNode successor, ConstantEvaluationState state) {
        // The stored state is a clone, so later addValue, join or setTop calls on one node's state
        // never alter another node's.
        ConstantEvaluationState stateClone = state.getClone();
        if (!preStatementStateMap.containsKey(successor)) {
            workList.add(successor);
            preStatementStateMap.put(successor, stateClone);
        } else if (!state.equals(preStatementStateMap.get(successor))) {
            // At a join, values flowing around a loop are first widened to top where needed, and
            // the successor is requeued only when join returns true.
            if (successor instanceof ArJoin) {
                setTopOnLoops(current, successor, stateClone);
                if (preStatementStateMap.get(successor).join(stateClone)) {
                    workList.add(successor);
                }
            } else {
                workList.add(successor);
                preStatementStateMap.put(successor, stateClone);
            }
        }
    }

    /**
     * Applies the writes to a clone of the current node's pre-state, so that stored pre-state
     * itself stays as it was.
     */
    private void addToState(ArNode current, ArNode successor, List<NameAndValue> nameAndValues) {
        ConstantEvaluationState edgeState = preStatementStateMap.get(current).getClone();
        for (NameAndValue nameAndValue : nameAndValues) {
            edgeState.addValue(nameAndValue.name, nameAndValue.value);
        }
        prepareSuccessor(current, successor, edgeState);
    }

    /**
     * Only runs when the join already has a state, so the first edge to reach a join records no
     * triples. Example: J first reached from A with x=1; back edge B then brings x=2, triple
     * (B,J,x) is new, so it is recorded and x=2 is joined; B later brings x=3 while J holds
     * something else, so the triple is found and x becomes top on the edge state before joining.
     * Only identifiers present on the edge state are checked.
     */
    private void setTopOnLoops(ArNode current, ArNode successor, ConstantEvaluationState edgeState) {
        if (successor instanceof ArJoin) {
            for (String identifierName : edgeState.getIdentifiers()) {
                ConstantEvaluationState successorState = preStatementStateMap.get(successor);
                if (successorState == null) {
                    usedEdges.add(new EdgeVariable(current.getId(), successor.getId(), identifierName));
                    continue;
                }
                Value successorValueOrNull = successorState.getValueOrNull(identifierName);
                Value edgeValueOrNull = edgeState.getValueOrNull(identifierName);

                // When either side lacks the identifier there is nothing to compare, so the edge
                // is only marked as seen.
                if (successorValueOrNull == null || edgeValueOrNull == null) {
                    usedEdges.add(new EdgeVariable(current.getId(), successor.getId(), identifierName));
                } else {
                    if (usedEdges.contains(new EdgeVariable(current.getId(), successor.getId(), identifierName)) && !edgeValueOrNull.equals(successorValueOrNull)) {
                        edgeState.setTop(identifierName);
                    } else {
                        usedEdges.add(new EdgeVariable(current.getId(), successor.getId(), identifierName));
                    }
                }
            }
        }
    }

    /**
     * Evaluates an expression node against a state; null means "cannot evaluate" and callers turn
     * it into top. Invocations are tried as infix, then unary, then string method; other
     * invocations give null.
     */
    private Value getValueOrNull(ArNode node, ConstantEvaluationState state) {
        if (node instanceof ArIdentifier arIdentifier) {
            return state.getValueOrNull(arIdentifier.getName());
        } else if (node instanceof ArLongLiteral arLongLiteral) {
            long value;
            try {
                // Long.parseLong rejects a suffix or radix prefix, so literal text such as "10L"
                // or "0x1F", or a value beyond the long range, yields null and ends up as top.
                value = Long.parseLong(arLongLiteral.getName());
            } catch (NumberFormatException e) {
                return null;
            }
            return IntegerValue.of(value);
        } else if (node instanceof ArMethodInvocation arMethodInvocation) {
            if (isInfix(arMethodInvocation)) {
                return getFromInfixOrNull(arMethodInvocation, state);
            } else if (isUnary(arMethodInvocation)) {
                return getFromUnaryOpOrNull(arMethodInvocation, state);
            } else if (isStringMethod(arMethodInvocation)) {
                return getFromStringMethod(arMethodInvocation, state);
            }
        } else if (node instanceof ArStringLiteral arStringLiteral) {
            return StringValue.of(arStringLiteral.getName());
        } else if (node instanceof ArBooleanLiteral arBooleanLiteral) {
            return BooleanValue.of(arBooleanLiteral.getValue());
        }
        return null;
    }

    /**
     * Expects the target and the first two arguments to be ArIdentifier nodes, otherwise the casts
     * throw ClassCastException. Argument values come straight from the state, not from
     * getValueOrNull, so only identifiers that already hold a value count; arguments past the
     * second are ignored.
     */
    private Value getFromStringMethod(ArMethodInvocation arMethodInvocation, ConstantEvaluationState state) {
        StringMethod stringMethod = StringMethod.getStringMethodOrNull(arMethodInvocation.getMethodNameOrNull());
        Value lhsValue = state.getValueOrNull(((ArIdentifier) arMethodInvocation.getTarget()).getName());
        if (lhsValue == null) {
            return null;
        }
        Value arg0 = null;
        if (arMethodInvocation.getArguments().size() > 0) {
            arg0 = state.getValueOrNull(((ArIdentifier) arMethodInvocation.getArguments().get(0)).getName());
        }
        Value arg1 = null;
        if (arMethodInvocation.getArguments().size() > 1) {
            arg1 = state.getValueOrNull(((ArIdentifier) arMethodInvocation.getArguments().get(1)).getName());
        }
        // Methods recognised by StringMethod but not listed here evaluate to null.
        return switch (stringMethod) {
            case COMPARE_TO -> evaluateCompareTo(lhsValue, arg0);
            case COMPARE_TO_IGNORE_CASE -> evaluateCompareToIgnoreCase(lhsValue, arg0);
            case CONCAT -> evaluateConcat(lhsValue, arg0);
            case CONTAINS -> evaluateContains(lhsValue, arg0);
            case ENDS_WITH -> evaluateEndsWith(lhsValue, arg0);
            case EQUALS -> evaluateEquals(lhsValue, arg0);
            case EQUALS_IGNORE_CASE -> evaluateEqualsIgnoreCase(lhsValue, arg0);
            case IS_EMPTY -> evaluateIsEmpty(lhsValue);
            case LENGTH -> evaluateLength(lhsValue);
            case STARTS_WITH -> evaluateStartsWith(lhsValue, arg0);
            case TO_LOWER_CASE -> evaluateToLowerCase(lhsValue);
            case TO_UPPER_CASE -> evaluateToUpperCase(lhsValue);
            case TRIM -> evaluateTrim(lhsValue);
            case CHAR_AT -> evaluateCharAt(lhsValue, arg0);
            case SUB_STRING -> evaluateSubString(lhsValue, arg0, arg1);
            default -> null;
        };
    }

    /**
     * The pattern shared by the evaluate methods: a null or top receiver or argument is returned
     * as is, so null stays "not evaluable" and top stays "unknown". arg1 is only checked for top
     * because it is null in the one-argument form. Example: "hello" with 1 and 3 gives "el";
     * "hello" with 7 throws StringIndexOutOfBoundsException, caught as top. A non-integer argument
     * gives null.
     */
    private Value evaluateSubString(Value lhsValue, Value arg0, Value arg1) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (arg1 != null && arg1.equals(Value.top)) {
            return arg1;
        }
        if (lhsValue instanceof StringValue lhsStringValue) {
            if (arg0 instanceof IntegerValue arg0IntegerValue && arg1 == null) {
                if (!arg0IntegerValue.isSingleValue()) {
                    return Value.top;
                }
                try {
                    // The (int) cast truncates the long low bound, e.g. 4294967297 becomes 1, so
                    // very large indices can silently index a valid position.
                    return StringValue.of(lhsStringValue.getValue().substring((int) arg0IntegerValue.getLow()));
                } catch (Exception e) {
                    return Value.top;
                }
            } else if (arg0 instanceof IntegerValue arg0IntegerValue && arg1 instanceof IntegerValue arg1IntegerValue) {
                if (!arg0IntegerValue.isSingleValue()) {
                    return Value.top;
                }
                if (!arg1IntegerValue.isSingleValue()) {
                    return Value.top;
                }
                try {
                    return StringValue.of(lhsStringValue.getValue().substring((int) arg0IntegerValue.getLow(), (int) arg1IntegerValue.getLow()));
                } catch (Exception e) {
                    return Value.top;
                }
            }
        }
        return null;
    }

    /**
     * The character comes back as a one-character string, e.g. "abc" at 1 gives "b"; an
     * out-of-range index is caught and gives top.
     */
    private Value evaluateCharAt(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof IntegerValue arg0IntegerValue) {
            if (!arg0IntegerValue.isSingleValue()) {
                return Value.top;
            }
            try {
                return StringValue.of(String.valueOf(lhsStringValue.getValue().charAt((int) arg0IntegerValue.getLow())));
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * A non-string receiver such as an IntegerValue gives null rather than top, as in the other
     * string evaluators.
     */
    private Value evaluateTrim(Value lhsValue) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (lhsValue instanceof StringValue lhsStringValue) {
            try {
                return StringValue.of(lhsStringValue.getValue().trim());
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * String.toUpperCase() uses the JVM's default locale, so the folded constant can differ
     * between environments.
     */
    private Value evaluateToUpperCase(Value lhsValue) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (lhsValue instanceof StringValue lhsStringValue) {
            try {
                return StringValue.of(lhsStringValue.getValue().toUpperCase());
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    private Value evaluateToLowerCase(Value lhsValue) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (lhsValue instanceof StringValue lhsStringValue) {
            try {
                return StringValue.of(lhsStringValue.getValue().toLowerCase());
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * Both operands must be strings; an empty prefix always matches, e.g. "abc" and "" gives true.
     */
    private Value evaluateStartsWith(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                return BooleanValue.of(lhsStringValue.getValue().startsWith(arg0StringValue.getValue()));
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * Length counts UTF-16 code units, e.g. "abc" gives the single value 3.
     */
    private Value evaluateLength(Value lhsValue) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (lhsValue instanceof StringValue lhsStringValue) {
            try {
                return IntegerValue.of(lhsStringValue.getValue().length());
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * Only a zero-length string is empty: " " gives false.
     */
    private Value evaluateIsEmpty(Value lhsValue) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (lhsValue instanceof StringValue lhsStringValue) {
            try {
                return BooleanValue.of(lhsStringValue.getValue().isEmpty());
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * Example: "ABC" and "abc" give true, while evaluateEquals gives false for the same pair.
     */
    private Value evaluateEqualsIgnoreCase(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                return BooleanValue.of(lhsStringValue.getValue().equalsIgnoreCase(arg0StringValue.getValue()));
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    private Value evaluateEndsWith(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                return BooleanValue.of(lhsStringValue.getValue().endsWith(arg0StringValue.getValue()));
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    private Value evaluateContains(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                return BooleanValue.of(lhsStringValue.getValue().contains(arg0StringValue.getValue()));
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * Example: "ab" and "cd" give "abcd"; a non-string argument gives null, not top.
     */
    private Value evaluateConcat(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                String concatStr = lhsStringValue.getValue().concat(arg0StringValue.getValue());
                return StringValue.of(concatStr);
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * The comparison result is stored as a single-point range [c, c], e.g. "a" against "C" gives
     * -2.
     */
    private Value evaluateCompareToIgnoreCase(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                int compareValue = lhsStringValue.getValue().compareToIgnoreCase(arg0StringValue.getValue());
                return IntegerValue.of(compareValue, compareValue);
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * Example: "ab" against "abcd" gives the length difference -2, stored as the range [-2, -2].
     */
    private Value evaluateCompareTo(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                int compareValue = lhsStringValue.getValue().compareTo(arg0StringValue.getValue());
                return IntegerValue.of(compareValue, compareValue);
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * Case-sensitive exact comparison; comparing a StringValue with an IntegerValue gives null.
     */
    private Value evaluateEquals(Value lhsValue, Value arg0) {
        if (lhsValue == null || lhsValue.equals(Value.top)) {
            return lhsValue;
        }
        if (arg0 == null || arg0.equals(Value.top)) {
            return arg0;
        }
        if (lhsValue instanceof StringValue lhsStringValue && arg0 instanceof StringValue arg0StringValue) {
            try {
                return BooleanValue.of(lhsStringValue.getValue().equals(arg0StringValue.getValue()));
            } catch (Exception e) {
                return Value.top;
            }
        }
        return null;
    }

    /**
     * The operator name passed on is the target's full name including its "prefix:" or "postfix:"
     * tag. The first argument goes through getValueOrNull, so literals work too; a string operand
     * or an empty argument list is not handled here.
     */
    private Value getFromUnaryOpOrNull(ArMethodInvocation arMethodInvocation, ConstantEvaluationState state) {
        String unaryName = ((ArIdentifier) arMethodInvocation.getTarget()).getName();
        Value argument = getValueOrNull(arMethodInvocation.getArguments().get(0), state);
        if (argument instanceof IntegerValue integerArgumentValue) {
            return IntegerValue.getFromUnaryOpOrNull(integerArgumentValue, unaryName);
        } else if (argument instanceof BooleanValue booleanValue) {
            return BooleanValue.getFromUnaryOpOrNull(booleanValue, unaryName);
        }
        return null;
    }

    /**
     * Unary operators are encoded as invocations whose target identifier's name starts with
     * "prefix:" or "postfix:".
     */
    private boolean isUnary(ArMethodInvocation arMethodInvocation) {
        return arMethodInvocation.getTarget() instanceof ArIdentifier arIdentifier && (arIdentifier.getName().startsWith("postfix:") || arIdentifier.getName().startsWith("prefix:"));
    }

    /**
     * Matches by method name only; the receiver's type is not checked here.
     */
    private boolean isStringMethod(ArMethodInvocation arMethodInvocation) {
        return arMethodInvocation.getMethodNameOrNull() != null && StringMethod.getStringMethodOrNull(arMethodInvocation.getMethodNameOrNull()) != null;
    }

    /**
     * Unlike the string evaluators, one null or top operand makes the whole result top. All
     * operands must share the same concrete class, so for example an integer plus a string gives
     * top rather than a concatenation.
     */
    public Value getFromInfixOrNull(ArMethodInvocation arMethodInvocation, ConstantEvaluationState state) {
        String infixName = ((ArIdentifier) arMethodInvocation.getTarget()).getName();
        List<Value> values = arMethodInvocation.getArguments().stream().map(arg -> getValueOrNull(arg, state)).toList();

        if (values.isEmpty()) {
            return null;
        }
        if (values.stream().anyMatch(value -> value == null || value.equals(Value.top))) {
            return Value.top;
        }
        Value firstArgument = values.get(0);
        String firstValueClassName = firstArgument.getClass().getName();
        boolean sameType = values.stream().allMatch(value -> value.getClass().getName().equals(firstValueClassName));
        if (sameType) {
            if (firstArgument instanceof IntegerValue) {
                return IntegerValue.getFromInfixOrNull(values.stream().map(IntegerValue.class::cast).toList(), infixName);
            } else if (firstArgument instanceof StringValue) {
                return StringValue.getFromInfixOrNull(values.stream().map(StringValue.class::cast).toList(), infixName);
            } else if (firstArgument instanceof BooleanValue) {
                return BooleanValue.getFromInfixOrNull(values.stream().map(BooleanValue.class::cast).toList(), infixName);
            }
            // Operands of the same class that are neither integer, string nor boolean also give
            // top.
            return Value.top;
        } else {
            return Value.top;
        }
    }

    /**
     * Infix operators are invocations whose target identifier's name starts with "infix:".
     */
    private boolean isInfix(ArMethodInvocation arMethodInvocation) {
        return arMethodInvocation.getTarget() instanceof ArIdentifier arIdentifier && arIdentifier.getName().startsWith("infix:");
    }

    /**
     * Returns the live map, not a copy, so a caller's changes alter this instance's results.
     */
    public Map<ArTest, BooleanValue> getTestValues() {
        return testValue;
    }

    /**
     * One pending identifier write built by transformAssignment and applied by addToState.
     */
    private record NameAndValue(String name, Value value) {
    }

    /**
     * Record equality compares components with equals, so a newly built triple matches one stored
     * earlier in usedEdges.
     */
    private record EdgeVariable(Integer sourceId, Integer destId, String variable) {
    }
}
