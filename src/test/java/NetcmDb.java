/*
 * Gives the tests JDBC access to the local PostgreSQL database netcm. Each helper opens and closes
 * its own connection, so every statement is committed on its own. prepare binds parameters by
 * position, column and one read results as text, and network, transaction and node seed rows.
 * restorePackages reloads the package definitions.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The tests' access to the stand-in database that stubs/oracle-db brings up. */
class NetcmDb {

  static Connection connect() throws Exception {
    // The user and password are fixed here, apart from the settings files the tests write.
    return DriverManager.getConnection("jdbc:postgresql://localhost:5432/netcm", "netcm", "netcm");
  }

  static PreparedStatement prepare(Connection conn, String sql, Object... params) throws Exception {
    PreparedStatement stmt = conn.prepareStatement(sql);
    for (int i = 0; i < params.length; i++) {
      // JDBC numbers parameters from 1.
      stmt.setObject(i + 1, params[i]);
    }
    return stmt;
  }

  static void exec(String sql, Object... params) throws Exception {
    try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, params)) {
      stmt.execute();
    }
  }

  /** The first column of every row, as text. */
  static List<String> column(String sql, Object... params) throws Exception {
    try (Connection conn = connect(); PreparedStatement stmt = prepare(conn, sql, params)) {
      List<String> values = new ArrayList<>();
      try (ResultSet rset = stmt.executeQuery()) {
        while (rset.next()) {
          values.add(rset.getString(1));
        }
      }
      return values;
    }
  }

  static String one(String sql, Object... params) throws Exception {
    List<String> values = column(sql, params);
    // Returns null both when there is no row and when the first row's value is null.
    return values.isEmpty() ? null : values.get(0);
  }

  /** A network with version 1 and nothing else, its earlier rows removed. */
  static void network(int net) throws Exception {
    // Each table's rows for this id are deleted first, so a network id can be seeded again on a
    // later run.
    for (String table : new String[] { "networks", "project", "transaction", "deviceconfiggenstatus",
        "networkvars", "trannodes", "preactivateaction", "nodeinst", "genrequestnodes", "nodes",
        "activationauditlog" }) {
      exec("DELETE FROM " + table + " WHERE networkid = ?", net);
    }
    exec("INSERT INTO networks (networkid, networkname) VALUES (?, ?)", net, "net" + net);
    exec("INSERT INTO project (networkid, version, versiontext) VALUES (?, 1, 'v1')", net);
  }

  static void transaction(int net, int tranId, String type, String relatedType, String relatedName)
      throws Exception {
    exec("INSERT INTO transaction (networkid, version, tranid, trantype, relatednodetype, relatednodename)"
        + " VALUES (?, 1, ?, ?, ?, ?)", net, tranId, type, relatedType, relatedName);
  }

  /** A router node as changed by transaction tranId (changetype 3 adds it). */
  static void node(int net, int nodeId, int tranId, String nodeType, String hostName) throws Exception {
    exec("INSERT INTO nodeinst (networkid, version, domainname, domainid, nodetype, nodeid, seqno, tranid,"
        + " changetype, hostname, vendorname, modeltype, devicetype) VALUES (?, 1, 'dom', 1, ?, ?, ?, ?, 3, ?,"
        + " 'vendor', 'model', 'ROUTER')", net, nodeType, nodeId, tranId * 100 + nodeId, tranId, hostName);
  }

  /** Loads the stand-ins of the stored packages again, undoing what a test replaced. */
  static void restorePackages() throws Exception {
    try (Connection conn = connect()) {
      // packages.sql is resolved against the working directory and sent as a single statement
      // string.
      conn.createStatement().execute(Files.readString(Path.of("stubs/packages.sql")));
    }
  }
}
