// Stand-in for the agent engine (org.lorlerix.fs.Main), which is not in the tree.
package org.lorlerix.fs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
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
 * A plain stand-in for the agent engine: it resolves no package manager, it only reports the
 * packages lying in the scanned folders. Each folder of "cmd.d.scan.target" gives one project whose
 * dependencies are found under it (outside .git):
 * - *.jar files: SHA-1, artifactId and version from the file name (name-1.2.3.jar), groupId from the
 *   jar's own META-INF/maven pom.properties for that artifactId or else the artifactId, type "jar",
 *   dependency type JAVA;
 * - npm packages, node_modules/[@scope/]name/package.json: NPM, name and version from it, the
 *   dependency file is the package.json beside that node_modules;
 * - Python packages, name-version.dist-info folders: PYTHON, name and version from METADATA (or the
 *   folder name), groupId the first line of top_level.txt (the import name) or else the name;
 * - NuGet packages, id.version.nupkg files (the DLLs lie in the folder's tree): NUGET, SHA-1 of the
 *   .nupkg, the dependency file is the first .csproj naming the id;
 * - Conan packages, pkg/e/conandata.yml with pkg/s/src, under the folder or, when it has a conanfile, in
 *   the Conan cache (CONAN_HOME, else ~/.conan2, its p folder): CONAN, name and version from e/conanfile.py
 *   (the version else the first key under "sources" of conandata.yml), the system path is pkg/e.
 * Each with the absolute path as its system path; npm, Python and Conan packages also with an
 * additional SHA-1 of the package folder's content (its files' relative names and bytes), the value
 * their reachability results are matched on.
 */
