package io.mend.analysis.ar;

import com.google.common.base.Strings;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.Flags;
import io.mend.analysis.ar.nodes.SymtabKind;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArAssignment;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.ar.nodes.cfg.ArMemberExpression;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArNoop;
import io.mend.analysis.ar.nodes.cfg.ArReturn;
import io.mend.analysis.ar.nodes.cfg.ArTest;
import io.mend.analysis.ar.nodes.cfg.impl.ArAssignmentImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArIdentifierImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMemberExpressionImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArMethodInvocationImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArNoopImpl;
import io.mend.analysis.ar.nodes.cfg.impl.ArTestImpl;
import io.mend.analysis.ar.nodes.type.ArBooleanLiteral;
import io.mend.analysis.ar.nodes.type.ArBytesLiteral;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArFloatLiteral;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArLongLiteral;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArNoneLiteral;
import io.mend.analysis.ar.nodes.type.ArStringLiteral;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArBooleanLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArBytesLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArFloatLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArLongLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArMethodImpl;
import io.mend.analysis.ar.nodes.type.impl.ArNoneLiteralImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStringLiteralImpl;
import io.mend.analysis.ar.parser.Cfg;
import io.mend.analysis.ar.parser.Expr;
import io.mend.core.IFqnLanguageMatcher;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/** Methods that do not fit anywhere else. */
@Slf4j
public class ArUtils {

  public static final String CAST_METHOD_PFIX = "cast:";
  
  /**
   * Creates statement-level copies of AR nodes. Subordinate nodes are copied recursively via
   * {@link #mkStatementLevelCopy(ArNode, Function)}. The visitor argument is an overrider: if it
   * yields a non-null node for some (sub)node, that node is used instead of a copy.
   */
  public static final ArVisitor<ArNode, Function<ArNode, ArNode>> COPYING_VISITOR =
      new ArVisitor<ArNode, Function<ArNode, ArNode>>() {

        @Override
        public ArNode visit(ArNode node, Function<ArNode, ArNode> copyOverrider) {
          // node kinds without a dedicated copy routine are not supported
          throw new IllegalArgumentException(
              "Cannot copy node of class " + node.getClass().getSimpleName());
        }
        
        @Override
        public ArNode visit(ArAssignment assignment, Function<ArNode, ArNode> copyOverrider) {
          // Left side is copied before right side; an overrider with side effects sees the nodes
          // in this order.
          ArNode lhs = mkStatementLevelCopy(assignment.getLhs(), copyOverrider);
          ArNode rhs = mkStatementLevelCopy(assignment.getRhs(), copyOverrider);
          return new ArAssignmentImpl(lhs, rhs);
        }

        @Override
        public ArNode visit(ArImport importNode, Function<ArNode, ArNode> copyOverrider) {
          var result = new ArImportImpl(importNode.getName(),
              importNode.getImportedFilepathOrNull());
          
          // The result identifier is optional; mkStatementLevelCopy returns null for null, so the
          // setter is skipped when there is none.
          ArIdentifier identifierForResultOrNull = importNode.getIdentifierForResultOrNull();
          identifierForResultOrNull = 
              (ArIdentifier) mkStatementLevelCopy(identifierForResultOrNull, copyOverrider);
          if (null != identifierForResultOrNull) {
            result.setIdentifierForResult(identifierForResultOrNull);
          }
          
          return result;
        }
        
        @Override
        public ArNode visit(ArMethodInvocation methodInvocation,
            Function<ArNode, ArNode> copyOverrider) {
          // Target, arguments and result identifier are copied separately and then reassembled by
          // mkMethodInvocation, which again turns null arguments into none literals.
          ArNode target = mkStatementLevelCopy(methodInvocation.getTarget(), copyOverrider);
          List<ArNode> arguments = methodInvocation.getArguments().stream()
              .map(arNode -> mkStatementLevelCopy(arNode, copyOverrider))
              .toList();
          ArIdentifier identifierForResultOrNull = methodInvocation.getIdentifierForResultOrNull();
          identifierForResultOrNull = 
              (ArIdentifier) mkStatementLevelCopy(identifierForResultOrNull, copyOverrider);
          var result = mkMethodInvocation(target, arguments, 
              methodInvocation.isConstructorInvocation(), identifierForResultOrNull);
          // Type arguments are shared with the original, not copied through the overrider.
          var typeArgumentsOrNull = methodInvocation.getTypeArgumentsOrNull();
          if (null != typeArgumentsOrNull) {
            result.setTypeArguments(typeArgumentsOrNull);
          }
          return result;
        }
        
        @Override
        public ArNode visit(ArIdentifier identifier, Function<ArNode, ArNode> copyOverrider) {
          var result = new ArIdentifierImpl(identifier.getName());
          if (null != identifier.getSymtabKindOrNull()) {
            result.setSymtabKind(identifier.getSymtabKindOrNull());
          }
          return result;
        }
        
        @Override
        public ArNode visit(ArLiteral<?> literal, Function<ArNode, ArNode> copyOverrider) {
          // The value is cast to the concrete type of each literal kind; a literal whose value
          // type does not match its kind fails here with a ClassCastException.
          var value = (Serializable) literal.getValue();
          if (literal instanceof ArBooleanLiteral) {
            return new ArBooleanLiteralImpl((Boolean) value);
          } else if (literal instanceof ArBytesLiteral) {
            return new ArBytesLiteralImpl((String) value);
          } else if (literal instanceof ArFloatLiteral) {
            return new ArFloatLiteralImpl((Float) value);
          } else if (literal instanceof ArLongLiteral) {
            return new ArLongLiteralImpl((Long) value);
          } else if (literal instanceof ArNoneLiteral) {
            // A none literal carries no value, so nothing is taken over from the original.
            return new ArNoneLiteralImpl();
          } else if (literal instanceof ArStringLiteral) {
            return new ArStringLiteralImpl((String) value);
          }
          throw new IllegalArgumentException(
              "Cannot copy node of class " + literal.getClass().getSimpleName());
        }
        
        @Override
        public ArNode visit(ArMemberExpression memberExpression,
            Function<ArNode, ArNode> copyOverrider) {
          ArNode object = mkStatementLevelCopy(memberExpression.getObject(), copyOverrider);
          // The member name is a string and is shared; only the object node goes through the
          // overrider.
          var member = memberExpression.getMember();
          var result = new ArMemberExpressionImpl(object, member);
          if (null != memberExpression.getSymtabKindOrNull()) {
            result.setSymtabKind(memberExpression.getSymtabKindOrNull());
          }
          return result;
        }
        
        @Override
        public ArNode visit(ArTest arTest, Function<ArNode, ArNode> copyOverrider) {
          // The copied testing node is cast to ArIdentifier, so an overrider must return an
          // identifier for it or the cast fails.
          ArIdentifier ident = (ArIdentifier) mkStatementLevelCopy(arTest.getTestingIdentifier(),
              copyOverrider);
          return new ArTestImpl(ident);
        }
        
        @Override
        public ArNode visit(ArNoop arNoop, Function<ArNode, ArNode> copyOverrider) {
          return new ArNoopImpl();
        }
        
      };
  
