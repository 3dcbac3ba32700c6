/*
 * Resolves Conan static or header C++ libraries to a package directory in the local Conan cache,
 * and runs `conan download` when that directory is not already present. Each dependency is
 * described by a package URL whose query holds values such as rrev, package_id, os, arch, user and
 * channel. The private parsers rebuild Conan references of the form recipeId#rrev:packageId from
 * it, and `conan cache path` turns such a reference into a directory. After a download, the
 * package id is taken from the command's JSON output, because the package named in the URL may not
 * be among the packages fetched. The list of enabled remotes is read once, when the class loads,
 * and every download attempt uses it.
 */
package com.soltavex.prioritize.language.cpp;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soltavex.analysis.reachability.model.MethodElement;
import com.soltavex.prioritize.common.converters.DepInfoConverter;
import com.soltavex.prioritize.common.converters.InputConverter;
import com.soltavex.prioritize.common.model.Dependency;
import com.soltavex.prioritize.common.utils.CommandUtils;
import com.soltavex.prioritize.common.utils.ValidationUtils;
import com.soltavex.prioritize.method.MethodEntryNodeConverter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

@Component
public class CppMethodInputConverter extends InputConverter<MethodElement> {

    private static final Logger logger = LoggerFactory.getLogger(CppMethodInputConverter.class);

    /**
     * Filled once at class load by running `conan remote list`. If that command fails, the list
     * stays empty and downloadArtifact has no remote to try.
     */
    private static final List<String> conanRemotes = listConanRemotes();

    private static final String SYSTEM = "system";
    private static final String STATIC_LIBRARY = "static-library";
    private static final String HEADER_LIBRARY = "header-library";
    private static final String SLASH = "/";
    private static final String EQUALS = "=";
    private static final String AMPERSAND = "&";
    private static final String RREV = "rrev";
    private static final String PACKAGE_ID = "package_id";
    private static final String HASH = "#";
    private static final String COLON = ":";
    private static final String STRUDEL = "@";
    private static final String EMPTY_STRING = "";
    private static final String LOCAL_CACHE = "Local Cache";
    private static final String REVISIONS = "revisions";
    private static final String PACKAGES = "packages";
    private static final String OS = "os";
    private static final String ARCH = "arch";
    private static final String INFO = "info";
    private static final String SETTINGS = "settings";
    /**
     * This is a regex for String.split, so the backslash is needed to make ? a literal character
     * rather than a quantifier.
     */
    private static final String QUESTION_MARK = "\\?";
    private static final String USER = "user";
    private static final String CHANNEL = "channel";

    protected final CppMethodGraphRepository cppMethodGraphRepository;

    public CppMethodInputConverter(CppMethodGraphRepository cppMethodGraphRepository) {
        super(new MethodEntryNodeConverter(), new DepInfoConverter());
        this.cppMethodGraphRepository = cppMethodGraphRepository;
    }

    /**
     * The path counts as valid only when the URL yields both a recipe id and an rrev, since both
     * are needed to build the recipeId#rrev reference that download uses.
     */
    @Override
    protected boolean validateSystemPath(Dependency dependency) {
        String purl = dependency.getPurl();
        String recipeRev = parseRecipeRev(purl);
        return recipeRev != null;
    }

    @Override
    public boolean isSupported(DependencyInfo dependencyInfo) {
        return isConan(dependencyInfo) && isLibrary(dependencyInfo);
    }

    /**
     * Selects the dependencies whose version is exactly the string system.
     */
    @Override
    protected Predicate<Dependency> ignoreValidation() {
        return CppMethodInputConverter::isSystemVersion;
    }

