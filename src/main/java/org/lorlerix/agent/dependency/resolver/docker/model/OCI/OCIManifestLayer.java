/*
 * Jackson binding of one manifest layer. As its properties are set, it derives a blob path from
 * the digest and a file type from the media type's last dot-separated suffix.
 * OCIManifest.setLayers reads both to map each layer path to its file type.
 */
package org.lorlerix.agent.dependency.resolver.docker.model.OCI;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Paths;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OCIManifestLayer {
    private final static Logger logger = LoggerFactory.getLogger(OCIManifestLayer.class);

    @JsonProperty("mediaType")
    private String mediaType;

    @JsonProperty("digest")
    private String digest;

    @JsonProperty("size")
    private long size;

    @JsonIgnore
    private String fileType;

    @JsonIgnore
    private String layerPath;

    @JsonIgnore
    private String digestShaValue;

    @JsonIgnore
    private String shaAlgorithmType;

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
        // The file type is recomputed whenever the media type is set, so mediaType must be
        // non-null here.
        setFileType();
    }

    public String getDigest() {
        return digest;
    }

    public String getDigestShaValue() {
        return digestShaValue;
    }

    public String getShaAlgorithmType() {
        return shaAlgorithmType;
    }

    /**
     * The value is taken after the first colon and the algorithm before it. For example,
     * sha256:abc gives blobs/sha256/abc as the layer path. With no colon, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public void setDigest(String digest) {
        String shaValue = digest.substring((digest.indexOf(":")+1));
        String algorithm = digest.substring(0,digest.indexOf(":"));
        if (!isSingleFileName(algorithm) || !isSingleFileName(shaValue)) {
            throw new IllegalArgumentException("Invalid layer digest: " + digest);
        }
        this.digest = digest;
        this.digestShaValue = shaValue;
        this.shaAlgorithmType = algorithm;
        setLayerPath(Paths.get("blobs", shaAlgorithmType, digestShaValue).toString());
    }

    private static boolean isSingleFileName(String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * Keeps the text from the last dot, dot included. For example,
     * application/vnd.oci.image.layer.v1.tar+gzip gives .tar+gzip. A media type with no dot gives
     * null, which OCIManifest.setLayers leaves out of its map.
     */
    public void setFileType() {
        int indexOfFinalDot = mediaType.lastIndexOf(".");
        if (indexOfFinalDot == -1) {
            logger.error("Incorrect media type was found {} setting file type to null",mediaType);
            fileType = null;
        }
        else {
            fileType = mediaType.substring((mediaType.lastIndexOf(".")));
        }

    }

    public String getLayerPath() {
        return layerPath;
    }

    public void setLayerPath(String layerPath) {
        this.layerPath = layerPath;
    }
}
