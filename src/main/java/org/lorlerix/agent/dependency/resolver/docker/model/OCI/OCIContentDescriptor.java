/*
 * Holds one entry of an OCI image index, bound from JSON by Jackson. It splits the entry's digest
 * into the algorithm and hash parts that name a blob file. Unknown JSON properties are ignored.
 */
package org.lorlerix.agent.dependency.resolver.docker.model.OCI;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OCIContentDescriptor {
    private static final int SHA_ALGORITHM_INDEX = 0;
    private static final int SHA_INDEX = 1;

    @JsonProperty("mediaType")
    private String mediaType;

    @JsonProperty("size")
    private long size;

    @JsonProperty("digest")
    private String digest;

    @JsonProperty("platform")
    private OCIPlatform platform;

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getSha() {
        return getDigestComponent(SHA_INDEX);
    }

    public String getShaAlgorithm() {
        return getDigestComponent(SHA_ALGORITHM_INDEX);
    }

    /**
     * Splits the digest on colons and returns one part. For example, sha256:abc gives sha256 for
     * index 0 and abc for index 1. A null digest, a missing part, or a part that is not a single
     * file name gives an empty string.
     */
    private String getDigestComponent(int index) {
        if (digest == null) {
            return "";
        }

        String[] components = digest.split(":");
        if (index >= components.length) {
            return "";
        }
        String component = components[index];
        if (!isSingleFileName(component)) {
            return "";
        }
        return component;
    }

    /**
     * Rejects empty names, . and .., and any name with a forward or back slash. This keeps the
     * built blob path one directory and one file below blobs.
     */
    private static boolean isSingleFileName(String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    public OCIPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(OCIPlatform platform) {
        this.platform = platform;
    }
}
