/*
 * Exposes one user setting: a per-entry-batch time limit in seconds.
 */
package io.mend.analysis.intf;

public interface IUserConfig {
  int getMaxTimePerEntryBatchSeconds();
}
