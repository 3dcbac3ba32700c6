/*
 * Builds an identifier for a vulnerable Python element by joining the dependency's group and
 * version with a file path. The path is read from relativePath in the entity's JSON extra data, or
 * rebuilt from namespace and class name when that fails.
 */
package com.soltavex.prioritize.language.python;

import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.file.FileVulInfoConverter;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.VulnerableEntity;

@Component
public class PythonFileVulInfoConverter extends FileVulInfoConverter {
  private static final Logger logger = LoggerFactory.getLogger(PythonFileVulInfoConverter.class);

  private static final String RELATIVE_PATH = "relativePath";
  private static final String SLASH = "/";
  private static final String PY_EXT = ".py";
  private static final String EMPTY_STRING = "";

  @Override
  protected String generateFqn(VulnerableEntity vulEntity, Dependency dependency) {
    String relativePath = parseRelativePath(vulEntity);

    String groupId = dependency.getGroupId();
    String version = dependency.getVersion();
    // For group G, version V and path a/b.py the result is "G-V/a/b.py".
    return groupId + "-" + version + "/" + relativePath;
  }

  private static String parseRelativePath(VulnerableEntity vulEntity) {
    String extraData = vulEntity.getExtraData();
    try {
      JSONObject jsonObject = new JSONObject(extraData);
      return jsonObject.getString(RELATIVE_PATH);
    }
    catch (Exception e) {
      logger.debug("Unable to parse relative path {}", vulEntity.getElement());
      String baseDir = parseBaseDir(vulEntity);
      String filename = parseFilename(vulEntity);
      return Paths.get(baseDir, filename).toString();
    }
  }

  private static String parseFilename(VulnerableEntity vulEntity) {
    String className = vulEntity.getClassName();
    // Cuts from the first dot followed by a capital letter, then turns dots into slashes:
    // "pkg.mod.Foo.bar" gives "pkg/mod.py", and "pkg.mod.func" gives "pkg/mod/func.py".
    return className.replaceAll("\\.[A-Z].*$", EMPTY_STRING).replaceAll("\\.", SLASH) + PY_EXT;
  }

  private static String parseBaseDir(VulnerableEntity vulEntity) {
    String namespace = vulEntity.getNamespace();
    // Removes dots rather than replacing them, so "a.b" becomes "ab".
    return namespace.replaceAll("\\.", EMPTY_STRING);
  }
}
