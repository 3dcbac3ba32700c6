package io.mend.analysis.entries.dto;

/**
 * An entry point type named by its file, relative to the project root, and its type name.
 */
public record EntryPointByNameAndFileName(String relativeFileName, String typeName) {
    /**
     * Same as the constructor. Equality covers both fields, as for any record.
     */
    public static EntryPointByNameAndFileName of(String relativeFileName, String typeName) {
        return new EntryPointByNameAndFileName(relativeFileName, typeName);
    }
}
