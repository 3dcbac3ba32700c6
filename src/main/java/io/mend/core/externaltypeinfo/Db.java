package io.mend.core.externaltypeinfo;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

public class Db {

    public static final String DB_DROP_TABLE_STMT = "DROP TABLE Json IF EXISTS";
    /**
     * Names are not unique, and a name can have several rows; the index serves the lookups by
     * name.
     */
    public static final String DB_CREATE_TABLE_STMT = "CREATE TABLE Json (fqn VARCHAR(1024), json BLOB)";
    public static final String DB_CREATE_INDEX_STMT = "CREATE INDEX JsonFqn ON Json(fqn)";
    public static final String DB_INSERT_STMT = "INSERT INTO Json VALUES(?, ?)";
    public static final String DB_SELECT_DATA_FOR_FQN_STMT = "SELECT json FROM Json WHERE fqn = ?";
    public static final String DB_SELECT_ALL_FQNS_STMT = "SELECT fqn FROM Json";

    /**
     * @return a readonly connection to the JSON H2 database contained in the specified directory
     */
    public static Connection mkReadOnlyConnection(Path h2DbDir) throws Exception {
        // sanity check - also, most likely the reason for "No suitable driver found for jdbc:h2:..."
        Class.forName("org.h2.Driver");

        String absPath = h2DbDir.toFile().getAbsolutePath();
        // Opens the database file named h2 in that directory, with ACCESS_MODE_DATA=r so the data
        // is read-only.
        return DriverManager.getConnection("jdbc:h2:" + absPath + "/h2;ACCESS_MODE_DATA=r");
    }

    /**
     * @return a read-write connection to the JSON H2 database contained in the specified directory
     */
    public static Connection mkReadWriteConnection(Path h2DbDir) throws Exception {
        // sanity check - also, most likely the reason for "No suitable driver found for jdbc:h2:..."
        Class.forName("org.h2.Driver");

        String absPath = h2DbDir.toFile().getAbsolutePath();
        return DriverManager.getConnection("jdbc:h2:" + absPath + "/h2");
    }

}
