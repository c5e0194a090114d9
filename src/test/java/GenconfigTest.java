/*
 * Runs genconfig.main inside the test JVM against the PostgreSQL database. Each test uses its own
 * network id, so rows from other tests do not mix in. After a run, the tests read back the
 * deviceconfiggenstatus row, the transaction's last result text and the activationauditlog
 * entries. The helpers seed networks, nodes and transactions through NetcmDb, and runReplacing
 * forces a failure by swapping one package function, reloading the packages afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** genconfig.main as the program runs, against the stand-in database. */
class GenconfigTest {

  @TempDir
  static Path paramDir;

  @BeforeAll
  static void settings() throws Exception {
    // Unlike ConfigstarterTest's settings file, this one has no DbPassword line.
    Files.writeString(paramDir.resolve("netcmparam.txt"), "DbUserName=netcm\nDbURL=localhost:5432:netcm\n");
    System.setProperty("PARAMDIR", paramDir.toString());
  }

  static void run(int net, int tranId, int activate) {
    // Version is always 1, the only project version that NetcmDb.network creates.
    genconfig.main(new String[] { "" + net, "1", "admin", "" + tranId, "" + activate, "netcm" });
  }

  /** Runs with one stand-in package function replaced by this definition, then restores it. */
  static void runReplacing(String function, int net, int tranId, int activate) throws Exception {
    try {
      // The function string carries both the signature and the body; the finally block restores
      // the packages even when the run throws, so later tests see the original functions.
      NetcmDb.exec("CREATE OR REPLACE FUNCTION " + function);
      run(net, tranId, activate);
    }
    finally {
      NetcmDb.restorePackages();
    }
  }

  static String status(int net, String column) throws Exception {
    // The column name is spliced into the SQL because identifiers cannot be bound; the value comes
    // back as text, or null when there is no row.
    return NetcmDb.one("SELECT " + column + " FROM deviceconfiggenstatus WHERE networkid = ?", net);
  }

  /** The node names of the audit entries with this text. */
  static List<String> audit(int net, String info) throws Exception {
    // Sorting by node name lets tests compare with a fixed list.
    return NetcmDb.column("SELECT nodename FROM activationauditlog WHERE networkid = ? AND info = ?"
        + " ORDER BY nodename", net, info);
  }

  /** pe1 and pe2 (PE) and ce3 (CE), added by transaction 1, and selected for transaction 5. */
  static void threeSelectedNodes(int net) throws Exception {
    // network first deletes every earlier row of this id, so tests can be rerun against the same
    // database.
    NetcmDb.network(net);
    NetcmDb.node(net, 1, 1, "PE", "pe1");
    NetcmDb.node(net, 2, 1, "PE", "pe2");
    NetcmDb.node(net, 3, 1, "CE", "ce3");
    // Copies all three nodeinst rows into genrequestnodes under tranid 5, the transaction that the
    // GENALLCOMP row below is created with.
    NetcmDb.exec("INSERT INTO genrequestnodes SELECT networkid, version, 5, domainname, domainid, nodetype,"
        + " nodeid, 1 FROM nodeinst WHERE networkid = ?", net);
    NetcmDb.transaction(net, 5, "GENALLCOMP", null, null);
  }

  @Test
  void generatesTheSelectedNodesAndActivates() throws Exception {
    threeSelectedNodes(101);
    // pe4 is in nodeinst but not in genrequestnodes, so the run counts it in totalnodes (4) but
    // not in generatednodes (3).
    NetcmDb.node(101, 4, 1, "PE", "pe4");
    // Sets the thread limit to 2, fewer than the three selected nodes.
    NetcmDb.exec("INSERT INTO networkvars VALUES (101, 'CONFIGGENMAXTHREADS', '2')");
    run(101, 5, 1);
    assertEquals("0", status(101, "result"));
    assertEquals("3", status(101, "generatednodes"));
    assertEquals("4", status(101, "totalnodes"));
    assertNotNull(status(101, "endtime"));
    assertEquals("Config file generation completed", status(101, "messagetext"));
    assertEquals("Config file generation completed",
        NetcmDb.one("SELECT lastresulttext FROM transaction WHERE networkid = 101"));
    assertEquals(List.of("ce3", "pe1", "pe2"), audit(101, "Config file generated"));
    assertEquals(1, audit(101, "Activation tasks initiated").size());
  }