  /**
   * Calls {@link #mkMethodInvocation(ArNode, List, boolean, ArIdentifier, String)} with
   * {@code isConstructorInvocation==false} and {@code identForResultOrNull} of {@code null}.
   */
  public static ArMethodInvocationImpl mkMethodInvocation(ArNode target, List<ArNode> arguments) {
    return mkMethodInvocation(target, arguments, false, null);
  }
  
  /**
   * Calls {@link #mkMethodInvocation(ArNode, List, boolean, ArIdentifier, String)} with
   * {@code null} {@code methodNameOrNull}.
   */
  public static ArMethodInvocationImpl mkMethodInvocation(ArNode target, List<ArNode> arguments,
      boolean isConstructorInvocation, ArIdentifier identForResultOrNull) {
    return mkMethodInvocation(target, arguments, isConstructorInvocation, identForResultOrNull, 
        null);
  }
  
  /**
   * Creates an AR method invocation AR node.
   * 
   * @param target May be an AR identifier ({@code foo()}) or an AR member expression
   *     ({@code x.foo()}). In the latter case, its object becomes the invocation's target and its
   *     member the invocation's method name.
   * @param arguments Call arguments; {@code null} entries are replaced by none literals.
   * @param isConstructorInvocation {@code true} if the method represented by this invocation is a
   *     (super) constructor.
   * @param identForResultOrNull Returned value's assignee.
   * @param methodNameOrNull Method name, if {@code target} is not a member expression. Ignored if
   *     {@code target} is a member expression; then, if the member's extended name differs from
   *     the member, it is set as the extended method name.
   */
  public static ArMethodInvocationImpl mkMethodInvocation(ArNode target, List<ArNode> arguments,
      boolean isConstructorInvocation, ArIdentifier identForResultOrNull, 
      String methodNameOrNull) {
    // An empty list is left as is, so an immutable List.of() can pass; any other non-ArrayList is
    // copied because the loop below may call set on it, which fails on immutable lists such as the
    // result of Stream.toList().
    if (!arguments.isEmpty() && !(arguments instanceof ArrayList<ArNode>)) {
      arguments = new ArrayList<>(arguments);
    }
    // Null arguments become none literals in place, so callers may pass null for an absent
    // argument; a caller's ArrayList is modified directly, not copied.
    for (int i = 0; i < arguments.size(); ++i) {
      if (null == arguments.get(i)) {
        arguments.set(i, new ArNoneLiteralImpl()); 
     }
    }
    
    ArNode targetToUse;
    String methodNameOrNullToUse;
    String extendedMethodNameOrNullToUse;
    // For x.foo(), the member expression is taken apart: its object x becomes the target and foo
    // the method name, and any methodNameOrNull passed in is ignored.
    if (target instanceof ArMemberExpression me) {
      targetToUse = me.getObject();
      methodNameOrNullToUse = me.getMember();
      var extendedCandidate = me.getExtendedMemberOrMember();
      // The extended method name is recorded only when it differs from the plain member, so an
      // invocation without a distinct extended name keeps it unset.
      if (!Objects.equals(methodNameOrNullToUse, extendedCandidate)) {
        extendedMethodNameOrNullToUse = extendedCandidate;
      } else {
        extendedMethodNameOrNullToUse = null;
      }
    } else {
      targetToUse = target;
      methodNameOrNullToUse = methodNameOrNull;
      extendedMethodNameOrNullToUse = null;
    }
    
    // The range is always taken from the original target, even when the target is a member
    // expression whose object is used instead.
    var result = new ArMethodInvocationImpl(targetToUse, methodNameOrNullToUse, arguments, 
        isConstructorInvocation, target.getArRange());
    if (null != extendedMethodNameOrNullToUse) {
      result.setExtendedMethodName(extendedMethodNameOrNullToUse);
    }
    if (null != identForResultOrNull) {
      result.setIdentifierForResult(identForResultOrNull);
    }
    return result;
  }
  
  /**
   * Is the variable {@code varName} accessed/defined within class context {@code scope} 
   * able to refer to multiple instances of the class?
   * 
   * @param scope Class context
   * @param varName Variable name within the class context
   * @return {@code true} if {@code scope} is a class and the variable is declared in it as a
   *     non-static variable.
   */
  public static boolean varMightRepresentSeveralInstances(ArType scope, String varName) {
    ArVariableDeclaration declOrNull;
    return
        scope instanceof ArClass && 
        null != (declOrNull = scope.getArVariableDeclarationFromScope(varName)) &&
        !Flags.isStatic(declOrNull.getFlags());
  }

  /**
   * Copies {@code arNodes}, records each original-to-copy mapping in {@code originalToCopyAccu},
   * and links the copies as the originals are linked.
   */
  public static void mkCopy(List<ArNode> arNodes, Map<ArNode, ArNode> originalToCopyAccu) {

    // All nodes are copied first so that every original has a copy in the map before any edge is
    // linked; linking in the same pass would miss copies of nodes later in the list.
    arNodes.forEach(arNode -> originalToCopyAccu.put(arNode, mkStatementLevelCopy(arNode, x -> null)));
    arNodes.forEach(arNode -> {
      ArNode copy = originalToCopyAccu.get(arNode);
      // Predecessors outside the copied set are dropped so that copies never point back into the
      // original graph; a missing predecessor would otherwise add a null link.
      fillInCopies(
          arNode.getPredecessors().stream().filter(originalToCopyAccu::containsKey).toList(), copy::addToPredecessors,
          originalToCopyAccu);
      // Successors are not filtered, so each successor must also be in arNodes or its copy will be
      // null.
      fillInCopies(arNode.getSuccessors(), copy::addToSuccessors, originalToCopyAccu);

      // Successors are visited in sorted order so the resulting edges and their types are added in
      // a repeatable order regardless of the set's iteration order.
      for (ArNode succ : arNode.getSuccessors().stream().sorted().toList()) {
        var copyOfSucc = originalToCopyAccu.get(succ);
        copy.connect(copyOfSucc, arNode.getSuccessorTypes(succ));
      }
    });

  }
  
  /**
   * Passes the copies of {@code originals}, in sorted order, to {@code accu}.
   */
  public static void fillInCopies(
      Collection<ArNode> originals, Consumer<ArNode> accu, Map<ArNode, ArNode> originalToCopy) {
    
    // Sorting makes the order in which copies reach the consumer independent of collection
    // iteration order; an original missing from the map yields null.
    originals.stream().sorted().forEachOrdered(original -> accu.accept(originalToCopy.get(original)));
  }
  
  /**
   * Creates a statement-level copy of {@code original}, or returns {@code null} for {@code null}.
   *
   * @param overrider If function application yields a non-null node, this node is used as the
   *     result, else a default copy is created.
   */
  public static ArNode mkStatementLevelCopy(ArNode original, Function<ArNode, ArNode> overrider) {
    if (null == original) {
      return null;
    }
    
    // The overrider is asked first for every node, including subnodes reached by the visitor, so
    // it can swap in shared nodes at any depth.
    var candidateOrNull = overrider.apply(original);
    if (null != candidateOrNull) {
      return candidateOrNull;
    }
    
    // The visitor either returns a node or throws for unsupported kinds; requireNonNull makes a
    // null result fail here instead of later.
    return Objects.requireNonNull(original.accept(COPYING_VISITOR, overrider));
  }
  
