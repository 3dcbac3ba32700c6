package io.mend.analysis.externaltypeinfo.python;

import io.mend.core.util.FqnUtils;
import io.mend.core.util.Pair;
import io.mend.core.util.StringCanonifier;

/**
 * FQNs are built from components each starting with one of these prefixes. Project files give
 * file components, e.g. a/b.py becomes /fi:a/fi:b.py; library modules give module components, e.g.
 * os.path becomes /mo:os/mo:path.
 */
public class PythonFqnUtil {

    // prefixes
    public static final String FILE_PFIX = "/fi:";
    public static final String MODULE_PFIX = "/mo:";
    public static final String TYPE_PFIX = "/ty:";

    /**
     * "/mo:builtins".
     */
    public static final String BUILTINS_MODULE_FQN = MODULE_PFIX + "builtins";

    /**
     * "/mo:builtins/ty:object", the builtins type every Python class derives from.
     */
    public static final String ROOT_CLASS_FQN = mkBuiltinTypeFqn("object");

    /**
     * The leading slash means only a full last path component matches, not a name like
     * "x__init__.py".
     */
    private static final String INIT_PY_FILE_NAME = "/__init__.py";

    private PythonFqnUtil() {
    }

    public static String mkBuiltinTypeFqn(String typeNameInBuiltins) {
        // E.g. "int" gives "/mo:builtins/ty:int".
        return StringCanonifier.get(BUILTINS_MODULE_FQN + TYPE_PFIX + typeNameInBuiltins);
    }

    /**
     * Transforms e.g. os.path into /mo:os/mo:path
     */
    public static String mkModuleFqnFromDotSeparatedString(String dotSeparatedModuleName) {
        return FqnUtils.annotateEachDotSeparatedComponentOrNull(dotSeparatedModuleName, MODULE_PFIX);
    }

    /**
     * Transforms e.g. collections.abc.Mapping into /mo:collections/mo:abc/ty:Mapping: the last part
     * is the type, every earlier part a module.
     */
    public static String mkFqnForTypeInModuleFromDotSeparatedFqn(String dotSeparatedTypeFqn) {
        int lastDotIdx = dotSeparatedTypeFqn.lastIndexOf('.');
        // With no dot the whole string is the type, e.g. "Mapping" gives "/ty:Mapping" with no
        // module part.
        String typeName = dotSeparatedTypeFqn.substring(lastDotIdx + 1);
        String moduleFqn = -1 == lastDotIdx ? "" : mkModuleFqnFromDotSeparatedString(dotSeparatedTypeFqn.substring(0, lastDotIdx));
        return moduleFqn + TYPE_PFIX + typeName;
    }

    /**
     * A file gives its whole path, e.g. "a/b/c.py" becomes "/fi:a/fi:b/fi:c.py"; a package's
     * __init__.py gives the package directory, e.g. "a/b/__init__.py" becomes "/fi:a/fi:b".
     */
    public static String mkFileFqnFromAbsFileName(String fileName) {
        // Normalized first so Windows paths also match the "/__init__.py" check.
        String fileFqnWithNormalizedDirSeparators = fileName.replace('\\', '/');
        // A package's __init__.py gets the package directory's fqn. For example,
        // "a/b/__init__.py" becomes "/fi:a/fi:b".
        if (fileFqnWithNormalizedDirSeparators.endsWith(INIT_PY_FILE_NAME))
            fileFqnWithNormalizedDirSeparators = fileFqnWithNormalizedDirSeparators.substring(0,
                    fileFqnWithNormalizedDirSeparators.length() - INIT_PY_FILE_NAME.length());
        // Every separator starts a file component: "a/b.py" becomes "a/fi:b.py" here.
        fileFqnWithNormalizedDirSeparators = fileFqnWithNormalizedDirSeparators.replace("/", FILE_PFIX);
        // Relative paths without a leading slash still get a leading "/fi:".
        if (! fileFqnWithNormalizedDirSeparators.startsWith(FILE_PFIX))
            fileFqnWithNormalizedDirSeparators = FILE_PFIX + fileFqnWithNormalizedDirSeparators;
        return fileFqnWithNormalizedDirSeparators;
    }

    /**
     * The file components at the start of a scope FQN, e.g. /fi:a/fi:b.py for /fi:a/fi:b.py/ty:C/fu:f,
     * or null when the scope is not in a project file.
     */
    public static String mkFileModuleFqnStartOrNull(String scopeFqn) {
        String fileModuleFqnStart = mkLeadingComponentsOrEmpty(scopeFqn, FILE_PFIX);
        // Empty means the first component is not a file component.
        return fileModuleFqnStart.isEmpty() ? null : fileModuleFqnStart;
    }

    /**
     * The module components at the start of an FQN, e.g. /mo:os/mo:path for /mo:os/mo:path/fu:join,
     * or "" when the FQN does not start with a module.
     */
    public static String mkModuleFqnPrefixOrEmpty(String fqn) {
        return mkLeadingComponentsOrEmpty(fqn, MODULE_PFIX);
    }

    /**
     * Splits e.g. /mo:os/mo:path/ty:A/fu:b into /mo:os/mo:path and /ty:A/fu:b; the suffix is empty
     * for a module FQN. Null when the FQN does not start with a module.
     */
    public static Pair<String, String> splitIntoModuleFqnAndSuffixOrNull(String fqn) {
        String moduleFqn = mkModuleFqnPrefixOrEmpty(fqn);
        if (moduleFqn.isEmpty()) {
            return null;
        }
        // E.g. "/mo:os/mo:path" has length 14, so "/mo:os/mo:path/ty:A/fu:b" leaves "/ty:A/fu:b".
        return Pair.of(moduleFqn, fqn.substring(moduleFqn.length()));
    }

    /**
     * For "/mo:os/mo:path/fu:join" with "/mo:", endIdx goes 0, 6, 14 and stops at "/fu:", giving
     * "/mo:os/mo:path".
     */
    private static String mkLeadingComponentsOrEmpty(String fqn, String pfix) {
        int endIdx = 0;
        // Stops at the first component with another prefix, such as "/ty:" or "/fu:".
        while (fqn.startsWith(pfix, endIdx)) {
            // The next '/' after this component's own leading one starts the following component.
            int nextSlashIdx = fqn.indexOf('/', endIdx + 1);
            // With no further '/', the last matching component runs to the end of the string.
            endIdx = -1 == nextSlashIdx ? fqn.length() : nextSlashIdx;
        }
        // endIdx is still 0 when the first component has another prefix, which gives "".
        return fqn.substring(0, endIdx);
    }
}
