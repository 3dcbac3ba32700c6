/*
 * Fills in missing SHA-1 checksums for npm dependencies by reading each dependency's package.json
 * and, when needed, asking the package registry or downloading the package archive. activate sets
 * up the token, .npmrc credentials and a proxy-aware Jersey client; enrichSha1 then walks the
 * dependency tree, applies SHA-1 values already present in package.json, and groups the remaining
 * dependencies into one callable per resolved URL. runSha1ThreadCollection runs those callables on
 * a fixed pool of 16 threads. Each callable tries a cached value, a local file, the registry
 * metadata API and finally a tarball download, in that order. The pool threads share synchronized
 * maps and sets for found checksums, hosts that timed out and registries that rejected requests.
 * Nothing is collected unless activate ran first.
 */
package org.lorlerix.agent.dependency.resolver.js;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.dto.NpmApi;
import org.lorlerix.agent.dependency.resolver.js.dto.NpmApiDist;
import org.lorlerix.agent.dependency.resolver.js.dto.NpmApiVersion;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.utils.ConnectionFactory;
import org.lorlerix.termination.SystemExit;
import org.lorlerix.termination.SystemExitLogLevel;
import org.lorlerix.utils.ContextExecutors;
import org.lorlerix.utils.DIHelper;
import org.lorlerix.utils.StatusCode;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;
import org.lorlerix.utils.net.WssProxy;

/**
 * One shared instance per process; its per-scan state is created only by the first activate call
 * and is not reset by later calls.
 */
public class JsDownloader {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(JsDownloader.class);

    /**
     * Substrings searched for in a resolved URL to pick the registry type and to locate the
     * package part of the URL.
     */
    private static final String VISUALSTUDIO_REGISTRY = "pkgs.visualstudio";
    private static final String DEV_AZURE = "pkgs.dev.azure";
    private static final String ARTIFACTORY_FORWARD_SLASH = "/artifactory/";
    private static final String NPM_REGISTRY1 = "npm/registry/";
    /**
     * A name containing "@" is treated as scoped; for Visual Studio URLs its slash is matched in
     * the encoded "%2F" form.
     */
    private static final String SCOPED_PACKAGE = "@";
    private static final String URL_SLASH = "%2F";
    private static final String RESOURCE_JSON = "application/json";
    private static final String RESOURCES_TYPES = "application/json,text/html,application/xhtml+xml,application/xml";
    /**
     * An exception message containing this text counts as a timeout against the request's host.
     */
    private static final String TIMEOUT_STR = "timed out";
    private static final String SHASUM = "shasum";
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer";
    private static final String BASIC = "Basic";
    /**
     * A host is skipped after this many timeouts: counts 0 and 1 still allow requests, 2 blocks
     * them.
     */
    private static final int URL_MAX_FAIL = 2;
    private static final int NUM_THREADS = 16;

    /* --- Members --- */

    private boolean npmIdentifyByNameAndVersion;
    /**
     * When non-blank, sent on every registry request and takes precedence over any .npmrc
     * credential.
     */
    private String npmAccessToken;
    /**
     * Accumulates credentials from every activate call, including calls made after the downloader
     * is already active.
     */
    private final NpmRcCredentials npmRcCredentials = new NpmRcCredentials();
    /* Once per scan we will WARN about a registry host that rejected our credentials.*/
    private final Set<String> warnedUnauthorizedRegistries = Collections.synchronizedSet(new HashSet<>());
    /* Registries that rejected us this scan (only counted when no credentials were sent). Calling them again is futile. */
    private final Set<String> unAuthorizedRegistries = Collections.synchronizedSet(new HashSet<>());

