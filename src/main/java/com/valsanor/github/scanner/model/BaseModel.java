package com.valsanor.github.scanner.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the models built from backend responses; id is the backend's id as a string.
 */
@Getter
@Setter
public class BaseModel {
    /**
     * Kept as a string; comparing it with numeric ids needs a conversion.
     */
    private String id;
}
