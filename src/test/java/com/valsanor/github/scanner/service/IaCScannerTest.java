/*
 * Runs IaCScanner end to end on a Terraform file and checks that its report lands on a branch of
 * the source repository. The test makes a bare Git repository, commits a main.tf declaring a
 * public-read S3 bucket through a seed clone, and pushes it to main. GitConnectorManagerImpl then
 * prepares the folder to scan from the file URI of that repository. After the scan the bare
 * repository is opened again, and the report is read from a results branch named after the hook
 * and the commit.
 */
package com.valsanor.github.scanner.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.github.scanner.manager.ConnectorManager;
import com.valsanor.github.scanner.manager.impl.GitConnectorManagerImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.scanner.registry.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.AgentProjectInfo;

class IaCScannerTest {

    @Test
    void checkovReportIsPushedToTheResultsBranch(@TempDir Path temp) throws Exception {
        ConfigurationMgr.loadConfiguration(new String[0]);
        Path bare = temp.resolve("repo.git");
        String commitId;
        // The repository is bare so that pushes to its main branch are accepted while no working
        // tree is checked out there.
        Git.init().setBare(true).setInitialBranch("main").setDirectory(bare.toFile()).call().close();
        try (Git seed = Git.cloneRepository().setURI(bare.toUri().toString()).setDirectory(temp.resolve("seed").toFile()).call()) {
            Files.writeString(temp.resolve("seed/main.tf"), "resource \"aws_s3_bucket\" \"logs\" {\n  acl = \"public-read\"\n}\n");
            seed.add().addFilepattern("main.tf").call();
            // The commit id is kept because both the request and the results branch name use it.
            commitId = seed.commit().setMessage("bucket").setAuthor("test", "test@127.0.0.1").setCommitter("test", "test@127.0.0.1").call().getName();
            seed.push().setRefSpecs(new RefSpec("HEAD:refs/heads/main")).call();
        }
        SourceControlScanRequest request = SourceControlScanRequest.builder().requestOrigin(SupportedAgents.GITHUB_SCANNER.value())
                .cloneUrl(bare.toUri().toString()).hookName("main").commitId(commitId).logContext("scan1").iaCFramework(" Terraform ").build();
        try {
            // The same manager that returns the folder to scan is handed to IaCScanner.
            ConnectorManager connectorManager = new GitConnectorManagerImpl(null);
            File directory = connectorManager.getFilesToScan(new SCSLogContext(), request, new AgentProjectInfo());
            IaCScanner scanner = new IaCScanner(connectorManager);
            scanner.scanDirectoryAndUpdate(new SCSLogContext(), request, directory);
            assertTrue(scanner.isScanSucceeded());
            assertTrue(scanner.isUpdateSucceeded());
        } finally {
            // The working copies under Constants.TEMP_DIR/ws-scm are removed whether or not the
            // scan asserts pass.
            FileUtils.deleteDirectory(new File(Constants.TEMP_DIR, "ws-scm"));
        }

        try (Repository repository = Git.open(bare.toFile()).getRepository(); RevWalk walk = new RevWalk(repository)) {
            // The branch is ws-iac-scan-results/main/<commit id>, built from the hook name and the
            // commit. IaC_scan_output.json is looked up at the root of that commit's tree.
            TreeWalk file = TreeWalk.forPath(repository, "IaC_scan_output.json",
                    walk.parseCommit(repository.resolve("refs/heads/ws-iac-scan-results/main/" + commitId)).getTree());
            JsonNode report = new ObjectMapper().readTree(repository.open(file.getObjectId(0)).getBytes());
            assertEquals("terraform", report.get("check_type").asText());
            // The first failed check must be CKV_AWS_20, which comes from the bucket in main.tf.
            assertEquals("CKV_AWS_20", report.get("results").get("failed_checks").get(0).get("check_id").asText());
        }
    }
}
