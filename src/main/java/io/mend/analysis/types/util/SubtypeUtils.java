package io.mend.analysis.types.util;

import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArLiteral;
import io.mend.analysis.ar.nodes.type.ArType;

import java.util.List;
import java.util.stream.Collectors;

public class SubtypeUtils {

  /**
   * Keeps every descendant that is an ArType but not an ArLiteral, at any depth.
   */
  public List<ArType> getAllSubtypes(ArType type) {
    return type.getDescendantsCopy().stream()
        .filter(node -> node instanceof ArType && !(node instanceof ArLiteral))
        .map((n) -> (ArType) n)
        .collect(Collectors.toList());
  }

  /**
   * Inserting at index 0 puts the file itself ahead of all its nested types.
   */
  public List<ArType> getAllFileTypes(ArFile file) {
    List<ArType> result = getAllSubtypes(file);
    result.add(0, file);
    return result;
  }
}
