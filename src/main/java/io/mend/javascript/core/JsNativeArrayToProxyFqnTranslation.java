package io.mend.javascript.core;

/**
 * Translates fully qualified names so they match the forms used elsewhere: a native array type such as
 * "x[]" becomes "io.mend.sast.ArrayProxy&lt;x&gt;" (recursively for nested arrays), and any name starting with
 * "express.request.content" is collapsed to "express.request.content".
 */
public class JsNativeArrayToProxyFqnTranslation {

    public static String translate(String fqn) {
        // Suffixes are stripped one at a time, so "x[][]" becomes
        // "io.mend.sast.ArrayProxy<io.mend.sast.ArrayProxy<x>>".
        if (fqn.endsWith("[]")) {
            var translated = translate(fqn.substring(0, fqn.length() - 2));
            return "io.mend.sast.ArrayProxy" + "<" + translated + ">";
        }
        // This is a prefix check, so both "express.request.contentType" and
        // "express.request.content.body" collapse.
        if (fqn.startsWith("express.request.content")) {
            return "express.request.content";
        }
        return fqn;
    }

}
