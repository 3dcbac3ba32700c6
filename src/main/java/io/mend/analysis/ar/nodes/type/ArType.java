/*
 * Defines the shared contract for analysis nodes that are types, named scopes or files. It covers
 * naming, scopes and declarations, statements, control-flow entry and exit nodes, flags, hashes
 * and locations. Reserved name prefixes are built by concatenation, so each specific prefix begins
 * with a more general one, and the static predicates classify identifiers by those prefixes. Two
 * default methods build qualified names for reporting: each prefixes the name with the file's
 * folder and, for methods, appends an encoded parameter list. compareTo orders types by qualified
 * name, then start and end positions, before deferring to ArNode.
 */
package io.mend.analysis.ar.nodes.type;

import io.mend.analysis.ar.ArUtils;
import io.mend.analysis.ar.nodes.ArBase;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArVariableDeclaration;
import io.mend.analysis.ar.nodes.DataInstance;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArEntryNode;
import io.mend.analysis.ar.nodes.cfg.ArExitNode;
import io.mend.analysis.intf.IProjectContext;
import io.mend.analysis.reachability.hashing.HashBuilderType;
import io.mend.core.Language;
import io.mend.core.file.FileUtil;
import io.mend.core.parser.mapping.ArRange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * A type, named scope, or a file
 **/
public interface ArType extends ArNode {
    /**
     * Returns true for every temp-variable name, including single-use ones and the return
     * variable, because both of those prefixes extend TMP_VAR_PREFIX.
     */
    static boolean isTempVarName(final String idName) {
        return idName.startsWith(ArType.TMP_VAR_PREFIX);
    }

    /**
     * Import temps start with "_ws_tmp_import_:", which does not begin with the variable prefix
     * "_ws_tmp_var_:", so the second check is what lets them through.
     */
    static boolean isTempVarOrImportName(final String idName) {
        return idName.startsWith(ArType.TMP_VAR_PREFIX) || isImportTempName(idName);
    }

    /**
     * This is the broadest temp check: it matches variable, lambda, import, method and class
     * temps, but not the anonymous, Lombok, EL or Curly template prefixes, which do not start with
     * "_ws_tmp_".
     */
    static boolean isTempName(final String idName) {
        return idName.startsWith(ArType.TMP_PREFIX);
    }

    /**
     * A single-use name also passes isTempVarName, but an ordinary temp variable does not pass
     * this check.
     */
    static boolean isSingleUseTempName(final String idName) {
        return idName.startsWith(ArType.SINGLE_USE_TMP_VAR_PREFIX);
    }

    static boolean isImportTempName(final String idName) {
        return idName.startsWith(ArType.TMP_IMPORT_PREFIX);
    }

    /**
     * Sets the interface-wide tempVarId counter back to zero; the counter is a single static
     * shared by every ArType, not kept per instance.
     */
    static void resetVariableCounter() {
        tempVarId.set(0);
    }

    String CONSTRUCTOR_METHOD_NAME = "new";
    String CLASS_FIELDS_INITIALIZATION = "<class_fields_initialization>";

    /**
     * Root of the temp prefix family: TMP_VAR_PREFIX expands to "_ws_tmp_var_:" and
     * SINGLE_USE_TMP_VAR_PREFIX to "_ws_tmp_var_:su:".
     */
    String TMP_PREFIX = "_ws_tmp_";
    String TMP_VAR_PREFIX = TMP_PREFIX + "var_:";
    String SINGLE_USE_TMP_VAR_PREFIX = TMP_VAR_PREFIX + "su:";
    String TMP_LAMBDA_PREFIX = TMP_PREFIX + "lambda_:";
    String TMP_IMPORT_PREFIX = TMP_PREFIX + "import_:";
    String TMP_METHOD_PREFIX = TMP_PREFIX + "method_:";
    String TMP_CLASS_PREFIX = TMP_PREFIX + "class_:";
    String ANONYMOUS_PREFIX = "_ws_anon_";
    String ANONYMOUS_FUNCTION = "ANONYMOUS_FUNCTION";
    String ANONYMOUS_CLASS_PREFIX = ANONYMOUS_PREFIX + "class_:";
    String ANONYMOUS_METHOD_PREFIX = ANONYMOUS_PREFIX + "method_:";
    /**
     * Expands to "_ws_tmp_var_:ret", so the return variable counts as a temp variable for
     * isTempVarName and isTempVarOrImportName.
     */
    String RET_VAR_NAME = TMP_VAR_PREFIX + "ret";

