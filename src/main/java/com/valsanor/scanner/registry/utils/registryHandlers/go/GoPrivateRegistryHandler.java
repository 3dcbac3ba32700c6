/*
 * Turns a list of host rules into Go private-registry credentials, either as lines in a netrc file
 * or as GOPROXY and GONOSUMDB values. getGlobalRegistryObject names the targets: the netrc path or
 * the two variable names. createRegistryObject and editRegistryObject route each target by whether
 * it ends with the netrc file name, and the edit variants build on what already exists. Netrc
 * lines are written to disk, while variable values are stored as JVM system properties rather than
 * in the process environment, with defaults taken from the go tool when no variable exists yet.
 */
package com.valsanor.scanner.registry.utils.registryHandlers.go;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.scanner.registry.models.HostRule;
import com.valsanor.scanner.registry.utils.Constants;
import com.valsanor.scanner.registry.utils.OsUtils;
import com.valsanor.scanner.registry.utils.PrivateRegistryUtils;
import com.valsanor.scanner.registry.utils.filesParsers.TextFileParser;
import com.valsanor.scanner.registry.utils.registryHandlers.PrivateRegistryFileHandler;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    Handles Go private registry credentials through the netrc file
    and the GOPROXY / GONOSUMDB variables.
 */
public class GoPrivateRegistryHandler extends PrivateRegistryFileHandler{

    private static final Logger logger = LoggerFactory.getLogger(GoPrivateRegistryHandler.class);
    private static final String GO_OFFICIAL_PROXY = "https://proxy.golang.org";
    private static final String DIRECT = "direct";
    private static final String NETRC = "NETRC";
    /**
     * The name is "_netrc" on Windows and ".netrc" elsewhere; create and edit use endsWith on it
     * to tell a netrc path from a variable name, so any other string is handled as a variable.
     */
    private static final String NETRC_FILE = OsUtils.isWindows() ? "_netrc" : ".netrc";
    private static final String MACHINE = "machine";
    private static final String LOGIN = "login";

    // createRegistryObject is used for NETRC_FILE and for GOPROXY/GONOSUMDB env variable
    @Override
    public void createRegistryObject(LogContext logContext, String registryObject, List<HostRule> hostRules) {
        // false means the target does not exist yet: netrc content starts empty, and variable
        // values take their trailing defaults from the go tool.
        if(registryObject.endsWith(NETRC_FILE)){
            handleNetrcFile(logContext, registryObject, hostRules, false);
        } else {
            handleEnvVariables(logContext, registryObject, hostRules, false);
        }
    }

    // editRegistryObject is used for NETRC_FILE and for GOPROXY\GONOSUMDB env variable
    @Override
    public void editRegistryObject(LogContext logContext, String registryObject, List<HostRule> hostRules) {
        // true means the existing netrc file is read and extended, and variable values get the
        // current process environment value appended.
        if(registryObject.endsWith(NETRC_FILE)){
            handleNetrcFile(logContext, registryObject, hostRules, true);
        } else {
            handleEnvVariables(logContext, registryObject, hostRules, true);
        }
    }

    /**
     * Credentials live in the user-level netrc file and in variables, never in a project file.
     */
    @Override
    public boolean isProjectLevelRegistryFile() {
        return false;
    }

    @Override
    public boolean isSystemLevelRegistryFile() {
        return true;
    }

    @Override
    public boolean isEnvVariableRegistryCredentials() {
        return true;
    }

    /**
     * Go needs no manifest include or exclude patterns, so both lists are left unchanged.
     */
    @Override
    public void prepareIncludesAndExcludes(ArrayList<String> includes, ArrayList<String> excludes) {

    }

