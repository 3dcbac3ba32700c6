/*
 * Rewrites one control-flow node into a straight chain of simpler statements, hoisting nested
 * calls, member accesses, object literals and return values into temporary assignments that go
 * before the statement using them. normalizeAndGetFirst detaches the node, lets the visit methods
 * rebuild its expressions, then hooks the head of the new chain to the old predecessors. Each
 * visit method takes as its second argument the node before which new temporaries go, and returns
 * the expression to use in place of the one it visited. connectNodes does all the splicing, and
 * temporary names come from the ArType given at construction.
 */
package io.mend.analysis.ar.nodes.type.impl;

import com.google.common.collect.Sets;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArAssignmentCopyProperties;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArImportAll;
import io.mend.analysis.ar.nodes.cfg.ArImportIntoState;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArObjectInitializer;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentCopyPropertiesImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMemberExpressionImpl;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArNoneLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.parser.mapping.ArRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

//A special visitor to transform some of the complex statements to primitive
//Example: string.trim().length -> _tmp=string.trim(); _tmp1=_tmp.length
class ArCfgNormalizer extends ArVisitor<ArNode, ArNode> {

	/**
	 * Name given to the empty type built for an object literal whose values are all non-None
	 * literals and that has nothing else attached.
	 */
	private static final String WS_EMPTY_TYPE_DTO = "__wsEmptyTypeDto";
	/**
	 * Supplies the fresh temporary variable names for every hoisted value.
	 */
	private final ArType arType;

	public ArCfgNormalizer(ArType arType) {
		this.arType = arType;
	}

	/**
	 * With both edge lists emptied and next null, only the node's own expression tree is
	 * rewritten, and every temporary is spliced in front of the node, so walking predecessors from
	 * it finds the head of the new chain.
	 */
	public ArNode normalizeAndGetFirst(final ArNode node) {
		var predecessors = node.getPredecessors();
		// we temporarily remove the predecessors so that we do not normalize
		// the rest of the function
		node.setPredecessors(List.of());
		var successors = node.getSuccessors();
		// we temporarily remove the successors so that we do not normalize
		// the rest of the function
		node.setSuccessors(List.of());
		node.accept(this, null);
		// now that we normalized node into a linked-list, we need to connect
		// the rest of the nodes again.
		// Get the first element in the linked list
		var first = getFirst(node);
		first.setPredecessors(predecessors);
		// Each old predecessor keeps its edge types but now points at the chain head instead of
		// the node: P to node with some edge type becomes P to first with the same type.
		predecessors.forEach(p -> {
			var types = p.getSuccessorTypes(node);
			p.removeFromSuccessors(node);
			p.addToSuccessors(first);
			p.connect(first, types);
		});
		// Restoring the successors last makes the original node the tail of the chain, still
		// followed by whatever it led to before.
		node.setSuccessors(successors);
		return first;
	}

	/**
	 * Walks single predecessor links back to the chain head; a node with two or more predecessors
	 * means the chain is not linear, and an exception is thrown.
	 */
	private ArNode getFirst(final ArNode node) {
		var cur = node;
		while (!cur.getPredecessors().isEmpty()) {
			var preds = cur.getPredecessors();
			if (preds.size() == 1) {
				cur = preds.iterator().next();
			} else {
				throw new IllegalStateException("normalized cfg nodes should be a linked-list");
			}
		}
		return cur;
	}

	/**
	 * Walks single successor links to the tail, tracking visited nodes so that a cycle throws
	 * instead of looping forever; a branch also throws.
	 */
	private ArNode getLast(final ArNode node) {
		var cur = node;
		var visited = Sets.newHashSet(cur);
		while (!cur.getSuccessors().isEmpty()) {
			var succs = cur.getSuccessors();
			if (succs.size() == 1) {
				cur = succs.iterator().next();
				if (visited.contains(cur)) {
					throw new IllegalStateException("Loop detected. Normalized cfg nodes should form a linked-list ");
				}
				visited.add(cur);
			} else {
				throw new IllegalStateException("normalized cfg nodes should form a linked-list");
			}
		}
		return cur;
	}

	/**
	 * Fallback for node kinds without their own overload: the node counts as already simple, so it
	 * is returned untouched and nothing is spliced.
	 */
	@Override
	public ArNode visit(ArNode other, ArNode dummyNext) {
		return other;
	}

