// Stand-in for the agent engine's StatusCode (org.lorlerix.utils), which is not in the tree.
package org.lorlerix.utils;

/**
 * How the engine's scan ended.
 */
public enum StatusCode {
    SUCCESS
}
