/*
 * Builds an H2 database that maps fully qualified names to JSON or binary blobs.
 * checkDbDirAndCreateIfNecessary runs first: it compares the output directory's modification time
 * with the newest input file, and if needed wipes and recreates the directory. createDatabase then
 * opens a read-write connection and sets up an empty, indexed Json table. The two
 * addContentToDatabase overloads each insert one row through a caller-prepared statement whose
 * first parameter is the key and whose second is the blob.
 */
package io.mend.analysis.externaltypeinfo.builder;

import io.mend.core.externaltypeinfo.Db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class BuilderUtilities {

    /**
     * Returns true when the caller should build the database, and false only when the output is up
     * to date and debugging is off.
     */
    public static boolean checkDbDirAndCreateIfNecessary(Path h2OutputDir, boolean debugging, List<Path>... otherFilesLists) throws Exception {
        List<Path> allFiles = new ArrayList<>();
        for (List<Path> otherFilesList: otherFilesLists) {
            allFiles.addAll(otherFilesList);
        }
        FileTime newestOtherFileDate = getLatestDate(allFiles);

        // skip if the H2 output dir is not older than any of the input files
        if (Files.exists(h2OutputDir) && Files.getLastModifiedTime(h2OutputDir).compareTo(newestOtherFileDate) >= 0) {
            System.out.println("Database output directory is up-to-date. Nothing to do.");
            // In debugging mode the check falls through and the directory is rebuilt anyway.
            if (!debugging) {
                return false;
            }
        }

        // set up H2 output dir
        if (Files.exists(h2OutputDir)) {
            try {
                // The whole directory is removed so that no database files from an earlier build
                // remain.
                FileUtils.deleteDirectory(h2OutputDir.toFile());
            } catch (IOException ex) {
                throw new Exception("Can not delete H2 output directory: " + h2OutputDir);
            }
        }

        try {
            Files.createDirectories(h2OutputDir);
            return true;
        } catch (IOException ex) {
            throw new Exception("Can not create H2 output directory: " + h2OutputDir);
        }
    }

    // newest modification time of the given files, null if there are none
    private static FileTime getLatestDate(List<Path> files) throws IOException {
        FileTime newestFileDate = null;
        for (Path file: files) {
            FileTime currDate = Files.getLastModifiedTime(file);
            if (newestFileDate == null || currDate.compareTo(newestFileDate) > 0) {
                newestFileDate = currDate;
            }
        }
        return newestFileDate;
    }

    public static Connection createDatabase(Path h2OutputDir) throws Exception {
        Connection conn = Db.mkReadWriteConnection(h2OutputDir);

        try (Statement stmt = conn.createStatement()) {
            // Dropping the table first means every build starts from an empty table.
            stmt.executeUpdate("DROP TABLE Json IF EXISTS");
            stmt.executeUpdate("CREATE TABLE Json (fqn VARCHAR(1024), json BLOB)");
            // No uniqueness constraint is set, so inserting the same fqn twice stores two rows.
            stmt.executeUpdate("CREATE INDEX JsonFqn ON Json(fqn)");
        }

        return conn;
    }

    /**
     * The statement must bind a string at index 1 and a blob at index 2. The JSON is stored as its
     * UTF-8 bytes, and each call executes one insert.
     */
    public static void addContentToDatabase(String fqn, String jsonInput, PreparedStatement stmt) throws SQLException {
        stmt.setString(1, fqn);
        stmt.setBlob(2, new ByteArrayInputStream(jsonInput.getBytes(StandardCharsets.UTF_8)));
        stmt.executeUpdate();
    }

    public static void addContentToDatabase(String key, byte[] content, PreparedStatement stmt) throws SQLException {
        stmt.setString(1, key);
        stmt.setBlob(2, new ByteArrayInputStream(content));
        stmt.executeUpdate();
    }
}
