/*
 * Runs one configuration-generation job for a network, version and transaction, driving Oracle
 * stored procedures over JDBC and recording progress in the DEVICECONFIGGENSTATUS row for that
 * transaction. main calls the steps in a fixed order: loadGlobalInfo connects and seeds the status
 * row, getTranInfo reads the transaction type, loadNodes builds nodesTable, loadActionTable builds
 * actionTable, and commonTasks prepares the output directory. executeAction then runs each action,
 * and endTasks plus a final updateDatabaseStatus close the run. All steps share globalInfo,
 * nodesTable and actionTable. Per-node generation runs in ActionThread workers, each on its own
 * connection, and every step reports NO_ERRV, WARNING_ERRV or FATAL_ERRV while adding to
 * globalInfo.errorText.
 */
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;


/**
 * main creates one instance per run. Its fields are not synchronized: workers read globalInfo and
 * nodesTable while the main thread is blocked in join, and the main thread reads worker results
 * only after every join has returned.
 */
public class genconfig {


  /**
   * Per-run state shared by every step and read by the worker threads. The three *GenReqd flags
   * start at -1, which means no impact check has run; they become 1 (changes found) or 0 (none)
   * only when an IMPACT action runs. The *GenDone flags become 1 after a successful generation,
   * and endTasks reads DNSGenDone and ACCCTRLGenDone to decide which extra tran-node inserts to
   * run.
   */
  class globalInfoType{
    int networkId;
    int version;
    int tranId ;
    int  activate;
    /**
     * Filled in by getTranInfo and used as the lower transaction bound for the delta wrappers, the
     * impact checks and GET_CHANGED_DEVICES.
     */
    int tranIdBase;
    String tranType;
    /**
     * For GENNODETRAN this id replaces tranId as the source transaction in the node query, in each
     * worker and in INSERT_TRANNODES_FOR_DELNODES.
     */
    int relatedTranId;
    String relatedNodeType;
    String relatedNodeName;
    String userName;
    String password;
    /**
     * totalNodeCount is the count(*) of live nodes from loadNodes and is only reported as
     * TOTALNODES. nodeCount is the number of entries in nodesTable and bounds every loop in
     * executeAction and initializeGenStatus.
     */
    int totalNodeCount;
    int nodeCount;
    /**
     * Set to actionTable.size() at the end of loadActionTable; main's action loop stops when its
     * index reaches this value.
     */
    int actionCount;
    /**
     * genDoneCount counts only NO_ERRV node results and is written as GENERATEDNODES.
     * genFailedCount is never reset between actions, so failures from an earlier action count
     * toward MAX_THREAD_ERRORS in a later one.
     */
    int genDoneCount;
    int genFailedCount;
    String networkName;
    String versionText;
    /**
     * Becomes true only when NETWORKVARS has a CONFIGFILEDIR row for the network; only then does
     * commonTasks ask the database for dirName and a new baseDir.
     */
    boolean createFiles;
    String dirName;
    String baseDir;
    /**
     * Written as the RESULT column. Besides main, insert_auditlog and endTasks can set it to
     * FATAL_ERRV.
     */
    int rslt;
    /**
     * Complete thin-driver URL with user and password embedded. Each worker opens its own
     * connection from it, so it must be set before any node action starts.
     */
    String DbConnStr;
    /**
     * Stays null until the first message. updateGlobalMessage joins messages with "<BR>", while
     * the fatal paths of the load and task methods replace the text instead.
     */
    String  errorText;
    int DNSGenReqd;
    int HOSTGenReqd;
    int ACCCTRLGenReqd;
    int DNSGenDone;
    int ACCCTRLGenDone;
    int HOSTGenDone;

    globalInfoType() {
        networkId = 0;
        version = 0;
        tranId = -1;
        activate  = 0;
        tranIdBase = -1;
        tranType = "";
        relatedTranId = 0;
        relatedNodeType = "";
        relatedNodeName = "";
        userName = "";
        password = "";
        totalNodeCount = 0;
        nodeCount = 0;
        actionCount = 0;
        genDoneCount = 0;
        genFailedCount = 0;
        networkName = "";
        versionText = "";
        createFiles = false ;
        dirName = "";
        baseDir = "";
        rslt = NO_ERRV;
        DbConnStr = "";
        errorText = null;
        DNSGenReqd = -1;
        ACCCTRLGenReqd = -1;
        HOSTGenReqd = -1;
        DNSGenDone = 0;
        ACCCTRLGenDone = 0;
        HOSTGenDone = 0;
    }
  }


  /**
   * One step of the run, taken from a PREACTIVATEACTION row or built by addAction. A domainName or
   * nodeType of "NONE" matches every node in isActionApplicable and initializeGenStatus.
   */
  class actionInfoType {
    String actionType;
    String domainName;
    String nodeType;
    int actionStatus;

    actionInfoType() {
    }

  }

  /**
   * One router selected by loadNodes. genStatus moves from NOT_STARTED to IS_ACTIVE when a worker
   * starts for the node, then to GEN_COMPLETED or GEN_FAILED when executeAction collects the
   * result. lastActionRslt starts at -1 and afterwards holds the worker's result code.
   */
  class nodeInfoType {
    String domainName;
    int domainId;
    String nodeType;
    int nodeId;
    String nodeName;
    String deviceType;
    String vendor ;
    String model;
    boolean newNode;
    String configType;
    int genStatus;
    int lastActionRslt;
    String  errorText ;


    /**
     * initializeGenStatus resets only nodes whose newNode is false, which is the value set here.
     */
    nodeInfoType(){
      newNode = false ;
    }
  }

  /**
   * Return pair of every wrapper_* method: a result code and an optional message, which is null
   * when there is nothing to report.
   */
  class callResult  {
      int rslt ;
      String errorText;
  }


  /**
   * conn is opened by loadGlobalInfo with auto-commit off and is closed and set to null by the
   * final updateDatabaseStatus. Workers never use it.
   */
  globalInfoType globalInfo = new globalInfoType();
  Vector actionTable = new Vector();
  Vector nodesTable = new Vector();
  Connection conn;


  /**
   * Change type excluded from every node query, so nodes whose latest nodeinst row records a
   * delete are not loaded or counted.
   */
  static final int DELETE_OPERV = 1;
  static final int ADD_OPERV = 3;
  /**
   * Passed as the file type to CREATDIR_IFNOTEXIST. commonTasks picks "comp" for
   * complete-generation transaction types and "delta" for all others.
   */
  static final String COMPLETE_CONFIG_FILE = "comp";
  static final String DELTA_CONFIG_FILE = "delta";
  static final String ROUTER_CONFIG_FILE = "nwconfig";

  /**
   * Result codes shared with the stored procedures: wrapper results are compared against these
   * values directly. main and executeAction treat WARNING_ERRV as success, and the impact checks
   * use NOT_FOUND_ERRV to mean that no change was found.
   */
  static  final int NO_ERRV = 0;
  static final int NOT_FOUND_ERRV = 1;
  static final int FATAL_ERRV = 2;
  static final int WARNING_ERRV = 3;
  static final int NEW_NODE_WARNINGV = 99;

  static final int TRAN_OPENV = 1;
  static final int TRAN_REVIEWREADYV = 2;
  static final int TRAN_RELEASEDV = 3;
  static final int TRAN_ACT_PENDV = 4;
  static final int TRAN_ACTIVATEDV = 5;
  static final int TRAN_ACTIVATION_FAILEDV = 6;
  static final int TRAN_WAITING_ARCHIVALV = 7;
  static final int TRAN_ARCHIVEDV = 8;

  /**
   * Values of nodeInfoType.genStatus. isActionApplicable starts a worker only for NOT_STARTED
   * nodes.
   */
  static final int NOT_STARTED = 0;
  static final int IS_ACTIVE = 1;
  static final int GEN_COMPLETED = 2;
  static final int GEN_FAILED = 3;

  /**
   * Once genFailedCount reaches this value, executeAction stops starting workers. The nodes not
   * yet processed keep NOT_STARTED and the current batch still finishes.
   */
  static final int MAX_THREAD_ERRORS = 5 ;


  /**
   * Stores only the command-line values; every other field keeps its globalInfoType default until
   * the load methods run.
   */
  genconfig( int networkId, int version, String userName, int tranId, int activate, String password){

    globalInfo.networkId =  networkId;
    globalInfo.version = version;
    globalInfo.userName = userName;
    globalInfo.tranId = tranId;
    globalInfo.activate = activate;
    globalInfo.password = password;
  }

  /*main entry point */


  public static void main( String argv[])  {
    // Runs the whole job from the command line and returns no exit status; the outcome is only
    // visible in the database rows.
    boolean done ;
    int actionIndex = 0;
    int rslt;
    genconfig gen;
    actionInfoType action;

    // Expects networkId, version, userName, tranId and activate, then the password as a sixth
    // argument or, as configstarter hands it on, on the first line of standard input. Any other
    // count exits without touching the database. Non-numeric ids make parseInt throw.
    if ( argv.length != 5 && argv.length != 6 ){
      return;
    }


    // Ids are parsed in base 10. With exactly five arguments, the password is read as one line
    // from standard input, and Scanner.nextLine throws if that input is empty.
    gen = new genconfig( Integer.parseInt(argv[0],10), Integer.parseInt(argv[1],10), argv[2], Integer.parseInt(argv[3],10), Integer.parseInt(argv[4],10), argv.length == 6 ? argv[5] : new Scanner(System.in).nextLine());
    // On every failure, updateDatabaseStatus(true) records the result, commits and closes conn. It
    // must come after endTasks, which still uses the connection.
    if ( gen.loadGlobalInfo()  != NO_ERRV ) {
      gen.globalInfo.rslt =  FATAL_ERRV ;
      gen.endTasks();
      gen.updateDatabaseStatus(true);
      return;
    }
    if ( gen.getTranInfo()  != NO_ERRV ) {
      gen.globalInfo.rslt =  FATAL_ERRV ;
      gen.endTasks();
      gen.updateDatabaseStatus(true);
      return;
    }
    if ( gen.loadNodes()  != NO_ERRV ) {
      gen.globalInfo.rslt =  FATAL_ERRV ;
      gen.endTasks();
      gen.updateDatabaseStatus(true);
      return;
    }

    // An intermediate update commits the status row with the network name, version text and node
    // total. It then takes the exclusive table lock again, because the commit releases it.
    gen.updateDatabaseStatus(false);
    if ( gen.loadActionTable()  != NO_ERRV ) {
      gen.globalInfo.rslt =  FATAL_ERRV ;
      gen.endTasks();
      gen.updateDatabaseStatus(true);
      return;
    }
    if ( gen.commonTasks()  != NO_ERRV ) {
      gen.globalInfo.rslt =  FATAL_ERRV ;
      gen.endTasks();
      gen.updateDatabaseStatus(true);
      return;
    }
    gen.updateDatabaseStatus(false);

    // loadActionTable either loads rows, adds one default action, or fails, so at least one action
    // exists by the time this loop runs.
    done = false;
    while ( done == false ){
      action = ( actionInfoType ) gen.actionTable.elementAt(actionIndex);
      rslt = gen.executeAction( action );
      // WARNING_ERRV lets the run go on, for example after integrity warnings. Any other nonzero
      // code, including a stored-procedure code passed through by the DNS, host or accctrl
      // generation, ends the run as fatal.
      if ( rslt != NO_ERRV && rslt != WARNING_ERRV) {
        gen.globalInfo.rslt = FATAL_ERRV ;
        gen.endTasks();
        gen.updateDatabaseStatus(true);
        return ;
      }
      // A commit after each action makes the progress and the messages gathered so far visible in
      // the status row.
      gen.updateDatabaseStatus(false);
      actionIndex++;
      if ( actionIndex == gen.globalInfo.actionCount ){
        done = true;
      }
    }
    // This assignment replaces any FATAL_ERRV that insert_auditlog left during the actions, so
    // only the action return codes decide the final result.
    gen.globalInfo.rslt = NO_ERRV ;
    gen.endTasks();
    gen.updateDatabaseStatus(true);

  }


