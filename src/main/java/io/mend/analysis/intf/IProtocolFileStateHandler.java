/*
 * Receives notices that one file was analyzed or that a list of files was skipped; DUMMY ignores
 * both.
 */
package io.mend.analysis.intf;

import java.nio.file.Path;
import java.util.List;

public interface IProtocolFileStateHandler {
    static IProtocolFileStateHandler DUMMY = new IProtocolFileStateHandler() {
        @Override
        public void skipped(List<Path> filePaths) {

        }

        @Override
        public void analyzed(Path filePath) {

        }
    };
    void analyzed(Path path);

    void skipped(List<Path> skippedFiles);

}
