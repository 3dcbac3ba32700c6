/*
 * Marker type for parser results; it declares no members.
 */
package io.mend.core.parser;

public interface IParseResult<T extends IAstNodeType> {

}