  /**
   * Inserts {@code arStatement} directly after {@code pivot}: the statement is added to
   * {@code arMethod}'s statements, takes over {@code pivot}'s successors (whose predecessor
   * links are updated), and becomes {@code pivot}'s only successor.
   *
   * @param arStatement Statement to insert
   * @param arMethod Containing type
   * @param pivot The insertion node
   */
  public static void insertArStatementAfterPivot(ArNode arStatement, ArType arMethod, ArNode pivot) {

    // The parent is set before adding to the statement list so the statement already belongs to
    // arMethod when it becomes visible there.
    arStatement.setParent(arMethod);
    arMethod.getStatements().add(arStatement);

    // The pivot's successors are taken over before the pivot's successor set is cleared; swapping
    // these steps would lose them.
    arStatement.addToSuccessors(pivot.getSuccessors());
    arStatement.addToPredecessors(pivot);
    pivot.clearSuccessors();
    pivot.addToSuccessors(arStatement);
    // Each old successor now gets the new statement as predecessor instead of the pivot, keeping
    // both link directions consistent.
    arStatement.getSuccessors().forEach(succ -> {
      succ.removeFromPredecessors(pivot);
      succ.addToPredecessors(arStatement);
    });
  }
  
  /**
   * Creates an import assignment AR node. An import assignment is a {@link ArAssignment}
   * with {@code isImportAssignment==true}.
   */
  public static ArNode mkImportAssignment(String lhsIdent, ArNode rhs) {
    // Both arguments are checked for null up front so a missing name or right-hand side fails here
    // rather than in a later analysis pass.
    return mkImportAssignment(new ArIdentifierImpl(Objects.requireNonNull(lhsIdent)), 
        Objects.requireNonNull(rhs));
  }

  /**
   * Creates an import assignment AR node. An import assignment is a {@link ArAssignment}
   * with {@code isImportAssignment==true}.
   */
  public static ArAssignment mkImportAssignment(ArNode lhs, ArNode rhs) {
    return new ArAssignmentImpl(Objects.requireNonNull(lhs), Objects.requireNonNull(rhs), true);
  }
  
  /**
   * Constructs a simple AR assignment from an assignee identifier name and a {@code rhs} expression
   * (that may be null in order to declare an identifier).
   */
  public static ArNode mkAssignment(String lhsIdent, ArNode rhsOrNull) {
    return mkAssignment(new ArIdentifierImpl(Objects.requireNonNull(lhsIdent)), rhsOrNull);
  }
  
  /**
   * @param rhsOrNull Null is replaced by an {@link ArNoneLiteral}.
   */
  public static ArAssignment mkAssignment(ArNode lhs, ArNode rhsOrNull) {
    // A null right-hand side declares the identifier with a none literal, e.g. mkAssignment("x",
    // null) stands for x = None.
    var rhs = null != rhsOrNull ? rhsOrNull :
        new ArNoneLiteralImpl();
    return new ArAssignmentImpl(Objects.requireNonNull(lhs), rhs);
  }
  
  /**
   * Resolves a temporary variable (name), for which a link to the corresponding member-expression
   * must exist, to the enclosing identifier.
   * 
   * @param target Identifier that is (probably) a temporary variable.
   * @return Identifier on which {@code target} can be invoked or {@code null} if the
   *     conditions for successful resolution are not met.
   */
  public static ArIdentifier resolveTemporaryVariableToIdentifierOrNull(ArIdentifier target) {
    // Resolution needs exactly one relevant assignment; with none or several, null is returned.
    var targetIdDefOrNull = target.determineUniqueRelevantAssignmentOrNull();
    if (null != targetIdDefOrNull && targetIdDefOrNull.getRhs() instanceof ArMemberExpression me) {
      ArNode instanceThatTheMethodIsCalledOn = me.getObject();
      // Only a plain identifier as object counts; for a.b.c the object a.b is a member expression
      // and yields null.
      if (instanceThatTheMethodIsCalledOn instanceof ArIdentifier identifier) {
        return identifier;
      }
    }
    return null;
  }
  
  /**
   * Appends the resolved name of {@code ident} to {@code prefix}, following temporary variables
   * recursively.
   * 
   * @return true if the whole call is resolved, false if we bail out early (the variable could 
   *     not be found in the AR)
   */
  public static boolean resolveToRealFQNNameOrNull(ArIdentifier ident, StringBuilder prefix, 
      IFqnLanguageMatcher languageFqnMatcher) { 
    // A name that already contains a dot or slash is taken as a full name, but only when nothing
    // has been collected yet; it is normalized by the language matcher and resolution ends.
    if ((ident.getName().contains(".") || ident.getName().contains("/")) && prefix.isEmpty()) {
      prefix.append(languageFqnMatcher.normalizeToProtocolFqn(ident.getName()));
      return true;
    }

    var assignmentOrNull = ident.determineUniqueRelevantAssignmentOrNull();
    // Without a unique assignment the identifier cannot be followed, which the caller sees as
    // false.
    if (null == assignmentOrNull) return false;

    String identName = null;
    if (assignmentOrNull.getRhs() instanceof ArMemberExpression me) {
      // Only temporary variables are followed recursively; other objects keep the whole member
      // expression text.
      if (me.getObject() instanceof ArIdentifier objectAsident
          && ArType.isTempVarName(objectAsident.getName())) {
        // still a temp var - recursively resolve the var
        boolean resolved = resolveToRealFQNNameOrNull(objectAsident, prefix, languageFqnMatcher);
        if (resolved) {
          // When the inner part resolved, its name is already in the prefix, so only the member is
          // appended, e.g. prefix "a.b" plus member "c" gives "a.b.c".
          identName = me.getMember();
        } else {
          // When the inner part did not resolve, the full member expression text is appended
          // instead so the information is not lost.
          identName = me.toString();
        }
      } else {
        identName = me.toString();
      }
    } else if (assignmentOrNull.getRhs() instanceof ArIdentifier identifier) {
      identName = identifier.getName();
    }

    if (null != identName) {
      // A dot separates components but is never put in front of the first one.
      if (!prefix.isEmpty()) prefix.append('.');
      prefix.append(identName);
    }
    
    // True is returned even when the right-hand side is neither a member expression nor an
    // identifier and nothing was appended.
    return true;
  }

  /**
   * If {@code potentialIn} is a {@link String} or an {@link ArIdentifier}, its name is returned;
   * for an {@link ArLiteral}, its non-null value's string form. Else, {@code null} is returned.
   */
  public static String getNameOrNull(Object potentialIn) {
    // Checks run identifier first, then literal, then string; any other input, and a literal
    // holding null, give null.
    var variableName = (String) null;
    if (potentialIn instanceof ArIdentifier ident) {
        variableName = ident.getName();
    } else if (potentialIn instanceof ArLiteral<?> lit) {
      if (null != lit.getValue()) {
        variableName = lit.getValue().toString();
      }
    } else if (potentialIn instanceof String str) {
      variableName = str;
    }
    return variableName;
  }
  