  /**
   * Builds the single default action used when PREACTIVATEACTION has no rows for the transaction
   * type. The domain and node type passed are always "NONE", so the action matches every node.
   */
  protected void addAction( String  domainName, String nodeType,  String  actionType )
  {
    actionInfoType  action = new actionInfoType();
    action.domainName = domainName;
    action.nodeType = nodeType;
    action.actionType =  actionType ;
    actionTable.addElement( action );
  }


  /**
   * Preparation that runs once before the actions. It removes old files through DELETE_OLD_ALL,
   * validates addresses, and finds or creates the output directory. Any nonzero procedure result
   * or any exception returns FATAL_ERRV with the procedure's out-text or the exception in
   * errorText.
   */
  protected  int commonTasks() {

    int rslt;
    String fileType;
    OracleCallableStatement cstmt;
    Statement stmt;
    ResultSet rset ;

    try {
       // Runs for every transaction type. It is the only step that GENDNS, GENHOST and GENACCCTRL
       // go through before the early return below.
       cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call file_pkg.DELETE_OLD_ALL(?,?,?,?)}");
      cstmt.registerOutParameter( 1 , Types.INTEGER);
      cstmt.setInt( 2 , globalInfo.networkId);
      cstmt.setInt( 3 , globalInfo.version);
      cstmt.setInt( 4 , globalInfo.tranId);
      cstmt.registerOutParameter( 5 , Types.VARCHAR);
      cstmt.execute();
      rslt = cstmt.getInt(1);
      if ( rslt != 0 ){
        globalInfo.errorText = cstmt.getString(5) ;
        return FATAL_ERRV ;
      }
      cstmt.close();


      // Dont do the following for dns/tacacs/host   transactions
      if ( globalInfo.tranType.equals("GENDNS")  || globalInfo.tranType.equals("GENHOST") ||
          globalInfo.tranType.equals("GENACCCTRL") ) {
        return NO_ERRV;
      }

      // Validate addresses
     cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call ruleapis_pkg1.VALIDATE_ADDRESSES(?, ?, ?)}");
     cstmt.registerOutParameter( 1 , Types.INTEGER);
     cstmt.setInt( 2 , globalInfo.networkId);
     cstmt.setInt( 3 , globalInfo.version);
     cstmt.registerOutParameter( 4 , Types.VARCHAR);
     cstmt.execute();
     rslt = cstmt.getInt(1);
     if ( rslt != 0 ){
       globalInfo.errorText = cstmt.getString(4) ;
       return FATAL_ERRV ;
     }
     cstmt.close();


      // If several CONFIGFILEDIR rows exist, the last one read wins. If there are none,
      // createFiles stays false and baseDir and dirName stay as empty strings, which are later
      // passed to the delta wrappers.
      stmt = conn.createStatement();
      String sql = new StringBuffer("SELECT VARIABLEVALUE FROM NETWORKVARS WHERE  NETWORKID = ") .append(globalInfo.networkId).append("AND VARIABLENAME = 'CONFIGFILEDIR'").toString() ;

      rset = stmt.executeQuery(sql);
      while (rset.next()) {
        globalInfo.createFiles = true ;
        globalInfo.baseDir = rset.getString(1)  ;
      }
      rset.close();
      rset = null;
      stmt.close();

      // Example: GENNODETRAN gets "comp", while GENALLDELTA or CUSTADD gets "delta".
      if (  globalInfo.tranType.equals("GENALLCOMP")  || globalInfo.tranType.equals("GENNODETRAN")  || globalInfo.tranType.equals("GENNODECOMP") ) {
        fileType = COMPLETE_CONFIG_FILE ;
      }
      else {
        fileType = DELTA_CONFIG_FILE ;
      }

      // CREATDIR_IFNOTEXIST returns the directory in out parameter 7 and a base directory in
      // parameter 8. The base directory replaces the value read from NETWORKVARS. Both are later
      // passed to the delta wrappers, and dirName is also written as DIRNAME.
      if ( globalInfo.createFiles == true ) {
        cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg1.CREATDIR_IFNOTEXIST(?,?,?,?,?,?,?,?)}");
        cstmt.registerOutParameter( 1 , Types.INTEGER);
        cstmt.setInt( 2 , globalInfo.networkId);
        cstmt.setInt( 3 , globalInfo.version);
        cstmt.setInt( 4 , globalInfo.tranId);
        cstmt.setString( 5, fileType);
        cstmt.setString( 6, ROUTER_CONFIG_FILE);
        cstmt.registerOutParameter( 7 , Types.VARCHAR);
        cstmt.registerOutParameter( 8 , Types.VARCHAR);
        cstmt.registerOutParameter( 9 , Types.VARCHAR);
        cstmt.execute();
        rslt = cstmt.getInt(1);
        if ( rslt != 0 ){
          globalInfo.errorText = cstmt.getString(9) ;
          return FATAL_ERRV ;
        }