	@Override
	public ArNode visit(ArObjectInitializer objectInitializer, ArNode next) {
		// an initializer without properties becomes an empty type
		if (objectInitializer.getProperties().isEmpty() && objectInitializer.getCopyPropertiesTargets().isEmpty()) {
			return new ArEmptyTypeImpl(objectInitializer.getArRange());
		}
		// obj.name = {}
		// -------------
		// tmp = {}
		// obj.name = tmp
		var newTmpVarName = arType.getNewTmpVarName();
        ArIdentifier tmpVarId = new ArIdentifierImpl(newTmpVarName, objectInitializer.getArRange());
		ArType objectInitializerType = new ArEmptyTypeImpl(tmpVarId.getArRange());
		// isLiteralsDto can only hold here with at least one property, since an initializer with
		// no properties and no copy targets has already returned above.
		if (isLiteralsDto(objectInitializer)) {
			objectInitializerType.setName(WS_EMPTY_TYPE_DTO);
		}
		addObjectInitializerDeclarations(objectInitializer, objectInitializerType);
		// The chain starts with tmp = type, then the copy-property statements, then the property
		// assignments, so explicit properties are assigned after the spread sources are copied.
		ArNode lastStatement = createInitialAssignment(tmpVarId, objectInitializer.getContainingType(),
				objectInitializerType);

		if (!objectInitializer.getCopyPropertiesTargets().isEmpty()) {
			var copyPropertiesRoot = transformCopyProperties(objectInitializer, tmpVarId);
			connectNodes(lastStatement, copyPropertiesRoot);
			lastStatement = getLast(copyPropertiesRoot);
		}
		if (!objectInitializer.getProperties().isEmpty()) {
			var propertyAssignmentsRoot = transformToAssignments(objectInitializer, tmpVarId);
			connectNodes(lastStatement, propertyAssignmentsRoot);
			lastStatement = getLast(propertyAssignmentsRoot);
		}
		// we return an ArIdentifier to let the caller know that this node is the
		// parent node of the transformation.
		connectNodes(lastStatement, next);
		return tmpVarId;
	}

	/**
	 * True only when there are no copy targets, declarations or dynamic properties and every
	 * property value is a literal other than an ArNoneLiteral, so {a: 1, b: "x"} qualifies but {a:
	 * x} does not.
	 */
	private boolean isLiteralsDto(ArObjectInitializer objectInitializer) {
		return objectInitializer.getCopyPropertiesTargets().isEmpty() && objectInitializer.getDeclarations().isEmpty()
				&& objectInitializer.getDynamicProperties().isEmpty() && objectInitializer.getProperties().values()
				.stream()
				.allMatch(v -> v instanceof ArLiteral && !(v instanceof ArNoneLiteral));
	}

		/*
		    considering this:

		    var obj =  {
				name: objA.name,
				...objA,
				...objB
		  	 };

		    we end up with something like this:
     	*/

		/*
			var obj = _tmpConstObj1 = {};
			_tmpConstObjCopyProp2 = objA
			copyProperties(_tmpConstObj1, _tmpConstObjCopyProp2)
			_tmpConstObjCopyProp3 = objB
			copyProperties(_tmpConstObj1, _tmpConstObjCopyProp3)
			_tmpConstObjPropAsgn1 = objA.name
			_tmpConstObj1.name = _tmpConstObjPropAsgn1
		 */
		// copy property to obj-> copyProperties
		private ArNode transformCopyProperties(final ArObjectInitializer objectInitializer,
				final ArIdentifier tmpVarId) {
			// Runs only with at least one copy target, as the caller checks. Each target gets its
			// own copyProperties statement whose left side is a fresh identifier with the
			// temporary's name and the target's range.
			final List<ArAssignmentCopyProperties> copyPropertiesAssignments = new ArrayList<>();
			for (ArNode target : objectInitializer.getCopyPropertiesTargets()) {

				ArAssignmentCopyProperties copyPropertiesAssignment = new ArAssignmentCopyPropertiesImpl(
						new ArIdentifierImpl(tmpVarId.getName(), target.getArRange()), null);
				
				// Visiting with the statement as next splices any temporaries the target needs in
				// front of that statement, and the returned node becomes its right side.
				var valueAfterNormalization = target.accept(this, copyPropertiesAssignment);
				copyPropertiesAssignment.setRhs(valueAfterNormalization);
				copyPropertiesAssignments.add(copyPropertiesAssignment);
			}
			// Links each statement to the head of the next one's temporaries, so for objA and objB
			// the order is objA's temps, the copy from objA, objB's temps, the copy from objB.
			for (int i = 0; i < copyPropertiesAssignments.size() - 1; i++) {
				connectNodes(copyPropertiesAssignments.get(i), getFirst(copyPropertiesAssignments.get(i + 1)));
			}
			return getFirst(copyPropertiesAssignments.get(0));
		}