  /**
   * Extracts the property name from a special property method name.
   */
  public static String getPropertyNameOrNull(String methodName) {
    return getPropertyNameOrNull(methodName, null);
  }

  /**
   * Extracts the property name from a special property method name. Has an additional ending
   * parameter, this at times decides if the property is part of an invocation that writes to the
   * property or reads from it.
   *
   * @param endsWithOrNull Decides if only write or only read property names should be extracted. If null the property name is extracted regardless
   */

  public static String getPropertyNameOrNull(String methodName, String endsWithOrNull) {
    // Names without the "$property$" prefix are never property methods.
    if (!methodName.startsWith("$property$")) {
      return null;
    }

    // The suffix test lets callers keep only getters or only setters, e.g. "$get".
    if (endsWithOrNull != null && !methodName.endsWith(endsWithOrNull)) {
      return null;
    }

    // The search for the closing dollar starts after the prefix, so the name is the text between
    // the prefix and the next dollar; with no such dollar, null is returned.
    int dollarIdx = methodName.indexOf('$', ArType.PROPERTY_STRING_PFIX_LEN);
    return -1 == dollarIdx ? null : methodName.substring(ArType.PROPERTY_STRING_PFIX_LEN, dollarIdx);
  }
  
  /**
   * Determines a lower-case method name for {@code stmt}, which is a method invocation or an
   * assignment of one, or {@code null}, if none can be determined.
   */
  public static String mkMethodNameLowerCaseOrNull(ArNode stmt) {
    ArMethodInvocation mi = null;
    if (stmt instanceof ArMethodInvocation actualMI) {
      mi = actualMI;
    } else if (stmt instanceof ArAssignment assignment && 
        assignment.getRhs() instanceof ArMethodInvocation assignedMI) {
      mi = assignedMI;
    }
    // Only plain invocations and assignments of one are handled; other statements give null.
    if (null == mi) return null;
    
    // follow the target identifier's assignments until a class-scoped identifier or a
    // member expression is found
    ArNode target = mi.getTarget();
    // A target that is not an identifier, such as a member expression, gives no name.
    if (!(target instanceof ArIdentifier targetIdent)) {
      return null;
    }
    ArIdentifier ident = targetIdent;
    // The loop follows chains of identifier-to-identifier assignments; it ends at a class-scoped
    // identifier, a member expression, or any other right-hand side.
    while (true) {
      var scope = ident.getScopeOrNull();
      // An identifier scoped in a class is taken as the name itself and lower-cased.
      if (scope instanceof ArClass) {
        return ident.getName().toLowerCase();
      }
      ArAssignment assignmentToTargetIdent = ident.determineUniqueRelevantAssignmentOrNull();
      // Without a unique relevant assignment the chain cannot be followed and null is returned.
      if (null == assignmentToTargetIdent) return null;
      ArNode rhs = assignmentToTargetIdent.getRhs();
      if (rhs instanceof ArMemberExpression memberExpr) {
        return memberExpr.getMember().toLowerCase();
      } else if (rhs instanceof ArIdentifier nxtIdent) {
        ident = nxtIdent;
      } else {
        return null;
      }
    }
  }
  
  public static boolean isInstanceMethod(ArType target) {
    if (target instanceof ArMethod m) {
      return m.isInstanceMethod();
    } else return false;
  }
  
  public static boolean hasBeenAssignedFromImportOfUnknownFile(ArType scope, String lhsName) {
    return mkAssignedImports(scope, lhsName).anyMatch(ArUtils::isImportOfUnknownFile);
  }

  public static boolean isImportOfUnknownFile(ArImport importNode) {
    // An import with a null or empty file path counts as an import of an unknown file.
    return Strings.isNullOrEmpty(importNode.getImportedFilepathOrNull());
  }

  /**
   * If {@code perhapsRhs} is the right-hand side of an assignment to an identifier with a declared
   * type, returns the imports in the assignment's file that are assigned to the last component of
   * the first type FQN, which is also added to {@code identNameAccuOrNull}.
   */
  public static List<ArImport> mkAssignedImportNodes(
      ArNode perhapsRhs, Collection<String> identNameAccuOrNull) {
    // Only a node that is exactly the right-hand side of an assignment to an identifier in some
    // file qualifies; all other cases give an empty list.
    if (!(perhapsRhs.getParent() instanceof ArAssignment assignment)
        || perhapsRhs != assignment.getRhs()
        || !(assignment.getLhs() instanceof ArIdentifier lhsIdent)
        || null == assignment.getArFileOrNull()) {
      return List.of();
    }

    var identTypeScopeOrNull = lhsIdent.getScopeOrNull();
    if (null == identTypeScopeOrNull) {
      return List.of();
    }
    var declOrNull = identTypeScopeOrNull.getArVariableDeclarationFromScope(lhsIdent.getName());
    if (null == declOrNull) {
      return List.of();
    }

    var typeFqnsOrNull = declOrNull.getTypeFqnsOrNull();
    if (null == typeFqnsOrNull) {
      return List.of();
    }
    for (String typeFqn : typeFqnsOrNull) {
      // The last component after the final dot is used, e.g. "a.b.Foo" gives "Foo"; a name without
      // a dot is kept whole.
      var lastComponent = typeFqn.substring(1 + typeFqn.lastIndexOf('.'));
      if (null != identNameAccuOrNull) {
        identNameAccuOrNull.add(lastComponent);
      }
      // The return inside the loop means only the first type FQN is considered, and only its
      // component is added to the accumulator.
      return ArUtils.mkAssignedImports(assignment.getArFileOrNull(), lastComponent).toList();
    }
    return List.of();
  }

  public static Stream<ArImport> mkAssignedImports(ArType scopeOrNull, String lhsName) {
    if (null == scopeOrNull) {
      return Stream.of();
    }

    return scopeOrNull.getStatements().stream()
        .flatMap(stmt -> {
          if (stmt instanceof ArAssignment a) {
            var lhsNode = a.getLhs();
            // Only assignments whose left side is an identifier named lhsName are considered.
            if (lhsNode instanceof ArIdentifier ident && lhsName.equals(ident.getName())) {
              var rhsNode = a.getRhs();
              if (rhsNode instanceof ArImport imprt) {
                return Stream.of(imprt);
              }

              var memberRhsNode = a.getRhs();
              // Covers x = m.x, where m was assigned an import; the member must have the same name
              // as the assigned identifier.
              if (memberRhsNode instanceof ArMemberExpression me && lhsName.equals(me.getMember())) {
                // The object is cast to ArIdentifier; a member expression with another kind of
                // object fails here.
                var meObject = (ArIdentifier) me.getObject();
                var a1OrNull = meObject.determineUniqueRelevantAssignmentOrNull();
                if (null != a1OrNull) {
                  var objectRhsNode = a1OrNull.getRhs();
                  if (objectRhsNode instanceof ArImport assignedImport) {
                    return Stream.of(assignedImport);
                  }
                }
              }
            }
          }
          return Stream.of();
        });
  }

