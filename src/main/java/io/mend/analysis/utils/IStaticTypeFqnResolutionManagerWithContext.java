/*
 * Declares a type-resolution contract that extends StaticTypeFqnResolutionManager with variants
 * taking an ArNode as extra context.
 */
package io.mend.analysis.utils;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.Set;

public interface IStaticTypeFqnResolutionManagerWithContext extends StaticTypeFqnResolutionManager {

    Set<ArType> mkArTypes(String typeNameFqn, boolean declareOtherwiseReturnsNull, ArNode context);

    Set<ArType> getTypesForClassFqn(String classFqn, ArNode context);
}