    /**
     * Host name to number of timeouts; read by isNotBlackListUrl and incremented by
     * addUrlToBlackList.
     */
    private Map<String, Integer> urlsBlackListMap;
    /**
     * Resolved URL to SHA-1, filled from package.json during collection and from registry results
     * during the run, so dependencies that share a URL reuse one value.
     */
    private Map<String, String> resolvedUrlToSha1;
    /**
     * Resolved URL to the single callable that serves every dependency with that URL; a plain map
     * because it is only touched on the collecting thread and is cleared after each run.
     */
    private Map<String, AddSha1ToDependency> resolvedUrlToThreads;
    private Client client;
    /**
     * Created on the first download and reused for every archive afterwards.
     */
    private String tempFolder;

    // singleton dp technique
    private static final Object lock = new Object();
    private static JsDownloader instance;
    /**
     * Set by the first activate call; the public collect and run methods do nothing until it is
     * true.
     */
    private boolean active;

    private JsDownloader() {
    }

    /**
     * Skips the lock when the instance already exists, and checks again inside the lock so only
     * one instance is created.
     */
    public static JsDownloader getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (lock) {
            if (instance == null) { // NOSONAR - double-checked locking is used intentionally
                instance = new JsDownloader();
            }
        }
        return instance;
    }

    /**
     * Expects "npm.identifyByNameAndVersion" to be present as a Boolean and "proxyConfig" as a
     * non-null WssProxy; a missing boolean fails on unboxing with a NullPointerException.
     */
    public void activate(Map<String, Object> properties, Collection<String> npmRcFolders) {
        // register local authentication configuration (.npmrc), for later use when calling registries as fallback
        npmRcFolders.forEach(npmRcCredentials::addCredentialsFrom);
        // The user's home .npmrc is added after the project folders on every call.
        npmRcCredentials.addCredentialsFrom(System.getProperty("user.home"));

        // is the JsDownloader already active?
        if (active) {
            // On repeat activation the token, flags, maps and client from the first call are kept,
            // and the new properties are ignored.
            return;
        }

        // no, let's activate it
        active = true;

        npmAccessToken = (String) properties.get("npm.accessToken");
        if (StringUtils.isBlank(npmAccessToken)) {
            logger.debug("npm.accessToken is not defined");
        } else {
            logger.debug("npm.accessToken is defined");
        }

        npmIdentifyByNameAndVersion = (boolean) properties.get("npm.identifyByNameAndVersion");
        urlsBlackListMap = Collections.synchronizedMap(new HashMap<>());
        resolvedUrlToSha1 = Collections.synchronizedMap(new HashMap<>());
        // Not synchronized, unlike the other maps, because callables are added and cleared only
        // outside the thread pool.
        resolvedUrlToThreads = new HashMap<>();

        WssProxy wssProxy = (WssProxy) properties.get("proxyConfig");
        // With a proxy configured, connections are opened through ConnectionFactory for that
        // proxy; otherwise the default Jersey client is used.
        if (wssProxy.getProxy() != null) {
            URLConnectionClientHandler clientHandler = new URLConnectionClientHandler(new ConnectionFactory(wssProxy.getProxy()));
            client = new Client(clientHandler);
        } else {
            client = Client.create();
        }
    }

    /**
     * Collection must finish before the run: values found in package.json are applied right away,
     * and the rest are resolved when the pool runs.
     */
    public void enrichSha1(List<DependencyInfo> dependencies) {
        enrichDependenciesSha1(dependencies);
        runSha1ThreadCollection();
    }

    /**
     * Recurses depth-first into children; the children collection must actually be a List or the
     * cast fails.
     */
    private void enrichDependenciesSha1(List<DependencyInfo> dependencies) {
        for (DependencyInfo dep : dependencies) {
            enrichDownloader(dep);
            Collection<DependencyInfo> children = dep.getChildren();
            if (!children.isEmpty()) {
                enrichDependenciesSha1((List<DependencyInfo>) children);
            }
        }
    }

    /**
     * Skips dependencies without a system path or that already have a non-blank SHA-1; the file at
     * the system path is parsed as a package.json.
     */
    private void enrichDownloader(DependencyInfo dep) {
        // can we put a sha1?
        String systemPath = dep.getSystemPath();
        if ((systemPath == null) || StringUtils.isNotBlank(dep.getSha1())) {
            return;
        }
        File file = new File(systemPath);
        if (!file.exists()) {
            return;
        }
        // parse file
        NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(file);
        if (npmPackageJson == null) {
            return;
        }

        // A SHA-1 in package.json is used directly and also cached under its resolved URL. Queued
        // dependencies with the same URL then get it without any network call.
        String depSha1 = npmPackageJson.getSha1();
        if (StringUtils.isNotBlank(depSha1)) {
            // We found the sha1 in the package.json file. No need to continue.
            dep.setSha1(depSha1);
            if (StringUtils.isNotBlank(npmPackageJson.getResolved())) {
                addToDiscoveredSha1(npmPackageJson.getResolved(), depSha1);
            }
        } else if (StringUtils.isNotBlank(npmPackageJson.getResolved())) {
            // Only dependencies with a resolved URL but no SHA-1 are queued; those with neither
            // are left unchanged.
            addToSha1ThreadsCollection(dep, npmPackageJson);
        }
    }

    /**
     * Resolve sha1 for each dependency by Async threads
     */
    public void runSha1ThreadCollection() {
        if(!active){
            return;
        }
        // A new pool is made for each run, and invokeAll blocks until every callable finishes. The
        // returned futures are not inspected, so an exception in one callable does not stop the
        // others or reach this method.
        ExecutorService executorService = ContextExecutors.newFixedThreadPool(NUM_THREADS);
        try {
            executorService.invokeAll(resolvedUrlToThreads.values());
            executorService.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt while waiting restores the interrupt flag and hands off to SystemExit
            // with an ERROR status.
            SystemExit.exit(StatusCode.ERROR,
                    "One of the threads was interrupted, please try to scan again the project. Error: " + e.getMessage(),
                    SystemExitLogLevel.ERROR, false);
        } finally {
            // Cleared in finally so a later run does not execute the same callables again; the
            // SHA-1 cache is kept.
            resolvedUrlToThreads.clear();
        }
    }

    /**
     * Tries, in order, the package.json value, a local file at the resolved path, and the
     * registry. For example, name "lodash" and version "4.17.21" give the file name
     * "lodash-4.17.21.tgz", which is used for logs and for the downloaded archive.
     */
    private String getDependencySha1(NpmPackageJson packageJson) {
        String fileName = MessageFormat.format("{0}-{1}.tgz", packageJson.getName(), packageJson.getVersion());
        String resolved = packageJson.getResolved();
        logger.debug("Trying to get the dependency sha1 for: {}", fileName);
        /*
         local find by resolved field
         in case of empty sha1 & identifyByNameAndVersion config set to false:
            1. convert registry url to npm api/registry
            2. perform Rest-API call to npm registry
         otherwise nothing
         */
        // see if present in dependency
        String sha1 = packageJson.getSha1();
        if (StringUtils.isNotBlank(sha1)) {
            return sha1;
        }
        // see if exists locally
        sha1 = findLocalSha1(resolved);
        if (StringUtils.isNotBlank(sha1)) {
            return sha1;
        }

        // With identifying by name and version turned on, no network lookup is made and the
        // dependency gets no SHA-1 from here.
        if (npmIdentifyByNameAndVersion) {
            return null;
        }
        // getUrlHostName returns "" for anything that does not parse as a URL, such as a plain
        // file path, so such values stop here.
        String hostName = getUrlHostName(resolved);
        if (StringUtils.isBlank(hostName)) {
            logger.debug("JSDownloader - The resolved field: {} will be skipped, reason: not a URL", resolved);
            return null;
        }
        // call npm registry
        sha1 = callNpmRegistryApi(packageJson, fileName, hostName);
        // The registry result goes through DIHelper.validateSha1; the debug line fires when what
        // comes back is blank.
        sha1 = DIHelper.validateSha1(sha1);
        if (StringUtils.isBlank(sha1)) {
            logger.debug("The package {} does not contain valid shasum/sha1: {}", fileName, sha1);
        }
        return sha1;
    }

    /**
     * Returns "" when the file is missing or hashing fails, so callers test for blank rather than
     * null.
     */
    private String findLocalSha1(String resolved) {
        String sha1 = "";
        File dependencyFile = new File(resolved);
        if (dependencyFile.exists()) {
            try {
                sha1 = DependencyCalculator.calculateSHA1(dependencyFile);
            } catch (IOException e) {
                logger.debug("Failed to calculate sha1 of: {}", resolved);
            }
        }
        return sha1;
    }

    /**
     * Stops early for hosts that timed out twice and for registries that already rejected an
     * unauthenticated request. Otherwise it stores the registry type on the package json, queries
     * the metadata API, and falls back to downloading the archive when no shasum comes back.
     */
    private String callNpmRegistryApi(NpmPackageJson json, String fileName, String hostName) {
        if (!isNotBlackListUrl(hostName)) { // non timed out urls
            logger.debug("Skipping the identification of the sha1 for {} against the {} registry, due to a repeated timeout when accessing this host", fileName, hostName);
            return "";
        }

        // The registry type is stored on the package json so the URL conversion and the request
        // headers below can read it.
        json.setRegistryType(getRegistryType(json.getResolved()));
        String registry = getRegistry(json);
        if (unAuthorizedRegistries.contains(registry)) {
            logger.debug("Skipping the identification of the sha1 for {} against the {} registry, it already rejected a request in this scan", fileName, registry);
            return "";
        }
        String apiRegistryUrl = convertUrlToApiRegistry(json);
        logger.debug("Fetch {}", apiRegistryUrl);
        NpmApiDist dist = callNpmApi(apiRegistryUrl, json.getVersion(), json.getRegistryType(), npmAccessToken, registry);
        // A dist object can come back with an empty shasum yet still carry a tarball URL, which
        // the fallback uses.
        if (dist != null && !StringUtils.isEmpty(dist.getShasum())) {
            return dist.getShasum();
        }

        return calculateSha1FromResolved(json, dist, fileName); //call resolved if Api call has failed
    }

    /**
     * When the resolved value does not end in ".tgz" and the registry gave a tarball URL, the
     * resolved value on the json is replaced. getRegistry then works on the tarball URL for the
     * download.
     */
    private String calculateSha1FromResolved(NpmPackageJson json, NpmApiDist dist, String fileName) {
        boolean isNotTgzResolved = !StringUtils.endsWith(json.getResolved(), ".tgz");
        if (dist != null && isNotTgzResolved && StringUtils.isNotBlank(dist.getTarball())) {
            // the resolved url is not an archive, fall back to the tarball url of the registry
            json.setResolved(dist.getTarball());
        }
        if (StringUtils.isNotBlank(json.getResolved())) {
            logger.debug("Fallback url - {}", json.getResolved());
            return downloadAndCalculateSha1(json.getResolved(), json.getVersion(), json.getRegistryType(), fileName, npmAccessToken, getRegistry(json));
        }
        return "";
    }

    /**
     * Requests JSON only. Returns null when the request failed or the body did not parse into
     * NpmApi; otherwise picks the dist for the requested version.
     */
    private NpmApiDist callNpmApi(String url, String version, RegistryType type, String accessToken, String registry) {
        ClientResponse response = callUrl(url, type, accessToken, RESOURCE_JSON, registry);
        if (response == null) {
            return null;
        }
        String jsonStr = response.getEntity(String.class);
        NpmApi npmApi = null;
        try {
            npmApi = new ObjectMapper().readValue(jsonStr, NpmApi.class);
        } catch (JsonProcessingException e) {
            logger.debug("Unable to parse json into NpmApi class. url: {}", url);
        }
        if (npmApi == null) {
            return null;
        }
        return getDist(version, npmApi);
    }

    /**
     * The versions map must be non-null. Example: asking for "1.2.3" when that key is absent
     * leaves an empty NpmApiDist with a blank shasum, so the top-level dist is used, which may be
     * null.
     */
    private NpmApiDist getDist(String version, NpmApi npmApi) {
        Map<String, NpmApiVersion> versions = npmApi.getVersions();
        NpmApiDist dist = new NpmApiDist();
        if (!versions.isEmpty()) {
            NpmApiVersion npmApiVersion = versions.get(version);
            if (npmApiVersion != null) {
                dist = npmApiVersion.getDist();
            }
        }
        if (StringUtils.isBlank(dist.getShasum())) { //If we did not find dist shasum we look for dist by npm Api version
            dist = npmApi.getDist();
        }
        return dist;
    }

    /**
     * Returns the response only for 2xx statuses and null otherwise. A 401 or 403 blocks the
     * registry for later calls only when no credentials were sent, and a timeout adds one to the
     * host's count.
     */
    private ClientResponse callUrl(String url, RegistryType type, String accessToken, String contentTypes, String registry) {
        if (unAuthorizedRegistries.contains(registry)) {
            // this registry already rejected a request in this scan, it is futile trying again
            logger.debug("Skipping the request to {}, the {} registry already rejected a request in this scan", url, registry);
            return null;
        }
        ClientResponse result = null;
        boolean authenticated = false;
        try {
            WebResource resource = client.resource(url);
            WebResource.Builder builder = resource.accept(contentTypes);
            if (StringUtils.isNotBlank(accessToken)) {
                String credentials;
                // Visual Studio and Azure registries get Basic auth built by Base64-encoding
                // "Bearer:" plus the token; every other type, including a null type, gets a Bearer
                // header.
                if (type != RegistryType.VISUAL_STUDIO && type != RegistryType.DEV_AZURE) {
                    credentials = BEARER + " " + accessToken;
                } else {
                    String userCredentials = "Bearer:" + accessToken;
                    credentials = BASIC + " " + new String(Base64.getEncoder().encode(userCredentials.getBytes()));
                }
                builder = builder.header(AUTHORIZATION, credentials);
                authenticated = true;
            } else {
                // no explicit access token was provided, try to see if that registry is configured in user's local .npmrc file
                String npmRcCredential = npmRcCredentials.getAuthorizationHeader(url);
                if (npmRcCredential != null) {
                    builder = builder.header(AUTHORIZATION, npmRcCredential);
                    authenticated = true;
                }
            }

            ClientResponse response = builder.get(ClientResponse.class);

            // Any status from 200 to 299 counts as success; redirects and errors return null.
            if (response.getStatus() >= 200 && response.getStatus() < 300) {
                result = response;
            } else {
                logger.debug("Got {} status code from registry using the url {}.", response.getStatus(), url);
                // we got rejected, remember it for the rest of the scan (only when no credentials were sent)
                if (response.getStatus() == 401 || response.getStatus() == 403) {
                    if (!authenticated) {
                        unAuthorizedRegistries.add(registry);
                    }
                    warnUnauthorizedRegistry(getRegistryPackageDomain(url), url, response.getStatus());
                }
            }

            return result;
        } catch (Exception e) {
            logger.warn("Could not reach the registry using the URL: {}. Got an error: {}", url, e.getMessage());
            if (e.getMessage().contains(TIMEOUT_STR)) {
                // The full URL is reduced to its host inside addUrlToBlackList, the same key that
                // isNotBlackListUrl checks.
                addUrlToBlackList(url);
            }
        }

        return null;
    }

    /**
     * The first match wins: a resolved URL containing "/artifactory/" is ARTIFACTORY even if it
     * also names an Azure host. A blank input returns null, and anything else unmatched becomes
     * NPM.
     */
    private RegistryType getRegistryType(String resolved) {
        RegistryType registryType = null;
        if (StringUtils.isNotBlank(resolved)) {
            if (resolved.contains(ARTIFACTORY_FORWARD_SLASH)) {
                registryType = RegistryType.ARTIFACTORY;
            } else if (resolved.contains(VISUALSTUDIO_REGISTRY)) {
                registryType = RegistryType.VISUAL_STUDIO;
            } else if (resolved.contains(DEV_AZURE)) {
                registryType = RegistryType.DEV_AZURE;
            } else {
                registryType = RegistryType.NPM;
            }
        }
        return registryType;
    }

    /**
     * Returns "" for empty input or git and GitHub references, and null when the URL lacks the
     * pattern its registry type needs.
     */
    private String convertUrlToApiRegistry(NpmPackageJson packageJson) {
        String resolved = packageJson.getResolved();
        RegistryType registryType = packageJson.getRegistryType();
        if (StringUtils.isEmpty(resolved)) {
            return "";
        }
        if (resolved.contains("git+") || resolved.contains("github:")){
            logger.warn("This configuration - {} (remote repository packages) is not supported by LorleRix. Please use direct URL package references.", packageJson.getName());
            return "";
        }

        String resultUrl = null;
        switch (registryType) {
            case ARTIFACTORY: {
                // Assumes the URL ends in "tgz". For example, ".../pkg-1.0.0.tgz" loses its last
                // three characters and becomes ".../pkg-1.0.0.json".
                String registryPackageUrl = resolved.substring(0, resolved.length() - 3); // .tgz file
                registryPackageUrl = registryPackageUrl + "json";
                resultUrl = registryPackageUrl;
                break;
            }
            case VISUAL_STUDIO: {
                // https://pkgs.visualstudio.com/_packaging/PROJECT/npm/registry/PACKAGE/-/PACKAGE-VERSION.tgz (download)
                // https://pkgs.visualstudio.com/_packaging/PROJECT/npm/registry/PACKAGE (api url)
                int npmRegistryIndex = resolved.indexOf(NPM_REGISTRY1);
                if (npmRegistryIndex > 0) {
                    String packageName = packageJson.getName();
                    // For example "@scope/pkg" is searched as "@scope%2Fpkg" after
                    // "npm/registry/", and the URL is cut just after the name.
                    if (packageName.contains(SCOPED_PACKAGE)) {
                        packageName = packageName.replace("/", URL_SLASH);
                    }
                    int index = resolved.indexOf(packageName, npmRegistryIndex);
                    if (index > 0) {
                        resultUrl = resolved.substring(0, index + packageName.length());
                    }
                }
                break;
            }
            case DEV_AZURE: {
                // https://pkgs.dev.azure.com/ORGANIZATION/PROJECT/_packaging/REGISTRY_NAME/npm/registry/PACKAGE/-/PACKAGE-VERSION.tgz (download)
                // https://pkgs.dev.azure.com/ORGANIZATION/PROJECT/_packaging/REGISTRY_NAME/npm/registry/PACKAGE (api url)
                int npmRegIndx = resolved.indexOf(NPM_REGISTRY1);
                if (npmRegIndx > 0) {
                    String packageName = packageJson.getName();
                    // Unlike Visual Studio, the name is matched as is, so a scoped name must
                    // appear with a literal slash.
                    int index = resolved.indexOf(packageName, npmRegIndx);
                    if (index > 0) {
                        resultUrl = resolved.substring(0, index + packageName.length());
                    }
                }
                break;
            }
            case NPM: // NPM
            default: {
                String packageSegment = "/" + packageJson.getName() + "/";
                int packageIndex = resolved.lastIndexOf(packageSegment);
                if (packageIndex > 0) { // remove the version number, restore it using package.json
                    resultUrl = resolved.substring(0, packageIndex) + "/" + packageJson.getName() + "/" + packageJson.getVersion();
                    break;
                }
                // extract registry name from url only
                String host = getUrlHostName(resolved);
                if (StringUtils.isNotBlank(host)) {
                    resultUrl = String.format("https://%s/%s/%s", host, packageJson.getName(), packageJson.getVersion());
                }
                break;
            }
        }
        return resultUrl;
    }

    /**
     * A host that has never timed out counts as 0 and is allowed.
     */
    private boolean isNotBlackListUrl(String hostName) {
        return urlsBlackListMap.getOrDefault(hostName, 0) < URL_MAX_FAIL;
    }

    /**
     * Returns "" when the request failed and null when copying or hashing failed. Archives with
     * the same name-version file name share one path, so a later download overwrites an earlier
     * one.
     */
    private String downloadAndCalculateSha1(String url, String version, RegistryType type, String name, String accessToken, String registry) {
        // create temp folder for the downloaded archives
        if (tempFolder == null) {
            tempFolder = FilesUtils.createTmpFolder(false, TempFolders.UNIQUE_NPM_FOLDER);
        }
        File npmArchiveFile = new File(tempFolder, name);

        ClientResponse response = callUrl(url, type, accessToken, RESOURCES_TYPES, registry);
        if (response == null) {
            return "";
        }

        try (InputStream is = response.getEntityInputStream()) {
            FileUtils.copyInputStreamToFile(is, npmArchiveFile);
        } catch (Exception e) {
            logger.debug("Dependency {}, Failed to copy file to {}", name, tempFolder, e);
        }

        String sha1 = null;
        // Only an existing file is hashed; a failed copy is logged above and gives a null result
        // here.
        if (npmArchiveFile.exists()) { // the copy may have failed
            logger.debug("Succeed to download the npm package {}-{}.", name, version);
            try {
                sha1 = DependencyCalculator.calculateSHA1(npmArchiveFile);
            } catch (IOException e) {
                logger.debug("Failed to calculate sha1 for {}-{} - {}.", name, version, e.getMessage());
            }
        }
        return sha1;
    }

    /**
     * Once per scan, WARN about a registry package host that rejected our credentials. We will report those packages
     * without sha1 instead of identifying them against the registry.
     */
    private void warnUnauthorizedRegistry(String domain, String url, int status) {
        // Falls back from the domain to the host name and then to the raw URL, so some key is
        // always there to warn on.
        String registry = StringUtils.defaultIfEmpty(domain, StringUtils.defaultIfEmpty(getUrlHostName(url), url));
        // Set.add is true only the first time, so each registry is warned about once; this class
        // never removes entries from the set.
        if (warnedUnauthorizedRegistries.add(registry)) {
            logger.warn("The registry {} rejected the request with status {}. Its packages will be reported without a sha1." +
                    " Declare the registry credentials in the project's .npmrc, or set npm.accessToken.", registry, status);
        }
    }

    // synchronized increases number
    private synchronized void addUrlToBlackList(String registryPackageUrl) {
        // A malformed URL gives the host "", so such timeouts all count under the empty key.
        String hostName = getUrlHostName(registryPackageUrl);
        // The method is synchronized because the synchronized map makes only single calls atomic;
        // without it, two pool threads could read the same count and lose an increment.
        int count = urlsBlackListMap.getOrDefault(hostName, 0);
        logger.debug("Increment {} to {} in \"black list\" urls, got timed-out", hostName, count + 1);
        urlsBlackListMap.put(hostName, count + 1);
    }

    /**
     * Returns "" rather than null on failure. A path like "/tmp/x.tgz" has no protocol and fails
     * to parse, so it yields "".
     */
    private String getUrlHostName(String urlStr) {
        String hostName = "";
        try {
            URL url = new URL(urlStr);
            hostName = url.getHost();
        } catch (MalformedURLException ex) {
            logger.debug("getUrlHost failed: {}", ex.getMessage());
        }
        return hostName;
    }

    private String getRegistry(NpmPackageJson packageJson) {
        String resolved = packageJson.getResolved();
        String name = packageJson.getName();
        int packageIndex = resolved.lastIndexOf("/" + name + "/");
        if (packageIndex < 0) {
            int scopeEnd = name.indexOf("/");
            packageIndex = resolved.lastIndexOf("/" + (scopeEnd < 0 ? "" : name.substring(0, scopeEnd)));
        }
        // When the search position is 0 or no match was found, the whole resolved value is used as
        // the registry key.
        return packageIndex > 0 ? resolved.substring(0, packageIndex) : resolved;
    }

    /**
     * Extract the host (domain) of the registry package's URL, from a fully constructed "api url" or a
     * "file/tarball url". Does no string manipulation on the input.
     */
    private String getRegistryPackageDomain(String apiRegistryUrl) {
        if (apiRegistryUrl == null) {
            return "";
        }
        try {
            URI uri = new URI(apiRegistryUrl);
            String domain = uri.getHost();
            if (domain != null) {
                return domain.startsWith("www.") ? domain.substring(4) : domain;
            }
            logger.debug("Unable to extract host from {}", apiRegistryUrl);
        } catch (Exception e) {
            logger.debug("Unable to extract host from {}, error: {}", apiRegistryUrl, e.getMessage());
        }
        return "";
    }

    /**
     * Map between dependency resolve sha-1 URL and dependencies that are using it.
     * Note: we would like to get the same sha1 for different dependencies with
     * the same dependency resolve sha-1 URL
     */
    public void addToSha1ThreadsCollection(DependencyInfo dep, NpmPackageJson json) {
        // Must run on the collecting thread before runSha1ThreadCollection, since the map it
        // writes is not synchronized.
        if(!active){
            return;
        }
        // Dependencies that share a resolved URL join the existing callable, so each URL is looked
        // up once per run.
        if (resolvedUrlToThreads.containsKey(json.getResolved())) {
            resolvedUrlToThreads.get(json.getResolved()).addDependency(dep);
        } else {
            AddSha1ToDependency thread = new AddSha1ToDependency(json);
            thread.addDependency(dep);
            resolvedUrlToThreads.put(json.getResolved(), thread);
        }
    }

    public void addToDiscoveredSha1(String resolvedUrl, String sha1) {
        if(!active){
            return;
        }
        // putIfAbsent keeps the first SHA-1 recorded for a URL; a later package.json with a
        // different value for the same URL does not replace it.
        resolvedUrlToSha1.putIfAbsent(resolvedUrl, sha1);
    }

    /* --- Inner classes --- */

    class AddSha1ToDependency implements Callable<Void> {
        /**
         * Used only for its resolved URL and for the lookup; it can be changed by the fallback
         * that swaps in a tarball URL.
         */
        private final NpmPackageJson packageJson;
        /**
         * Every dependency collected under this URL; each one gets the same SHA-1.
         */
        private final List<DependencyInfo> deps;

        public AddSha1ToDependency(NpmPackageJson packageJsonFile) {
            packageJson = packageJsonFile;
            deps = new ArrayList<>();
        }

        /**
         * On a cache hit every grouped dependency gets the cached value. Otherwise the value is
         * computed once and applied and cached only when non-blank, so failures leave the
         * dependencies without a SHA-1.
         */
        @Override
        public Void call() throws Exception {
            String pkgUrl = packageJson.getResolved();
            if (resolvedUrlToSha1.containsKey(pkgUrl)) {
                String sha1 = resolvedUrlToSha1.get(pkgUrl);
                deps.forEach(d -> d.setSha1(sha1));
            } else {
                String sha1 = getDependencySha1(packageJson);
                if (StringUtils.isNotBlank(sha1)) {
                    deps.forEach(d -> d.setSha1(sha1));
                    // Keyed by the URL read at the start of the call, before any fallback could
                    // replace the resolved value on the package json.
                    resolvedUrlToSha1.put(pkgUrl, sha1);
                }
            }
            return null;
        }

        public void addDependency(DependencyInfo dep) {
            deps.add(dep);
        }
    }
}