        globalInfo.dirName = cstmt.getString(7);
        globalInfo.baseDir = cstmt.getString(8);
        cstmt.close();
      }
    }
    catch(Exception  ex ) {
      globalInfo.errorText = new StringBuffer( "commonTasks got exception = ")
         .append(ex)
         .toString();
      return FATAL_ERRV ;
    }
    return NO_ERRV;
  }

  /**
   * Closes the run. It always writes the final message to TRANSACTION.LASTRESULTTEXT. Only when
   * activate is 1 does it write audit entries, and only when the run also succeeded does it insert
   * tran nodes, generate activation jobs and start them. Failures are reported only through
   * globalInfo.rslt and errorText, which main's final updateDatabaseStatus then saves and commits.
   */
  protected  void endTasks() {

    int rslt;
    OracleCallableStatement cstmt;
    Statement stmt;
    PreparedStatement pstmt;

    String sql ;
    try {
      // On failure, the marker text is appended to whatever message is already there. On success,
      // the messages gathered so far are kept, and the default text is used only when none were
      // recorded.
      if ( globalInfo.rslt != NO_ERRV ) {
        globalInfo.errorText = new StringBuffer( String.valueOf(globalInfo.errorText) )
           .append("<BR> Config files generation failed")
           .toString();
      }
      else {
        if ( globalInfo.errorText == null ){
          globalInfo.errorText = "Config file generation completed";
        }
     }
     // The message is bound as a parameter, while the ids are numbers concatenated into the SQL
     // text.
     sql  = new StringBuffer( "UPDATE TRANSACTION SET LASTRESULTTEXT = ?")
        .append(" WHERE NETWORKID = ")
        .append(globalInfo.networkId)
        .append(" AND VERSION = ")
        .append(globalInfo.version)
        .append(" AND TRANID = ")
        .append(globalInfo.tranId)
        .toString();
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, globalInfo.errorText);
      pstmt.executeUpdate();
      pstmt.close();


      // Any activate value other than 1 means generation only: after the result text is written,
      // no audit entries are made and no activation starts.
      if ( globalInfo.activate != 1 ){
        return;
      }

      // Generate the audit log
      if ( globalInfo.rslt == NO_ERRV ){
        insert_auditlog(" ", " ", "ConfigGen", globalInfo.errorText);
      }
      else {
        insert_auditlog(" ", " ", "ConfigGen",globalInfo.errorText + ";activation tasks will not be initiated");
      }

      // If errors are there, one cannot do much
      if ( globalInfo.rslt != NO_ERRV  ){
        return;
      }



      //activate stuff
      stmt = conn.createStatement() ;
       sql = new StringBuffer( "DELETE FROM TRANNODES WHERE NETWORKID = ").append(globalInfo.networkId)
          .append("AND VERSION = ")
          .append(globalInfo.version)
          .append("AND TRANID = ")
          .append(globalInfo.tranId)
          .toString();
        stmt.executeQuery(sql).close();
        stmt.close();
        int insertTranId;

        // Same source-transaction rule as in ActionThread.run: GENNODETRAN uses the related
        // transaction, and every other type uses the current one.
        if ( globalInfo.tranType.equals("GENNODETRAN")) {
          insertTranId = globalInfo.relatedTranId ;
        }
        else {
          insertTranId = globalInfo.tranId ;
        }

          cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg5.INSERT_TRANNODES_FOR_DELNODES (?,?,?,?,?)}");
          cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
          cstmt.setInt( 2, globalInfo.networkId);
          cstmt.setInt( 3, globalInfo.version);
          cstmt.setInt( 4, insertTranId);
          cstmt.setInt( 5, globalInfo.tranId);
          cstmt.registerOutParameter( 6, java.sql.Types.VARCHAR);
          cstmt.execute();
          rslt = cstmt.getInt(1);
          // Every activation failure follows the same pattern: it sets FATAL_ERRV, writes an audit
          // entry with the procedure's out-text, closes the statement and returns. The failure
          // text states how far the activation got.
          if ( rslt !=0 ) {
            globalInfo.errorText  =  new StringBuffer( "Tran node generation failed")
               .append(cstmt.getString(6))
               .toString();
            globalInfo.rslt = FATAL_ERRV ;
            insert_auditlog(" ", " ", "ActivationTasks",
              new StringBuffer("Tran node generation failed:") .append(cstmt.getString(6)).toString() );
            cstmt.close();
            return ;
          }

          cstmt.close();
          cstmt = null;


          // DNS generation
          boolean activateGeneration = true ;
          if ( globalInfo.DNSGenDone == 1 )   {
            cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call dns_pkg.insert_dns_trannodes (?,?,?,?)}");
            cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
            cstmt.setInt( 2, globalInfo.networkId);
            cstmt.setInt( 3, globalInfo.version);
            cstmt.setInt( 4, globalInfo.tranId);
            cstmt.registerOutParameter( 5, java.sql.Types.VARCHAR);
            cstmt.execute();
            rslt = cstmt.getInt(1);
            if ( rslt !=0 ) {
              globalInfo.errorText  =  new StringBuffer( "Tran node generation for dns configs failed")
                 .append(cstmt.getString(5))
                 .toString();
              globalInfo.rslt = FATAL_ERRV ;
              insert_auditlog(" ", " ", "ActivationTasks",
                new StringBuffer("Tran node generation for dns configs failed:") .append(cstmt.getString(5)).toString() );
              cstmt.close();
              return ;
            }
          cstmt.close();
          activateGeneration = true ;
          }

          // ACCCTRL  generation
          if ( globalInfo.ACCCTRLGenDone == 1 )   {
            cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call dns_pkg.insert_tacacs_trannodes (?,?,?,?)}");
            cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
            cstmt.setInt( 2, globalInfo.networkId);
            cstmt.setInt( 3, globalInfo.version);
            cstmt.setInt( 4, globalInfo.tranId);
            cstmt.registerOutParameter( 5, java.sql.Types.VARCHAR);
            cstmt.execute();
            rslt = cstmt.getInt(1);
            if ( rslt !=0 ) {
              globalInfo.errorText  =  new StringBuffer( "Tran node generation for accctrl configs failed")
                 .append(cstmt.getString(5))
                 .toString();
              globalInfo.rslt = FATAL_ERRV ;
              insert_auditlog(" ", " ", "ActivationTasks",
                new StringBuffer("Tran node generation for accctrl configs failed:") .append(cstmt.getString(5)).toString() );
              cstmt.close();
              return ;
            }
          cstmt.close();
          activateGeneration = true ;
          }

          if ( activateGeneration == false ) {
            globalInfo.errorText = "Config files generation did not result in any activation";
            insert_auditlog(" ", " ", "ActivationTasks", globalInfo.errorText);
            globalInfo.rslt = NO_ERRV ;
            return;
          }

          // Jobs are generated first, and activate_tran is called only if generate_jobs returned
          // 0.
          cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call activate_pkg.generate_jobs(?,?,?,?)}");
          cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
          cstmt.setInt( 2, globalInfo.networkId);
          cstmt.setInt( 3, globalInfo.version);
          cstmt.setInt( 4, globalInfo.tranId);
          cstmt.registerOutParameter( 5, java.sql.Types.VARCHAR);
          cstmt.execute();
          rslt = cstmt.getInt(1);
          if ( rslt !=0 ) {
            globalInfo.errorText  =  new StringBuffer( "Config files generated; Generation of Activation Jobs failed:")
               .append(cstmt.getString(5))
               .toString();
            globalInfo.rslt = FATAL_ERRV ;
            insert_auditlog(" ", " ", "ActivationJobs", new StringBuffer( "Generation of Activation Jobs failed:")  .append(cstmt.getString(5)).toString());
            cstmt.close();
            return ;
          }
          cstmt.close();
          cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call activate_pkg.activate_tran(?,?,?,?)}");
          cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
          cstmt.setInt( 2, globalInfo.networkId);
          cstmt.setInt( 3, globalInfo.version);
          cstmt.setInt( 4, globalInfo.tranId);
          cstmt.registerOutParameter( 5, java.sql.Types.VARCHAR);
          cstmt.execute();
          rslt = cstmt.getInt(1);
          if ( rslt !=0 ) {
            globalInfo.errorText  =  new StringBuffer( "Config Files and Activation Jobs generated; Start of Activation Jobs failed:")
               .append(cstmt.getString(5))
               .toString();
            globalInfo.rslt = FATAL_ERRV ;
            insert_auditlog(" ", " ", "ActivationJobsStart",  new StringBuffer( "Start of Activation Jobs failed:")  .append(cstmt.getString(5)).toString());
            cstmt.close();
            return ;
          }
          cstmt.close();
          insert_auditlog(" ", " ", "ActivationTasks", "Activation tasks initiated");
      return ;
    }
    catch(Exception  ex ) {
      globalInfo.errorText  = new StringBuffer(String.valueOf(globalInfo.errorText))
         .append(" end tasks got exception = ")
         .append(ex)
         .toString();
      globalInfo.rslt = FATAL_ERRV;
      return  ;
    }
  }


  /**
   * Runs one action. Check and special-file actions call a single wrapper on the main connection.
   * GENCOMP, GENDELTA and GENNDLDELTA fan out to ActionThread workers, one per applicable node, in
   * batches no larger than the configured thread count. It returns NO_ERRV, WARNING_ERRV (only
   * from INTCHECK or GENHOST/GENDNS/GENACCCTRL pass-through) or FATAL_ERRV. Any exception becomes
   * FATAL_ERRV with its text in errorText.
   */
  protected   int  executeAction( actionInfoType action )
  {
    nodeInfoType  nodeInfo;
    OracleCallableStatement cstmt;
    int  i ;
    int skipped;
    int rslt = -1;
    int  maxThreads;
    int   threadId;
    ActionThread  thread[];
    boolean  started[];
    // contains the first node index  for which the thread was started
    int nodesIndex[];


    try {
      // The wrapper's code is returned unchanged, so an integrity warning (WARNING_ERRV) lets main
      // continue, while FATAL_ERRV stops the run.
      if ( action.actionType.equals("INTCHECK") ) {
        callResult result = wrapper_integrity_check();
        updateGlobalMessage(result.errorText);
        if ( globalInfo.activate == 1 ) {
          if ( result.rslt== FATAL_ERRV ) {
            insert_auditlog(" ", " ", "IntegrityCheck", "Integrity check failed");
          }
          else if ( result.rslt == WARNING_ERRV ) {
            insert_auditlog(" ", " ", "IntegrityCheck", "Integrity check returned warnings");
          }
          else {
            insert_auditlog(" ", " ", "IntegrityCheck", "Integrity check completed");
          }
        }
        return  result.rslt;
      }
      else if ( action.actionType.equals("IMPACTDNS") ) {
        callResult result = wrapper_dns_check ( globalInfo.tranId, globalInfo.tranIdBase);
        updateGlobalMessage(result.errorText);
        if ( result.rslt == FATAL_ERRV ){
          return FATAL_ERRV;
        }
        if ( result.rslt == NO_ERRV ){
          globalInfo.DNSGenReqd = 1;
          if ( globalInfo.activate == 1 ) {
            insert_auditlog(" ", " ", "DNSImpact", "DNS Changes were detected");
          }
        }
        else {
          globalInfo.DNSGenReqd = 0;
          if ( globalInfo.activate == 1 ) {
            insert_auditlog(" ", " ", "DNSImpact", "No DNS Changes were detected");
          }
        }
        return NO_ERRV;
      }
      else if ( action.actionType.equals("IMPACTHOSTS") ) {
        return NO_ERRV;
      }
      else if ( action.actionType.equals("IMPACTACCCTRL") ) {
        callResult result = wrapper_accctrl_check ( globalInfo.tranId, globalInfo.tranIdBase);
        updateGlobalMessage(result.errorText);
        if ( result.rslt == FATAL_ERRV ){
          return FATAL_ERRV;
        }
        if ( result.rslt == NO_ERRV ){
          globalInfo.ACCCTRLGenReqd = 1;
          if ( globalInfo.activate == 1 ) {
            insert_auditlog(" ", " ", "ACCCTRLImpact", "TACACS/RADIUS Changes were detected");
          }
        }
        else {
          globalInfo.ACCCTRLGenReqd = 0;
          if ( globalInfo.activate == 1 ) {
            insert_auditlog(" ", " ", "ACCCTRLImpact", "No TACACS/RADIUS Changes were detected");
          }
        }
        return NO_ERRV;
      }
      // Generation is skipped only when DNSGenReqd is 0. The default of -1, meaning no IMPACTDNS
      // action has run, still generates.
      if ( action.actionType.equals("GENDNS") ) {
        if ( globalInfo.DNSGenReqd != 0 ){
          callResult result = wrapper_dns_config ( );
          updateGlobalMessage(result.errorText);
          if ( result.rslt == NO_ERRV ){
            globalInfo.DNSGenDone = 1;
            if ( globalInfo.activate == 1 ) {
              insert_auditlog(" ", " ", "DNSConfig", "DNS Configuration files generated");
            }
         }
          else {
            if ( globalInfo.activate == 1 ) {
              insert_auditlog(" ", " ", "DNSConfig", "DNS Configuration geration failed");
            }
         }
          return result.rslt;
        }
        else {
          updateGlobalMessage( "No DNS Changes were detected");
          return NO_ERRV;
        }
      }
      // Host files are generated on every run of this action, because no impact flag is consulted
      // here.
      if ( action.actionType.equals("GENHOST") ) {
        callResult result = wrapper_hosts_config ( );
        updateGlobalMessage(result.errorText);
        if ( result.rslt == NO_ERRV ){
          globalInfo.HOSTGenDone = 1;
          if ( globalInfo.activate == 1 ) {
            insert_auditlog(" ", " ", "HOSTConfig", "Host Configuration files generated");
          }
       }
        else {
          if ( globalInfo.activate == 1 ) {
            insert_auditlog(" ", " ", "HOSTConfig", "Host Configuration generation failed");
          }
       }
        return result.rslt;
      }
      // Same rule as GENDNS: only an ACCCTRLGenReqd of 0, set by an IMPACTACCCTRL that found no
      // change, skips generation.
      if ( action.actionType.equals("GENACCCTRL") ) {
        if ( globalInfo.ACCCTRLGenReqd != 0 ){
          callResult result = wrapper_accctrl_config ( );
          updateGlobalMessage(result.errorText);
          if ( result.rslt == NO_ERRV ){
            globalInfo.ACCCTRLGenDone = 1;
            if ( globalInfo.activate == 1 ) {
              insert_auditlog(" ", " ", "ACCCTRLConfig", "TACACS/RADIUS Configuration files generated");
            }
         }
          else {
            if ( globalInfo.activate == 1 ) {
              insert_auditlog(" ", " ", "ACCCTRLConfig", "TACACS/RADIUS Configuration generation failed");
            }
         }
          return result.rslt;
        }
        else {
          updateGlobalMessage( "No TACACS/RADIUS Changes were detected");
          return NO_ERRV;
        }
      }

      // Past this point only the three node-level generation actions are allowed; any other action
      // type fails the run and its name is recorded in the message.
      if ( action.actionType.equals("GENDELTA") == false && action.actionType.equals("GENCOMP") == false && action.actionType.equals("GENNDLDELTA") == false   ){
        globalInfo.errorText = new StringBuffer( "Unknown action in executeAction ")
           .append(action.actionType)
           .toString();
        return FATAL_ERRV;
      }



      // CONFIGGENMAXTHREADS sets the batch size. A nonzero procedure result falls back to 1
      // thread, and a value that is not a number makes parseInt throw into the catch below.
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call parameter_pkg.GET_PARAMETER_VALUE(?,?,?,?,?,?,?,?,?)}");
      cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
      cstmt.setInt( 2, globalInfo.networkId);
      cstmt.setInt( 3, globalInfo.version);
      cstmt.setInt( 4, globalInfo.tranId);
      cstmt.setString( 5, "ROUTER");
      cstmt.setString( 6, "GLOBAL");
      cstmt.setString( 7, "GLOBAL");
      cstmt.setString( 8, "CONFIGGENMAXTHREADS");
      cstmt.registerOutParameter( 9, java.sql.Types.VARCHAR);
      cstmt.registerOutParameter( 10, java.sql.Types.VARCHAR);

      cstmt.execute();
      rslt = cstmt.getInt(1);



      if ( rslt == 0 ){
        maxThreads =  Integer.parseInt(cstmt.getString(9));
      }
      else {
        maxThreads = 1;
      }
      cstmt.close();

      // All three arrays are indexed by thread slot. started marks the slots in use, and
      // nodesIndex records which nodesTable entry each slot is working on, so its result can be
      // stored back after the join.
      thread = new ActionThread[maxThreads];

      started = new boolean[maxThreads];
      nodesIndex = new int[maxThreads];
      for ( i = 0; i < maxThreads; i++ ) {
        started[i] = false;
        nodesIndex[i] = -1;
      }


      /*
      ** For genall and gennodedelta, the generation status has to be initialised
      */
      if ( action.actionType.equals("GENCOMP") || action.actionType.equals("GENDELTA") || action.actionType.equals("GENNDLDELTA")   ) {
        initializeGenStatus ( action );
      }


      // Each pass walks nodesTable and starts workers until every slot is busy, then waits for the
      // whole batch. skipped counts nodes that are not applicable, and the loop ends when all of
      // them are. Example with 5 nodes and 2 threads: pass 1 starts nodes 0 and 1, finds no slot
      // for node 2 and stops with skipped 0. Pass 2 skips 0 and 1 and starts 2 and 3 (skipped 2).
      // Pass 3 starts node 4 (skipped 4). Pass 4 skips all 5 and the loop exits.
      skipped = 0;

      while ( skipped != this.globalInfo.nodeCount ){
        skipped = 0;
        for ( i = 0; i < this.globalInfo.nodeCount; i++ ) {
          nodeInfo = (nodeInfoType)  nodesTable.elementAt(i);
          if (  isActionApplicable (action, nodeInfo) == true ) {
            threadId = -1;
            /*
            ** find an available thread to start
            */
            for(int j = 0; j < maxThreads ; j++ ) {
              if (started[j] == false) {
                threadId = j;
                j = maxThreads;
              }
            }

            if ( threadId != -1 ){
              // Each worker receives the node's index rather than the node itself and reads the
              // entry from nodesTable. It is made a daemon so it does not keep the JVM alive.
              thread[threadId] = new ActionThread( this, action, i );
              thread[threadId].setDaemon(true);
              thread[threadId].start();
              started[threadId] = true;
              nodesIndex[threadId] = i;
              if ( action.actionType.equals("GENCOMP") || action.actionType.equals("GENDELTA") || action.actionType.equals("GENNDLDELTA")   ) {
                // Marking the node IS_ACTIVE keeps isActionApplicable from picking it again before
                // its result is collected.
                nodeInfo.genStatus = IS_ACTIVE;
                }

            }
            else {
              // With no free slot, the walk stops. The nodes after this one wait for the next
              // pass, and the early stop leaves skipped below nodeCount so that a next pass
              // happens.
              i = this.globalInfo.nodeCount ;
            }


          }
          else {
            skipped++;
          }
        }
          // Waits for every started worker, so batches run in lockstep: the next batch starts only
          // after the slowest worker in this one has finished.
          for( int j = 0; j < maxThreads ; j++ ) {
            if (started[j] == true) {
              thread[j].join();
            }
          }


        /*
        ** extract the results of the threads that are completed
        */
        for (  i = 0; i< maxThreads ; i++ ) {
          if ( started[i] == true ) {

            if ( thread[i].isAlive() == false ) {
              started[i] = false;
              nodeInfo = (nodeInfoType)  nodesTable.elementAt(nodesIndex[i]);
              // A worker that hit an exception reports FATAL_ERRV, which lands in the GEN_FAILED
              // branch below and fails the action at the end.
              nodeInfo.lastActionRslt = thread[i].getResult();
              nodeInfo.errorText = thread[i].getErrortext();
              nodesIndex[i] = -1;
              if ( action.actionType.equals("GENCOMP") || action.actionType.equals("GENDELTA") || action.actionType.equals("GENNDLDELTA")   ) {
                if ( nodeInfo.lastActionRslt == NO_ERRV ){
                  nodeInfo.genStatus = GEN_COMPLETED;
                  if ( globalInfo.activate == 1 ) {
                    insert_auditlog( nodeInfo.nodeName, " ", "ConfigGen", "Config file generated");
                  }
                  globalInfo.genDoneCount++;
                }
                else if ( nodeInfo.lastActionRslt == WARNING_ERRV ) {
                  nodeInfo.genStatus = GEN_COMPLETED;
                }
                else {
                  nodeInfo.genStatus = GEN_FAILED;
                  globalInfo.genFailedCount++;
                  if ( globalInfo.activate == 1 ) {
                    insert_auditlog( nodeInfo.nodeName, " ", "ConfigGen", "Config file generation failed");
                  }
                }
              }
            }
          }
        }

        // Commits the progress after each batch, so GENERATEDNODES climbs during the run, and
        // takes the status-table lock again.
        updateDatabaseStatus(false);

        // Setting skipped to nodeCount ends the loop early. Example: after a fifth failed node,
        // the nodes that are still NOT_STARTED are never run.
        if ( globalInfo.genFailedCount >= genconfig.MAX_THREAD_ERRORS ){
          skipped = globalInfo.nodeCount  ;
        }


      }
      /*
      ** Retrieve all messages
      */
      for ( i = 0; i < this.globalInfo.nodeCount; i++ ) {
        nodeInfo = (nodeInfoType)  nodesTable.elementAt(i);
        if ( nodeInfo.lastActionRslt == FATAL_ERRV || nodeInfo.lastActionRslt == WARNING_ERRV ) {
          updateGlobalMessage(nodeInfo.errorText);
        }
      }
      // A single node with FATAL_ERRV fails the whole action. Warnings alone return NO_ERRV.
      for ( i = 0; i < this.globalInfo.nodeCount; i++ ) {
        nodeInfo = (nodeInfoType)  nodesTable.elementAt(i);
        if ( nodeInfo.lastActionRslt == FATAL_ERRV ) {
        return FATAL_ERRV;
      }
      }
      return NO_ERRV ;
    }
    catch(Exception ex ) {
      globalInfo.errorText = new StringBuffer("executeAction got exception = ").append(ex).toString();
      return  FATAL_ERRV;
    }

  }

  /*
  **  Load tran information from tran table
  */

  protected int getTranInfo () {

   Statement  stmt;
   ResultSet rset ;
   int count ;
   String sql;

    // Reads the transaction row and derives tranIdBase from its type. If several rows match, the
    // last one read wins; if none match, it returns FATAL_ERRV. A null TRANTYPE makes the equals
    // calls throw into the catch.
    try {
      stmt = conn.createStatement();
      sql = new StringBuffer( "SELECT TRANTYPE, RELATEDNODETYPE, RELATEDNODENAME, RELATEDTRANID FROM TRANSACTION WHERE  NETWORKID = ")
         .append(globalInfo.networkId)
         .append("AND VERSION = ")
         .append(globalInfo.version)
         .append("AND TRANID = ")
         .append(globalInfo.tranId)
         .toString();
      rset = stmt.executeQuery( sql  );
      count = 0;
      while (rset.next()) {
        count++;
        globalInfo.tranType = rset.getString(1)  ;
        globalInfo.relatedNodeType = rset.getString(2)  ;
        globalInfo.relatedNodeName = rset.getString(3)  ;
        globalInfo.relatedTranId= rset.getInt(4)  ;


        // Example with tranId 42: CUSTADD gives a base of 41 (the previous transaction),
        // GENNDLDELTA gives 42, and GENALLCOMP or any other type gives 0.
        if ( globalInfo.tranType.equals("CUSTADD") ||
           globalInfo.tranType.equals("CUSTMOD") ||
           globalInfo.tranType.equals("NWMAINT")  ||
           globalInfo.tranType.equals("NOCOPER") ||
           globalInfo.tranType.equals("NWPLAN") ) {
           globalInfo.tranIdBase = globalInfo.tranId - 1;
        }

        else if ( globalInfo.tranType.equals("GENNDLDELTA")   ||
             globalInfo.tranType.equals("GENTEMPLATEDELTA")   ){
          globalInfo.tranIdBase = globalInfo.tranId ;
        }
        else {
          globalInfo.tranIdBase = 0;
        }

      }
      rset.close();
      rset = null;
      stmt.close();

      if ( count == 0 ) {
        globalInfo.errorText = new StringBuffer( "Tranid not found in transaction table ")
           .append(globalInfo.tranId)
           .toString();
        return ( FATAL_ERRV );
      }
      return ( NO_ERRV );
    }
   catch(Exception ex ) {
    globalInfo.errorText = new StringBuffer( "getTranInfo got exception = ")
       .append(ex)
       .toString();
    return  FATAL_ERRV;
  }
 }

  /*
  ** Resets the generation status of existing nodes matching the action's domain and node type
  */
  protected void initializeGenStatus( actionInfoType action ){
    int i;
    nodeInfoType nodeInfo  ;

    // Uses the same "NONE" wildcard matching as isActionApplicable, but changes only nodes with
    // newNode false and leaves non-matching nodes untouched. loadNodes already sets every node to
    // NOT_STARTED, so this reset matters for the second and later node actions in a run.
    for ( i = 0; i < globalInfo.nodeCount ; i++ ){
      nodeInfo = (nodeInfoType) nodesTable.elementAt(i);
      if ( nodeInfo.newNode == false ) {
        if ( action.domainName.equals("NONE") ) {
           if (  action.nodeType.equals("NONE") ){
             nodeInfo.genStatus = NOT_STARTED;
           }
           else if ( action.nodeType.equals(nodeInfo.nodeType) ) {
             nodeInfo.genStatus = NOT_STARTED;
           }
        }
        else if ( action.domainName.equals(nodeInfo.domainName)) {
          if ( action.nodeType.equals("NONE") ){
             nodeInfo.genStatus = NOT_STARTED;
          }
          else {
             if ( action.nodeType.equals(nodeInfo.nodeType)) {
               nodeInfo.genStatus = NOT_STARTED;
             }
          }
        }
      }
    }
    return ;
  }

  /**
   * Writes one audit entry through CREATE_ACTIVATION_AUDITLOG, tagged with the run's ids and user.
   * A failure does not throw: it sets globalInfo.rslt to FATAL_ERRV and replaces errorText, so the
   * next check of rslt by the caller sees the failure.
   */
  protected  void insert_auditlog(String nodeName, String object, String type, String info)
  {

    OracleCallableStatement cstmt;
    int rslt;

    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call auditlog_pkg.CREATE_ACTIVATION_AUDITLOG(?,?,?,?,?,?,?,?)}");
      cstmt.registerOutParameter( 1 , Types.INTEGER);
      cstmt.setInt( 2 , globalInfo.networkId);
      cstmt.setInt( 3 , globalInfo.version);
      cstmt.setInt( 4 , globalInfo.tranId);
      cstmt.setString( 5, globalInfo.userName);
      cstmt.setString( 6, nodeName);
      cstmt.setString( 7, object);
      cstmt.setString( 8, type);
      cstmt.setString( 9, info);
      cstmt.execute();
      rslt = cstmt.getInt(1);
      cstmt.close();
      if ( rslt != 0 ) {
        globalInfo.rslt = FATAL_ERRV;
        globalInfo.errorText = "Audit log creation failed" ;
      }
    }
    catch(Exception ex ) {
      globalInfo.rslt = FATAL_ERRV;
      globalInfo.errorText = new StringBuffer( "Audit log creation exception ")
         .append(ex)
         .toString();
    }

  }

  /*
  **  Find out if action/node is applicable
  */

  protected  boolean isActionApplicable( actionInfoType action, nodeInfoType nodeInfo ){

    // "NONE" in the action matches any domain and any node type. Otherwise both must equal the
    // node's values exactly.
    if ( action.domainName.equals("NONE") == false &&  action.domainName.equals(nodeInfo.domainName) == false  ) {
      return ( false );
    }
    if ( action.nodeType.equals("NONE") == false &&  action.nodeType.equals(nodeInfo.nodeType) == false  ) {
      return ( false );
    }
    // All three generation actions accept only NOT_STARTED nodes, and any other action type never
    // applies. Example: once a GENCOMP node is IS_ACTIVE or GEN_COMPLETED, it returns false until
    // initializeGenStatus resets it.
    if ( action.actionType.equals("GENDELTA") )  {
        if ( nodeInfo.genStatus == NOT_STARTED ) {
          return ( true );
        }
        else {
          return ( false );
        }
     }
    if ( action.actionType.equals("GENNDLDELTA") )  {
        if ( nodeInfo.genStatus == NOT_STARTED ) {
          return ( true );
        }
        else {
          return ( false );
        }

     }
    else if ( action.actionType.equals("GENCOMP")){
         if ( nodeInfo.genStatus == NOT_STARTED ) {
            return true;
     }
     else {
      return false;
    }
  }
  return false;
 }