		/**
		 * Carries the initializer's declared types over to the empty type that stands in for it.
		 */
		public void addObjectInitializerDeclarations(ArObjectInitializer objectInitializer,
				ArType objectInitializerType) {
			for (ArType type : objectInitializer.getDeclarations()) {
				objectInitializerType.addDeclaration(type);
			}
		}

		private ArNode transformToAssignments(ArObjectInitializer objectLiteral,
				ArIdentifier tmpVarId) {
			// Runs only with a non-empty property map, since the chain head is taken from the
			// first assignment.
			var objProperties = objectLiteral.getProperties();
			var propAssignments = new ArrayList<ArAssignment>();
			// Keys are sorted so the assignments come out in key order whatever the map's
			// iteration order; sorted() needs the keys to be comparable.
			for (ArIdentifier objectLiteralKey : objProperties.keySet().stream().sorted().toList()) {
				var lhs = new ArMemberExpressionImpl(tmpVarId, objectLiteralKey.getName(),
						objectLiteralKey.getArRange());
				ArAssignment propAssignment = new ArAssignmentImpl(lhs, null);

				var objectLiteralValue = objProperties.get(objectLiteralKey);
				var valueAfterNormalization = objectLiteralValue.accept(this, propAssignment);

				propAssignment.setRhs(valueAfterNormalization);
				// The statement's range runs from the start of tmp.key to the end of the
				// normalized value.
				propAssignment.setArRange(
						ArRange.of(propAssignment.getLhs().getArRange().getStart(),
								propAssignment.getRhs().getArRange()
										.getEnd()));

				// A member-expression value is hoisted as well, so name: objA.name becomes _t =
				// objA.name; tmp.name = _t, and no statement has a member access on both sides.
				if (valueAfterNormalization instanceof ArMemberExpression) {
					var tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(valueAfterNormalization, propAssignment);
					propAssignment.setRhs(tmpIdentifier);
				}
				propAssignments.add(propAssignment);
			}

			for (int i = 0; i < propAssignments.size() - 1; i++) {
				connectNodes(propAssignments.get(i), getFirst(propAssignments.get(i + 1)));
			}
			return getFirst(propAssignments.get(0));
		}

		/**
		 * Parenting the assignment to the initializer's containing type makes isStatement treat it
		 * as a top-level statement.
		 */
		private ArAssignment createInitialAssignment(final ArIdentifier tmpVarId, final ArType containingType,
			final ArType objectInitializerType) {
		var assignment = new ArAssignmentImpl(tmpVarId, objectInitializerType,
				tmpVarId.getArRange());
		assignment.setParent(containingType);
		return assignment;
	}

	@Override
	public ArNode visit(ArImportAll importAllNode, ArNode next) {
		// An import used inside an expression is spliced in before next; an import at statement
		// level is already in the chain and stays where it is.
		if (!isStatement(importAllNode)) {
			connectNodes(importAllNode, next);
		}
		return importAllNode;
	}

	@Override
	public ArNode visit(ArImport importNode, ArNode next) {
		if (!isStatement(importNode)) {
			connectNodes(importNode, next);
		}
		return importNode;
	}
	