public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);
    private static final Pattern JAR_NAME = Pattern.compile("(.*?)(?:-(\\d[^-]*(?:-.+)?))?\\.jar");
    private static final Pattern NUPKG_NAME = Pattern.compile("(.+?)\\.(\\d+(?:\\.\\d+)*(?:-.+)?)\\.nupkg");
    private static final Pattern DIST_INFO_NAME = Pattern.compile("(.+?)(?:-([^-]+))?\\.dist-info");
    private static final Pattern METADATA_NAME = Pattern.compile("(?m)^Name: *(\\S+)");
    private static final Pattern METADATA_VERSION = Pattern.compile("(?m)^Version: *(\\S+)");
    private static final Pattern FIRST_LINE = Pattern.compile("(\\S+)");
    private static final Pattern CONAN_NAME = Pattern.compile("(?m)^\\s*name\\s*=\\s*[\"']([^\"']+)");
    private static final Pattern CONAN_VERSION = Pattern.compile("(?m)^\\s*version\\s*=\\s*[\"']([^\"']+)");
    private static final Pattern CONANFILE = Pattern.compile("conanfile\\.(txt|py)");
    private static final Pattern CONANDATA_VERSION = Pattern.compile("(?m)^sources:\\s*\\n\\s+[\"']?([^\"':\\s]+)");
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
            List<Path> paths = findPaths(Paths.get(folder));
            // Conan keeps the packages of a project's conanfile in its cache
            Path conanPackages = Paths.get(System.getenv().getOrDefault("CONAN_HOME", System.getProperty("user.home") + "/.conan2"), "p");
            if (paths.stream().anyMatch(path -> CONANFILE.matcher(path.getFileName().toString()).matches()) && Files.isDirectory(conanPackages)) {
                paths.addAll(findPaths(conanPackages));
            }
            for (Path path : paths) {
                DependencyInfo dependencyInfo = toDependencyInfo(path, paths);
                if (dependencyInfo != null) {
                    project.getDependencies().add(dependencyInfo);
                }
            }
            logger.info("Found {} packages in {}", project.getDependencies().size(), folder);
            projects.put(project, new LinkedList<>());
            resolverStep.getSubStepsInfo().add(new StepInfo(folder, System.currentTimeMillis() - start));
        }
        config.getRequest().getStepsSummaryInfo().add(resolverStep);
        return new ProjectsDetails(projects, new LinkedHashMap<>(), StatusCode.SUCCESS);
    }

    private static List<Path> findPaths(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(path -> !folder.relativize(path).toString().startsWith(".git" + File.separator))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * @return the package that the file or folder stands for, or null
     */
    private static DependencyInfo toDependencyInfo(Path path, List<Path> paths) throws IOException {
        String name = path.getFileName().toString();
        if (name.endsWith(".dist-info") && Files.isDirectory(path)) {
            return toPythonInfo(path);
        } else if (!Files.isRegularFile(path)) {
            return null;
        } else if (name.endsWith(".jar")) {
            return toJarInfo(path);
        } else if (name.endsWith(".nupkg")) {
            return toNugetInfo(path, paths);
        } else if (name.equals("package.json") && nodeModulesOf(path.getParent()) != null) {
            return toNpmInfo(path);
        } else if (name.equals("conandata.yml") && path.getParent().getFileName().toString().equals("e")
                && Files.isDirectory(path.getParent().resolveSibling("s/src"))) {
            return toConanInfo(path.getParent());
        }
        return null;
    }

    private static DependencyInfo toJarInfo(Path jar) throws IOException {
        Matcher name = JAR_NAME.matcher(jar.getFileName().toString());
        name.matches();
        DependencyInfo dependencyInfo = newDependencyInfo(DependencyType.JAVA, readGroupId(jar, name.group(1)), name.group(1), name.group(2), jar);
        dependencyInfo.setSha1(new HashCalculator().calculateSHA1(jar.toFile()));
        dependencyInfo.setType(JAR_TYPE);
        return dependencyInfo;
    }

    /**
     * @return the node_modules folder holding the package folder (node_modules/name or
     * node_modules/@scope/name), or null
     */
    private static Path nodeModulesOf(Path packageFolder) {
        Path parent = packageFolder.getParent();
        if (String.valueOf(parent.getFileName()).startsWith("@")) {
            parent = parent.getParent();
        }
        return String.valueOf(parent.getFileName()).equals("node_modules") ? parent : null;
    }

    private static DependencyInfo toNpmInfo(Path packageJson) throws IOException {
        JsonNode manifest = new ObjectMapper().readTree(packageJson.toFile());
        String name = manifest.path("name").asText(null);
        DependencyInfo dependencyInfo = newDependencyInfo(DependencyType.NPM, name, name, manifest.path("version").asText(null), packageJson);
        dependencyInfo.setAdditionalSha1(contentSha1(packageJson.getParent()));
        dependencyInfo.setDependencyFile(nodeModulesOf(packageJson.getParent()).resolveSibling("package.json").toAbsolutePath().toString());
        return dependencyInfo;
    }

    private static DependencyInfo toPythonInfo(Path distInfo) throws IOException {
        Matcher folderName = DIST_INFO_NAME.matcher(distInfo.getFileName().toString());
        folderName.matches();
        String name = find(distInfo.resolve("METADATA"), METADATA_NAME, folderName.group(1));
        String version = find(distInfo.resolve("METADATA"), METADATA_VERSION, folderName.group(2));
        DependencyInfo dependencyInfo = newDependencyInfo(DependencyType.PYTHON, find(distInfo.resolve("top_level.txt"), FIRST_LINE, name), name, version, distInfo);
        dependencyInfo.setAdditionalSha1(contentSha1(distInfo));
        return dependencyInfo;
    }

    private static DependencyInfo toNugetInfo(Path nupkg, List<Path> paths) throws IOException {
        Matcher name = NUPKG_NAME.matcher(nupkg.getFileName().toString());
        if (!name.matches()) {
            return null;
        }
        DependencyInfo dependencyInfo = newDependencyInfo(DependencyType.NUGET, name.group(1), name.group(1), name.group(2), nupkg);
        dependencyInfo.setSha1(new HashCalculator().calculateSHA1(nupkg.toFile()));
        String reference = ("Include=\"" + name.group(1) + "\"").toLowerCase();
        for (Path path : paths) {
            if (path.toString().endsWith(".csproj") && Files.readString(path).toLowerCase().contains(reference)) {
                dependencyInfo.setDependencyFile(path.toAbsolutePath().toString());
                break;
            }
        }
        return dependencyInfo;
    }

    private static DependencyInfo toConanInfo(Path exportFolder) throws IOException {
        Path conanfile = exportFolder.resolve("conanfile.py");
        String version = find(conanfile, CONAN_VERSION, find(exportFolder.resolve("conandata.yml"), CONANDATA_VERSION, null));
        String name = find(conanfile, CONAN_NAME, exportFolder.getParent().getFileName().toString());
        DependencyInfo dependencyInfo = newDependencyInfo(DependencyType.CONAN, name, name, version, exportFolder);
        dependencyInfo.setAdditionalSha1(contentSha1(exportFolder.getParent()));
        return dependencyInfo;
    }

    private static DependencyInfo newDependencyInfo(DependencyType dependencyType, String groupId, String artifactId, String version, Path systemPath) {
        DependencyInfo dependencyInfo = new DependencyInfo();
        dependencyInfo.setGroupId(groupId);
        dependencyInfo.setArtifactId(artifactId);
        dependencyInfo.setVersion(version);
        dependencyInfo.setDependencyType(dependencyType);
        dependencyInfo.setSystemPath(systemPath.toAbsolutePath().toString());
        return dependencyInfo;
    }

    /**
     * @return the first group of the pattern's first match in the file, or otherwise when the file
     * or the match is missing
     */
    private static String find(Path file, Pattern pattern, String otherwise) throws IOException {
        if (Files.isRegularFile(file)) {
            Matcher matcher = pattern.matcher(Files.readString(file));
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return otherwise;
    }

    /**
     * @return the SHA-1 of the folder's files, their names relative to it and their bytes, in name order
     */
    private static String contentSha1(Path folder) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (Path file : findPaths(folder)) {
            if (Files.isRegularFile(file)) {
                digest.update(folder.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(file));
            }
        }
        return HexFormat.of().formatHex(digest.digest());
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