    String LOMBOK_TMP_PREFIX = "_lombok_tmp_var_:";
    String EL_VAR_PREFIX = "io_mend_JSP_EL_tmp_var_";
    String CURLY_TEMPLATE_CLASS_PREFIX = "curly_template_";
    String CURLY_TEMPLATE_VAR_PREFIX = "io_mend_Curly_Template_tmp_var_";
    String CURLY_TEMPLATE_FUNC_PREFIX = "io_mend_Curly_Template_tmp_func_";
    /**
     * Built once by ArUtils from the listed prefixes; the single-use prefix and the bare
     * TMP_PREFIX and ANONYMOUS_PREFIX roots are not among them.
     */
    Map<String, Pattern> ID_REPLACEMENT_PATTERNS = ArUtils.mkIdInTempOrAnonymousNamePatternMap(
            TMP_VAR_PREFIX,
            TMP_LAMBDA_PREFIX,
            TMP_IMPORT_PREFIX,
            TMP_METHOD_PREFIX,
            TMP_CLASS_PREFIX,
            ANONYMOUS_CLASS_PREFIX,
            ANONYMOUS_METHOD_PREFIX,
            LOMBOK_TMP_PREFIX,
            EL_VAR_PREFIX,
            CURLY_TEMPLATE_CLASS_PREFIX,
            CURLY_TEMPLATE_VAR_PREFIX,
            CURLY_TEMPLATE_FUNC_PREFIX
    );

    String PROPERTY_STRING_PFIX = "$property$";
    /**
     * Cached length of "$property$", which is 10.
     */
    int PROPERTY_STRING_PFIX_LEN = PROPERTY_STRING_PFIX.length();
    String PROPERTY_GETTER_SUFFIX = "$get";
    String PROPERTY_SETTER_SUFFIX = "$set";

    /*
     * Temporary Variable used by Analyses of Type
     */
    AtomicInteger tempVarId = new AtomicInteger();

    boolean isUpdatingState();

    void setUpdatingState(boolean updating);

    ArEntryNode getEntryNode();

    ArExitNode getExitNode();

    void setMemberType();

    boolean isCallable();

    /**
     * Creates a new variable with a unique name
     */
    String createNewVarWithUniqueName();

    String getFullyQualifiedName();

    ArClass getArClass();

    Set<String> getNamesUsedInType();

    void addLocation(final ArRange arRange);

    ArType getAccessibleType(final String identifier);

    /**
     * Returns set of all ArTypes that can be accessed in the current type by a given name.
     */
    Set<ArType> getAccessibleTypes(final String identifier);

    Set<String> getScopeNames();

    boolean addNameToScope(final String name);

    boolean addNameToScope(final String name, final int flags, final Set<String> typeFqnsOrNull, final String literalValueTextOrNull);

    String toJsonString();

    List<ArType> getAccessibleTypesByLexicalOrder();

    String getNewTmpVarName();

    String getNewSingleUseTmpVarName();

    String getNewImportTmpVarName();

    /**
     * Call to normalize types to simplify the format
     */
    void normalizeCfg();

    void initialize(Language lang);

    void connectPartsAndJoinNodes();

    Set<ArType> getCFGInnerTypes();

    Set<ArType> getCFGInnerTypes(ArNode node);

    List<ArType> getRecursiveDeclarations();

