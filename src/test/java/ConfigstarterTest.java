/*
 * Drives configstarter.startConfigGen the way its host calls it. A temporary NETCMROOT, shared by
 * both tests, holds the settings file. One test checks that a valid start launches a genconfig
 * child process and waits for that child to fill the status row. The other checks each input
 * refusal, and that a held table lock makes a second start answer at once. Both tests seed their
 * network through GenconfigTest.threeSelectedNodes and read the database through NetcmDb.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** startConfigGen as its host calls it, with the settings file under NETCMROOT/install. */
class ConfigstarterTest {

  @TempDir
  static Path root;

  @BeforeAll
  static void settings() throws Exception {
    // Files.writeString does not create parent directories, so install must exist first.
    Files.createDirectories(root.resolve("install"));
    // DbPassword holds encrStr's output rather than the plain text, while the user name and URL
    // stay plain.
    Files.writeString(root.resolve("install/netcmparam.txt"), "DbUserName=netcm\nDbURL=localhost:5432:netcm\n"
        + "DbPassword=" + new Encr().encrStr("netcm") + "\n");
    // A system property lasts for the whole JVM, so it stays set for any later test in the same
    // run.
    System.setProperty("NETCMROOT", root.toString());
  }

  @Test
  void startsTheRunThatFillsTheStatusRow() throws Exception {
    GenconfigTest.threeSelectedNodes(111);
    // A null answer is the success case; every refusal comes back as a message, as the second test
    // shows.
    assertNull(new configstarter().startConfigGen(111, 1, "admin", 5, 0));
    // The password reaches the child on its standard input, not among its arguments.
    List<String> child = ProcessHandle.current().children().map(p -> List.of(p.info().arguments().orElseThrow()))
        .filter(args -> args.contains("genconfig")).findFirst().orElseThrow();
    // Only the part from genconfig onward is compared, because the JVM options and class path
    // before it vary; the five values after it are the network, version, user, tranid and activate
    // passed in.
    assertEquals(List.of("genconfig", "111", "1", "admin", "5", "0"), child.subList(child.indexOf("genconfig"), child.size()));
    String endTime = null;
    // Polls every 100 ms for at most 600 tries, about a minute, until the child has written a
    // non-null endtime; a missing row also reads as null and keeps the loop going.
    for (int i = 0; i < 600 && endTime == null; i++) {
      Thread.sleep(100);
      endTime = NetcmDb.one("SELECT endtime FROM deviceconfiggenstatus WHERE networkid = 111");
    }
    // endTime goes into the failure text so a timeout (null) can be told apart from a run that
    // ended with another result.
    assertEquals("0", GenconfigTest.status(111, "result"), "run ended by " + endTime);
    assertEquals("3", GenconfigTest.status(111, "generatednodes"));
  }

  @Test
  void refusesWrongInputAndARunInProgress() throws Exception {
    GenconfigTest.threeSelectedNodes(112);
    configstarter starter = new configstarter();
    // Each refusal varies one input while the others stay valid for network 112, which has only
    // version 1 and transaction 5: there is no network 999, no version 9 and no tranid 99, and
    // activate 2 is neither 0 nor 1.
    assertEquals("Invalid network id input =999", starter.startConfigGen(999, 1, "admin", 5, 0));
    assertEquals("Invalid version in input=9", starter.startConfigGen(112, 9, "admin", 5, 0));
    assertEquals("activate parameter should be 0 or 1 input = 2", starter.startConfigGen(112, 1, "admin", 5, 2));
    assertEquals("Invalid tranid in input 99", starter.startConfigGen(112, 1, "admin", 99, 0));
    try (Connection conn = NetcmDb.connect()) {
      conn.setAutoCommit(false);
      // This transaction stays open until the try block ends, so startConfigGen meets a table it
      // cannot lock and reports a run in progress instead of waiting.
      conn.createStatement().execute("LOCK TABLE deviceconfiggenstatus IN EXCLUSIVE MODE");
      assertEquals("Another activate / config generation is in progress, please try later",
          starter.startConfigGen(112, 1, "admin", 5, 0));
    }
    // A start that is still checking its input holds the lock against a second start.
    try (Connection conn = NetcmDb.connect()) {
      conn.setAutoCommit(false);
      // LOCK TABLE with no mode takes ACCESS EXCLUSIVE in PostgreSQL, which blocks the first start
      // as soon as it reads networks.
      conn.createStatement().execute("LOCK TABLE networks");
      CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> starter.startConfigGen(112, 1, "admin", 99, 0));
      // Waits until some session shows a Lock wait in pg_stat_activity, meaning the first start is
      // blocked, or until the first start has already finished.
      while (!first.isDone() && NetcmDb.one("SELECT 1 FROM pg_stat_activity WHERE wait_event_type = 'Lock'") == null) {
        Thread.sleep(50);
      }
      // The 10 second limit makes the test fail if the second start queues behind the lock instead
      // of refusing.
      assertEquals("Another activate / config generation is in progress, please try later", CompletableFuture
          .supplyAsync(() -> starter.startConfigGen(112, 1, "admin", 99, 0)).get(10, TimeUnit.SECONDS));
      // Committing releases networks, so the first start resumes and fails its tranid check.
      conn.commit();
      assertEquals("Invalid tranid in input 99", first.get());
    }
    // The query returns null both when there is no row and when result is null, so it shows that
    // neither the refused starts nor the failed one recorded a result.
    assertEquals(null, NetcmDb.one("SELECT result FROM deviceconfiggenstatus WHERE networkid = 112"));
  }
}
