/*
 * Declares the serializable result of type analysis: a call graph over TypeAnalysisValue and
 * lookups of target types for a type or an invocation. It also looks up callers of a method type
 * and exposes the project context, the external type cache and the static type FQN resolution
 * manager.
 */
package io.mend.analysis.intf;

import io.mend.analysis.CallGraph;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.cfg.ArInvocation;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArExternalTypeImpl;
import io.mend.analysis.utils.StaticTypeFqnResolutionManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

public interface ITypeAnalysisSolution extends Serializable
{

    CallGraph<TypeAnalysisValue> getCallGraph();

    Set<ArType> getTargets(final ArType arType);

    Set<ArType> getTargets(final ArInvocation method);

    Collection<ArInvocation> getCallers(ArType arMethod);

    IProjectContext getProjectContext();

    ArExternalTypeImpl.ExternalTypeCache getExternalTypeCache();

    StaticTypeFqnResolutionManager getStaticTypeFqnResolutionManager();
}
