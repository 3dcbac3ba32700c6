/*
 * Prepares registry settings files by dropping lines whose environment variable references are not
 * all defined, and by writing lines, DOM documents or YAML maps back to disk. It also finds or
 * creates XML elements, trims scheme prefixes from hosts and runs external commands for their
 * output. A line passes only when every name matched by the braced, bare-dollar and percent
 * patterns, tried in that order, maps to a non-null value. The file writers and the command runner
 * log failures instead of throwing, except the YAML writer.
 */
package com.valsanor.scanner.registry.utils;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;
import com.valsanor.scanner.registry.utils.filesParsers.XmlParser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.yaml.snakeyaml.Yaml;

public class PrivateRegistryUtils {
    private static final Logger logger = LoggerFactory.getLogger(PrivateRegistryUtils.class);
    //  Patterns
    private static final Pattern ENV_VAR_PATTERN = Pattern.compile("\\$\\{([A-Za-z0-9_.-]+)(?::([^\\}]*))?\\}");
    /**
     * A name character must follow the dollar sign, so braced forms like ${HOME} do not match here
     * and are left to the braced pattern.
     */
    private static final Pattern ENV_VAR_PATTERN_NO_BRACKETS = Pattern.compile("\\$([A-Za-z0-9_.-]+)(?::([^\\}]*))?");
    /**
     * Names start with a letter or underscore and hold only name characters, so "%A% and %B%"
     * yields the names A and B, while percent-encoded bytes such as "%2F" or "%C3%A9" are not
     * taken as names.
     */
    private static final Pattern ENV_VAR_PATTERN_WINDOWS = Pattern.compile("%([A-Za-z_][A-Za-z0-9_.()-]*)%(?![0-9A-Fa-f]{2})");

    /**
     * Edits the list in place, so it must be mutable, and removeAll drops every copy of a failing
     * line; with REG_URL unset, "url=${REG_URL}/npm" is removed while a line with no references
     * stays.
     */
    public void stripRegistryFileLines(LogContext logContext, List<String> lines, String registryFilePath) {
        Set<String> linesToRemove = new HashSet<>();
        logger.info(LogUtils.formatLogMessage(logContext, "converting environment variables in the registryfile: {}"), registryFilePath);
        Map<String, String> systemEnvVariables = System.getenv();

        for (String line : lines) {
            boolean envVariablesExist = isEnvVariablesExist(logContext, line, systemEnvVariables);
            if (!envVariablesExist) {
                linesToRemove.add(line);
            }
        }

        // removing lines that reference undefined environment variables
        lines.removeAll(linesToRemove);
    }