    /**
     * Returns false in two cases: when the package is already cached (the artifact is still set)
     * and when no remote succeeds. It returns true only when a download produced a cache directory
     * that exists, and that directory becomes the artifact.
     */
    @Override
    protected boolean downloadArtifact(Dependency dependency) throws IOException, InterruptedException {
        String cacheId = parseCacheId(dependency);
        File cachePath = resolveCachePath(cacheId);
        if (ValidationUtils.isValidDir(cachePath)) {
            dependency.setArtifact(cachePath);
            return false;
        }
        String purl = dependency.getPurl();
        String recipeRev = parseRecipeRev(purl);
        // Remotes are tried in the order `conan remote list` printed them. The first one that
        // yields a valid directory wins, and failing remotes are skipped silently.
        for (String conanRemote : conanRemotes) {
            List<String> command =
                    Lists.newArrayList("conan", "download", recipeRev, "--remote", conanRemote, "--format", "json");
            CommandUtils.CmdResponse response = CommandUtils.executeCommand(command);
            int exitCode = response.getExitCode();
            if (exitCode == 0) {
                // The cache id is recomputed from the download's JSON, because the package_id in
                // the URL may not be among the packages that were fetched.
                cacheId = parseCacheId(response, purl);
                cachePath = resolveCachePath(cacheId);
                if (ValidationUtils.isValidDir(cachePath)) {
                    dependency.setArtifact(cachePath);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the name before the first colon on each line that contains "Enabled: True". For
     * example, a line "myremote: <url> [Enabled: True]" adds "myremote". Disabled remotes and
     * empty names are dropped.
     */
    private static List<String> listConanRemotes() {
        List<String> remotes = new ArrayList<>();
        try {
            List<String> command = Lists.newArrayList("conan", "remote", "list");
            File cmdDir = new File(".");
            CommandUtils.CmdResponse response = CommandUtils.executeCommand(cmdDir, command);
            List<String> lines = response.getLines();
            for (String line : lines) {
                if (line.contains("Enabled: True")) {
                    String remote = line.split(COLON)[0];
                    if (!remote.isEmpty()) {
                        remotes.add(remote);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("Error while fetching Conan remotes: {} ", e.getMessage());
        }
        return remotes;
    }

    private static boolean isSystemVersion(Dependency dependency) {
        String version = dependency.getVersion();
        return SYSTEM.equals(version);
    }

    private boolean isConan(DependencyInfo dependencyInfo) {
        DependencyType dependencyType = dependencyInfo.getDependencyType();
        return DependencyType.CONAN.equals(dependencyType);
    }

    private boolean isLibrary(DependencyInfo dependencyInfo) {
        String type = dependencyInfo.getType();
        return STATIC_LIBRARY.equals(type) || HEADER_LIBRARY.equals(type);
    }

    /**
     * Returns null when cacheId is null, when the command exits non-zero, or when it prints
     * nothing. Otherwise the first output line, trimmed, is taken as the directory.
     */
    private static File resolveCachePath(String cacheId) throws IOException, InterruptedException {
        File cachePath = null;
        if (cacheId != null) {
            List<String> command = Lists.newArrayList("conan", "cache", "path", cacheId);
            CommandUtils.CmdResponse response = CommandUtils.executeCommand(command);
            List<String> lines = response.getLines();
            int exitCode = response.getExitCode();
            if (exitCode == 0 && !lines.isEmpty()) {
                String cachePathStr = lines.get(0).trim();
                cachePath = new File(cachePathStr);
            }
        }
        return cachePath;
    }

    /**
     * Walks "Local Cache" → recipeId → "revisions" → the first revision key → "packages" in the
     * download JSON. It returns recipeId#rrev:packageId, or null as soon as any level is missing.
     * The revision is taken from the JSON, not from the rrev in the URL.
     */
    private static String parseCacheId(CommandUtils.CmdResponse response, String purl) {
        List<String> lines = response.getJsonLines();
        // The JSON lines are joined with no separator to rebuild a single document for Gson.
        String json = StringUtils.join(lines, EMPTY_STRING);
        JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
        if (jsonObject != null) {
            JsonObject localCache = jsonObject.getAsJsonObject(LOCAL_CACHE);
            if (localCache != null) {
                String recipeId = parseRecipeId(purl);
                JsonObject recipe = localCache.getAsJsonObject(recipeId);
                if (recipe != null) {
                    JsonObject revisions = recipe.getAsJsonObject(REVISIONS);
                    if (revisions != null) {
                        Optional<String> firstRevision = revisions.keySet().stream().findFirst();
                        if (firstRevision.isPresent()) {
                            String rrev = firstRevision.get();
                            JsonObject revision = revisions.getAsJsonObject(rrev);
                            if (revision != null) {
                                JsonObject packages = revision.getAsJsonObject(PACKAGES);
                                if (packages != null) {
                                    String packageId = parsePurl(purl, PACKAGE_ID);
                                    JsonObject purlPackage = packages.getAsJsonObject(packageId);
                                    if (purlPackage != null) {
                                        return recipeId + HASH + rrev + COLON + packageId;
                                    } else {
                                        String packageIdByOsArch = findPackageByOsArch(purl, packages);
                                        if (packageIdByOsArch != null) {
                                            return recipeId + HASH + rrev + COLON + packageIdByOsArch;
                                        } else {
                                            Optional<String> firstPackage = packages.keySet().stream().findFirst();
                                            if (firstPackage.isPresent()) {
                                                String firstPackageId = firstPackage.get();
                                                return recipeId + HASH + rrev + COLON + firstPackageId;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares info.settings.os and info.settings.arch of each package with the URL's os and arch
     * values. StringUtils.equals treats two nulls as equal, so a URL without os matches a package
     * that has no os setting. The first match in key order is returned.
     */
    private static String findPackageByOsArch(String purl, JsonObject packages) {
        String purlOs = parsePurl(purl, OS);
        String purlArch = parsePurl(purl, ARCH);
        for (String packageKey : packages.keySet()) {
            JsonObject packageObj = packages.getAsJsonObject(packageKey);
            if (packageObj != null) {
                JsonObject packageInfo = packageObj.getAsJsonObject(INFO);
                if (packageInfo != null) {
                    JsonObject packageSettings = packageInfo.getAsJsonObject(SETTINGS);
                    if (packageSettings != null) {
                        String packageOs = packageSettings.has(OS) ? packageSettings.get(OS).getAsString() : null;
                        String packageArch = packageSettings.has(ARCH) ? packageSettings.get(ARCH).getAsString() : null;
                        if (StringUtils.equals(purlOs, packageOs) && StringUtils.equals(purlArch, packageArch)) {
                            return packageKey;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String parseCacheId(Dependency dependency) {
        String purl = dependency.getPurl();
        String recipeRev = parseRecipeRev(purl);
        if (recipeRev == null) {
            return null;
        }
        String packageId = parsePurl(purl, PACKAGE_ID);
        return recipeRev + COLON + packageId;
    }

    /**
     * Returns recipeId#rrev, or null if either part cannot be parsed.
     */
    private static String parseRecipeRev(String purl) {
        if (purl != null) {
            String rrev = parsePurl(purl, RREV);
            String recipeId = parseRecipeId(purl);
            if (rrev != null && recipeId != null) {
                return recipeId + HASH + rrev;
            }
        }
        return null;
    }

    private static String parseRecipeId(String purl) {
        if (purl == null)
            return null;

        // Split by ?
        String[] purlSplit = purl.split(QUESTION_MARK);
        if (purlSplit.length > 0) {
            String pkgId = purlSplit[0];
            int lastSlashIndex = pkgId.lastIndexOf(SLASH);
            // A URL with no slash before the query yields null.
            if (lastSlashIndex != -1) {
                String substring = pkgId.substring(lastSlashIndex + 1);
                String baseRecipeId = substring.replace(STRUDEL, SLASH);
                String user = parsePurl(purl, USER);
                String channel = parsePurl(purl, CHANNEL);

                if (user != null && channel != null) {
                    return baseRecipeId + STRUDEL + user + SLASH + channel;
                } else if (user != null) {
                    return baseRecipeId + STRUDEL + user;
                } else {
                    return baseRecipeId;
                }
            }
        }
        return null;
    }

    /**
     * Returns the raw value of the first query parameter named key, or null if the URL has no
     * query. For example, key package_id on ...?rrev=abc&package_id=def gives def. Values are not
     * URL-decoded, and any text after a second ? is ignored.
     */
    private static String parsePurl(String purl, String key) {
        if (purl == null)
            return null;

        // Appending = makes the prefix match the whole parameter name, so key os does not match a
        // parameter such as os_build=x.
        if (!key.endsWith(EQUALS)) {
            key += EQUALS;
        }
        String[] purlSplit = purl.split(QUESTION_MARK);
        if (purlSplit.length > 1) {
            String purlParams = purlSplit[1];
            String[] paramSplit = purlParams.split(AMPERSAND);
            for (String param : paramSplit) {
                if (param.startsWith(key)) {
                    return param.substring(key.length());
                }
            }
        }

        return null;
    }
}