  /**
   * Is {@code outer} a strictly enclosing type of {@code inner}?
   */
  public static boolean hasStrictlyEnclosingType(ArType inner, ArType outer) {
    // The walk starts at the containing type, so a type is never its own strictly enclosing type.
    inner = inner.getContainingType();
    while (null != inner) {
      if (outer.equals(inner)) return true;
      inner = inner.getContainingType();
    }
    return false;
  }

  public static ArIdentifier mkIdentifierBeingAssignedToOrNull(ArNode arNode) {
    // An assignment to an identifier takes precedence over an invocation's result identifier.
    if (arNode instanceof ArAssignment assignment && assignment.getLhs() instanceof ArIdentifier ident) {
      return ident;
    }
    if (arNode instanceof ArInvocation invocation && 
        null != invocation.getIdentifierForResultOrNull()) {
      return invocation.getIdentifierForResultOrNull();
    }
    return null;
  }

  /**
   * @return Start line of {@code stmt}'s range, or -1 if unknown.
   */
  public static int mkStartLineNoOrMinus1(ArType stmt) {
    var arRangeOrNull = stmt.getArRange();
    if (null == arRangeOrNull) {
      return -1;
    }
    var startPosOrNull = arRangeOrNull.getStart();
    if (null == startPosOrNull) {
      return -1;
    }
    return startPosOrNull.getLine();
  }
  
  /**
   * @return The start line of {@code stmt}, or -1, if unknown. An exit node without a position
   *     uses the end position of its containing type. While no position is known and the node has
   *     exactly one successor, the successor's start position is used.
   */
  public static int mkStartLineNoOrMinus1(ArNode stmt) {
    ArPosition posOrNull = stmt.getStartPosition();
    // An exit node without its own position falls back to the end of its containing type.
    if (null == posOrNull && stmt instanceof ArExitNode) {
      posOrNull = stmt.getContainingType().getEndPosition();
    }
    // The loop only follows single successors; on a branch or at a node without successors it
    // stops and gives -1 if still unknown.
    while (null == posOrNull && 1 == stmt.getSuccessors().size()) {
      stmt = stmt.getSuccessors().iterator().next();
      posOrNull = stmt.getStartPosition();
    }
    if (null == posOrNull) {
      return -1;
    }
    return posOrNull.getLine();
  }
  
  public static boolean mightHaveSideEffects(ArNode arOrNull) {
    if (null == arOrNull) {
      return false;
    } else if (arOrNull instanceof ArBooleanLiteral) {
      return false;
    } else if (arOrNull instanceof ArLiteral<?>) {
      return false;
    } else if (arOrNull instanceof ArIdentifier) {
      return false; // a read from a mutable variable
    } else {
      return true;
    }
  }
  
  /**
   * Calls {@link #mkIdentifier(String, ArRange, SymtabKind)} with a {@code null} range.
   */
  public static ArIdentifier mkIdentifier(String name, SymtabKind kindOrNull) {
    return mkIdentifier(name, null, kindOrNull);
  }
  
  /**
   * Removes noops and unreachable nodes from {@code arType}'s CFG and rebuilds its statement list
   * from the forward-reachable nodes.
   */
  public static void cleanOutDummyNodesAndPolishStatementList(ArType arType) {
    // The CFG is built from the entry node with the exit node as its only live exit, so the
    // cleanup can keep nodes on paths to the exit.
    Cfg cfg = Cfg.mkNotFallingThrough(arType.getEntryNode());
    cfg.getLiveExits().add(arType.getExitNode());
    cfg.cleanOutNoopsAndUnreachableNodes();
    // The statement list is cleared and refilled from forward-reachable nodes, so statements no
    // longer reachable from the entry are dropped from it.
    arType.getStatements().clear();
    cfg.fillInFwdReachableNodes(arType.getStatements());
  }
  
  /**
   * @param rangeOrNull Nullable.
   */
  public static ArIdentifier mkIdentifier(String name, ArRange rangeOrNull, 
      SymtabKind kindOrNull) {
    var result = new ArIdentifierImpl(name, rangeOrNull);
    if (null != kindOrNull) {
      result.setSymtabKind(kindOrNull);
    }
    return result;
  }
  
    /**
     * Logs the CFG for a {@link ArType}
     */
    public static void printCfgForArNode(ArType arType) {
      Cfg cfg = Cfg.mkNotFallingThrough(arType.getEntryNode());
      cfg.getLiveExits().add(arType.getExitNode());
      log.info("CFG for ArType " + arType + ":");
      var allNodes = new ArrayList<ArNode>();
      cfg.fillInFwdReachableNodes(allNodes);
      for (var n: allNodes) {
        log.info("  " + n + " ->");
        for (var succ: n.getSuccessors()) {
          log.info("    " + succ);
        }
      }
      log.info("DONE");
    }

    
    /**
     * Copies the forward-reachable nodes of {@code cfg} and returns a CFG over the copies,
     * recording each original-to-copy mapping in {@code originalToCopyAccu}.
     */
    public static Cfg mkCopy(Cfg cfg, Map<ArNode, ArNode> originalToCopyAccu) {
      // Only nodes reachable forward from the entry are copied; live exits outside that set would
      // map to null.
      var arNodes = new ArrayList<ArNode>();
      cfg.fillInFwdReachableNodes(arNodes);
    
      mkCopy(arNodes, originalToCopyAccu);
      
      var copyOfEntryNode = new LinkedList<ArNode>();
      // fillInCopies is used for the single entry so the lookup goes through the same map; the
      // list then holds exactly one copy.
      fillInCopies(Set.of(cfg.getEntry()), copyOfEntryNode::add, originalToCopyAccu);
      var result = Cfg.mkNotFallingThrough(copyOfEntryNode.get(0));
      
      fillInCopies(cfg.getLiveExits(), result.getLiveExits()::add, originalToCopyAccu);
    
      return result;
    }

  /**
   * Creates a statement-level copy of {@code original} without overrides.
   */
  public static ArNode mkStatementLevelCopy(ArNode original) {
    // Unlike the overload with an overrider, this one does not accept null and does not wrap the
    // result in requireNonNull.
    return original.accept(COPYING_VISITOR, 
        (Function<ArNode, ArNode>) orig -> null);
  }

  /**
   * Inserts a CFG before a specified node.
   * <p>This implies that every occurrence of the node-successor relation ({@code n1 ->
   * nonLocalTransitionArNode}) is re-implemented as {@code {n1, n2, ..., nk} ->
   * cfg.entryNode; cfg.exitNode -> nonLocalTransitionArNode}.
   */
  public static void insertCfgBeforeArNode(Cfg cfg, ArNode nonLocalTransitionArNode) {
    // Predecessors are copied into a new set before clearing, since clearing would otherwise empty
    // the collection being iterated.
    var predecessors = new HashSet<>(nonLocalTransitionArNode.getPredecessors());
    nonLocalTransitionArNode.clearPredecessors();
    predecessors.forEach(pred -> {
          pred.removeFromSuccessors(nonLocalTransitionArNode);
          pred.connect(cfg.getEntry());
        });
    // Every live exit of the inserted CFG is connected to the node, so the node's only
    // predecessors are now those exits.
    cfg.getLiveExits().forEach(exit -> exit.connect(nonLocalTransitionArNode));
  }
  
