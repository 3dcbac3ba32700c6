/*
 * Jackson-bound wrapper around a set of custom entries; unknown JSON fields are ignored, and the
 * set starts empty if none are given.
 */
package io.mend.analysis.entries.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mend.core.util.DoNotObfuscate;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@DoNotObfuscate
public class CustomEntriesDto {
  private Set<CustomEntryDto> customEntries = new HashSet<>();
}
