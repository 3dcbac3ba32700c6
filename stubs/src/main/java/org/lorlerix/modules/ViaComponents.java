// Stand-in for the agent engine's ViaComponents (org.lorlerix.modules), which is not in the tree.
package org.lorlerix.modules;

/**
 * The engine's own reachability components of a project; the stand-in engine makes none (the
 * scanner runs reachability itself).
 */
public class ViaComponents {
}
