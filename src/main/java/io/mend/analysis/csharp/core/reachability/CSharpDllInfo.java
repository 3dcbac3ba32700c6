/*
 * Immutable pair of a dll string and its list of typeFqns strings.
 */
package io.mend.analysis.csharp.core.reachability;

import java.util.List;

public record CSharpDllInfo(String dll, List<String> typeFqns) {
}
