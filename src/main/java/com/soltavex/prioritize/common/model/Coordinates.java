package com.soltavex.prioritize.common.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Identity of a dependency; Dependency reads the fields directly.
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Coordinates {
    /**
     * These are package-private for direct reads. equals and hashCode cover all three fields.
     */
    String artifactId;
    String groupId;
    String version;
}
