/*
 * Starts a configuration generation run for one network, version and transaction. It reads
 * connection settings, decrypts the stored password, connects, takes an exclusive no-wait lock on
 * the status table, checks the inputs against the networks, project and transaction tables,
 * replaces the status row with a fresh start row, commits, and launches a separate JVM running
 * genconfig. The lock, delete and insert share one transaction, so the commit releases the lock
 * only once the new row is in place. The result is null after a launch, or a message for a busy
 * lock, bad input or an exception.
 */
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

public class configstarter {
   	
    public String startConfigGen(
	int networkId, int version, String username, int tranid, int activate) {
	Connection conn = null;
	try
	    {
		
		String returnString="";
		Properties props = null;
		String curDir = "";
		
		// For example, -DNETCMROOT=/opt/netcm reads /opt/netcm/install/netcmparam.txt; without the
		// property the file is read from the working directory.
		String installDir = System.getProperty("NETCMROOT");
		String fs = System.getProperty("file.separator");
		if (installDir != null) {
		    curDir = installDir + fs + "install";
		} else {
		    // otherwise use the current working dir
		    curDir = System.getProperty("user.dir");
		} 
	
		//Load properties to read database access parameters
		props = new Properties();

		FileInputStream fis = new FileInputStream(curDir + fs
		    + "netcmparam.txt");
		props.load(fis);

		String DBUserName = props.getProperty("DbUserName");
		String DBPassword = props.getProperty("DbPassword");

		Encr encr = new Encr();
		// decrStr is the default-key counterpart of encrStr used by MakeNetCMConfig.
		DBPassword = encr.decrStr(DBPassword);

		String DBUrl = props.getProperty("DbURL");
		// The thin driver is fixed here; the DbDriverType setting in the file is not read.
		String dbConnectString = "jdbc:oracle:thin:"+DBUserName+"/"+DBPassword+"@"+DBUrl;
		fis.close();
		Statement stmt, stmt_del;
		ResultSet rset;
		
		DriverManager.registerDriver(new OracleDriver());
		conn = DriverManager.getConnection(dbConnectString);
		// With autocommit off, the table lock taken next stays held across every following
		// statement until the commit or until the connection closes.
		conn.setAutoCommit(false);
		
	 	//lock the table in exclusive mode until the commit below
		int count = 0;
 		try
	        {
		    stmt = conn.createStatement();
		    // nowait makes the lock fail at once when another session holds it, and any exception
		    // here is reported as a run already in progress.
		    rset = stmt.executeQuery ("lock table deviceconfiggenstatus in exclusive mode nowait");
		    rset.close();
		    stmt.close();
	        }
	        catch (Exception eee)
	        {
		    returnString = "Another activate / config generation is in progress, please try later";
		    // Each early return closes and nulls conn, so the catch block below does not close it
		    // a second time.
		    conn.close();
		    conn = null;
		    return returnString;
	        }
		
		//validate for input of networkid
		stmt = conn.createStatement();
		rset = stmt.executeQuery ("select networkname from networks where networkid = "+networkId);
		String networkName = "";
		count = 0;
   		// If several rows match, the last one is kept; only the count decides validity.
   		while (rset.next())
		{
		    count++;
		    networkName = rset.getString (1);
		}
		rset.close();
		stmt.close();
		if(count == 0)
		    {
			returnString = "Invalid network id input =" + networkId;
			conn.close();
			conn = null;
			return returnString;
		    }

		//validate for input version id
		stmt = conn.createStatement();
		rset = stmt.executeQuery ("select versiontext from project where networkid = "+networkId+ "and version = "+version);
		String versionText = "";
		count = 0;
		while (rset.next())
		{
		    count++;
		    versionText = rset.getString (1);
		}
		rset.close();
		stmt.close();
        	if(count == 0)
		    {
			returnString = "Invalid version in input=" + version;
			conn.close();
			conn = null;
			return returnString;
		    }
		
		//validate the activate flag
		if((activate != 0) && (activate != 1)) {
		    returnString = "activate parameter should be 0 or 1 input = "+activate;
		    conn.close();
		    conn = null;
		    return returnString;
		}
		
		//validate for tranid
		stmt = conn.createStatement();
		rset = stmt.executeQuery ("select trantype from transaction where networkid = "+networkId+" and version = "+version+" and tranid = "+tranid);
		String tranType = "";
		count = 0;
		while (rset.next())
		{
		    count++;
		    tranType = rset.getString (1);
		}
		stmt.close();
		rset.close();
       		if(count == 0)
		    {
			returnString = "Invalid tranid in input "+tranid;
			conn.close();
			conn = null;
			return returnString;
		    }
		
		//delete old status of deviceconfiggenstatus table
		stmt_del = conn.createStatement();
		// Removes any earlier status row for this network, version and tranid before the new start
		// row is inserted.
		ResultSet rset_del = stmt_del.executeQuery ("delete from deviceconfiggenstatus where  networkid = "+networkId+" and version = "+version+" and tranid = "+tranid);
		rset_del.close();
		stmt_del.close();
		
		//insert starttime status in deviceconfiggenstatus table
		PreparedStatement stmt_upd = conn.prepareStatement ("INSERT INTO DEVICECONFIGGENSTATUS (NETWORKID, VERSION, USERNAME, TRANID,STARTTIME, RESULT)  VALUES (?,?,?,?,SYSDATE, 0)");
		stmt_upd.setInt(1, networkId);
		stmt_upd.setInt(2, version);
		stmt_upd.setString(3, username);
		stmt_upd.setInt(4, tranid);
		ResultSet rset_upd = stmt_upd.executeQuery ();
		rset_upd.close();
		stmt_upd.close();
		
		//start the child process for config generation
		String[] genconfigStartCmd = {
		    "java", "-classpath", System.getProperty("java.class.path"),
		    "-DPARAMDIR=" + curDir,
		    "genconfig", String.valueOf(networkId), String.valueOf(version),
		    String.valueOf(username), String.valueOf(tranid),
		    String.valueOf(activate)
		};

		// Committing before the launch releases the lock and makes the new status row visible to
		// the child.
		conn.commit();
		conn.close();
		conn = null;
	
		// exec does not wait for the child; its exit status is never checked, and null is returned
		// once the password is sent.
		Process p = Runtime.getRuntime().exec(genconfigStartCmd);
		// The password goes to the child on its standard input, out of sight of process listings.
		p.getOutputStream().write((DBPassword + "\n").getBytes());
		// Closing the stream ends the child's standard input after the single password line.
		p.getOutputStream().close();
	} 
	catch (Exception ex)
	    {
		if (conn != null) {
		    try { conn.close(); } catch (Exception e) { }
		}
		return "configstarter exception " + ex;
	    }
	return null;
    }
}
