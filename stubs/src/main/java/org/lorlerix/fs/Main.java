// Stand-in for the agent engine (org.lorlerix.fs.Main), which is not in the tree.
package org.lorlerix.fs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.api.model.ResolverStepInfo;
import org.lorlerix.agent.api.model.StepInfo;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.modules.ProjectsDetails;
import org.lorlerix.modules.ViaComponents;
import org.lorlerix.utils.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A plain stand-in for the agent engine: it resolves no package manager, it only reports the Java
 * archives lying in the scanned folders. Each folder of "cmd.d.scan.target" gives one project whose
 * dependencies are the *.jar files under it (outside .git): SHA-1, artifactId and version from the
 * file name (name-1.2.3.jar), groupId from the jar's own META-INF/maven pom.properties for that
 * artifactId or else the artifactId, type "jar", dependency type JAVA and the file's absolute path.
 */
public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final Pattern JAR_NAME = Pattern.compile("(.*?)(?:-(\\d[^-]*(?:-.+)?))?\\.jar");
    private static final Pattern SECRET_KEY = Pattern.compile("(?i).*(pass|token|key).*");
    private static final String JAR_TYPE = "jar";

    /**
     * Applies "log.level" (if set) to the engine's loggers (org.lorlerix).
     */
    public static void setLoggerConfiguration(FSAConfigurationManager config) {
        Object level = config.getPropertiesMap().get("log.level");
        if (level != null && LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
            ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("org.lorlerix").setLevel(Level.toLevel(level.toString(), Level.INFO));
        }
    }

    /**
     * Logs the configuration, sorted by key, with the values of password, token and key entries
     * hidden.
     */
    public static void printConfigurationProperties(FSAConfigurationManager config) {
        new TreeMap<>(config.getPropertiesMap()).forEach((key, value) ->
                logger.info("{}={}", key, SECRET_KEY.matcher(key).matches() ? "*****" : asText(value)));
    }

    private static String asText(Object value) {
        return value instanceof String[] ? String.join(" ", (String[]) value) : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    public static ProjectsDetails scanProjects(FSAConfigurationManager config) throws IOException {
        Map<AgentProjectInfo, LinkedList<ViaComponents>> projects = new LinkedHashMap<>();
        ResolverStepInfo resolverStep = new ResolverStepInfo("Archives", 0);
        for (String folder : (List<String>) config.getPropertiesMap().get("cmd.d.scan.target")) {
            long start = System.currentTimeMillis();
            AgentProjectInfo project = new AgentProjectInfo();
            project.setCoordinates(new Coordinates(null, new File(folder).getName(), null));
            for (Path jar : findJars(Paths.get(folder))) {
                project.getDependencies().add(toDependencyInfo(jar));
            }
            logger.info("Found {} archives in {}", project.getDependencies().size(), folder);
            projects.put(project, new LinkedList<>());
            resolverStep.getSubStepsInfo().add(new StepInfo(folder, System.currentTimeMillis() - start));
        }
        config.getRequest().getStepsSummaryInfo().add(resolverStep);
        return new ProjectsDetails(projects, new LinkedHashMap<>(), StatusCode.SUCCESS);
    }

    private static List<Path> findJars(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar"))
                    .filter(path -> !folder.relativize(path).toString().startsWith(".git" + File.separator))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private static DependencyInfo toDependencyInfo(Path jar) throws IOException {
        Matcher name = JAR_NAME.matcher(jar.getFileName().toString());
        name.matches();
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setArtifactId(name.group(1));
        dependencyInfo.setVersion(name.group(2));
        dependencyInfo.setGroupId(readGroupId(jar, name.group(1)));
        dependencyInfo.setSha1(new HashCalculator().calculateSHA1(jar.toFile()));
        dependencyInfo.setType(JAR_TYPE);
        dependencyInfo.setDependencyType(DependencyType.JAVA);
        dependencyInfo.setSystemPath(jar.toAbsolutePath().toString());
        return dependencyInfo;
    }

    private static String readGroupId(Path jar, String artifactId) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().startsWith("META-INF/maven/") && entry.getName().endsWith("/" + artifactId + "/pom.properties")) {
                    Properties pom = new Properties();
                    try (InputStream in = zip.getInputStream(entry)) {
                        pom.load(in);
                    }
                    return pom.getProperty("groupId", artifactId);
                }
            }
        } catch (IOException e) {
            logger.debug("Could not read {}: {}", jar, e.getMessage());
        }
        return artifactId;
    }
}
