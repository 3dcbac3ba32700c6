// Stand-in for the agent engine's CleanupManager (org.lorlerix.utils.shutdown.cleanup), which is not in the tree.
package org.lorlerix.utils.shutdown.cleanup;

public class CleanupManager {

    /**
     * Removes the engine's temporary folders. The stand-in engine (Main.scanProjects) makes none, so
     * there is nothing to remove; the scanned files (systemPath) stay for the reachability analysis.
     */
    public static void runCleanup() {
    }
}
