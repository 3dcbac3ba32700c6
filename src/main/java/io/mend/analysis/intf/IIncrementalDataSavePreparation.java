/*
 * Supplies an optional hook that receives string-keyed symbol table JSON nodes.
 */
package io.mend.analysis.intf;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public interface IIncrementalDataSavePreparation {
  /**
   * Does nothing, since it inherits the empty default.
   */
  IIncrementalDataSavePreparation DUMMY = new IIncrementalDataSavePreparation() {};

  default void prepareForSavingIncrementalSymtabData(Map<String, JsonNode> symtabData) {}
}