	@Override
	public ArNode visit(ArMethodInvocation methodInvocation, ArNode next) {
		// If this method-call is a statement, the new temp assignments are
		// connected before the invocation itself instead of the given next node.
		if (isStatement(methodInvocation)) {
			next = methodInvocation;
		}

		// For a statement call, next is the call itself, so the target's temporaries land right
		// before it; for a nested call they go before the outer next.
		var targetNode = methodInvocation.getTarget().accept(this, next);
		var methodNameOrNull = methodInvocation.getMethodNameOrNull();
		if (targetNode instanceof ArIdentifier targetIdentifier) {
			methodInvocation.setTargetAndMethodNameOrNull(targetIdentifier, methodNameOrNull);
		} else {
			ArIdentifier tmpIdentifier;
			if (targetNode instanceof ArMemberExpression me) {
				// With no method name, the target is a member access whose object the
				// member-expression visit has already reduced to an identifier, so a.b() splits
				// into target a and method b with no temporary.
				if (null == methodNameOrNull) {
					tmpIdentifier = (ArIdentifier) me.getObject();
					methodNameOrNull = me.getMember();
				} else {
					// With a method name already set, the whole member access is hoisted: target
					// a.b with method c becomes _t = a.b, then _t.c().
					tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(targetNode, methodInvocation);
				}
			} else {
				// Any other target, such as the result of another call, is hoisted into a
				// temporary.
				tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(targetNode, methodInvocation);
			}
			methodInvocation.setTargetAndMethodNameOrNull(tmpIdentifier, methodNameOrNull);
		}

		// Arguments are normalized after the target, so their temporaries sit between the target's
		// temporaries and the call.
		visitArguments(methodInvocation.getArguments(), methodInvocation);
		// A nested call is spliced in before next; a statement call is already in the chain.
		if (next != methodInvocation) {
			connectNodes(methodInvocation, next);
		}
		return methodInvocation;
	}

	/**
	 * A node whose parent is a type sits directly in that type's body, not inside another
	 * expression.
	 */
	private static boolean isStatement(ArNode cfgNode) {
		return cfgNode.getParent() instanceof ArType;
	}

	private void visitArguments(final List<ArNode> arguments, final ArMethodInvocation next) {

		// Literal arguments are hoisted only when the call asks for it; identifiers and unpack
		// arguments are never hoisted. With the flag off, f(1, g(x)) becomes _t = g(x); f(1, _t).
		boolean normalizeLiteralArguments = next.getNormalizeLiteralArguments();

		for (int i = 0; i < arguments.size(); i++) {
			ArNode arg = arguments.get(i);
			ArNode argument = arg.accept(this, next);

			if ((normalizeLiteralArguments || !isLiteral(argument))
					&& !isIdentifier(argument)
					&& !(argument instanceof ArUnpackArgument)
			) {
				argument = prependTempAssignmentAndReturnCopyOfLhs(argument, next);
			}
			// The argument list is changed in place, so it must be mutable.
			arguments.set(i, argument);
		}
	}

	private static boolean isLiteral(ArNode arNode) {
		return arNode instanceof ArLiteral;
	}

	/**
	 * Builds tmp = rhs under rhs's parent, splices it before successorForNewStmt and returns a
	 * separate identifier with the same name and positions, so the assignment's left side is not
	 * shared with the expression that reads it.
	 */
	private ArIdentifier prependTempAssignmentAndReturnCopyOfLhs(ArNode rhs, ArNode successorForNewStmt) {
		// Imports draw names from their own generator; every other value gets a single-use
		// temporary name.
		String tmpVarName = rhs instanceof ArImport
			? arType.getNewImportTmpVarName()
			: arType.getNewSingleUseTmpVarName();
		ArIdentifier tempIdentifier = createNewIdentifier(tmpVarName, rhs);
		ArAssignment assignment = new ArAssignmentImpl(tempIdentifier, rhs, rhs.getArRange());
		assignment.setParent(rhs.getParent());
		connectNodes(assignment, successorForNewStmt);
		return new ArIdentifierImpl(
        		tempIdentifier.getName()
				, tempIdentifier.getArRange()
				, tempIdentifier.getStartFullExpressionPosition()
				, tempIdentifier.getEndFullExpressionPosition()
		);
	}

	/**
	 * The new identifier copies its range, full-expression positions and parent from fromNode, so
	 * it maps to the same source text.
	 */
	public static ArIdentifier createNewIdentifier(String varName, ArNode fromNode) {
		var cfgIdentifier = new ArIdentifierImpl(varName, fromNode.getArRange());
    	cfgIdentifier.setStartFullExpressionPosition(fromNode.getStartFullExpressionPosition());
    	cfgIdentifier.setEndFullExpressionPosition(fromNode.getEndFullExpressionPosition());
    	cfgIdentifier.setParent(fromNode.getParent());
    	return cfgIdentifier;
	}

