/*
 * Sets up a SQLite database file named silkah.db inside a given folder and hands out JDBC
 * connections to it. The constructor creates the folder if it is missing and then creates seven
 * tables if they are absent. Every later connect() call therefore finds the schema in place. Each
 * connect() opens a fresh connection that the caller must close.
 */
package dev.mirovo.silkAH.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {

    private final File file;

    public Database(File folder) {
        this.file = new File(folder, "silkah.db");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The folder is created before init(), since the SQLite driver needs the parent directory
        // to exist to open the file.
        init();
    }

    private void init() {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets this run on every start; a table that already exists is left
            // untouched, so editing a column list here does not change an existing table.
            stmt.execute("CREATE TABLE IF NOT EXISTS listings (id TEXT PRIMARY KEY, seller TEXT, item BLOB, price REAL, expires_at INTEGER)");
            stmt.execute("CREATE TABLE IF NOT EXISTS returns (player TEXT, item BLOB)");
            stmt.execute("CREATE TABLE IF NOT EXISTS price_history (material TEXT, price REAL, quantity INTEGER, timestamp INTEGER)");
            stmt.execute("CREATE TABLE IF NOT EXISTS reputation (player TEXT PRIMARY KEY, success INTEGER, cancelled INTEGER, expired INTEGER)");
            stmt.execute("CREATE TABLE IF NOT EXISTS watches (player TEXT, material TEXT, min REAL, max REAL, name_q TEXT, lore_q TEXT, enchant_q TEXT, seller_q TEXT)");
            stmt.execute("CREATE TABLE IF NOT EXISTS pending_payments (player TEXT, amount REAL, timestamp INTEGER)");
            stmt.execute("CREATE TABLE IF NOT EXISTS settings (player TEXT PRIMARY KEY, notifications INTEGER)");
        } catch (SQLException e) {
            // Wrapping in an unchecked exception makes the constructor itself fail when the
            // database cannot be opened.
            throw new IllegalStateException("Could not open " + file, e);
        }
    }

    public Connection connect() throws SQLException {
        // A new connection is opened on each call, so callers should use try-with-resources as
        // init() does.
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }
}