  /**
   * Can {@code arNode} throw an exception?
   * <ol>
   *   <li>Entry and exit nodes, literals, member expressions, identifiers, types, tests, joins,
   *   annotations and noops cannot.
   *   <li>Assignments and returns can if their expression can.
   *   <li>Calls to prefix-, infix- and postfix-operators can only if any of their arguments can.
   *   <li>Everything else can.
   * </ol>
   */
  public static boolean canThrowException(ArNode arNode) {
    if 
      (arNode instanceof ArEntryNode 
        || arNode instanceof ArExitNode
        || arNode instanceof ArLiteral<?>
        || arNode instanceof ArMemberExpression
        || arNode instanceof ArIdentifier
        || arNode instanceof ArType
        || arNode instanceof ArTest
        || arNode instanceof ArJoin
        || arNode instanceof ArAnnotation
        || arNode instanceof ArNoop
      ) {
      return false;
    } else if (arNode instanceof ArAssignment assignment) {
      // An assignment can throw only if its right-hand side can; the left side is never checked.
      return canThrowException(assignment.getRhs());
    } else if (arNode instanceof ArReturn ret) {
      return canThrowException(ret.getExpression());
    } else if (arNode instanceof ArMethodInvocation mi && mi.getTarget() instanceof ArIdentifier ident && 
        (ident.getName().startsWith("prefix:") ||
        ident.getName().startsWith("infix:")   ||
        ident.getName().startsWith("postfix:"))) {
      // Built-in operator calls, recognized by their prefix, throw only if an argument can; calls
      // to other methods always count as throwing.
      return mi.getArguments().stream().anyMatch(ArUtils::canThrowException);
    } else {
      return true;
    }
  }
  
  /**
   * Does {@code arType}'s entry node have the exit node as its only successor?
   */
  public static boolean hasTrivialCfg(ArType arType) {
    ArEntryNode entryNode = arType.getEntryNode();
    ArExitNode exitNode = arType.getExitNode();
    return 
        entryNode.getSuccessors().size() == 1 && entryNode.getSuccessors().contains(exitNode);
  }
  
  /**
   * Creates a new member-expression AR node with a range set to the base's range. 
   * 
   * @param base Object and prefix of the resulting {@link ArMemberExpression}.
   * @param member Suffix of the resulting {@code ArMemberExpression}.
   */
  public static ArMemberExpression mkMemberExpression(ArNode base, String member, 
      SymtabKind kindOrNull) {
    var result = new ArMemberExpressionImpl(Objects.requireNonNull(base), 
        Objects.requireNonNull(member), base.getArRange());
    if (null != kindOrNull) {
      result.setSymtabKind(kindOrNull);
    }
    return result;
  }
  
  /**
   * @param arRange Arbitrary range, for example, the range of a subordinate AR node within 
   *      {@code base}.
   */
  public static ArMemberExpression mkMemberExpression(ArNode base, String member, ArRange arRange, 
      SymtabKind kindOrNull) {
    var result = new ArMemberExpressionImpl(Objects.requireNonNull(base), 
        Objects.requireNonNull(member), arRange);
    if (null != kindOrNull) {
      result.setSymtabKind(kindOrNull);
    }
    return result;
  }
  
  
  /**
   * Replaces a node {@code toBeReplaced} within its neighbours' successor and predecessor collections
   * by replacement CFG {@code replacement}: predecessors are linked to the replacement's entry,
   * the replacement's live exits are linked to the successors.
   */
  public static void replaceInNeighbours(ArNode toBeReplaced, Cfg replacement) {
    // Predecessors and successors are relinked, but the replaced node's own link sets are left
    // unchanged.
    var predecessorsOfReplacement = toBeReplaced.getPredecessors();
    predecessorsOfReplacement
        .forEach(predecessorOfReplacement -> {
          predecessorOfReplacement.removeFromSuccessors(toBeReplaced);
          predecessorOfReplacement.addToSuccessors(replacement.getEntry());

          replacement.getEntry().addToPredecessors(predecessorOfReplacement);
        });
    
    var successorsOfReplacement = toBeReplaced.getSuccessors();
    successorsOfReplacement
        .forEach(successorOfReplacement -> {
      successorOfReplacement.removeFromPredecessors(toBeReplaced);
      // Each successor gets all live exits as predecessors, and each live exit gets the successor,
      // so an exitless replacement cuts the successors off.
      successorOfReplacement.addToPredecessors(replacement.getLiveExits());

      replacement.getLiveExits().forEach(exit -> exit.addToSuccessors(successorOfReplacement));
    });
  }

  /**
   * Do the body and all catch blocks exit abnormally, i.e. have no expression result and no live
   * exits?
   */
  public static boolean allSemanticsExitAbnormally(Expr bodyXpr, Collection<Cfg> catchBlockCfgs) {
    // A body with an expression result still yields a value, so it does not count as exiting
    // abnormally.
    if (bodyXpr.arOrNull() != null) return false;
    if (!bodyXpr.cfg().getLiveExits().isEmpty()) return false;
    // With no catch blocks, the result depends only on the body.
    return catchBlockCfgs.stream().allMatch(cfg -> cfg.getLiveExits().isEmpty());
  }
  
  /**
   * @return {@code null} if the input is null or shorter than two characters, else the operator's
   *      non-assignment variant, like {@code +} for {@code +=}.
   */
  public static String mkNonAssignmentOperatorVariantOrNull(String complexAssignmentOperatorOrNull) {
    // Strings shorter than two characters have no assignment form to strip.
    if (null == complexAssignmentOperatorOrNull || complexAssignmentOperatorOrNull.length() < 2) {
      return null;
    }
    // Only the last character is removed, e.g. "+=" gives "+" and ">>=" gives ">>".
    return complexAssignmentOperatorOrNull.substring(0, complexAssignmentOperatorOrNull.length() - 1);
  }


  public static ArNode mkConstructorCall(String classFqn, List<ArNode> argumentArList,
      String resultVarNameOrNull) {

    // The constructor call is built as classFqn.new(...) with the constructor flag set; a result
    // identifier is created only when a variable name is given.
    return mkMethodInvocation(
        mkMemberExpression(mkIdentifier(classFqn, SymtabKind.TYPE), "new", SymtabKind.METHOD),
        argumentArList, true, resultVarNameOrNull == null ? null : 
        mkIdentifier(resultVarNameOrNull, SymtabKind.FIELD_OR_VAR));
  }
  
  /**
   * Is {@code n} an invocation of the language's super keyword?
   */
  public static boolean isSuperInvocation(ArNode n) {
    String superKeyword = n.getLanguage().getSuperKeywordOrNull();
    // Languages without a super keyword never have super invocations.
    return superKeyword == null ? false : isInvocation(superKeyword, n);
  }

  /**
   * Is {@code n} a method invocation whose target is an identifier named {@code methodName}?
   */
  public static boolean isInvocation(String methodName, ArNode n) {
    if (n instanceof ArMethodInvocation invocation) { 
      var target = invocation.getTarget();
      if (target instanceof ArIdentifier identifier) {
        return methodName.equals(identifier.getName());
      }
      return false;
    }
    return false;
  }