    /**
     * Only group 1 is looked up, so a default as in ${A:x} does not keep a line when A is
     * undefined; text with no references returns true, and an exception during matching is logged
     * and also returns true.
     */
    public boolean isEnvVariablesExist(LogContext logContext, String text, Map<String, ?> systemVariablesMap) { // checks every variable referenced in the text is defined in the map
        try {
            if (!checkEnvVariableExistInText(text, systemVariablesMap, ENV_VAR_PATTERN)) { // ${}
                return false;
            } else if (!checkEnvVariableExistInText(text, systemVariablesMap, ENV_VAR_PATTERN_NO_BRACKETS)) { //$
                return false;
            } else if (checkEnvVariableExistInText(text, systemVariablesMap, ENV_VAR_PATTERN_WINDOWS)) { //%
                return true;
            }
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, this.getClass().getName() + " - substituteEnvVars - error while matching environment variable pattern"));
            return true;
        }
        return false;
    }

    /**
     * getBytes uses the platform default charset, so non-ASCII input may encode differently
     * between machines.
     */
    public static String base64Encoder(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes());
    }

    /**
     * Creates or truncates the file and ends each line with the platform line separator; a failure
     * is only logged, so callers cannot detect it.
     */
    public static void writeLinesToFile(LogContext logContext, Path filePath, List<String> lines) {
        try {
            Files.write(filePath, lines, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, PrivateRegistryUtils.class.getName() + " - writeLinesToFile - error while writing lines to file "));
        }
    }

    public static void writeDocToXmlFile(LogContext logContext, Document document, String filePath) {
        try {
            // Xalan output property for indent width, which the JDK's built-in transformer
            // honours; set to two spaces below.
            String S_KEY_INDENT_AMOUNT = "{http://xml.apache.org/xalan}indent-amount";
            new XmlParser().removeEmptyText(document.getDocumentElement());
            FileWriter writer = new FileWriter(filePath);
            StreamResult result = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(S_KEY_INDENT_AMOUNT, "2");
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);
            writer.close();
        } catch (Exception e) {
            // Only the file name, not the full path, goes into the log message.
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, PrivateRegistryUtils.class.getName() + " - writeDocToXmlFile - error while writing to {} file "),
                    Paths.get(filePath).getFileName());
        }
    }

    /**
     * PrintWriter creates or truncates the file and throws FileNotFoundException if it cannot be
     * opened, passing that error to the caller.
     */
    public static void writeYamlObjectToFile(String registryFilePath, Map<String, Object> yamlDump) throws FileNotFoundException {
        // Write yaml file
        Yaml yaml = new Yaml();
        PrintWriter writer = new PrintWriter(registryFilePath);
        yaml.dump(yamlDump, writer);
        writer.close();
    }

    /**
     * Returns the first element with this tag anywhere in the document; only when none exists is
     * one created under rootElement, so repeated calls reuse it instead of adding duplicates.
     */
    public static Element getParentElementFromDoc(Document doc, Element rootElement, String elementTagName) {
        Element element;
        if (doc.getElementsByTagName(elementTagName).item(0) == null) {
            element = doc.createElement(elementTagName);
            rootElement.appendChild(element);
        } else {
            element = (Element) doc.getElementsByTagName(elementTagName).item(0);
        }
        return element;
    }

    public static String getHostStrippedHttp(String matchHost) {
        String hostStrippedHttp = stripHttpHttps(matchHost);
        if (hostStrippedHttp.endsWith("/")) {
            hostStrippedHttp = hostStrippedHttp.substring(0, hostStrippedHttp.length() - 1);
        }
        return hostStrippedHttp;
    }


    public static String getHostName(String matchHost) {
        matchHost = stripHttpHttps(matchHost);
        int firstSlashInd = matchHost.contains("/") ? matchHost.indexOf("/") : matchHost.length();
        String host = matchHost.substring(0, firstSlashInd);
        return host;
    }

    /**
     * Returns standard output only on exit value 0; otherwise standard error is logged and an
     * empty string is returned, as it is after any exception.
     */
    public static String runCommandAndReadOutput(LogContext logContext, List<String> command) {
        logger.info(LogUtils.formatLogMessage(logContext, "running the command: '{}'"), StringUtils.join(command, " "));
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.command(command);
        String output = "";
        try {

            Process process = processBuilder.start();
            // If the process is still running after 30 seconds, exitValue throws
            // IllegalThreadStateException and the catch yields an empty result.
            process.waitFor(30, TimeUnit.SECONDS);
            int exitVal = process.exitValue();

            logger.info(LogUtils.formatLogMessage(logContext, "Process exit value {}"), exitVal);
            if (exitVal == 0) {
                output = getOutput(process.getInputStream());
            } else {
                logger.error(LogUtils.formatLogMessage(logContext, getOutput(process.getErrorStream())));
            }
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, PrivateRegistryUtils.class.getName() + " - runCommandAndReadOutput - error while running the command {} "),
                    StringUtils.join(command, " "));
        }
        return output;
    }

    /**
     * Joins lines with no separator, so "a\nb" reads as "ab".
     */
    private static String getOutput(InputStream inputStream) throws IOException {
        StringBuilder buffer = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = in.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }

    /**
     * Removes the scheme strings wherever they occur, not only at the start.
     */
    private static String stripHttpHttps(String matchHost) {
        return matchHost.replace("http://", "").replace("https://", "");
    }

    /**
     * Returns false at the first name absent from the map or mapped to null, and true when all are
     * present or nothing matches.
     */
    private boolean checkEnvVariableExistInText(String text, Map<String, ?> systemVariablesMap, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String var = matcher.group(1);
            Object obj = systemVariablesMap.get(var);
            if (obj == null) {
                return false;
            }
        }
        return true;
    }
}
