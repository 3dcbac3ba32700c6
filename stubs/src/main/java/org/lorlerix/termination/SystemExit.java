// Stand-in for the agent engine's SystemExit (org.lorlerix.termination), which is not in the tree.
package org.lorlerix.termination;

import org.lorlerix.utils.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemExit {
    private static final Logger logger = LoggerFactory.getLogger(SystemExit.class);

    public static void printStatistics(StatusCode statusCode) {
        logger.info("Scan finished with status {}", statusCode);
    }
}
