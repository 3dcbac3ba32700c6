// Stand-in for the agent library's ZipUtils (org.lorlerix.agent.utils), which is not in the tree.
package org.lorlerix.agent.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class ZipUtils {

    /**
     * @return the text's UTF-8 bytes gzipped, in Base64
     */
    public static String compressString(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
