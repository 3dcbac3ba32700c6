/*
 * One custom entry read from JSON: its names, visibility, return types and containing function,
 * class and file. Unknown fields are ignored, and returnTypes defaults to an empty list.
 */
package io.mend.analysis.entries.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.mend.core.util.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@DoNotObfuscate
public class CustomEntryDto {
  private int engineId;
  private String name;
  private String visibility;
  private List<String> returnTypes = new ArrayList<>();
  private String containingFunctionName;
  private String containingClassName;
  private String containingFileName;
  private String fullyQualifiedName;
  /**
   * Lombok names the accessors isAnonymous and setAnonymous, which Jackson would map to
   * "anonymous", so the JSON name is fixed here.
   */
  @JsonProperty("isAnonymous")
  private boolean isAnonymous;
}