protected  int loadActionTable() {
   actionInfoType action ;
   PreparedStatement  stmt;
   ResultSet rset ;
   int count ;
   String sql;

    try {
      // Rows are read in sequence order, which is the order main runs them in. The transaction
      // type is bound as a parameter.
      sql = new StringBuffer("SELECT actiontype, domainname, nodetype  FROM PREACTIVATEACTION WHERE  networkid = ")
         .append(globalInfo.networkId)
         .append(" AND  trantype = ?")
         .append(" ORDER BY sequence")
         .toString() ;

      stmt = conn.prepareStatement( sql );
      stmt.setString( 1, globalInfo.tranType );
      rset = stmt.executeQuery();


      count = 0;
      while (rset.next()) {
        action = new actionInfoType();
        action.actionType = rset.getString(1)  ;
        action.domainName = rset.getString(2)  ;
        action.nodeType = rset.getString(3)  ;

        count++;
        actionTable.addElement( action );
      }
      rset.close();
      rset = null;
      stmt.close();

      // Default single-action mapping when no rows exist. Complete-generation types map to
      // GENCOMP, delta and change types to GENDELTA, and the three special-file types to their own
      // action. A type not listed, such as GENTEMPLATEDELTA without rows, fails the run.
      if ( count == 0 ) {
        if ( globalInfo.tranType.equals("GENALLCOMP") ) {
          addAction("NONE", "NONE", "GENCOMP");
        }
        else if ( globalInfo.tranType.equals("GENALLDELTA") ) {
          addAction("NONE", "NONE", "GENDELTA");
        }
        else if ( globalInfo.tranType.equals("GENNDLDELTA") ) {
          addAction("NONE", "NONE", "GENNDLDELTA");
        }
        else if ( globalInfo.tranType.equals("GENNODECOMP") ) {
          addAction("NONE", "NONE", "GENCOMP");
        }
        else if ( globalInfo.tranType.equals("GENNODETRAN")  ) {
          addAction("NONE", "NONE", "GENCOMP");
        }
        else if ( globalInfo.tranType.equals("GENNODEDELTA")  ) {
          addAction("NONE", "NONE", "GENDELTA");
        }
        else if ( globalInfo.tranType.equals("GENACCCTRL")  ) {
          addAction("NONE", "NONE", "GENACCCTRL");
        }
        else if ( globalInfo.tranType.equals("GENDNS")  ) {
          addAction("NONE", "NONE", "GENDNS");
        }
        else if ( globalInfo.tranType.equals("GENHOST")  ) {
          addAction("NONE", "NONE", "GENHOST");
        }
        else if ( globalInfo.tranType.equals("CUSTADD") ) {
          addAction("NONE", "NONE", "GENDELTA");
        }
        else if ( globalInfo.tranType.equals("CUSTMOD") ) {
          addAction("NONE", "NONE", "GENDELTA");
        }
       else if ( globalInfo.tranType.equals("NWMAINT") ) {
          addAction("NONE", "NONE", "GENDELTA");
        }
       else if ( globalInfo.tranType.equals("NOCOPER") ) {
          addAction("NONE", "NONE", "GENDELTA");
        }
       else if ( globalInfo.tranType.equals("NWPLAN") ) {
          addAction("NONE", "NONE", "GENDELTA");
        }
        else  {
          globalInfo.errorText =  new StringBuffer("Unknown tran type = ") .append(globalInfo.tranType) .toString() ;
        return FATAL_ERRV;
        }
      }
      // Counts loaded rows and the default action alike, so actionCount is at least 1 on success.
      globalInfo.actionCount = actionTable.size();

    }
    catch(Exception ex ) {
      globalInfo.errorText = new StringBuffer("loadActionTable got exception = ")
        .append(ex)
        .toString();
      return FATAL_ERRV;
    }
    return NO_ERRV;
  }

  protected  int loadGlobalInfo() {
   Statement  stmt;
   ResultSet rset ;
   Properties props;
   FileInputStream fileInput;
   String dirname;
   String userName;
   String password;
   String dbUrl;
   String fs;
   String  sql ;
   int counter;
   try {

        // The PARAMDIR system property names the directory that holds netcmparam.txt, which
        // supplies DbUserName and DbURL. The password comes from the command line or standard
        // input, not from this file.
        dirname = System.getProperty("PARAMDIR");
        fs = System.getProperty( "file.separator");

/*
* Get database info from properties file
*/
       props = new Properties();
       fileInput = new  FileInputStream( dirname + fs + "netcmparam.txt");
       props.load( fileInput );
       userName  =  props.getProperty( "DbUserName");
       password = globalInfo.password;

       dbUrl = props.getProperty( "DbURL");

       // Produces a URL of the form jdbc:oracle:thin:user/password@url, which is kept so each
       // worker can open its own connection.
       globalInfo.DbConnStr   = new StringBuffer("jdbc:oracle:thin:")
        .append(userName)
        .append("/")
        .append(password)
        .append("@")
        .append(dbUrl)
        .toString();

      fileInput.close();


      /*
      **  create the jdbc connection
      */
      DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
      conn = DriverManager.getConnection(globalInfo.DbConnStr);
      conn.setAutoCommit(false);


      /*
      ** lock the genstatus table
      */

       
      stmt = conn.createStatement();
      // Exclusive lock on the status table. Later commits release it, and
      // updateDatabaseStatus(false) and loadNodes take it again each time.
      sql   = "lock table deviceconfiggenstatus in exclusive mode" ;
     stmt.executeQuery(sql).close();
      stmt.close();

      /*
      ** extract network name from network table
      */
      stmt = conn.createStatement();
      // The network name and version text read here are passed to each generation procedure and
      // written to the status row. A missing row for either fails the run.
      sql = new StringBuffer("select networkname from networks where networkid = ").append(globalInfo.networkId).toString() ;
      rset = stmt.executeQuery(sql);
      counter = 0;
      while (rset.next()) {
        counter++;
        globalInfo.networkName = rset.getString(1)  ;
      }
      rset.close();
      rset = null;
      if ( counter == 0 ) {
        globalInfo.errorText = new StringBuffer("Invalid network id in input ") .append(globalInfo.networkId).toString();
        return FATAL_ERRV;
      }

      /*
      ** Extract version information from project table
      */

      counter = 0;


      sql = new StringBuffer( "select versiontext from project where networkid = ")
        .append(globalInfo.networkId)
        .append("and version = ")
        .append(globalInfo.version)
        .toString();


      rset = stmt.executeQuery( sql );

      while (rset.next()) {
        counter++;
        globalInfo.versionText = rset.getString(1);
      }


      rset.close();
      rset = null;


      if ( counter == 0 ) {
        globalInfo.errorText = new StringBuffer("Invalid version in input ") .append(globalInfo.version).toString();
        return FATAL_ERRV;
      }

      /*
      ** Initialize the  devicegenstatus table
      **
      */
      sql = new StringBuffer("delete from deviceconfiggenstatus where  networkid = ")
         .append(globalInfo.networkId)
         .append(" and version = ")
         .append(globalInfo.version)
         .append(" and tranid = ")
         .append(globalInfo.tranId)
         .toString();

      stmt.executeQuery(sql);
      sql = new StringBuffer(  "INSERT INTO DEVICECONFIGGENSTATUS (NETWORKID, VERSION, TRANID,STARTTIME, RESULT)  VALUES (")
         .append(globalInfo.networkId)
         .append(",")
         .append(globalInfo.version)
         .append(",")
         .append(globalInfo.tranId)
         .append(",")
         .append(" SYSDATE, 0)")
         .toString();

      stmt.executeQuery(sql).close();
      stmt.close();
      stmt = null;
      return NO_ERRV;
    }
    catch(Exception  ex ) {
      globalInfo.errorText = new StringBuffer("loadGlobalInfo got exception = ")
         .append(ex)
         .toString();
      return FATAL_ERRV;
    }
}


  /**
   * Fills nodesTable with the router nodes that the transaction type selects, and sets nodeCount
   * and totalNodeCount. An empty selection is fatal for every type that loads nodes.
   */
  protected int loadNodes() {
   Statement  stmt;
   PreparedStatement pstmt;
   ResultSet rset ;
   nodeInfoType nodeInfo ;
   int count ;
   int rslt;
   String sql ;
   OracleCallableStatement cstmt ;

  try {

    // The special-file types load no nodes; nodeCount stays 0, and their actions never use
    // nodesTable.
    if (  globalInfo.tranType.equals("GENDNS") ||  globalInfo.tranType.equals("GENHOST") ||
            globalInfo.tranType.equals("GENACCCTRL")   ) {
        return ( NO_ERRV );
        }

    // INSERT_NODE_INFO must succeed before any node query runs; the failure message refers to temp
    // tables.
    cstmt = ( OracleCallableStatement ) conn.prepareCall( "{? = call ruleapis_pkg1.INSERT_NODE_INFO(?, ?)}");
    cstmt.registerOutParameter( 1 , Types.INTEGER);
    cstmt.setInt( 2 , globalInfo.networkId);
    cstmt.setInt( 3 , globalInfo.version);
    cstmt.execute();
    rslt = cstmt.getInt(1);
    if ( rslt !=0 ) {
        globalInfo.errorText = "Creation of temp tables failed" ;
        cstmt.close();
        return ( FATAL_ERRV );
      }
      /*
      **  Get the total node count before starting the activation
      */

      cstmt.close();

      stmt = conn.createStatement();
      sql   = "lock table deviceconfiggenstatus in exclusive mode" ;
     stmt.executeQuery(sql).close();
      stmt.close();


      stmt = conn.createStatement();
      // Counts each node's latest nodeinst row (highest seqno with tranid up to this transaction)
      // and leaves out rows whose change type is a delete. The result is used only for TOTALNODES.
      sql = new StringBuffer( "SELECT count(*) from nodeinst WHERE (networkid,version,domainname,domainid,nodetype,nodeid,seqno)        IN (                             SELECT networkid,version,domainname,domainid,                  nodetype, nodeid,  max(seqno)                  FROM nodeinst                  WHERE networkid = " )
        .append(globalInfo.networkId)
          .append("                 and version = ")
          .append(globalInfo.version)
          .append("                 and tranid <= ")
          .append(globalInfo.tranId)
          .append("                 group by domainname,")
          .append("                     domainid,nodetype,nodeid,")
          .append("                     networkid,version ")
          .append("         ) ")
          .append("      AND  ")
          .append("      changetype != ")
          .append(DELETE_OPERV)
          .toString() ;
      rset = stmt.executeQuery( sql );

      while (rset.next()) {
        globalInfo.totalNodeCount = rset.getInt(1)  ;
      }
      rset.close();
      rset = null;
      stmt.close();


      /*
      ** Form the query for extracting nodes based on global
      **
      ** generation mode
      */
      if ( globalInfo.tranType.equals("GENNODECOMP") || globalInfo.tranType.equals("GENNODEDELTA")  ) {
        /*
        **  extract the related node information from input node type and node name
        */
         sql = new StringBuffer( "SELECT domainname, domainid, nodetype, nodeid, hostname, vendorname, modeltype from nodeinst WHERE (networkid,version,domainname,domainid,nodetype,nodeid,seqno)        IN (                             SELECT networkid,version,domainname,domainid,                  nodetype, nodeid,  max(seqno)                  FROM nodeinst                  WHERE networkid = ")
           .append(globalInfo.networkId)
           .append("                 and version = ")
           .append(globalInfo.version)
           .append("                 and nodeType = ?")
           .append("                 and hostname = ?")
           .append("                 and tranid <= ")
           .append(globalInfo.tranId)
           .append("                 group by domainname,")
           .append("                     domainid,nodetype,nodeid,")
           .append("                     networkid,version ")
           .append("         ) ")
           .append("      AND  ")
           .append("      changetype != ")
           .append(DELETE_OPERV)
           .append(" AND ")
           .append("      devicetype = 'ROUTER'")
           .toString();
      }
      else if ( globalInfo.tranType.equals("GENNODETRAN") ) {
      // Same single-node query, but the horizon is relatedTranId instead of tranId.
      sql = new StringBuffer(  "SELECT domainname, domainid, nodetype, nodeid, hostname, vendorname, modeltype from nodeinst WHERE (networkid,version,domainname,domainid,nodetype,nodeid,seqno)        IN (                             SELECT networkid,version,domainname,domainid,                  nodetype, nodeid,  max(seqno)                  FROM nodeinst                  WHERE networkid = ")
         .append(globalInfo.networkId)
         .append("                 and version = ")
         .append(globalInfo.version)
         .append("                 and nodeType = ?")
         .append("                 and hostname = ?")
         .append("                 and tranid <= ")
         .append(globalInfo.relatedTranId)
         .append("                 group by domainname,")
         .append("                     domainid,nodetype,nodeid,")
         .append("                     networkid,version ")
         .append("         ) ")
         .append("      AND  ")
         .append("      changetype != ")
         .append(DELETE_OPERV)
         .append(" AND ")
         .append("      devicetype = 'ROUTER'")
         .toString();
     }

      else if (  globalInfo.tranType.equals("GENALLCOMP") ||  globalInfo.tranType.equals("GENALLDELTA") ||
       globalInfo.tranType.equals("GENNDLDELTA") || globalInfo.tranType.equals("GENTEMPLATEDELTA")  ) {
        // The all-node and template types take the nodes marked isselected = 1 in genrequestnodes
        // for this transaction, joined to each node's latest live nodeinst row.
        sql = new StringBuffer(  "Select n1.domainname, n1.domainid, n1.nodetype, n1.nodeid,n2.vendorname, n2.modeltype, n2.hostname  from genrequestnodes n1,nodeinst n2 where  (n2.networkid,n2.version,n2.domainname,n2.domainid,n2.nodetype,n2.nodeid,n2.seqno) in  (SELECT networkid,version,domainname,domainid,nodetype, nodeid,  max(seqno) from nodeinst  where networkid = ")
           .append(globalInfo.networkId)
           .append(" and ")
           .append(" version = ")
           .append(globalInfo.version)
           .append(" and ")
           .append(" tranid <= ")
           .append(globalInfo.tranId)
           .append(" group by domainname,domainid,nodetype,nodeid,networkid,version ")
           .append(" ) AND ")
           .append(" n1.domainname = n2.domainname and ")
           .append(" n1.domainid = n2.domainid and ")
           .append(" n1.nodetype = n2.nodetype and ")
           .append(" n1.nodeid = n2.nodeid and ")
           .append(" n1.networkid = ")
           .append(globalInfo.networkId)
           .append(" and ")
           .append(" n1.version = ")
           .append(globalInfo.version)
           .append(" and ")
           .append(" n1.tranid = ")
           .append(globalInfo.tranId)
           .append(" and ")
           .append(" n1.isselected = 1 and ")
           .append(" n2.changetype != ")
           .append(DELETE_OPERV)
           .toString();
      }

      // Only these seven types use a query built above. The three node-specific ones bind the
      // related node type and hostname to the two placeholders.
      if (  globalInfo.tranType.equals("GENALLCOMP") ||  globalInfo.tranType.equals("GENALLDELTA") ||
       globalInfo.tranType.equals("GENNDLDELTA") || globalInfo.tranType.equals("GENTEMPLATEDELTA") ||
       globalInfo.tranType.equals("GENNODECOMP") || globalInfo.tranType.equals("GENNODEDELTA") ||
       globalInfo.tranType.equals("GENNODETRAN") ) {
        pstmt = conn.prepareStatement( sql );
        if ( globalInfo.tranType.equals("GENNODECOMP") || globalInfo.tranType.equals("GENNODEDELTA") ||
         globalInfo.tranType.equals("GENNODETRAN") ) {
          pstmt.setString( 1, globalInfo.relatedNodeType );
          pstmt.setString( 2, globalInfo.relatedNodeName );
        }
        rset = pstmt.executeQuery();
        count = 0;
        while (rset.next()) {
          nodeInfo = new nodeInfoType();
          nodeInfo.domainName = rset.getString(1);
          nodeInfo.domainId = rset.getInt(2);
          nodeInfo.nodeType = rset.getString(3);
          nodeInfo.nodeId = rset.getInt(4);
          // Name and vendor columns are read by name because hostname is column 5 in the
          // node-specific queries but column 7 in the genrequestnodes query.
          nodeInfo.nodeName = rset.getString("hostname");
          nodeInfo.deviceType = "ROUTER";
          nodeInfo.vendor = rset.getString("vendorname");
          nodeInfo.model = rset.getString("modeltype");
          nodeInfo.genStatus = genconfig.NOT_STARTED;
          nodeInfo.lastActionRslt = -1;
          nodeInfo.errorText = null;
          count++;
          nodesTable.addElement(nodeInfo);
        }
        rset.close();
        rset = null;
        pstmt.close();
        globalInfo.nodeCount = count;
        if ( globalInfo.nodeCount == 0 ) {
          globalInfo.errorText  = "no nodes got selected for config generation";
          return FATAL_ERRV;
        }
      }
      else {
        cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg5.GET_CHANGED_DEVICES(?,?,?,?,?)}");
        cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
        cstmt.setInt( 2, globalInfo.networkId);
        cstmt.setInt( 3, globalInfo.version);
        cstmt.setInt( 4, globalInfo.tranIdBase);
        cstmt.setInt( 5, globalInfo.tranId);
        cstmt.registerOutParameter( 6, java.sql.Types.VARCHAR);
        cstmt.execute();
        rslt = cstmt.getInt(1);
        if (  rslt != 0 ) {
           globalInfo.errorText = cstmt.getString(6);
           cstmt.close();
           return ( FATAL_ERRV );
        }
        cstmt.close();


        sql = new StringBuffer(" select n1.domainname, n1.domainid, n1.nodetype, n1.nodeid,n2.vendorname, n2.modeltype, n2.hostname  from nodes n1,nodeinst n2 where    (n2.networkid,n2.version,n2.domainname,n2.domainid,n2.nodetype,n2.nodeid,n2.seqno) in    (SELECT networkid,version,domainname,domainid,nodetype, nodeid,  max(seqno) from nodeinst     where networkid = ")
        .append(globalInfo.networkId)
        .append(" and ")
        .append("    version = ")
        .append(globalInfo.version)
        .append(" and ")
        .append("	tranid <= ")
        .append(globalInfo.tranId)
        .append("	group by domainname,domainid,nodetype,nodeid,networkid,version ")
        .append("	) AND ")
        .append(" n1.domainname = n2.domainname and ")
        .append(" n1.domainid = n2.domainid and ")
        .append(" n1.nodetype = n2.nodetype and ")
        .append(" n1.nodeid = n2.nodeid and ")
        .append(" n1.networkid = ")
        .append(globalInfo.networkId)
        .append(" and ")
        .append(" n1.version = ")
        .append(globalInfo.version)
        .append(" and ")
        .append(" n1.changetype != ")
        .append(DELETE_OPERV)
        .toString();
        stmt = conn.createStatement();
        rset = stmt.executeQuery( sql );
        count = 0;
        while (rset.next()) {
          nodeInfo = new nodeInfoType();
          nodeInfo.domainName = rset.getString(1);
          nodeInfo.domainId = rset.getInt(2);
          nodeInfo.nodeType = rset.getString(3);
          nodeInfo.nodeId = rset.getInt(4);
          nodeInfo.nodeName = rset.getString("hostname");
          nodeInfo.deviceType = "ROUTER";
          nodeInfo.vendor = rset.getString("vendorname");
          nodeInfo.model = rset.getString("modeltype");
          nodeInfo.genStatus = genconfig.NOT_STARTED;
          nodeInfo.lastActionRslt = -1;
          nodeInfo.errorText = null;
          count++;
          nodesTable.addElement(nodeInfo);
        }
        rset.close();
        rset = null;
        stmt.close();
        globalInfo.nodeCount = count;
        // An empty change set is reported as "no changes" but still returns FATAL_ERRV, which
        // stops the run.
        if ( globalInfo.nodeCount  == 0 ) {
          globalInfo.errorText = "Analysis completed, no changes were detected in the network";
          return FATAL_ERRV;
        }
      }
      return NO_ERRV;
    }
    catch(Exception  ex ) {
      globalInfo.errorText = new StringBuffer("loadNodes got exception = ")
        .append(ex)
        .toString();
    return FATAL_ERRV;
  }
  }


  /**
   * Copies the run's counters, names, result and message into the status row and commits all work
   * done on conn so far. A non-final call takes the exclusive lock again after the commit. A final
   * call also stamps ENDTIME and closes conn, so it must be the last database step.
   */
  protected void updateDatabaseStatus( boolean  final_update )  {

   String  sql;
   Statement stmt ;
   PreparedStatement pstmt ;
   String errorMessage;

    try {

      errorMessage = "";

      // A null message is stored as an empty MESSAGETEXT.
      if (  globalInfo.errorText != null ) {
        errorMessage = globalInfo.errorText;
      }

      if ( final_update == true )  {
        sql =  new StringBuffer("UPDATE DEVICECONFIGGENSTATUS set  ENDTIME = SYSDATE ,USERNAME = ?")
          .append(",TOTALNODES = ")
          .append(globalInfo.totalNodeCount)
          .append(", GENERATEDNODES = ")
          .append(globalInfo.genDoneCount)
          .append(", NETWORKNAME = ?")
          .append(", VERSIONNAME = ?")
          .append(", DIRNAME = ?")
          .append(", RESULT = ")
          .append(globalInfo.rslt)
          .append(", MESSAGETEXT = ?")
          .append(" WHERE NETWORKID = ")
          .append(globalInfo.networkId)
          .append(" AND VERSION = ")
          .append(globalInfo.version)
          .append(" AND TRANID = ")
          .append(globalInfo.tranId)
          .toString() ;
      }
      else {
       sql =  new StringBuffer( "UPDATE DEVICECONFIGGENSTATUS set  USERNAME = ?")
          .append(",TOTALNODES = ")
          .append(globalInfo.totalNodeCount)
          .append(", GENERATEDNODES = ")
          .append(globalInfo.genDoneCount)
          .append(", NETWORKNAME = ?")
          .append(", VERSIONNAME = ?")
          .append(", DIRNAME = ?")
          .append(", RESULT = ")
          .append(globalInfo.rslt)
          .append(", MESSAGETEXT = ?")
          .append(" WHERE NETWORKID = ")
          .append(globalInfo.networkId)
          .append(" AND VERSION = ")
          .append(globalInfo.version)
          .append(" AND TRANID = ")
          .append(globalInfo.tranId)
          .toString();
      }

        pstmt = conn.prepareStatement( sql );
        pstmt.setString( 1, String.valueOf(globalInfo.userName) );
        pstmt.setString( 2, String.valueOf(globalInfo.networkName) );
        pstmt.setString( 3, String.valueOf(globalInfo.versionText) );
        pstmt.setString( 4, String.valueOf(globalInfo.dirName) );
        pstmt.setString( 5, errorMessage );
        pstmt.executeUpdate();
        pstmt.close();

        conn.commit();


       if ( final_update == false ) {
         stmt = conn.createStatement();
         stmt.executeQuery("lock table deviceconfiggenstatus in exclusive mode").close();
         stmt.close();
       }
       if ( final_update == true ){
	  conn.close();
	  conn = null;
      }
      return ;
     }
    catch(Exception  ex ){
     return  ;
  }

  }

  /**
   * Appends a message. Example: existing text "A" and new text "B" give "A<BR>B". A null argument
   * leaves the text unchanged, and the first non-null message replaces a null.
   */
  protected void updateGlobalMessage(String  errorText ) {

    if ( globalInfo.errorText  == null ) {
        this.globalInfo.errorText  = errorText ;
    }
    else {
      if ( errorText != null ) {
        globalInfo.errorText  =  new StringBuffer( globalInfo.errorText )
           .append("<BR>")
           .append( errorText )
           .toString();
      }
    }
    return ;
  }



  /**
   * The procedure's return value 1 means changes were found and is turned into NO_ERRV; any other
   * value becomes NOT_FOUND_ERRV. The out-text in parameter 6 is not read.
   */
  protected callResult
  wrapper_accctrl_check( int tranId, int tranIdBase ){

    OracleCallableStatement cstmt ;
    callResult result ;


    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg5.check_tacacs_wrapper(?,?,?,?,?)}");
      cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
      cstmt.setInt( 2, globalInfo.networkId);
      cstmt.setInt( 3, globalInfo.version);
      cstmt.setInt( 4, tranIdBase);
      cstmt.setInt( 5, tranId);
      cstmt.registerOutParameter( 6, java.sql.Types.VARCHAR );
      cstmt.execute();

      result = new callResult();
      if (  cstmt.getInt(1) == 1 ) {
        result.rslt = NO_ERRV;
      }
      else {
        result.rslt = NOT_FOUND_ERRV ;
      }
      result.errorText = null;
      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText =  new StringBuffer( "wrapper_accctrl_check got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * The procedure's code and out-text are passed through unchanged, so its numbering must match
   * NO_ERRV, WARNING_ERRV and FATAL_ERRV as executeAction and main read them.
   */
  protected callResult
  wrapper_accctrl_config( ){

    OracleCallableStatement cstmt ;
    callResult result ;

    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call dns_pkg.GENERATE_TACRAD_FILES(?,?,?,?,?)}");
      cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
      cstmt.setInt( 2, globalInfo.networkId);
      cstmt.setInt( 3, globalInfo.version);
      cstmt.setInt( 4, globalInfo.tranId);
      cstmt.setString( 5,  globalInfo.userName);
      cstmt.registerOutParameter( 6, java.sql.Types.VARCHAR );
      cstmt.execute();

      result = new callResult();
      result.rslt = cstmt.getInt(1);
      result.errorText = cstmt.getString(6);
      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText =  new StringBuffer( "wrapper_accctrl_config got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * Same conversion as wrapper_accctrl_check: 1 becomes NO_ERRV (changes found), any other value
   * becomes NOT_FOUND_ERRV, and the out-text is not used.
   */
  protected callResult
  wrapper_dns_check( int tranId, int tranIdBase ){

    OracleCallableStatement cstmt ;
    callResult result ;

    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg5.check_dns_wrapper(?,?,?,?,?)}");
      cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
      cstmt.setInt( 2, globalInfo.networkId);
      cstmt.setInt( 3, globalInfo.version);
      cstmt.setInt( 4, tranIdBase);
      cstmt.setInt( 5, tranId);
      cstmt.registerOutParameter( 6, java.sql.Types.VARCHAR );
      cstmt.execute();

      result = new callResult();
      if (  cstmt.getInt(1) == 1 ) {
        result.rslt = NO_ERRV;
      }
      else {
        result.rslt = NOT_FOUND_ERRV ;
      }
      result.errorText = null;
      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText =  new StringBuffer( "wrapper_dns_check got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * Passes the DNS procedure's code and out-text through unchanged.
   */
  protected callResult
  wrapper_dns_config(){

    OracleCallableStatement cstmt ;
    callResult result ;


    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call dns_pkg.GENERATE_DNS_FILES(?,?,?,?,?)}");
      cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
      cstmt.setInt( 2, globalInfo.networkId);
      cstmt.setInt( 3, globalInfo.version);
      cstmt.setInt( 4, globalInfo.tranId);
      cstmt.setString( 5,  globalInfo.userName);
      cstmt.registerOutParameter( 6, java.sql.Types.VARCHAR );
      cstmt.execute();

      result = new callResult();
      result.rslt = cstmt.getInt(1);
      result.errorText = cstmt.getString(6);
      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText =  new StringBuffer( "wrapper_dns_config got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * Passes the host-file procedure's code and out-text through unchanged.
   */
  protected callResult
  wrapper_hosts_config(){

    OracleCallableStatement cstmt ;
    callResult result ;

    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call dns_pkg.GENERATE_HOSTS_FILES(?,?,?,?,?)}");
      cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
      cstmt.setInt( 2, globalInfo.networkId);
      cstmt.setInt( 3, globalInfo.version);
      cstmt.setInt( 4, globalInfo.tranId);
      cstmt.setString( 5,  globalInfo.userName);
      cstmt.registerOutParameter( 6, java.sql.Types.VARCHAR );
      cstmt.execute();
      result = new callResult();
      result.rslt = cstmt.getInt(1);
      result.errorText = cstmt.getString(6);
      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText =  new StringBuffer("wrapper_hosts_config got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * A code of 2 takes the procedure's out-text, a code of 3 gets a fixed advice message, and
   * anything else clears the message. This relies on the procedure using the same numbering as
   * FATAL_ERRV and WARNING_ERRV.
   */
  protected callResult
  wrapper_integrity_check( ){

    OracleCallableStatement cstmt ;
    callResult result ;


    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call integritycheck_pkg.tran_integrity_rpt(?,?,?,?)}");
      cstmt.registerOutParameter( 1, java.sql.Types.INTEGER);
      cstmt.setInt( 2, globalInfo.networkId);
      cstmt.setInt( 3, globalInfo.version);
      cstmt.setInt( 4, globalInfo.tranId);
      cstmt.registerOutParameter( 5, java.sql.Types.VARCHAR );
      cstmt.execute();

      result = new callResult();

      result.rslt = cstmt.getInt(1);
      if ( result.rslt == FATAL_ERRV ) {
        result.errorText = cstmt.getString(5);
      }
      else if ( result.rslt == WARNING_ERRV  ) {
        result.errorText = "Possible integrity errors, please execute integrity report";
      }
      else {
        result.errorText = null;
      }
      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText = new StringBuffer("wrapper_integrity_check got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * Called from worker threads with the worker's own connection, which shadows the conn field.
   * relatedTranId is the source transaction and tranId the current one. Shared state is only read,
   * from globalInfo.
   */
  protected callResult
  wrapper_complete_config( int relatedTranId, int tranId, String domainName,int domainId,
  String nodeType, int nodeId,
  Connection conn ){

    OracleCallableStatement cstmt ;
    callResult result ;


    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg1.GENERATE_NODE_CONFIG_FILES_NEW(?,?,?,?,?,?,?,?,?,?,?,?)}");
      cstmt.registerOutParameter( 1 , Types.INTEGER);
      cstmt.setInt( 2 , globalInfo.networkId);
      cstmt.setInt( 3 , globalInfo.version);
      cstmt.setInt( 4 , relatedTranId);
      cstmt.setInt( 5 , tranId);
      cstmt.setString( 6  , domainName);
      cstmt.setInt( 7  , domainId);
      cstmt.setString( 8 , nodeType);
      cstmt.setInt( 9  , nodeId);
      cstmt.setString( 10 , globalInfo.userName);
      cstmt.setString( 11, globalInfo.networkName);
      cstmt.setString( 12, globalInfo.versionText);
      cstmt.registerOutParameter( 13, Types.VARCHAR);
      cstmt.execute();


      result = new callResult();
      result.rslt = cstmt.getInt(1);
      result.errorText = cstmt.getString(13);
      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText = new StringBuffer("wrapper_complete_config got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * Delta generation between tranIdBase and tranId for one node, on the caller's connection. It
   * also passes baseDir and dirName, which commonTasks set.
   */
  protected callResult
  wrapper_delta_config( int  tranId, int  tranIdBase, String domainName, int domainId,
  String nodeType, int nodeId, Connection conn ){

    OracleCallableStatement cstmt ;
    callResult result ;


    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg3.GENERATEDEL_NODE_CONFIG_NEW(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
      cstmt.registerOutParameter( 1 , Types.INTEGER);
      cstmt.setInt( 2 , globalInfo.networkId);
      cstmt.setInt( 3 , globalInfo.version);
      cstmt.setInt( 4 , tranIdBase);
      cstmt.setInt( 5 , tranId);
      cstmt.setString( 6  , domainName);
      cstmt.setInt( 7  , domainId);
      cstmt.setString( 8 , nodeType);
      cstmt.setInt( 9  , nodeId);
      cstmt.setString( 10 , globalInfo.userName);
      cstmt.setString( 11, globalInfo.networkName);
      cstmt.setString( 12, globalInfo.versionText);
      cstmt.setString( 13, globalInfo.baseDir);
      cstmt.setString( 14, globalInfo.dirName);
      cstmt.registerOutParameter( 15, Types.VARCHAR);
      cstmt.execute();

      result = new callResult();
      result.rslt = cstmt.getInt(1);
      result.errorText = cstmt.getString(15);

      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText = new StringBuffer("wrapper_delta_config got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * Takes the same arguments as wrapper_delta_config but calls the NDL variant of the procedure.
   */
  protected callResult
  wrapper_ndl_delta_config( int  tranId, int  tranIdBase, String domainName, int domainId,
  String nodeType, int nodeId , Connection conn) {

    OracleCallableStatement cstmt ;
    callResult result ;


    try {
      cstmt = (OracleCallableStatement) conn.prepareCall( "{? = call genconfig_pkg3.GENERATEDEL_NODE_CONFIG_NDL(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
      cstmt.registerOutParameter( 1 , Types.INTEGER);
      cstmt.setInt( 2 , globalInfo.networkId);
      cstmt.setInt( 3 , globalInfo.version);
      cstmt.setInt( 4 , tranIdBase);
      cstmt.setInt( 5 , tranId);
      cstmt.setString( 6 , domainName);
      cstmt.setInt( 7 , domainId);
      cstmt.setString( 8 , nodeType);
      cstmt.setInt( 9 , nodeId);
      cstmt.setString( 10 , globalInfo.userName);
      cstmt.setString( 11, globalInfo.networkName);
      cstmt.setString( 12, globalInfo.versionText);
      cstmt.setString( 13, globalInfo.baseDir);
      cstmt.setString( 14, globalInfo.dirName);
      cstmt.registerOutParameter( 15, Types.VARCHAR);
      cstmt.execute();

      result = new callResult();
      result.rslt = cstmt.getInt(1);
      result.errorText = cstmt.getString(15);

      cstmt.close();
      return result ;
      }
    catch (Exception ex ) {
      result = new callResult();
      result.errorText = new StringBuffer( "wrapper_ndl_delta_config got exception = ")
         .append(ex)
         .toString();
      result.rslt = FATAL_ERRV;
      return result ;
    }
  }

  /**
   * Generates one node on its own connection, then keeps its code and message in rslt and
   * errorText. executeAction reads them through the getters after join, which makes the worker's
   * writes visible. rslt stays -1 only if run never completes.
   */
  static class ActionThread extends Thread {

    actionInfoType actionInfo;
    int nodeIndex;
    nodeInfoType  nodeInfo;
    String errorText;
    int rslt;
    private final genconfig   outer;

    ActionThread( genconfig  outer, actionInfoType  actionInfo, int nodeIndex)  {

      this.outer = outer;
      this.errorText = null;
      this.rslt = -1;
      this.actionInfo = actionInfo;
      this.nodeIndex = nodeIndex;
    }

    public String  getErrortext() {
      return errorText;
    }

    public int getResult() {
      return rslt;
    }

    public void run () {
      Connection  conn;
      int sourceTranId ;
      try {

        // Each worker opens its own connection from DbConnStr with auto-commit off, so workers
        // never share the main connection.
        DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
        conn = DriverManager.getConnection( this.outer.globalInfo.DbConnStr);
        conn.setAutoCommit(false);

        nodeInfo = (nodeInfoType)  this.outer.nodesTable.elementAt(this.nodeIndex);

        sourceTranId = 0;
        // GENNODETRAN generates from the related transaction; every other type generates from the
        // current transaction. The source id is passed only to the complete-generation wrapper.
        if ( this.outer.globalInfo.tranType.equals("GENNODETRAN")) {
          sourceTranId = this.outer.globalInfo.relatedTranId;
        }
        else {
          sourceTranId = this.outer.globalInfo.tranId;
        }

        if ( actionInfo.actionType.equals("GENCOMP") ){
          callResult result  = this.outer.wrapper_complete_config( sourceTranId, this.outer.globalInfo.tranId, nodeInfo.domainName, nodeInfo.domainId, nodeInfo.nodeType, nodeInfo.nodeId,  conn );
          rslt = result.rslt;
          errorText = result.errorText;
        }
        else if ( actionInfo.actionType.equals("GENDELTA")  ) {
          callResult result = this.outer.wrapper_delta_config(  this.outer.globalInfo.tranId, this.outer.globalInfo.tranIdBase, nodeInfo.domainName, nodeInfo.domainId, nodeInfo.nodeType, nodeInfo.nodeId, conn );
          rslt = result.rslt;
          errorText = result.errorText;
        }
        else if ( actionInfo.actionType.equals("GENNDLDELTA")  ) {

          callResult result = this.outer.wrapper_ndl_delta_config(  this.outer.globalInfo.tranId,
          this.outer.globalInfo.tranIdBase, nodeInfo.domainName, nodeInfo.domainId,
          nodeInfo.nodeType, nodeInfo.nodeId, conn );
          rslt = result.rslt;
          errorText = result.errorText;

        }
        else {
          rslt = FATAL_ERRV ;
          errorText =  new StringBuffer("Unknown action type for thread ") .append(actionInfo.actionType) .toString();
        }
        conn.close();
        conn = null;
        return ;
      }
      catch(Exception ex ) {
        // An exception fails the node; errorText records the cause.
        rslt = FATAL_ERRV ;
        errorText =  new StringBuffer(String.valueOf(actionInfo.actionType)).append(" thread got exception = ").append(ex).toString();
        return;
      }
    }
  }

}
