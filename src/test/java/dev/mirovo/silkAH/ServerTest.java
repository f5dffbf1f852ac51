/*
 * Base for SilkAH server tests. Before each test a StandInServer starts in a fresh temporary
 * folder, and after it that server stops. Tests type console lines through run and get back what
 * each line printed. restart stops the server and builds a new one on the same folder. sql and
 * update work on the plugin's SQLite file directly, and sell puts these together to list an item
 * and return its id.
 */
package dev.mirovo.silkAH;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs SilkAH on the stand-in server in a fresh folder; tests type console lines and read what it printed. */
abstract class ServerTest {
    /**
     * Given to every StandInServer so that server's own printing is dropped; tests read output
     * only from what start and line return.
     */
    private static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

    /**
     * JUnit gives each test a new empty folder, so no database or config carries over between
     * tests.
     */
    @TempDir
    File dir;
    StandInServer server;
    String startOutput;

    @BeforeEach
    void startServer() {
        server = new StandInServer(dir, QUIET);
        startOutput = server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        // Outputs are joined in order with nothing between them, so a check on the result cannot
        // tell which line printed a text.
        for (String line : lines) out.append(server.line(line));
        return out.toString();
    }

    /**
     * The new server reuses the old folder and sees whatever the old one left there; its start
     * output is returned, while startOutput still holds the first start's.
     */
    String restart(boolean vault) {
        server.stop();
        server = new StandInServer(dir, QUIET, vault);
        return server.start();
    }

    Connection db() throws SQLException {
        // Each call opens a new connection to the database file under plugins/SilkAH in the test
        // folder.
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "plugins/SilkAH/silkah.db"));
    }

    /** The rows of a query on silkah.db, columns joined by |, one row a line. */
    String sql(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = db();
             ResultSet rs = c.createStatement().executeQuery(query)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                // JDBC columns start at 1; an SQL NULL comes back as null, which String.join
                // writes as "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                rows.add(String.join("|", cols));
            }
        }
        // A query with no rows gives the empty string.
        return String.join("\n", rows);
    }

    void update(String statement) throws SQLException {
        try (Connection c = db()) {
            c.createStatement().executeUpdate(statement);
        }
    }

    /** The player lists a new stack of the material; returns the new listing's id. */
    String sell(String player, String item, double price) throws SQLException {
        // The test fails here unless the output contains "Listed your item".
        assertHas(run("give " + player + " " + item, "as " + player + " ah sell " + price + " 24"), "Listed your item");
        // The listing with the latest expires_at is taken as the new one; if two listings share
        // that time, either id may come back.
        return sql("SELECT id FROM listings ORDER BY expires_at DESC LIMIT 1");
    }

    static void assertHas(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), "expected «" + e + "» in:\n" + out);
    }

    static void assertLacks(String out, String... unexpected) {
        for (String e : unexpected) assertFalse(out.contains(e), "did not expect «" + e + "» in:\n" + out);
    }
}
