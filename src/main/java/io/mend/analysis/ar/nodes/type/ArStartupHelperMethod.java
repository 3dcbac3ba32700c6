/*
 * Method node that also exposes a separate ArType through getRealType.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArStartupHelperMethod extends ArMethod {
    ArType getRealType();
}