  public static String mkClassFqnOrNull(ArType arType) {
    if (arType instanceof ArExternalType externalType) {
      return externalType.getName();
    }
    if (arType instanceof ArClass arClass) {
      String fqnOrNullOrEmpty = arClass.getTypeFqnOrNullOrEmpty();
      // An empty FQN is treated like a missing one and turned into null.
      return null == fqnOrNullOrEmpty ? null : fqnOrNullOrEmpty.isEmpty() ? null : fqnOrNullOrEmpty;
    } else return null;
  }
  
  /**
   * Gets type-{@code FQN} of {@link ArExternalType}, {@link ArClass}, {@link ArFile}, 
   * or {@link ArMethod}.
   *
   * @param arType {@code null} is valid input
   */
  public static String mkTypeFqnOrNull(ArType arType) {
    String fqnOrNullOrEmpty;
    if (arType instanceof ArExternalType externalType) {
      return externalType.getName();
    } else if (arType instanceof ArClass || arType instanceof ArFile || 
        arType instanceof ArMethod) {
      fqnOrNullOrEmpty = arType.getTypeFqnOrNullOrEmpty();
    } else return null;
    return null == fqnOrNullOrEmpty ? null : fqnOrNullOrEmpty.isEmpty() ? null : fqnOrNullOrEmpty;
  }

  
  /**
   * Returns the non-empty type {@code FQN} of the innermost {@link ArClass} that is
   * {@code contextArType} or encloses it.
   *
   * @param contextArType {@code null} is valid input
   * @return Null if not applicable.
   */
  public static String mkContextTypeFqnOrNull(ArType contextArType) {
    // The walk goes outward through containing types and skips classes whose FQN is null or empty.
    for (ArType cur = contextArType; null != cur; cur = cur.getContainingType()) {
      if (cur instanceof ArClass arClass) {
        String fqn = arClass.getTypeFqnOrNullOrEmpty();
        if (null != fqn && !fqn.isEmpty()) {
          return fqn;
        }
      }
    }
    return null;
  }
  
  /**
   * Do both identifiers have the same name and the same scope?
   */
  public static boolean areIdentifiersWithSameMemoryLocation(ArIdentifier identifier1, ArIdentifier identifier2) {
    // Identifiers match when both names are equal and both scopes are equal, including both being
    // null.
    return identifier1.getName().equals(identifier2.getName()) &&
        Objects.equals(identifier1.getScopeOrNull(), identifier2.getScopeOrNull());
  }
  
  /**
   * Is the extension-method flag set on {@code target}?
   */
  public static boolean isExtensionMethod(ArType target) {
    // Only the extension-method bit of the flags is tested.
    return 0 != (target.getFlags() & Flags.EXTENSION_METHOD);
  }

  public enum ArOperator {

    /**
     * Names are not unique: ADD and PLUS both use "plus", INC and FINC "plusplus", and VOID and
     * DELPROP "void"; the prefix or postfix part keeps most apart.
     */
    GT("gt", ArOperatorType.INFIX), GE("gte", ArOperatorType.INFIX), LT("lt",
        ArOperatorType.INFIX), LE("lte",
        ArOperatorType.INFIX), EQ("eq", ArOperatorType.INFIX), NEQ("noteq",
            ArOperatorType.INFIX), ADD("plus", ArOperatorType.INFIX), SUB("minus",
                ArOperatorType.INFIX), MUL("times", ArOperatorType.INFIX), MATMUL("matmul",
                    ArOperatorType.INFIX), DIV("div", ArOperatorType.INFIX), FDIV("flordiv",
                        ArOperatorType.INFIX), MOD("mod", ArOperatorType.INFIX), AND("logand",
                            ArOperatorType.INFIX), OR("logor",
                                ArOperatorType.INFIX), BITAND("bitand",
                                    ArOperatorType.INFIX), BITOR("bitor", ArOperatorType.INFIX),
    BITXOR("bitxor", ArOperatorType.INFIX), BITNOT("bitnot", ArOperatorType.PREFIX), SHR("shr",
        ArOperatorType.INFIX), SHL("shl", ArOperatorType.INFIX), USHR("unsignedshr",
            ArOperatorType.INFIX), POW("power", ArOperatorType.INFIX), IN("in",
                ArOperatorType.INFIX), NIN("notin", ArOperatorType.INFIX), IS("is",
                    ArOperatorType.INFIX), NIS("isnot", ArOperatorType.INFIX), AS("as",
                        ArOperatorType.INFIX), ASSIGN("assign", ArOperatorType.INFIX), INSTANCEOF(
            "instanceof", ArOperatorType.INFIX), COALESCING("coalescing",
                ArOperatorType.INFIX), NULLCOALESCING("nullcoalescing", ArOperatorType.INFIX),

    FINC("plusplus", ArOperatorType.PREFIX), FDEC("minusminus", ArOperatorType.PREFIX), NOT("not",
        ArOperatorType.PREFIX), PLUS("plus", ArOperatorType.PREFIX), MINUS("minus",
            ArOperatorType.PREFIX), INC("plusplus", ArOperatorType.POSTFIX), DEC("minusminus",
                ArOperatorType.POSTFIX), NONNULL("nonNull", ArOperatorType.POSTFIX),

    /**
     * VOID and DELPROP produce the same operator string, so the lookup map keeps only the one
     * declared later.
     */
    TYPEOF("typeof", ArOperatorType.PREFIX), AWAIT("await", ArOperatorType.PREFIX), VOID("void",
        ArOperatorType.PREFIX), DELPROP("void", ArOperatorType.PREFIX),

    BACK_INDEX("indexfromend", ArOperatorType.PREFIX), DEREF("derref",
        ArOperatorType.PREFIX), ADDR("addressOf",
            ArOperatorType.PREFIX), EXTENSION("__extension__", ArOperatorType.PREFIX),
    
    UNKNOWN("unknown", ArOperatorType.INFIX);

    // prepended to the operator name to form the operator string
    public enum ArOperatorType {
   
      INFIX ("infix:"),
      POSTFIX ("postfix:"),
      PREFIX ("prefix:");
     
      private final String name;

      private ArOperatorType(String name) {
        this.name = name;
      }
    
      @Override
      public String toString() {
        return name;
      }
     
    }

    private final String op;
    private final String operatorString;
   
    /**
     * Keys are full operator strings such as "infix:plus", not bare names.
     */
    private static final Map<String, ArOperator> operatorStringToOperator = new HashMap<>();

    static {
     // Entries are put in declaration order, so with equal strings the later constant wins.
     for (ArOperator op : values()) {
       operatorStringToOperator.put(op.toString(), op);
     }
   }

    public static ArOperator toOperator(String name) {
      // Unknown strings map to UNKNOWN, never to null.
      return operatorStringToOperator.getOrDefault(name, UNKNOWN);
    }
   
    public static boolean isOperator(String name) {
      return name != null && operatorStringToOperator.containsKey(name);
    }
   