    @Override
    public List<String> getManifestTypes(String[] descriptorsPath) {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public List<String> getGlobalRegistryObject(boolean isFileRegistry) {
        if(isFileRegistry){
            String netrcFileLocation;
            // The location comes from a JVM system property named NETRC when present, not from the
            // environment; otherwise it is the netrc file name under the home directory, e.g.
            // <home>/.netrc on a non-Windows host.
            if(System.getProperties().containsKey(NETRC)) {
                netrcFileLocation = System.getProperty(NETRC);
            } else {
                String homeDirectory = OsUtils.getHomeDirectory();
                netrcFileLocation = homeDirectory + Constants.FileSystemSeparator + NETRC_FILE;
            }
            return Arrays.asList(netrcFileLocation);
        } else {
            // These names come back later as registryObject and are matched exactly in
            // buildEnvVariableValue.
            return Arrays.asList("GOPROXY", "GONOSUMDB");
        }
    }

    @Override
    public List<String> getRegistryFileType(String manifestFilePath) {
        // The netrc file name is returned whatever the manifest path is.
        return Arrays.asList(NETRC_FILE);
    }

    private void handleNetrcFile(LogContext logContext, String registryFilePath, List<HostRule> hostRules, boolean isFileExist){
        // Editing keeps the current lines and appends one new line per rule; creating starts from
        // an empty mutable list, so the written file holds only the new entries.
        if(isFileExist){
            TextFileParser textFileParser = new TextFileParser();
            List<String> lines = textFileParser.parseTxtFileLineByLine(logContext, registryFilePath);
            createEditNetrcFile(logContext, registryFilePath, hostRules, lines);
        } else {
            List<String> lines = new LinkedList<>();
            createEditNetrcFile(logContext, registryFilePath, hostRules, lines);
        }
    }

    private void createEditNetrcFile(LogContext logContext, String registryFilePath, List<HostRule> hostRules, List<String> lines) {
        try{
            List<String> linesFromRules = prepareTextLines(logContext, hostRules, " ");
            Path path = Paths.get(registryFilePath);
            // addAll changes the list passed in, so that list must accept additions; rule lines go
            // after the existing ones, and then the whole list is written back to the path.
            lines.addAll(linesFromRules);
            PrivateRegistryUtils.writeLinesToFile(logContext, path, lines);
        } catch (Exception e){
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() +
                    " - createNetrcFile - error while creating the netrc file "));
        }
    }

    private List<String> prepareTextLines(LogContext logContext, List<HostRule> hostRules, String delimiter){
        logger.info(LogUtils.formatLogMessage(logContext, "preparing the lines for the .netrc file"));
        List<String> lines = new LinkedList<>();
        for(HostRule hostRule : hostRules){
            String host = PrivateRegistryUtils.getHostName(hostRule.getMatchHost());
            String login;
            String pass;
            // With a user name, the password field takes the token in preference to the password.
            // Without one, the token becomes the login and the fixed text x-oauth-basic becomes
            // the password. E.g. user "bob" with token "t1" gives "machine <host> login bob
            // password t1", while token "t1" alone gives "machine <host> login t1 password
            // x-oauth-basic".
            if(StringUtils.isNotBlank(hostRule.getUserName())){
                login = hostRule.getUserName();
                pass = StringUtils.isNotBlank(hostRule.getToken()) ? hostRule.getToken() : hostRule.getPassword();
            } else {
                login = hostRule.getToken();
                pass = "x-oauth-basic";
            }
            lines.add(MACHINE + delimiter + host + delimiter + LOGIN + delimiter + login + delimiter +
                    "password" + delimiter + pass);
        }
        return lines;
    }

    private void handleEnvVariables(LogContext logContext, String registryEnvVariable, List<HostRule> hostRules, boolean isEnvVariableExist){
        try{
            String envVariableValue = buildEnvVariableValue(logContext, registryEnvVariable, hostRules, isEnvVariableExist);
            // buildEnvVariableValue returns null for any name other than GOPROXY or GONOSUMDB, and
            // then nothing is stored.
            if(envVariableValue == null) return;
            // The value is stored as a JVM system property whose name is SCANNER_CUSTOM_PROP_ plus
            // the variable name, e.g. SCANNER_CUSTOM_PROP_GOPROXY, so the real environment is left
            // untouched.
            System.setProperty("SCANNER_CUSTOM_PROP_" + registryEnvVariable, envVariableValue);
        } catch (Exception e){
            String action = isEnvVariableExist ? "edit" : "create";
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() + " - handleEnvVariables - " +
                    "error while {} the env variable {} "), action, registryEnvVariable);
        }
    }

    /**
     * Dispatches on the exact variable name; the boolean only decides whether the current
     * environment value or the go tool's value is appended.
     */
    private String buildEnvVariableValue(LogContext logContext, String registryEnvVariable, List<HostRule> hostRules, boolean isEnvVariableExist) {
        String envVariableValue;
        if(registryEnvVariable.equals("GOPROXY")){
            envVariableValue = buildGoProxy(logContext, hostRules, isEnvVariableExist);
        } else if (registryEnvVariable.equals("GONOSUMDB")){
            envVariableValue = buildGoNoSumDb(logContext, hostRules, isEnvVariableExist);
        } else {
            return null;
        }
        return envVariableValue;
    }

    // adds the url to the host rules data in the GOPROXY format
    private String buildGoProxy(LogContext logContext, List<HostRule> hostRules, boolean envVariableExist) {
        // Rule entries come first and any existing or default proxies are appended after the loop.
        // On edit, the current GOPROXY from the process environment is appended with its quote
        // characters removed.
        logger.info(LogUtils.formatLogMessage(logContext, "Building the GOPROXY env variable"));
        StringBuilder fullGoProxy = new StringBuilder();
        for(HostRule hostRule: hostRules){
            // Entries are joined with "|"; the builder is empty only before the first rule, so no
            // separator leads the list.
            if(StringUtils.isNotBlank(fullGoProxy)) fullGoProxy.append("|");
            String userName = StringUtils.isNotBlank(hostRule.getUserName()) ? hostRule.getUserName() : "";
            String tokenOrPassword;
            // A token wins over a password; with neither, the password part after the colon is
            // left empty.
            if(StringUtils.isNotBlank(hostRule.getToken())){
                tokenOrPassword = hostRule.getToken();
            } else if(StringUtils.isNotBlank(hostRule.getPassword())){
                tokenOrPassword = hostRule.getPassword();
            } else {
                tokenOrPassword = "";
                logger.debug(LogUtils.formatLogMessage(logContext, "No password or token were provided"));
            }
            String matchHost = hostRule.getMatchHost();
            String common  = userName + ":" + tokenOrPassword + "@" + matchHost.replace("http://", "")
                        .replace("https://", "");
            String hostWithCredentials = matchHost.startsWith("http://") ? "http://" + common : "https://"  + common;
            fullGoProxy.append(hostWithCredentials);
        }
        // add the existing values
        if(envVariableExist){
            // only the Go Proxy currently running
            fullGoProxy.append("|").append(System.getenv("GOPROXY").replace("\"", "").replace("'", ""));
        } else {
            // get the default value from the .env file
            String defaultValue = getEnvVariableValueFromDotEnvFile(logContext, "GOPROXY");
            if(StringUtils.isNotBlank(defaultValue)){
                // used the default
                fullGoProxy.append("|").append(defaultValue);
            } else {
                // default proxy
                fullGoProxy.append("|").append(GO_OFFICIAL_PROXY)
                    .append("|").append(DIRECT);
            }
        }

        // trim just in case there are blank spaces
        return fullGoProxy.toString().trim();
    }

    // builds the NoSumDb: Comma-separated list containing patterns of module path prefixes
    private String buildGoNoSumDb(LogContext logContext, List<HostRule> hostRules, boolean envVariableExist) {
        logger.info(LogUtils.formatLogMessage(logContext, "Building the GONOSUMDB env variable"));
        StringBuilder fullGoNoSumDb = new StringBuilder();
        // Entries are joined with commas, with no comma before the first one.
        for(HostRule hostRule: hostRules){
            if(StringUtils.isNotBlank(fullGoNoSumDb)) fullGoNoSumDb.append(",");
            // The scheme is dropped because each entry is a module path prefix, not a URL.
            String matchHost  = hostRule.getMatchHost().replace("http://", "")
                    .replace("https://", "");
            int firstSlashInd = matchHost.contains("/") ?
                    matchHost.indexOf("/") : matchHost.length();
            int slashInd = matchHost.indexOf("/", firstSlashInd+1);
            int endInd = Integer.max(firstSlashInd, slashInd);
            String subMatchHost = matchHost.substring(0, endInd);
            fullGoNoSumDb.append(subMatchHost);
            // A prefix can end in a slash only with doubled slashes; it then gets just "*" so that
            // no "//" appears.
            if(subMatchHost.endsWith("/")) {
                fullGoNoSumDb.append("*");
            } else { // subMatchHost doesn't end with /
                fullGoNoSumDb.append("/").append("*");
            }
        }
        // On edit, the current environment value is appended after a comma with quotes removed. On
        // create, the go tool's value is appended only when it is not blank, and there is no
        // further fallback.
        if(envVariableExist){
            fullGoNoSumDb.append(",").append(System.getenv("GONOSUMDB").replace("\"", "").replace("'", ""));
        } else {
            // get the default value from the .env file
            String defaultValue = getEnvVariableValueFromDotEnvFile(logContext, "GONOSUMDB");
            if(StringUtils.isNotBlank(defaultValue)){
                // used the default
                fullGoNoSumDb.append(",").append(defaultValue);
            }
        }

        // trim just in case there are blank spaces
        return fullGoNoSumDb.toString().trim();
    }

    private String getEnvVariableValueFromDotEnvFile(LogContext logContext, String envVariableKey){
        logger.info(LogUtils.formatLogMessage(logContext, "getting the env variable {} value from the .env file"), envVariableKey);
        String envVariableVal;
        // The value comes from running "go env <key>" and reading its output, not from reading a
        // file.
        List<String> command = new LinkedList<>(Arrays.asList("go", "env", envVariableKey));
        // The output is returned as read, except that for GOPROXY each comma becomes "|", matching
        // the separator buildGoProxy joins its entries with.
        envVariableVal = PrivateRegistryUtils.runCommandAndReadOutput(logContext, command);
        // if it's the go proxy the separate will always be comma
        if(envVariableKey.equals("GOPROXY")) return envVariableVal.replace(",", "|");
        return envVariableVal;
    }
}
