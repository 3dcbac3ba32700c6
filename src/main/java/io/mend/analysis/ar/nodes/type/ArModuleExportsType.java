/*
 * Empty-type node tied to the ArFile returned by getFile.
 */
package io.mend.analysis.ar.nodes.type;

public interface ArModuleExportsType extends ArEmptyType {
    ArFile getFile();
}
