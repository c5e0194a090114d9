/*
 * Runs MakeNetCMConfig in its own JVM with the test's class path and library path. It feeds the
 * program's prompts through standard input and returns the program's merged output. With -c the
 * program creates netcmparam.txt and owa.cfg from eight answers; with -m it changes only the
 * password. An optional key argument is used for encryption, read back with Encr.decrStrByKey. The
 * files are read from root, two levels above the working directory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MakeNetCMConfig as its users run it: its own process, answers on standard input. */
class MakeNetCMConfigTest {

  @TempDir
  Path root;

  /** Runs it two directories below root and returns what it printed. */
  String run(String input, String... args) throws Exception {
    // Starting two directories below root shows that the files the program writes land in root.
    Path workDir = Files.createDirectories(root.resolve("a/b"));
    List<String> command = new ArrayList<>(List.of("java", "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"), "MakeNetCMConfig"));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
    // All answers are written at once and the stream is closed, so a read past the given lines
    // meets end of input instead of waiting.
    process.getOutputStream().write(input.getBytes());
    process.getOutputStream().close();
    // The output is read fully before waitFor, so the child cannot stall on a full pipe;
    // redirectErrorStream merges standard error into it.
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return output;
  }

  Properties read(String name) throws Exception {
    Properties props = new Properties();
    // Both files are parsed as key=value lines.
    props.load(new StringReader(Files.readString(root.resolve(name))));
    return props;
  }

  @Test
  void createsTheSettingsThenChangesThePassword() throws Exception {
    // The answers in order are host, SID, port, driver type, user, password, home directory and
    // PLS URL.
    run("dbhost\nNETCM\n1521\nthin\nnetcm\ns3cret\n/opt/oracle\nhttp://dbhost/pls\n", "-c");
    Properties params = read("netcmparam.txt");
    assertEquals("netcm", params.getProperty("DbUserName"));
    assertEquals("jdbc:oracle:thin:@", params.getProperty("DbDriverType"));
    // Built from the first, third and second answers: host:port:SID.
    assertEquals("dbhost:1521:NETCM", params.getProperty("DbURL"));
    assertEquals("oracle.jdbc.driver.OracleDriver", params.getProperty("DbDriver"));
    assertEquals("http://dbhost/pls", params.getProperty("PLSURL"));
    Encr encr = new Encr();
    assertEquals("s3cret", encr.decrStr(params.getProperty("DbPassword")));
    // Compared line by line, so owa.cfg's order matters here; its password is the same encrypted
    // text as in netcmparam.txt.
    assertEquals(List.of("owa_service=NETCM", "owa_connect_string=NETCM",
        "owa_password=" + params.getProperty("DbPassword"), "owa_user=netcm", "oracle_home=/opt/oracle",
        "oracle_sid=NETCM"), Files.readAllLines(root.resolve("owa.cfg")));

    // Empty input gives -m no new password, and the file must stay unchanged.
    run("", "-m");
    assertEquals(params, read("netcmparam.txt"), "no new password, the settings stay");
    run("n3w\n", "-m");
    Properties changed = read("netcmparam.txt");
    assertEquals("n3w", encr.decrStr(changed.getProperty("DbPassword")));
    // Once the new password is copied into the old settings, the two must be equal, so -m changed
    // nothing else.
    params.setProperty("DbPassword", changed.getProperty("DbPassword"));
    assertEquals(params, changed);
    Properties owa = read("owa.cfg");
    assertEquals(changed.getProperty("DbPassword"), owa.getProperty("owa_password"));
    assertEquals("/opt/oracle", owa.getProperty("oracle_home"));
  }

  @Test
  void encryptsWithTheGivenKey() throws Exception {
    run("dbhost\nNETCM\n1521\nthin\nnetcm\ns3cret\n/opt/oracle\nhttp://dbhost/pls\n", "-c", "mykey");
    assertEquals("s3cret", new Encr().decrStrByKey(read("netcmparam.txt").getProperty("DbPassword"), "mykey"));
    run("n3w\n", "-m", "mykey");
    assertEquals("n3w", new Encr().decrStrByKey(read("netcmparam.txt").getProperty("DbPassword"), "mykey"));
  }

  @Test
  void wrongArgumentsPrintTheUsageAndWriteNothing() throws Exception {
    // No arguments, an unknown option, and one argument too many.
    for (String[] args : new String[][] { {}, { "-x" }, { "-c", "key", "more" } }) {
      assertTrue(run("", args).startsWith("Usage :MakeNetCMConfig"));
    }
    // None of the three runs may leave either file in root.
    assertFalse(Files.exists(root.resolve("netcmparam.txt")));
    assertFalse(Files.exists(root.resolve("owa.cfg")));
  }
}
