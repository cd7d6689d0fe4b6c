/*
 * Hands out JDBC connections to one embedded H2 database, chosen once per process.
 * getDefaultDatabase builds the URL, runs the schema scripts and only then publishes the instance,
 * so when a script fails no default is kept and the next call tries again. Callers pair each
 * getConnection with releaseConnection or releaseConnectionQuietly in a finally block.
 */
package com.hp.mx.database;

import com.hp.mx.utilities.MxPathProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/**
 * The embedded H2 database. Its URL is the setting "database.url" (default
 * data/mx under the home); on first use every config/database/*.sql script
 * runs, in name order, to create the schema.
 */
public class DatabaseManager
{
    private static DatabaseManager myDefaultDatabase;

    private String myUrl;

    private DatabaseManager(String url)
    {
        myUrl = url;
    }

    public static synchronized DatabaseManager getDefaultDatabase()
    {
        if (myDefaultDatabase == null) {
            // A system property named database.url wins over the settings file, as GlobalSettings
            // reads it; with neither set the null default selects the file under DATA.
            String url = GlobalSettings.getProperty("database.url", null);
            if (url == null) {
                // AUTO_SERVER=TRUE is the H2 option that lets a second process open the same
                // database file through the first one.
                url = "jdbc:h2:" + MxPathProperty.getExpandedFilePath("DATA", "mx").getAbsolutePath() + ";AUTO_SERVER=TRUE";
            }
            DatabaseManager db = new DatabaseManager(url);
            // The schema runs before the field is set, so no caller ever sees an instance whose
            // scripts have not all run.
            db.createSchema();
            myDefaultDatabase = db;
        }
        return myDefaultDatabase;
    }

    public Connection getConnection(String purpose) throws SQLException
    {
        // Each call opens a new connection; nothing pools them, so every one must be released.
        return DriverManager.getConnection(myUrl, "sa", "");
    }

    public void releaseConnection(Connection connection) throws SQLException
    {
        // Null is accepted so a finally block can pass a connection that never opened.
        if (connection != null) {
            connection.close();
        }
    }

    /** releaseConnection for the finally blocks that have nothing to do when the close fails. */
    public void releaseConnectionQuietly(Connection connection)
    {
        try {
            releaseConnection(connection);
        } catch (SQLException e) {
            // already closed
        }
    }

    private void createSchema()
    {
        File[] scripts = MxPathProperty.getExpandedPath("DATABASE").listFiles();
        if (scripts == null) {
            throw new IllegalStateException("no database schema under " + MxPathProperty.getExpandedPath("DATABASE"));
        }
        // File sorts by path name, so 01_nodes.sql runs before 02_users.sql and a later script may
        // rely on tables an earlier one made.
        Arrays.sort(scripts);
        Connection connection = null;
        try {
            connection = getConnection("DatabaseManager.createSchema");
            Statement statement = connection.createStatement();
            for (int i = 0; i < scripts.length; i++) {
                if (!scripts[i].getName().endsWith(".sql")) {
                    continue;
                }
                // Commands are cut at every ';', so a script may use ';' only to end a statement.
                String[] commands = new String(Files.readAllBytes(scripts[i].toPath()), "UTF-8").split(";");
                for (int j = 0; j < commands.length; j++) {
                    // Skips the empty pieces, such as the whitespace after the last ';'.
                    if (commands[j].trim().length() > 0) {
                        statement.execute(commands[j]);
                    }
                }
            }
            statement.close();
        } catch (SQLException e) {
            // Turned unchecked so getDefaultDatabase fails at once and keeps no half-built
            // default.
            throw new IllegalStateException("cannot create the database schema: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the database schema: " + e.getMessage(), e);
        } finally {
            releaseConnectionQuietly(connection);
        }
    }
}
