package com.valsanor.github.scanner.service.llm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LlmScannerTest {

    @Test
    void downloadedScannerRunsOnTheRepositoryAndItsExitStatusDecides(@TempDir Path repo) throws IOException {
        ConfigurationMgr.loadConfiguration(new String[]{"llm.scanner.download.url=" + Paths.get("stubs/bin/llm-scanner").toUri(), "llm.scan.timeout=60"});
        Files.writeString(repo.resolve("app.py"), "from openai import OpenAI\n");
        SourceControlScanRequest request = new SourceControlScanRequest();
        request.setLlmScan(true);
        request.setRepository("repo");

        // The backend URL uses port 1, and only isScanSucceeded is checked here.
        LlmScanner scanner = new LlmScanner("http://127.0.0.1:1");
        scanner.scanDirectoryAndUpdate(new SCSLogContext(), request, repo.toFile());
        assertTrue(scanner.isScanSucceeded());

        LlmScanner missingRepository = new LlmScanner("http://127.0.0.1:1");
        // The absent folder is never created, so this second scan must end unsuccessful.
        missingRepository.scanDirectoryAndUpdate(new SCSLogContext(), request, repo.resolve("absent").toFile());
        assertFalse(missingRepository.isScanSucceeded());
    }
}