    ArClass searchDeclaredClass(String className, String fqnOrNull);

    Collection<DataInstance> getAllParameters();

    void recomputeCGNodesFromEntryNode();

    List<ArRange> getLocations();

    String getName();

    int getNameHash();

    boolean isStatic();

    boolean isAbstract();

    List<ArType> getDeclarations();

    Set<String> getDeclarationNames();

    void addDeclarations(final List<ArType> declarations);

    void addDeclaration(final ArType declaration);

    void removeDeclaration(final ArType declaration);

    List<ArAnnotation> getAnnotations();

    boolean isMemberType();

    Map<String, ArVariableDeclaration> getScope();

    ArVariableDeclaration getArVariableDeclarationFromScope(String identifier);

    boolean isInScope(String name, ArType arType);

    boolean isInitialized();

    /**
     * Gives a list of variables used in this subtree but that were declared/defined outside of
     * it.
     */
    List<DataInstance> getClosureVariables();

    List<ArNode> getStatements();

    void addToStatements(final ArNode statement);

    void addToStatements(final List<ArNode> statements);

    void setName(final String name);

    void setStatic(final boolean isStatic);

    // generic functions for flags
    void setFlag(final int flagToSet, final boolean val);

    void setDeclarations(final List<ArType> declarations);

    void setAnnotations(final List<ArAnnotation> anns);

    void setMemberType(final boolean memberType);

    void setClosureVariables(final Collection<DataInstance> closureVars);

    String getTypeFqnOrNullOrEmpty();

    void setTypeFqnOrNullOrEmpty(final String s);

    void setFlags(final int f);

    int getFlags();

    boolean isObjectDefinedInType(String objectName);

    String getHash(final HashBuilderType hashableType);

    void setHash(final HashBuilderType hashableType, final String hash);

    /**
     * Builds a trace name from the fully qualified name, then prefixes the file's folder. Folders
     * under the project root are made relative with Unix separators; other folders keep their full
     * path with backslashes turned into slashes.
     */
    default String calcFqnForTrace(final IProjectContext projectContext) {
        final Path sourcesRoot = projectContext.getRootPath();

        String result = this.getFullyQualifiedName();

        // For methods, parameter names are URL-encoded and comma-joined inside parentheses; for
        // example, method m with parameters "a b" and "c" becomes m(a+b,c). Unlike calcFqn, a
        // startup helper method keeps its own file here.
        if(this instanceof ArMethod) {
            final var m = (ArMethod)this;
            final String params = "(" +
                String.join(",", m.getParameters().stream()
                    .map(param -> URLEncoder.encode(param, StandardCharsets.UTF_8))
                    .toList()) +
                ")";
            result += params;
        }

        // A null file path leaves the name without any folder prefix.
        String filePath = this.getFilepathOrNull();
        if (filePath != null) {
            final Path file = Path.of(filePath);
            final Path parentOrNull = file.getParent();

            // A file path with no parent, such as a bare file name, adds no folder prefix.
            if (null != parentOrNull) {
                // Path.startsWith compares whole name elements, so a folder /root2 is not treated
                // as lying under /root.
                if (parentOrNull.startsWith(sourcesRoot)) {
                    final String relPath = FileUtil.relativizeIfPossibleWithUnixPathSeparators(sourcesRoot, parentOrNull);
                    // When relativizing yields an empty string, the name is left as is rather than
                    // being given a leading slash.
                    result = relPath.isEmpty() ? result : relPath + "/" + result;
                } else {
                    // A parent with zero name elements, such as a bare filesystem root, adds no
                    // prefix.
                    result = 0 == parentOrNull.getNameCount() ?  result :  parentOrNull.toString().replace('\\', '/') + "/" + result;
                }
            }
        }

        return result;
    }

