/*
 * Static predicates that classify files by exact name or by lowercased extension, checked against
 * a fixed table of extensions per language type. String overloads judge the name alone. The File
 * overloads, and the single-type Path overload through them, first require an existing regular
 * file on disk and then delegate to the name check, so a directory named "x.js" never matches.
 */
package io.mend.core.util.filedetection;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class FilePredicatePresets {

    private FilePredicatePresets() {
    }

    /**
     * Lists overlap: "ts" belongs to both JS and TS, and "js" to both JS and JS_PURE, so one file
     * can match several types.
     */
    private static final Map<FileLanguageType, List<String>> extensions = Map.of(
            FileLanguageType.RUST, List.of("rs"),
            FileLanguageType.JS, List.of("js", "jsx", "ts", "tsx", "mjs", "cjs", "mts", "cts"),
            FileLanguageType.JS_PURE, List.of("js", "cjs", "mjs"),
            FileLanguageType.TS, List.of("ts", "tsx"),
            FileLanguageType.HTML, List.of("html", "ejs"),
            FileLanguageType.VUE, List.of("vue")
    );

    public static boolean isFileOfName(Path path, String name) {
        return path != null && Objects.equals(path.getFileName().toString(), name);
    }

    public static boolean isFileOfType(Path path, FileLanguageType languageType) {
        return path != null && isFileOfType(path.toFile(), languageType);
    }

    public static boolean isFileOfType(File file, FileLanguageType languageType) {
        return file != null && file.isFile() && isFileOfType(file.getName(), languageType);
    }

    public static boolean isFileOfType(String filename, FileLanguageType languageType) {
        if (filename == null) {
            return false;
        }
        // FilenameUtils takes the text after the last dot, so "App.Test.TSX" gives "tsx", which
        // matches JS and TS but not JS_PURE; a name without a dot gives an empty extension, which
        // no list holds.
        String extension = FilenameUtils.getExtension(filename).toLowerCase();

        return extensions.getOrDefault(languageType, List.of()).contains(extension);
    }

    public static boolean isFileOfTypes(Path path, Collection<FileLanguageType> languageTypes) {
        return isFileOfTypes(path.toFile(), languageTypes);
    }

    public static boolean isFileOfTypes(File file, Collection<FileLanguageType> languageTypes) {
        return file != null && file.isFile() && isFileOfTypes(file.getName(), languageTypes);
    }

    /**
     * True as soon as any type matches; an empty collection yields false.
     */
    public static boolean isFileOfTypes(String filename, Collection<FileLanguageType> languageTypes) {
        for (var type : languageTypes) {
            if (isFileOfType(filename, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses JS, so TypeScript names such as "a.ts" also count here.
     */
    public static boolean isJavascriptFile(Path path) {
        return isFileOfType(path, FileLanguageType.JS);
    }

    public enum FileLanguageType {
        RUST,
        JS, // Includes cjs/mjs
        JS_PURE, // No ts or tsx
        TS, // includes tsx
        HTML,
        VUE
    }
}