  @Test
  void generatesTheOneNodeNamedByTheTransaction() throws Exception {
    NetcmDb.network(102);
    NetcmDb.node(102, 1, 1, "PE", "pe1");
    NetcmDb.node(102, 2, 1, "PE", "pe2");
    // Node 3 also has hostname pe2 but type CE, so only node 2 matches the transaction's related
    // type PE and name pe2, giving generatednodes 1.
    NetcmDb.node(102, 3, 1, "CE", "pe2");
    NetcmDb.transaction(102, 5, "GENNODEDELTA", "PE", "pe2");
    run(102, 5, 1);
    assertEquals("0", status(102, "result"));
    assertEquals("1", status(102, "generatednodes"));
    assertEquals(List.of("pe2"), audit(102, "Config file generated"));
  }

  @Test
  void changeTransactionGeneratesTheNodesChangedSinceThePreviousOne() throws Exception {
    NetcmDb.network(103);
    // The nodes change in transactions 6, 7, 7 and 8; running transaction 7 generates only pe2 and
    // ce3, leaving out pe1 (tran 6) and pe4 (tran 8).
    NetcmDb.node(103, 1, 6, "PE", "pe1");
    NetcmDb.node(103, 2, 7, "PE", "pe2");
    NetcmDb.node(103, 3, 7, "CE", "ce3");
    NetcmDb.node(103, 4, 8, "PE", "pe4");
    NetcmDb.transaction(103, 7, "CUSTMOD", null, null);
    run(103, 7, 1);
    assertEquals("0", status(103, "result"));
    assertEquals("2", status(103, "generatednodes"));
    assertEquals(List.of("ce3", "pe2"), audit(103, "Config file generated"));
  }

  @Test
  void impactChecksDecideTheDnsAndAccessControlFiles() throws Exception {
    for (int net : new int[] { 104, 105 }) {
      NetcmDb.network(net);
      // Network 104's node changes in transaction 5, network 105's only later.
      NetcmDb.node(net, 1, net == 104 ? 5 : 9, "PE", "pe1");
      NetcmDb.transaction(net, 5, "GENDNS", null, null);
      // Two ordered actions for GENDNS: step 1 runs the impact check, step 2 the file generation.
      NetcmDb.exec("INSERT INTO preactivateaction VALUES (?, 'GENDNS', 1, 'IMPACTDNS', 'NONE', 'NONE'),"
        + " (?, 'GENDNS', 2, 'GENDNS', 'NONE', 'NONE')", net, net);
      run(net, 5, 1);
      assertEquals("0", status(net, "result"));
    }
    assertEquals(1, audit(104, "DNS Changes were detected").size());
    assertEquals(1, audit(104, "DNS Configuration files generated").size());
    // For 105 the impact check's message becomes the run's message, and step 2 writes no DNS
    // files.
    assertEquals("No DNS Changes were detected", status(105, "messagetext"));
    assertEquals(0, audit(105, "DNS Configuration files generated").size());

    NetcmDb.transaction(105, 6, "GENACCCTRL", null, null);
    NetcmDb.exec("INSERT INTO preactivateaction VALUES (105, 'GENACCCTRL', 1, 'IMPACTACCCTRL', 'NONE', 'NONE'),"
        + " (105, 'GENACCCTRL', 2, 'GENACCCTRL', 'NONE', 'NONE')");
    run(105, 6, 1);
    assertEquals(List.of("ACCCTRLImpact"), NetcmDb.column("SELECT type FROM activationauditlog"
        + " WHERE networkid = 105 AND tranid = 6 AND type LIKE '%Impact'"));
    assertEquals(0, audit(105, "TACACS/RADIUS Configuration files generated").size());
  }

