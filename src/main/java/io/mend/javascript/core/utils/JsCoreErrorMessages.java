/*
 * Declares the message templates for the JavaScript core's errors and warnings, each with a
 * numeric code and a severity level. Numbered arguments in a template such as {0} are filled in
 * through withArguments, as the modules storage does.
 */
package io.mend.javascript.core.utils;

import io.mend.core.exceptions.MessageDto;

public class JsCoreErrorMessages {
    /**
     * Codes are START plus an offset from 1 to 24, so this set occupies 2001 to 2024. Each offset
     * is used once. New messages need an unused offset to keep codes distinct.
     */
    private static final int START = 2000;

    private JsCoreErrorMessages() {
    }

    /**
     * Takes two arguments, the target file and the failure reason.
     */
    public static final MessageDto FAILED_TO_EXPORT_LOCAL_REACHABILITY_GRAPH_TO_FILE = new MessageDto("Failed to export local reachability graph to file {0}. Reason: {1}", START + 1, MessageDto.Level.ERROR);

    public static final MessageDto FAILED_TO_RESOLVE_ROOT_MODULE_IDENTIFIER = new MessageDto("Failed to resolve root module identifier for file {0}.", START + 2, MessageDto.Level.ERROR);

    /**
     * Codes 2003 to 2011 cover import resolution, each naming the import as argument 0. Most also
     * take the path of the file being resolved as the last argument; the two external-module
     * messages take no path.
     */
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_AS_LOCAL_PATH = new MessageDto("Could not resolve local import {0}. Path {1}", START + 3, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_WRONG_FORMAT = new MessageDto("Could not resolve import {0} as import pattern: wrong format. Path {1}", START + 4, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NO_PACKAGE_JSON = new MessageDto("Could not resolve import {0} as import pattern: no package json. Path {1}", START + 5, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NOT_RESOLVED = new MessageDto("Could not resolve import {0} as import pattern: not resolved. Path {1}", START + 6, MessageDto.Level.ERROR);
    /**
     * Has three arguments, because it also reports the file that was resolved but not found.
     */
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_AS_IMPORT_PATTERN_NOT_FOUND = new MessageDto("Could not resolve import {0} as import pattern: resolved file not found {1}. Path {2}", START + 7, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_AS_EXTERNAL_PATH_NO_PACKAGE_JSON = new MessageDto("Could not resolve import {0} as path in external module: package json not found.", START + 8, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_AS_EXTERNAL_PATH_NOT_RESOLVED = new MessageDto("Could not resolve import {0} as path in external module: path was not resolved.", START + 9, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT = new MessageDto("Could not resolve import {0}: type not detected. Path {1}", START + 10, MessageDto.Level.ERROR);
    /**
     * Argument 1 is the external module whose information could not be found.
     */
    public static final MessageDto FAILED_TO_RESOLVE_IMPORT_EXTERNAL_MODULE_INFORMATION_IS_NOT_PRESENT = new MessageDto("Could not resolve import {0}: external module information for {1} is not present. Path {2}", START + 11, MessageDto.Level.ERROR);

    public static final MessageDto FAILED_TO_BUILD_AST = new MessageDto("Failed to build ast for file {0}. Reason: {1}", START + 12, MessageDto.Level.ERROR);

    public static final MessageDto FAILED_TO_FIND_RUNNING_JAR_PATH = new MessageDto("Failed to find running JAR path. Reason: {0}", START + 13, MessageDto.Level.ERROR);

    public static final MessageDto FAILED_TO_EXTRACT_TRANSPILER = new MessageDto("Failed to extract transpiler from running jar: {0}. Reason: {1}", START + 14, MessageDto.Level.ERROR);

    public static final MessageDto FAILED_TO_COMPILE_FILE = new MessageDto("Failed to compile JS file: {0}. Reason: {1}", START + 15, MessageDto.Level.ERROR);
    public static final MessageDto ROOT_NODE_WAS_NOT_CREATED_BY_COMPILER = new MessageDto("Root node was not created by compiler JS file: {0}.", START + 16, MessageDto.Level.ERROR);

    public static final MessageDto FAILED_TO_TRANSPILE_FILE = new MessageDto("Failed to transpile JS file: {0}. Reason: {1}", START + 17, MessageDto.Level.ERROR);

    public static final MessageDto FAILED_TO_EXTRACT_JS_FROM_HTML_FILE = new MessageDto("Failed to extract js code from html file: {0}. Reason: {1}", START + 18, MessageDto.Level.ERROR);

    /**
     * Codes 2019 to 2022 cover package.json parsing and its scripts and bin commands.
     */
    public static final MessageDto FAILED_TO_PARSE_PACKAGE_JSON_FILE = new MessageDto("Failed to parse package.json file: {0}", START + 19, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_PARSE_PACKAGE_JSON_SCRIPTS_SECTION = new MessageDto("Failed to parse package.json scripts section in file: {0}", START + 20, MessageDto.Level.ERROR);
    public static final MessageDto FAILED_TO_PARSE_SCRIPT_COMMAND = new MessageDto("Failed to parse script command {0} in package.json: {1}", START + 21, MessageDto.Level.ERROR);
    /**
     * Of all the messages here, only this one is logged at WARNING level; every other message uses
     * ERROR.
     */
    public static final MessageDto FAILED_TO_RESOLVE_COMMAND_AS_NODE_MODULE_BIN = new MessageDto("Failed to resolve command {0} as node_modules bin target", START + 22, MessageDto.Level.WARNING);
    /**
     * Used when versions are included in identifiers and the module has no entry in the version
     * map.
     */
    public static final MessageDto FAILED_TO_RESOLVE_MODULE_VERSION = new MessageDto("Failed to resolve version for module {0}", START + 23, MessageDto.Level.ERROR);
    /**
     * Has no arguments, which is why callers pass an empty withArguments().
     */
    public static final MessageDto UNKNOWN_MODULE_NAME = new MessageDto("Unknown module name for import", START + 24, MessageDto.Level.ERROR);
}
