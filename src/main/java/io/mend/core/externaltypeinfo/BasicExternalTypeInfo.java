/*
 * Reads JSON records stored per fqn in one or more read-only H2 databases and parses them into
 * objects of a requested class. The constructor keeps only source paths that contain a language
 * directory with a db folder, and lookups try those in order, stopping at the first that has rows.
 * A connection and its two prepared statements are opened per directory on first use and then
 * reused. Parsed lists go into a soft cache keyed by fqn, while fqns that yielded nothing are
 * recorded so mkObjects skips the database for them afterwards.
 */
package io.mend.core.externaltypeinfo;

import com.google.gson.Gson;

import io.mend.core.Language;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.file.FileUtil;
import io.mend.core.util.SoftCache;
import io.mend.core.util.StringCanonifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BasicExternalTypeInfo {

    /**
     * Throws NullPointerException when no ExternalTypeInformation folder is found; otherwise uses
     * its subfolder named from the lowercased language, e.g. a language named X gives
     * external-type-information-x.
     */
    public static BasicExternalTypeInfo mkForTest(Language language) {
        // try to find the folder ExternalTypeInformation somewhere where the runtime may live (maybe nested a bit)
        return new BasicExternalTypeInfo(language, List.of(
            Objects.requireNonNull(FileUtil.resolveInSelfOrAncestorOrNull(Path.of("ExternalTypeInformation"))).
                resolve("external-type-information-" + language.name().toLowerCase())
        ));
    }

    /**
     * Per-directory handles, built together by getOrCreateDbAccess: one connection and the two
     * statements prepared on it.
     */
    public record DbAccess(Connection conn,
            PreparedStatement selectDataForFqnStmt,
            PreparedStatement selectAllFqnsStatement) {
    }

    private static final Gson GSON = new Gson();
    /**
     * Values are typed Object because one cache serves every class that callers request.
     */
    private final SoftCache<String, Object> objectCache = new SoftCache<>();
    /**
     * Guarded by synchronizing on the set itself.
     */
    private final Set<String> fqnNotAvailable = new HashSet<>(); // caches failure
    /**
     * Kept in constructor order, which is the lookup priority.
     */
    private final List<Path> dbDirectories = new LinkedList<>();
    /**
     * Filled on first use by getOrCreateDbAccess, one entry per db directory.
     */
    private final Map<Path, DbAccess> dbAccessByDirectory = new HashMap<>();

    public BasicExternalTypeInfo(Language language, List<Path> dataSources) {
        for (Path p : dataSources) {
            if (Files.isDirectory(p)) {
                Path langDir = p.resolve(language.toString()); // directory name equals language enum string
                if (Files.isDirectory(langDir)) {
                    boolean success = false;
                    { // directory db
                        Path dbDir = langDir.resolve("db");
                        if (Files.isDirectory(dbDir)) {
                            dbDirectories.add(dbDir);
                            success = true;
                        }
                    }
                    // For a source path /ext and a language whose toString is X, /ext/X/db is
                    // registered; a path lacking either folder falls through to the warning.
                    if (success)
                        continue;
                }
            }
            log.warn("Path not usable for language {} - skipping: {}", language, p);
        }
    }

    /**
     * True when no source path had a db folder, so every lookup returns empty.
     */
    public boolean isEmpty() {
        return dbDirectories.isEmpty();
    }

    /**
     * Runs the full lookup, so a miss also records the fqn as unavailable.
     */
    public <T> boolean isPresent(String fqn, Class<T> clazz) {
        return null != mkFirstObjectOrNull(fqn, clazz);
    }

    public <T> T mkFirstObjectOrNull(String fqn, Class<T> clazz) {
        List<T> objects = mkObjects(fqn, clazz);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * Checks the failure set, then the cache, then the databases; only non-empty lists are cached,
     * and an empty result is recorded as a failure instead.
     */
    public <T> List<T> mkObjects(String fqn, Class<T> clazz) {
        synchronized (fqnNotAvailable) {
            if (fqnNotAvailable.contains(fqn)) {
                return List.of();
            }
        }

        Object cachedResult = objectCache.getOrNull(fqn);
        if (null != cachedResult) {
            @SuppressWarnings("unchecked")
            List<T> results = (List<T>) cachedResult;
            return results;
        }

        List<T> results = mkJsonInfos_noCache(fqn, clazz);

        // Empty also covers rows that all failed to parse, since mkJsonInfos_noCache logs and
        // drops those.
        if (results.isEmpty()) {
            synchronized (fqnNotAvailable) {
                fqnNotAvailable.add(fqn);
            }
            return List.of();
        }

        objectCache.put(fqn, results);

        return results;
    }

    /**
     * Cache for the result of mkAllKeyFqns
     */
    private TreeSet<String> allKeyFqnsCache = null;

    /**
     * Each parsed object is merged into every earlier result that implements IMerger and accepts
     * it, and appended only when none did: for rows A then B where A accepts B, the result is [A]
     * with B merged in.
     */
    private <T> List<T> mkJsonInfos_noCache(String fqn, Class<T> clazz) {
        LinkedList<T> ret = new LinkedList<>();
        List<InputStream> jsonInputStreamsOrEmpty = mkJsonInputStreamsOrEmpty(fqn);
        for (InputStream is : jsonInputStreamsOrEmpty) {
            // The stream gets closed by both the reader and this outer resource; a failure in that
            // close is only logged.
            try (InputStream stream = is) {
                try (BufferedReader rdr = new BufferedReader(new InputStreamReader(is))) {
                    T jsonInfo = GSON.fromJson(rdr, clazz);
                    boolean done = false;
                    for (T inRet : ret) {
                        if (inRet instanceof IMerger merger && merger.isMergeable(jsonInfo)) {
                            merger.merge(jsonInfo);
                            done = true;
                        }
                    }
                    if (!done)
                        ret.add(jsonInfo);
                } catch (Exception ex) {
                    // Also reached for a null stream from a SQL NULL row, since the reader
                    // constructor throws on it; that row is skipped.
                    log.error("Problem parsing external type JSON for {}", fqn, ex);
                }
            } catch (IOException ex) {
                log.warn("Problem closing input stream of JSON for {}", fqn, ex);
            }
        }
        return ret;
    }

    /**
     * Later directories are consulted only when earlier ones returned no rows; any exception ends
     * the search with an empty list.
     */
    private List<InputStream> mkJsonInputStreamsOrEmpty(String typeFqn) {
        Path rootDirOrArchive = null;
        try {
            for (Path dbDir : dbDirectories) { // handle each directory
                rootDirOrArchive = dbDir;
                List<InputStream> oneList = mkJsonInputStreamsOrEmptyFromDb(dbDir, typeFqn);
                if (!oneList.isEmpty())
                    return oneList;
            }
        } catch (Exception ex) {
            log.warn("Problem getting input stream of {} in {}", typeFqn, rootDirOrArchive, ex);
        }
        return List.of();
    }

    /**
     * The prepared statement is shared per directory and its parameter is set on each call, so
     * calls on one directory hold the statement's lock while querying.
     */
    private List<InputStream> mkJsonInputStreamsOrEmptyFromDb(Path dbDirectory, String fqn) throws Exception {
        // Opens the database on the first query for this directory.
        PreparedStatement selectDataForFqnStmt = getOrCreateDbAccess(dbDirectory).selectDataForFqnStmt();
        ArrayList<InputStream> ret = new ArrayList<>();
        synchronized (selectDataForFqnStmt) {
            selectDataForFqnStmt.setString(1, fqn);
            try (ResultSet rs = selectDataForFqnStmt.executeQuery()) {
                while (rs.next()) {
                    InputStream in = rs.getBinaryStream("json");
                    // Copies the blob fully into memory so the stream remains readable after the
                    // result set closes; a SQL NULL column adds a null entry.
                    ret.add(null == in ? null : new ByteArrayInputStream(in.readAllBytes()));
                }
            }
        }
        return ret;
    }

    /**
     * Builds the sorted union of fqns from all directories once and returns that same set
     * afterwards. The set is cached before filling, so after an exception the partial set read so
     * far is what later calls get.
     */
    public TreeSet<String> mkAllKeyFqns() {
        if (null != allKeyFqnsCache)
            return allKeyFqnsCache;
        allKeyFqnsCache = new TreeSet<>();
        Path rootDirOrArchive = null;
        try {
            for (Path dbDir : dbDirectories) { // handle each directory
                rootDirOrArchive = dbDir;
                PreparedStatement selectAllFqnsStmt = getOrCreateDbAccess(dbDir).selectAllFqnsStatement;
                try (ResultSet rs = selectAllFqnsStmt.executeQuery()) {
                    while (rs.next()) {
                        allKeyFqnsCache.add(StringCanonifier.get(rs.getString("fqn")));
                    }
                }
            }
        } catch (Exception ex) {
            log.warn("Problem getting all fqns for db in {}", rootDirOrArchive, ex);
        }
        return allKeyFqnsCache;
    }

    /**
     * Creates the connection and both statements on first request and stores them by directory;
     * errors from opening or preparing propagate to the caller's catch.
     */
    private DbAccess getOrCreateDbAccess(Path dbDirectory) throws Exception {
        DbAccess dbAccess = dbAccessByDirectory.get(dbDirectory);
        if (null == dbAccess) {
            Connection conn = Db.mkReadOnlyConnection(dbDirectory);
            dbAccess = new DbAccess(conn,
                    conn.prepareStatement(Db.DB_SELECT_DATA_FOR_FQN_STMT),
                    conn.prepareStatement(Db.DB_SELECT_ALL_FQNS_STMT));
            dbAccessByDirectory.put(dbDirectory, dbAccess);
        }
        return dbAccess;
    }

    /**
     * Bypasses both caches and returns the bytes of the first non-empty row from the first
     * directory with rows; empty or unreadable rows are skipped, and null comes back when none
     * remain.
     */
    public byte[] mkByteArrayForFqnOrNull(String fqn) {
        List<InputStream> inputStreams = mkJsonInputStreamsOrEmpty(fqn);
        for (InputStream is : inputStreams)
            try {
                byte[] result = is.readAllBytes();
                if (0 != result.length) {
                    return result;
                }
            } catch (Exception ex) {
                log.warn("Unable to read an input stream for '{}'", fqn, ex);
            }
        return null;
    }
}