    /**
     * Uses the same name-and-parameter form as calcFqnForTrace. The folder, however, is the parent
     * of the project context's relative original file for this path, with separators converted by
     * FilenameUtils.
     */
    default String calcFqn(final IProjectContext projectContext)
    {
        String result = this.getFullyQualifiedName();

        if(this instanceof ArMethod)
        {
            final var m = (ArMethod)this;
            final String params = "(" +
                String.join(",", m.getParameters().stream()
                    .map(param -> URLEncoder.encode(param, StandardCharsets.UTF_8))
                    .toList()) +
                ")";
            result += params;
        }

        // For startup helper methods the folder comes from the file of getRealType rather than the
        // helper's own file.
        String filePath = this instanceof ArStartupHelperMethod ? ((ArStartupHelperMethod)this).getRealType().getFilepathOrNull() : this.getFilepathOrNull();
        if(filePath != null)
        {
            // getParent is null when the mapped path has no folder element, in which case the bare
            // qualified name is returned.
            final Path fileFolder = projectContext.getRelativeOriginalFile(Path.of(filePath)).getParent();
            if(fileFolder != null)
                result = FilenameUtils.separatorsToUnix(fileFolder.toString()) + FilenameUtils.separatorsToUnix("/") + result;
        }

        return result;
    }

    /**
     * Nodes with equal ids compare as 0. Two ArTypes are ordered by fully qualified name, then
     * start line and column, then end line and column. If all of these tie, or the other node is
     * not an ArType, ArNode's own comparison decides.
     */
    @Override
    default int compareTo(final ArBase arBase) {
        if (getId() == arBase.getId()) return 0;

        if (arBase instanceof ArType) {
            final ArType arType = (ArType) arBase;

            //first compare using FQNs
            final int cmp = this.getFullyQualifiedName().compareTo(arType.getFullyQualifiedName());
            if (0 != cmp) return cmp;

            //if FQN matches, compare start positions
            int thisStartLine = 0, thisStartColumn = 0;
            // A null start position counts as 0:0, so when names match, a type with no position
            // sorts before one starting at 1:1.
            if (getStartPosition() != null) {
                thisStartLine = getStartPosition().getLine();
                thisStartColumn = getStartPosition().getColumn();
            }

            int otherStartLine = 0, otherStartColumn = 0;
            if (arType.getStartPosition() != null) {
                otherStartLine = arType.getStartPosition().getLine();
                otherStartColumn = arType.getStartPosition().getColumn();
            }

            if (thisStartLine != otherStartLine) return (thisStartLine - otherStartLine);
            if (thisStartColumn != otherStartColumn) return (thisStartColumn - otherStartColumn);

            //if that is same too, compare end positions
            int thisEndLine = 0, thisEndColumn = 0;
            // Missing end positions likewise count as 0:0, and they are compared only once both
            // start line and start column tie.
            if (getEndPosition() != null) {
                thisEndLine = getEndPosition().getLine();
                thisEndColumn = getEndPosition().getColumn();
            }

            int otherEndLine = 0, otherEndColumn = 0;
            if (arType.getEndPosition() != null) {
                otherEndLine = arType.getEndPosition().getLine();
                otherEndColumn = arType.getEndPosition().getColumn();
            }

            if (thisEndLine != otherEndLine) return (thisEndLine - otherEndLine);
            if (thisEndColumn != otherEndColumn) return (thisEndColumn - otherEndColumn);
        }

        // Reached when every position ties as well, or when the other node is not an ArType.
        return ArNode.super.compareTo(arBase);
    }

    boolean hasEmptyBody();

    /**
     * Name prefixes for operator function proxies, one for each of infix, postfix and prefix
     * operators.
     */
    String PFIX_FOR_INFIX_OPERATOR_FUNCTION_PROXY = "infix:";
    String PFIX_FOR_POSTFIX_OPERATOR_FUNCTION_PROXY = "postfix:";
    String PFIX_FOR_PREFIX_OPERATOR_FUNCTION_PROXY = "prefix:";
}