	@Override
	public ArNode visit(ArAssignment assignment, ArNode next) {
		// The left side is normalized before the right, so its temporaries come earlier in the
		// chain than the right side's.
		assignment.setLhs(assignment.getLhs().accept(this, assignment));
		assignment.setRhs(assignment.getRhs().accept(this, assignment));

		// Handles assignments whose target name is also used by the call,
		// e.g. "bucket = getBucketLocation(bucket);".
		if (assignment.getLhs() instanceof ArIdentifier lhsIdent &&
				assignment.getRhs() instanceof ArMethodInvocation mi) {
			String lhsIdentName = lhsIdent.getName();

			// Determine if any of the call arguments or the call target has the same name as the lhs.
			boolean lhsIdentNameOccursAsParam = mi.getArguments()
					.stream()
					.anyMatch(arg -> arg instanceof ArIdentifier argIdent && argIdent.getName().equals(lhsIdentName))
					|| mi.getTarget() instanceof ArIdentifier tgtIdent && tgtIdent.getName().equals(lhsIdentName);

			// Example: bucket = getBucketLocation(bucket) becomes _t = getBucketLocation(bucket);
			// bucket = _t, which puts the call and the write to bucket in separate statements.
			if (lhsIdentNameOccursAsParam) {
				var tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(assignment.getRhs(), assignment);
				assignment.setRhs(tmpIdentifier);
			}
		}
		return assignment;
	}

	private boolean isIdentifier(ArNode n) {
		return n instanceof ArIdentifier;
	}

	@Override
	public ArNode visit(ArReturn returnNode, ArNode next) {
		// Any return value that is not an identifier, literals included, is hoisted: return a.b()
		// becomes _t = a.b(); return _t.
		var returnExpression = returnNode.getExpression().accept(this, returnNode);
		returnNode.setExpression(returnExpression);
        if (!isIdentifier(returnExpression)) {
        	var tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(returnExpression, returnNode);
        	returnNode.setExpression(tmpIdentifier);
        }
        return returnNode;
	}

	@Override
	public ArNode visit(ArMemberExpression memberExpression, ArNode next) {
		var obj = memberExpression.getObject();
		// A member access on an identifier is already primitive. Otherwise the object is
		// normalized and hoisted, so f().x becomes _t = f(); _t.x, and the caller decides whether
		// to hoist the access itself.
		if (isIdentifier(obj)) {
			return memberExpression;
		}
		var simplifiedObj = obj.accept(this, next);
		var tmpIdentifier = prependTempAssignmentAndReturnCopyOfLhs(simplifiedObj, next);
		memberExpression.setObject(tmpIdentifier);
		return memberExpression;
	}
	
	@Override
	public ArNode visit(ArUnpackArgument unpackArgument, ArNode next) {
		// Only the wrapped expression is normalized; the unpack node stays in place, and
		// visitArguments never hoists it.
		var simplifiedExpr = unpackArgument.getExpression().accept(this, next);
		unpackArgument.setExpression(simplifiedExpr);
		return unpackArgument;
	}

	/**
	 * Splices the chain ending at nodeWithPossiblePredecessors in front of successor: with P to S
	 * and a lone node A, the result is P to A to S. Each old predecessor's whole successor set is
	 * replaced by the chain head, and a null successor changes nothing.
	 */
	private void connectNodes(ArNode nodeWithPossiblePredecessors, ArNode successor) {
		if (successor == null) {
			return;
		}
		// The tail must have no successors yet, because its existing link would otherwise be lost,
		// so this throws.
		if (!nodeWithPossiblePredecessors.getSuccessors().isEmpty()) {
			throw new IllegalStateException("current successor will be overridden.");
		}
		var first = getFirst(nodeWithPossiblePredecessors);
		var sucOldPredecessors = successor.getPredecessors();
		first.setPredecessors(sucOldPredecessors);
		sucOldPredecessors.forEach(p -> {
			p.setSuccessors(Collections.singleton(first));
		});
		nodeWithPossiblePredecessors.setSuccessors(Collections.singleton(successor));
		successor.setPredecessors(List.of(nodeWithPossiblePredecessors));
	}

	@Override
	public ArNode visit(ArImportIntoState node, ArNode next) {
		// The imported expression is normalized with this node as next, so its temporaries come
		// before it; the node itself is never hoisted.
		node.setBeingImported(node.getBeingImported().accept(this, node));
		return node;
	}

}