    private ArOperator(String op, ArOperatorType operatorType) {
      this.op = op;
      // The type's prefix is put before the name, e.g. INFIX and "plus" give "infix:plus".
      this.operatorString = operatorType.toString() + op;
    }

    @Override
    public String toString() {
      return this.operatorString;
    }
  }
  
  /**
   * Adds to {@code cfg} one branch per alternative, each assigning that alternative to
   * {@code lhsIdentName}, joined in a common end node.
   */
  public static void addCodeForNondeterministicAssignment(String lhsIdentName, List<ArNode> alternatives,
      Consumer<ArNode> positionSetter, Cfg cfg) {

    // Start and end noops give each alternative its own branch; only the start node is added to
    // the cfg directly, the branches and end are reached through links.
    var arStart = new ArNoopImpl();
    cfg.add(arStart);
    var arEnd = new ArNoopImpl();

    for (var rhs: alternatives) {
      ArNode arStmt = ArUtils.mkAssignment(lhsIdentName, rhs);
      positionSetter.accept(arStmt);
      arStart.connect(arStmt);
      arStmt.connect(arEnd);
    }

      // The end noop replaces the cfg's exits, so code added later follows all branches; with no
      // alternatives, start and end are not connected.
      cfg.replaceExitsBy(arEnd);
  }
  
  /** 
   * Maps each prefix, in the given order, to a pattern matching the prefix followed by a number
   * and an arbitrary rest.
   */
  public static Map<String, Pattern> mkIdInTempOrAnonymousNamePatternMap(String... prefixes) {
    var result = new LinkedHashMap<String, Pattern>();
    for (var prefix: prefixes) {
      // first capture group captures the whole prefix
      result.put(prefix, Pattern
          .compile("^(" + Pattern.compile(prefix) + ")([0-9]+)(.*)$"));
    }
    return result;
  }

  /**
   * Does {@code idName} start with one of the prefixes in {@link ArType#ID_REPLACEMENT_PATTERNS}?
   */
  public static boolean isCountingTmpVarOrMethodToBeNormalizedInTrace(String idName) {
    for (var pattern: ArType.ID_REPLACEMENT_PATTERNS.keySet()) {
      // This is a plain start test on the keys, so "tmp" also matches "tmpx" even without a number
      // after it.
      if (idName.startsWith(pattern)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return The matcher of the first pattern in {@link ArType#ID_REPLACEMENT_PATTERNS} that
   *     matches {@code idName} completely, or null if none does.
   */
  public static Matcher getMatchResultForIdInTempOrAnonymousNamePatternOrNullForNonMatch(
      String idName) {
    for (Pattern pattern: ArType.ID_REPLACEMENT_PATTERNS.values()) {
      var matcher = pattern.matcher(idName);
      // matches() requires the whole name to fit; the first fitting pattern in map order is
      // returned.
      if (matcher.matches()) {
        return matcher;
      }
    }
    return null;
  }

  public static ArAssignment getLastAssignmentOrFieldNameForPropertiesFromConstructorsOrNull(
      String fieldName, ArClass arClass, Language language) {
    // first, search in instance init helper methods, then in constructors
    var arInitMethods = new ArrayList<ArMethod>();
    // Init helper methods are sorted by id so the search order is repeatable; they come before the
    // constructors.
    var instanceInitMethods = arClass.getDirectlyContainedArTypes().stream()
        .filter(
            (method) -> method instanceof ArMethodImpl arMethod && Flags.isNonConstructorInstanceInitHelperMethod(arMethod.getFlags()))
        .map(ArMethodImpl.class::cast).sorted(Comparator.comparing(o -> o.getId())).toList();
    arInitMethods.addAll(instanceInitMethods);
    arInitMethods
        .addAll(arClass.getConstructors().stream().sorted(Comparator.comparing(o -> o.getId())).toList());
    for (var arInitMethod: arInitMethods) {
      // Each method is searched backwards from its exit; the first method with an assignment wins,
      // and property names are ignored here.
      var assignment = getLastAssignmentOrFieldNameForProperties(fieldName,
          List.of(arInitMethod.getExitNode()), false, language);
      if (assignment.first != null) {
        return assignment.first;
      }
    }
    return null;
  }

  private static final Pair<ArAssignment, String> NO_ASSIGNMENT_NOR_FIELD = Pair.of(null, null);

  /**
   * Walks backwards from {@code startNodes} while there is exactly one node, looking for the last
   * assignment to {@code identName} (as identifier or member). If a method invocation whose result
   * is assigned to {@code identName} is found first and {@code checkForFields} is set, a temporary
   * variable fed by a property getter on the language's this-keyword yields the property name.
   * 
   * @return The assignment or the property name, or a pair of nulls if neither is found
   */
  public static Pair<ArAssignment, String> getLastAssignmentOrFieldNameForProperties(
      String identName, Collection<ArNode> startNodes, boolean checkForFields,
      Language language) {
    boolean isTmpVar = ArType.isTempVarName(identName);

    // Node ids already visited are kept so a single-predecessor cycle ends the walk instead of
    // looping.
    var seen = new HashSet<Integer>();
    String thisKeywordOrNull = language.getThisKeywordOrNull();

    Collection<ArNode> arNodes = startNodes;
    // The walk stops at a node with several or no predecessors, since the last assignment is then
    // not unique.
    while (arNodes.size() == 1) {
      var stmt = arNodes.iterator().next();
      if (stmt instanceof ArMethodInvocation mi && (null != mi.getIdentifierForResultOrNull()
          && identName.equals(mi.getIdentifierForResultOrNull().getName()))) {
        // Only a temporary variable assigned from a method called on the this-keyword can stand
        // for a property; any other invocation result ends the search without a match.
        if (!checkForFields || !isTmpVar || !(mi.getTarget() instanceof ArIdentifier targetIdent) ||
            !Objects.equals(thisKeywordOrNull, targetIdent.getName()) || mi.getMethodNameOrNull() == null) {
          return NO_ASSIGNMENT_NOR_FIELD;
        }

        // Only getter property methods, ending in "$get", give a property name.
        String propertyName = getPropertyNameOrNull(mi.getMethodNameOrNull(), "$get");

        if (propertyName != null) {
          return Pair.of(null, propertyName);
        } else {
          return NO_ASSIGNMENT_NOR_FIELD;
        }
      } else if (stmt instanceof ArAssignment assignment
          && assignment.getLhs() instanceof ArIdentifier ident2 && ident2.getName().equals(identName)) {
        return Pair.of(assignment, null);
      } else if (stmt instanceof ArAssignment assignment
          && assignment.getLhs() instanceof ArMemberExpression memberExpression
          && memberExpression.getMember().equals(identName)) {
        return Pair.of(assignment, null);
      }
      // The node is checked for an assignment before the visited test, so a revisited node is
      // examined once more before the loop stops.
      if (!seen.add(stmt.getId())) {
        break;
      }

      arNodes = stmt.getPredecessors();
    }

    // no assignment found
    return NO_ASSIGNMENT_NOR_FIELD;
  }
  
  public static boolean isAddressOf(ArIdentifier targetAr) {
    return "prefix:addressOf".equals(targetAr.getName());
  }
}