  @Test
  void failuresEndTheRunWithTheirMessage() throws Exception {
    NetcmDb.network(106);
    // An unknown transaction type ends the run with result 2 and the message shown below, which
    // also becomes the transaction's lastresulttext.
    NetcmDb.transaction(106, 1, "NOSUCHTYPE", null, null);
    NetcmDb.node(106, 1, 1, "PE", "pe1");
    run(106, 1, 0);
    assertEquals("2", status(106, "result"));
    assertEquals("Unknown tran type = NOSUCHTYPE<BR> Config files generation failed", status(106, "messagetext"));
    assertEquals(status(106, "messagetext"), NetcmDb.one("SELECT lastresulttext FROM transaction WHERE networkid = 106"));

    NetcmDb.network(107);
    NetcmDb.transaction(107, 5, "GENALLCOMP", null, null);
    // Network 107 has no nodes at all, so GENALLCOMP has nothing to select.
    run(107, 5, 0);
    assertEquals("no nodes got selected for config generation<BR> Config files generation failed",
        status(107, "messagetext"));

    threeSelectedNodes(108);
    // The replacement reports failure only when its eighth argument is 2; the audit shows pe2 as
    // the one failed node, and the other two count as generated.
    runReplacing("genconfig_pkg1.generate_node_config_files_new(int, int, int, int,"
        + " varchar, int, varchar, int, varchar, varchar, varchar, OUT rslt integer, OUT msg varchar)"
        + " LANGUAGE sql AS $$ SELECT CASE WHEN $8 = 2 THEN 2 ELSE 0 END,"
        + " CASE WHEN $8 = 2 THEN 'pe2 has no loopback' END::varchar $$", 108, 5, 1);
    assertEquals("2", status(108, "result"));
    assertEquals("2", status(108, "generatednodes"));
    assertTrue(status(108, "messagetext").startsWith("pe2 has no loopback<BR>"), status(108, "messagetext"));
    assertEquals(List.of("pe2"), audit(108, "Config file generation failed"));

    // The database takes this connection and the run's own and no other, so each worker fails.
    // The limit is lifted on the same connection, which no connection still closing can refuse.
    threeSelectedNodes(113);
    try (Connection conn = NetcmDb.connect()) {
      conn.createStatement().execute("ALTER DATABASE netcm CONNECTION LIMIT 2");
      try {
        run(113, 5, 0);
      }
      finally {
        // -1 removes the limit; it runs in finally so that a failing run cannot leave the database
        // capped.
        conn.createStatement().execute("ALTER DATABASE netcm CONNECTION LIMIT -1");
      }
    }
    assertEquals("2", status(113, "result"));
    assertEquals("0", status(113, "generatednodes"));
    // Since no worker could connect, no node was generated, and the message begins with the
    // worker's exception text.
    assertTrue(status(113, "messagetext").startsWith("GENCOMP thread got exception"), status(113, "messagetext"));

    threeSelectedNodes(109);
    runReplacing("genconfig_pkg5.insert_trannodes_for_delnodes(int, int, int, int,"
        + " OUT rslt integer, OUT msg varchar) LANGUAGE sql AS $$ SELECT 2, 'no trannodes'::varchar $$", 109, 5, 1);
    assertEquals("2", status(109, "result"));
    // The message joins the fixed prefix and the function's text with no separator, while the
    // audit entry puts a colon between them.
    assertEquals("Tran node generation failedno trannodes", status(109, "messagetext"));
    assertEquals(1, audit(109, "Tran node generation failed:no trannodes").size());
  }

  @Test
  void integrityWarningLetsTheNextActionRun() throws Exception {
    threeSelectedNodes(110);
    // INTCHECK runs first, then GENCOMP with 'PE' in its last column.
    NetcmDb.exec("INSERT INTO preactivateaction VALUES (110, 'GENALLCOMP', 1, 'INTCHECK', 'NONE', 'NONE'),"
        + " (110, 'GENALLCOMP', 2, 'GENCOMP', 'NONE', 'PE')");
    // A result of 3 from the integrity report counts as a warning: the run goes on to GENCOMP,
    // ends with result 0 and generates only the two PE nodes.
    runReplacing("integritycheck_pkg.tran_integrity_rpt(int, int, int,"
        + " OUT rslt integer, OUT msg varchar) LANGUAGE sql AS $$ SELECT 3, NULL::varchar $$", 110, 5, 0);
    assertEquals("0", status(110, "result"));
    assertEquals("2", status(110, "generatednodes"));
    assertEquals("Possible integrity errors, please execute integrity report", status(110, "messagetext"));
  }
}
