package io.mend.analysis.intf;

import com.fasterxml.jackson.databind.JsonNode;

import io.mend.core.ISymbolTable;

import java.nio.file.Path;

/**
 * Gives access to data saved by an earlier run so that unchanged files can skip parsing.
 */
public interface IIncrementalDataAccessor {
  /**
   * Registers the incremental symbol table data of a preprocessed file.
   */
  void registerIncrementalSymbolTableData(String preprocessedFile, JsonNode fileInfoIdentifiedForIncremental);
  /**
   * True when the saved data does not cover the file, so it must be parsed again.
   */
  boolean isParsingNeededAccordingToIncrementalData(Path fullFile);
  void fillSymbolTable(ISymbolTable symbolTable);
}
