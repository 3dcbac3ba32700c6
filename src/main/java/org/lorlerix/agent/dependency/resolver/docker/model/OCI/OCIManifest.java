/*
 * Jackson binding of an OCI image manifest that turns its config and layer digests into blob paths
 * relative to the image directory. The paths are derived while the manifest binds: each layer's
 * setDigest stores blobs/<algorithm>/<hash>, and setLayers, given the bound list, records each
 * layer's file type under that path. getLayerPaths and getConfigRelativePath rebuild paths in the
 * same form, so keys in the file-type map match the listed layer paths. A config or layer digest
 * whose parts are not single file names makes binding throw IllegalArgumentException.
 */
package org.lorlerix.agent.dependency.resolver.docker.model.OCI;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageManifest;
import org.lorlerix.utils.logger.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OCIManifest extends DockerImageManifest {
    private static final Logger logger = LoggerFactory.getLogger(OCIManifest.class);
    @JsonProperty("mediaType")
    private String mediaType;

    @JsonProperty("schemaVersion")
    private int SchemaVersion;

    @JsonProperty("config")
    private Config config;

    @JsonProperty("layers")
    private List<OCIManifestLayer> layers = new LinkedList<>();

    /**
     * Maps relative layer path to file-type suffix. It is filled only by setLayers and is not part
     * of the JSON.
     */
    @JsonIgnore
    private HashMap<String, String> layerFileType = new HashMap<>();

    /**
     * Builds one path per layer in manifest order. For example, digest sha256:abc gives
     * blobs/sha256/abc. Layers missing from the file-type map are still listed.
     */
    @Override
    public List<String> getLayerPaths() {
        List<String> layerPaths = new LinkedList<>();
        for (OCIManifestLayer layer : layers) {
            layerPaths.add(Paths.get("blobs", layer.getShaAlgorithmType(), layer.getDigestShaValue()).toString());
        }
        return layerPaths;
    }

    /**
     * Needs config to have been bound. If the manifest has no config element, config is null and
     * this call throws NullPointerException.
     */
    @Override
    public String getConfigRelativePath() {
        return Paths.get("blobs", config.getShaAlgorithmType(), config.getDigestShaValue()).toString();
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public int getSchemaVersion() {
        return SchemaVersion;
    }

    public void setSchemaVersion(int schemaVersion) {
        SchemaVersion = schemaVersion;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public List<OCIManifestLayer> getLayers() {
        return layers;
    }

    public HashMap<String, String> getLayerFileTypeMap() {
        return layerFileType;
    }

    /**
     * Same check as in the layer and descriptor classes, but it also treats null as invalid.
     */
    private static boolean isSingleFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Layers that are null, or whose media type gave no file type, are logged and left out of the
     * map but stay in layers. The map is never cleared, so a second call adds to the entries
     * already there.
     */
    public void setLayers(List<OCIManifestLayer> layers) {
        this.layers = layers;

        for (OCIManifestLayer layer : layers) {
            if (layer == null || layer.getFileType() == null) {
                logger.error("A layer with unsupported compression type was found");
                logger.debug("OCIManifest - setLayers - failed to set unsupported compression for layer");
            } else {
                layerFileType.put(layer.getLayerPath(), layer.getFileType());
            }
        }
    }

    /**
     * Config blob reference. Its digest setter caches the algorithm and hash used by
     * getConfigRelativePath.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Config {

        @JsonProperty("mediaType")
        private String mediaType;

        @JsonProperty("digest")
        private String digest;

        @JsonProperty("size")
        private long size;

        private String shaAlgorithmType;

        private String digestShaValue;

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getDigest() {
            return digest;
        }

        /**
         * Example: sha256:abc gives algorithm sha256 and value abc. For a:b:c only the first colon
         * splits, so the value is b:c. A digest with no colon makes substring(0, -1) throw
         * StringIndexOutOfBoundsException.
         */
        public void setDigest(String digest) {
            int indexOfColon = digest.indexOf(":");
            String algorithm = digest.substring(0,indexOfColon);
            String shaValue = digest.substring(indexOfColon+1);
            if (!isSingleFileName(algorithm) || !isSingleFileName(shaValue)) {
                throw new IllegalArgumentException("Invalid config digest: " + digest);
            }
            this.shaAlgorithmType = algorithm;
            this.digestShaValue = shaValue;
            this.digest = digest;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getDigestShaValue() {
            return digestShaValue;
        }

        public String getShaAlgorithmType() {
            return shaAlgorithmType;
        }
    }
}
