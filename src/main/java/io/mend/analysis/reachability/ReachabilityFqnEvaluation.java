/*
 * Builds string identifiers for analysed types. Each one is the type's project-relative file path
 * in forward-slash form, followed by the names from the outermost container down to the type,
 * joined by ':'. Methods carry a parenthesized parameter list from their type signature, or one
 * '_' per parameter when they have none. Startup helper methods take the identity of the type they
 * stand for, and some generated or anonymous types get fixed placeholder names.
 */
package io.mend.analysis.reachability;

import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.intf.IProjectContext;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.io.FilenameUtils;

/**
 * Class responsible for evaluating the FQN
 */
public class ReachabilityFqnEvaluation {
    private ReachabilityFqnEvaluation() {}

    /**
     * Path and chain are joined without a separator. Example: path src/app.py and a method
     * bar(int) in class Foo directly in a file give src/app.py:Foo:bar(int).
     */
    public static String evaluateFqn(IProjectContext projectContext, ArType arType) {
        String filePath = evaluateFqnPath(projectContext, arType);
        String fqn = evaluateFqnNoPath(projectContext, arType);
        return filePath + fqn;
    }

    /**
     * Chooses the name for one level of the chain; when no special case applies it falls back to
     * getName.
     */
    public static String getTypeFqnName(IProjectContext projectContext, ArType arType) {
        if (arType instanceof ArStartupHelperMethod startupHelperMethod) {
            String typeFqnName = getTypeFqnName(projectContext, startupHelperMethod.getRealType());
            // Recurses on the real type and wraps its name, e.g. a real type Foo gives
            // <startup_for_Foo>.
            return "<startup_for_" + typeFqnName + ">";
        } else if (arType instanceof ArClass) {
            // Special handling of the only class in a preprocessed file
            if (arType.getContainingType() instanceof ArFile arFile) {
                if (projectContext.isPreprocessedFile(arFile.getFilepath())) {
                    // The placeholder is used only for a class placed directly in a preprocessed
                    // file that declares exactly one class; with two classes, each keeps its own
                    // name.
                    if (arFile.getDeclarations().stream().filter(ArClass.class::isInstance).count() == 1) {
                        return "<top_preprocessed_class>";
                    }
                }
            }
        } else if (arType instanceof ArMethod arMethod){
            // Special handling for invoker helper methods
            if (arMethod.isInvokerHelper()) {
                // A null invoked hash is written as the text null, giving <entry_invoker_null>.
                return "<entry_invoker_" + arMethod.getInvokedHashOrNull() + ">";
            } else if (arType.getName().contains("ANONYMOUS_FUNCTION")) {
                // Every method whose name contains ANONYMOUS_FUNCTION gets this name, so such
                // methods in one container differ only by parameter list.
                return "<anonymous_function>";
            } else {
                return arMethod.getName();
            }
        }
        return arType.getName();
    }

    private static String evaluateFqnNoPath(IProjectContext projectContext, ArType arType) {
        if (arType instanceof ArStartupHelperMethod startupHelperMethod) {
            // A startup helper contributes its real type's whole chain, containers included, in
            // place of its own.
            return evaluateFqnNoPath(projectContext, startupHelperMethod.getRealType());
        } else if (arType instanceof ArFile) {
            // A file contributes an empty segment, which is why a chain rooted at a file begins
            // with ':'.
            return "";
        }

        String fqnPart = getTypeFqnName(projectContext, arType);

        // Handle parameters differently
        if (arType instanceof ArMethod m) {
            List<Set<String>> typeSignature = m.getTypeSignatureOrNull();
            StringJoiner paramsJoiner = new StringJoiner(",", "(", ")");
            if (typeSignature != null) {
                // Parameter types start at index 2
                for (int i = 2; i < typeSignature.size(); i++) {
                    Set<String> parameterTypes = typeSignature.get(i);
                    // One type is written bare; several become a sorted list so set order doesn't
                    // matter. Example: signature [r, x, {int}, {str, int}] gives (int,[int, str]).
                    // An empty set gives [], and a signature of size 2 or less gives ().
                    if (parameterTypes.size() == 1) {
                        paramsJoiner.add(parameterTypes.iterator().next());
                    } else {
                        paramsJoiner.add(parameterTypes
                                .stream()
                                .sorted()
                                .toList()
                                .toString());
                    }
                }
            } else {
                // Without a signature only the count is kept; two parameters give (_,_).
                for (String ignored : m.getParameters()) {
                    paramsJoiner.add("_");
                }
            }
            fqnPart = fqnPart + paramsJoiner.toString();
        }

        // Recursion ends at a type with no container; each outer level prepends its own chain and
        // ':'.
        if (arType.getContainingType() == null) {
            return fqnPart;
        }
        return evaluateFqnNoPath(projectContext, arType.getContainingType()) + ":" + fqnPart;

    }

    private static String evaluateFqnPath(IProjectContext projectContext, ArType arType) {
        // A startup helper takes its file path from its real type.
        String filePath = arType instanceof ArStartupHelperMethod m ? m.getRealType().getFilepathOrNull() : arType.getFilepathOrNull();

        if (filePath != null) {
            // If the type has no file path or the context returns null here, the path part is
            // empty.
            Path fileFolder = projectContext.getRelativeOriginalFile(Path.of(filePath));
            if (fileFolder != null) {
                // Backslashes become forward slashes, so the identifier does not depend on the
                // platform's separator.
                return FilenameUtils.separatorsToUnix(fileFolder.toString());
            }
        }
        // No relative path available, so the path part is empty
        return "";
    }

}
