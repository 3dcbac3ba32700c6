/*
 * Scans the layers of an OCI image laid out on disk. It reads index.json at the image root and
 * follows nested image indexes to collect manifest descriptors. It then parses the first manifest
 * whose blob file exists into an OCIManifest. That manifest's layer paths, config path and layer
 * file-type map feed the inherited steps that choose the first layer and extract dependencies.
 * Every blob is found at rootDir/blobs/<algorithm>/<hash>, built from a descriptor digest. A
 * missing index, manifest or layer list is logged and ends the scan with an empty list.
 */
package org.lorlerix.agent.dependency.resolver.docker.entity.scan;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.util.CollectionUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageMetadata;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIContentDescriptor;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIImageIndex;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIManifest;
import org.lorlerix.agent.utils.docker.DockerUtils;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class OCIImageScanner extends AbstractLayerScanner {
    private final static Logger logger = LoggerFactory.getLogger(OCIImageScanner.class);
    /**
     * Media types that fetchManifestDescriptors uses to tell a manifest entry from a nested index
     * entry in an index's descriptor list.
     */
    public static final String MANIFEST_MEDIA_TYPE_V1 = "application/vnd.oci.image.manifest.v1+json";
    public static final String INDEX_MEDIA_TYPE_V1 = "application/vnd.oci.image.index.v1+json";

    public OCIImageScanner(FSAConfigurationManager config) {
        super(config);
    }

    /**
     * Resolves the manifest, reads its layer list and image config, and asks the inherited
     * identifyFirstLayerToScan where scanning begins. It then hands every manifest layer path,
     * plus the path-to-file-type map, to getDependencyInfosFromLayers.
     */
    @Override
    protected List<DependencyInfo> scanLayers(AbstractEntity entity, String entityDir) {
        logger.debug("OCIImageScanner - scanLayers - START - Scanning image '{}'", StringUtils.isNotBlank(entity.getId()) ? entity.getId() : entity.getImageName());
        Optional<OCIManifest> manifest = fetchOCIManifest(entityDir, entity.getId());
        if (!manifest.isPresent()) {
            logger.error("failed to parse OCI manifest file in {}", entityDir);
            logger.debug("OCIImageScanner - scanLayers - END");
            return Collections.emptyList();
        }
        logger.debug("get image layers file names from OCI image manifest file in '{}'", entityDir);
        // Layer paths are relative to entityDir, for example blobs/sha256/<hash>, and keep the
        // order the layers have in the manifest.
        List<String> layersInManifest = manifest.get().getLayerPaths();
        if (CollectionUtils.isEmpty(layersInManifest)) {
            logger.error("layers were not found in index.json file in '{}'", entityDir);
            logger.debug("OCIImageScanner - scanLayers - END");
            return Collections.emptyList();
        }

        DockerImageMetadata metadata = DockerUtils.parseDockerImageMetadata(entityDir, manifest.get().getConfigRelativePath());
        if (metadata == null) {
            logger.error("failed to parse docker image metadata");
            logger.debug("OCIImageScanner - scanLayers - END");
        }

        // A negative start index ends the scan with no dependencies. The layer count bounds the
        // index the inherited method may return.
        int firstLayerToScan = identifyFirstLayerToScan(entity, metadata, layersInManifest.size());
        if (firstLayerToScan < 0) {
            return Collections.emptyList();
        }

        // Keys are the same relative layer paths as layersInManifest, so each layer can be matched
        // to its file type. A layer whose media type had no dot has no entry.
        HashMap<String, String> layerFileTypeMap = manifest.get().getLayerFileTypeMap();
        List<DependencyInfo> deps = getDependencyInfosFromLayers(entity, entityDir, layersInManifest, layerFileTypeMap, firstLayerToScan);
        logger.debug("OCIImageScanner - scanLayers - END - Found {} system packages", deps.size());
        return deps;
    }

    private Optional<OCIManifest> fetchOCIManifest(String entityDir, String entityId) {
        logger.debug("OCIImageScanner - fetchOCIManifest - START - {}", entityDir);
        // index.json must sit directly in entityDir; without it, or if it fails to parse, no
        // manifest is returned.
        Optional<OCIImageIndex> index = parseOCIIndex(new File(entityDir, "index.json"));
        if (!index.isPresent()) {
            logger.debug("OCIImageScanner - fetchOCIManifest - END - failed to parse index file");
            return Optional.empty();
        }

        // Support for multi-arch: nested indexes are followed to collect all manifest descriptors
        List<OCIContentDescriptor> descriptors = fetchManifestDescriptors(entityDir, index.get());
        // An index that lists only other media types, or nested indexes whose files are absent,
        // leaves this list empty.
        if (descriptors.size() == 0) {
            logger.debug("OCIImageScanner - fetchOCIManifest - END - no manifest descriptors found");
            return Optional.empty();
        }

        // Descriptors are tried in collected order, top-level manifests first and then those from
        // nested indexes. The first whose blob is a regular file on disk wins, so blobs that were
        // not exported are skipped.
        OCIContentDescriptor desc = null;
        for (OCIContentDescriptor candidate : descriptors) {
            if (buildDescriptorFile(entityDir, candidate).isFile()) {
                desc = candidate;
                break;
            }
        }
        if (desc == null) {
            logger.debug("OCIImageScanner - fetchOCIManifest - none of {} manifest blobs exist on disk", descriptors.size());
            return Optional.empty();
        }

        OCIManifest manifest = parseOCIManifest(entityDir, desc);
        if (manifest == null) {
            logger.debug("OCIImageScanner - fetchOCIManifest - failed to parse manifest");
            return Optional.empty();
        }

        // With several manifests, only the one chosen above is scanned; its platform comes from
        // the index entry.
        if (descriptors.size() > 1) {
            logger.warn("{} is a multi-arch image, scanning only {}", entityId, desc.getPlatform());
        }

        logger.debug("OCIImageScanner - fetchOCIManifest - END - success");
        return Optional.of(manifest);
    }

    /**
     * Recursively collects manifest descriptors. Manifest entries of this index come first, then
     * the results of each nested index in order. A nested index whose blob cannot be parsed is
     * skipped silently.
     */
    private List<OCIContentDescriptor> fetchManifestDescriptors(String rootDir, OCIImageIndex index) {
        logger.debug("OCIImageScanner - fetchManifestDescriptor - START - {}", index.getPath());
        List<OCIContentDescriptor> result =
                index.getContentDescriptors().stream().filter(m -> MANIFEST_MEDIA_TYPE_V1.equals(m.getMediaType())).collect(Collectors.toList());

        List<OCIContentDescriptor> indexDescriptors =
                index.getContentDescriptors().stream().filter(m -> INDEX_MEDIA_TYPE_V1.equals(m.getMediaType())).collect(Collectors.toList());

        for (OCIContentDescriptor desc : indexDescriptors) {
            File indexFile = buildDescriptorFile(rootDir, desc);
            parseOCIIndex(indexFile).ifPresent(i -> result.addAll(fetchManifestDescriptors(rootDir, i)));
        }
        logger.debug("OCIImageScanner - fetchManifestDescriptor - END - {}", result.size());
        return result;
    }

    /**
     * Parses the manifest blob into an OCIManifest. Its layer and config digests are turned into
     * blob paths while it binds.
     */
    private OCIManifest parseOCIManifest(String entityDir, OCIContentDescriptor desc) {
        return FilesUtils.mapFileToClass(buildDescriptorFile(entityDir, desc), OCIManifest.class);
    }

    /**
     * Example: a digest sha256:abc under rootDir /img gives /img/blobs/sha256/abc. The separator
     * depends on the platform.
     */
    public File buildDescriptorFile(String rootDir, OCIContentDescriptor descriptor) {
        return Paths.get(rootDir, "blobs", descriptor.getShaAlgorithm(), descriptor.getSha()).toFile();
    }
}
