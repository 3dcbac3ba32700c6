/*
 * Creates a synthetic startup method for an entry type, named by prefixing the entry's name and
 * placed in the entry's file. The entry and its chain of containing types are handed to
 * StartupHelperMethodCfgCreator outermost first, so enclosing classes are constructed before the
 * entry is invoked. Only after that is the method initialized for the language and its parts
 * joined.
 */
package io.mend.analysis.utils;

import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.type.ArClass;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.ar.nodes.type.impl.ArStartupHelperMethodImpl;
import io.mend.core.Language;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Creates an instance of {@link ArStartupHelperMethodImpl} - Adhoc CFG for Starting Analysis
 *
 * @see ArStartupHelperMethodImpl
 */
public class StartupHelperMethodUtil {

    private static final String STARTUP_HELPER_METHOD_NAME_PFIX = "Startup-helper-method-for-";

    public static ArStartupHelperMethod createStartupHelperMethod(ArType realEntry, Language language) {

        String name = mkStartupHelperMethodName(realEntry);
        List<ArType> targetsToInvoke = getTypeWithPrerequisites(realEntry);

        // The entry must belong to a file: a null file makes requireNonNull throw
        // NullPointerException, and the cast expects an ArFileImpl behind it.
        ArFileImpl arFileImpl = (ArFileImpl) Objects.requireNonNull(
                realEntry.getArFileOrNull()).getArBaseImpl();
        ArStartupHelperMethod startupHelperMethod = new ArStartupHelperMethodImpl(name, realEntry, arFileImpl);

        StartupHelperMethodCfgCreator dummyCFGCreator = new StartupHelperMethodCfgCreator(startupHelperMethod);
        dummyCFGCreator.fillInInvocationStatements(targetsToInvoke);

        // The body is filled in before initialize and connectPartsAndJoinNodes run, so both steps
        // see the finished chain.
        startupHelperMethod.initialize(language);
        startupHelperMethod.connectPartsAndJoinNodes();
        return startupHelperMethod;
    }

    private static String mkStartupHelperMethodName(ArType realEntry) {
        return STARTUP_HELPER_METHOD_NAME_PFIX + realEntry.getName();
    }

    /**
     * Walks up the containing types and prepends each one; for a method m in class C with no
     * further container, the result is [C, m].
     */
    private static List<ArType> getTypeWithPrerequisites(ArType type) {
        // TODO also call things needed by controller annotations on super type
        LinkedList<ArType> res = new LinkedList<>();
        while (type != null) {
            res.addFirst(type);
            if (type instanceof ArClass c) {
                c.getSuperClassExpressions().stream().forEach(s -> {
                    if (s instanceof ArIdentifier) {
                    }
                });
            }
            type = type.getContainingType();
        }
        return res;
    }
}
