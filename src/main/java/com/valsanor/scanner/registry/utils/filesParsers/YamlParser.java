/*
 * Loads YAML into a string-keyed map, either from a file path or from a string, using SnakeYAML
 * with SafeConstructor so that only standard YAML types are built. Any exception from opening,
 * parsing or type conversion is logged, and the caller gets an empty map instead.
 */
package com.valsanor.scanner.registry.utils.filesParsers;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlParser {
    private static final Logger logger = LoggerFactory.getLogger(YamlParser.class);

    public Map<String, Object> parseYamlFile(LogContext logContext, String filePath) {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            InputStream inputStream = new FileInputStream(filePath);
            // A top-level list or scalar fails the implicit cast to Map inside the try block, so
            // that case also ends in the empty map.
            Map<String, Object> yamlObj = yaml.load(inputStream);
            inputStream.close();
            return yamlObj;
        } catch (Exception e) {
            // The {} placeholder in the built message is filled with filePath by the logger.
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() + " - parseYamlFile - " +
                    "error while parsing the yaml file at {} "), filePath);
        }
        // return an empty map
        return new HashMap<>();
    }

    public Map<String, Object> parseYamlFromString(LogContext logContext, String yamlContent) {
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        try {
            return yaml.load(yamlContent);
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, getClass().getName() + " - parseYamlFromString - " +
                    "error while parsing the yaml content from string "));
        }
        // return an empty map
        return new HashMap<>();
    }
}
