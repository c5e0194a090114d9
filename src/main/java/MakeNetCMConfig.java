/*
 * Interactive console tool that writes two config files two directories above the working
 * directory: a properties file of database connection settings and an owa.cfg of key=value lines.
 * With -c it prompts for every setting and rebuilds both files; with -m it prompts only for a
 * password and replaces the stored password in both existing files. The password is encrypted
 * through the native Encr methods, with the default key unless a key argument is given. main
 * checks the arguments and passes the mode and optional key to the constructor, which does all the
 * work.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class MakeNetCMConfig {

    /**
     * writeAll selects create mode (true) or password-only mode (false), and a null modKey selects
     * default-key encryption; any checked or unchecked exception inside is rethrown wrapped in a
     * RuntimeException.
     */
    public MakeNetCMConfig(String key, Encr encr, String modKey,
			   boolean writeAll) {
	
	Properties properties;
	
	FileOutputStream fos = null;
	FileInputStream fis;
	BufferedReader readin = null;
	String fileSeparator = System.getProperty("file.separator");
	try {
	    // The path is relative to the working directory, so a run from /a/b/c reads and writes
	    // /a/netcmparam.txt.
	    File file = new File(".." + fileSeparator + ".." + fileSeparator + "netcmparam.txt");

	    File owafile = new File(".." + fileSeparator + ".." + fileSeparator + "owa.cfg");

	    if (writeAll == true) {
		// Delete the file if exists already.
		if (file.exists()) {
		    file.delete();
		}
		if (owafile.exists()) {
		    owafile.delete();
		}
		
		file.createNewFile();
		owafile.createNewFile();

		fos = new FileOutputStream(file);
		System.out.println("Enter the HostName or IP Address of the Database server\n");
		// Answers are read in the fixed prompt order below; if input ends early readLine returns
		// null, and setProperty rejects a null value with a NullPointerException.
		readin = new BufferedReader(new InputStreamReader(System.in));
		String hostName = readin.readLine();
		System.out.println("Enter the Database SID\n");
		String Sid = readin.readLine();
		System.out.println("Enter the Database PORT where server is listening\n");
		String Port = readin.readLine();
		System.out.println("Enter the type of jdbc Driver (For ex:thin,oci7 etc..)\n");
		String dbDriverType = readin.readLine();
		System.out.println("Enter the Database UserName\n");
		String userName = readin.readLine();
		System.out.println("Enter the Database Password\n");
		String pwd = readin.readLine();
		
		System.out.println("Enter the Database Home absolute path\n");
		String dbhome = readin.readLine();
		System.out.println("Enter the PL/SQL Gateway URL\n");
		String plsurl = readin.readLine();

		// Closing this reader also closes System.in for the rest of the process.
		readin.close();
		String epwd;
		// Encrypt database password using the secret key.
		if (modKey == null) {
		    epwd = encr.encrStr(pwd);
		}
		else {
		    epwd = encr.encrStrByKey(pwd, modKey); 
		}
		// Prepare properties.
		properties = new Properties();
		properties.setProperty("DbUserName", userName);
		// For example, driver type thin gives jdbc:oracle:thin:@, and host dbhost, port 1521, SID
		// ORCL give DbURL dbhost:1521:ORCL.
		properties.setProperty("DbDriverType","jdbc:oracle:"+dbDriverType+":@");
		properties.setProperty("DbURL", hostName+":"+Port+":"+Sid);
		properties.setProperty("DbPassword", epwd);
		properties.setProperty("DbDriver", "oracle.jdbc.driver.OracleDriver");
		properties.setProperty("PLSURL", plsurl);

		// Export properties to fos.
		properties.store(fos, null);
		fos.close();
		// The owa.cfg 
		fos = new FileOutputStream(owafile);
		// writeBytes keeps only the low byte of each char, so characters beyond Latin-1 are not
		// written as typed.
		DataOutputStream ds = new DataOutputStream(fos);
		// The SID fills owa_service, owa_connect_string and oracle_sid alike.
		ds.writeBytes("owa_service="+Sid+"\n");
		ds.flush();
		ds.writeBytes("owa_connect_string="+Sid+"\n");
		ds.flush();
		ds.writeBytes("owa_password="+epwd+"\n");
		ds.flush();
		ds.writeBytes("owa_user="+userName+"\n");
		ds.flush();
		ds.writeBytes("oracle_home="+dbhome+"\n");
		ds.flush();
		ds.writeBytes("oracle_sid="+Sid+"\n");
		ds.flush();
		ds.close();
		fos.close();
	    } else {
		// Modify the password in the config file
		// fetch the properties
		properties = new Properties();
		// Password-only mode needs both files to exist already; a missing one ends in a
		// RuntimeException.
		fis = new FileInputStream(file);
		properties.load(fis);
		fis.close();
		
		readin = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("Enter the DataBase Password to be encrypted\n");
		String pwd = readin.readLine();
		readin.close();
		String epwd;
		// Encrypt database password using the secret key.
		if (modKey == null) { 
		    epwd = encr.encrStr(pwd);
		}
		else {
		    epwd = encr.encrStrByKey(pwd, modKey);
		}
		// Only DbPassword changes; the other loaded keys are stored again, possibly in a different
		// order.
		properties.setProperty("DbPassword", epwd);
		
		// Export properties to fos.
		fos = new FileOutputStream(file);
		properties.store(fos, null);
	        fos.close();	    
		
		// Also rewrite the owa.cfg. Read in the old content 
		Properties owaProperties = new Properties();
		// owa.cfg is read with Properties because every line it holds has the key=value form.
		FileInputStream fin = new FileInputStream(owafile);
		owaProperties.load(fin);
		fin.close();
		owafile.delete();
		owafile.createNewFile();
		fos = new FileOutputStream(owafile);
		owaProperties.setProperty("owa_password", epwd);
		DataOutputStream ds = new DataOutputStream(fos);
		// Lines go back in the same fixed order as in create mode; a key absent from the old file
		// is written as the text null.
		ds.writeBytes("owa_service="+owaProperties.getProperty("owa_service")+"\n");
		ds.flush();
		ds.writeBytes("owa_connect_string="+owaProperties.getProperty("owa_connect_string")+"\n");
		ds.flush();
		ds.writeBytes("owa_password="+owaProperties.getProperty("owa_password")+"\n");
		ds.flush();
		ds.writeBytes("owa_user="+owaProperties.getProperty("owa_user")+"\n");
		ds.flush();
		ds.writeBytes("oracle_home="+owaProperties.getProperty("oracle_home")+"\n");
		ds.flush();
		ds.writeBytes("oracle_sid="+owaProperties.getProperty("oracle_sid")+"\n");
		ds.flush();
		ds.close();
		fos.close();
	    }
	}
	catch(Exception e) {
	    throw new RuntimeException(e);
	}
	finally {
	    // Releases the stream when an exception skipped its close; closing a stream that is
	    // already closed has no effect.
	    try { if (fos != null) fos.close(); } catch (Exception e) { }
	}
    }
    /**
     * Takes a mode flag, -c or -m, and an optional second argument used as the encryption key; any
     * other count or flag prints usage and writes nothing.
     */
    public static void main(String args[]) {
	try {
	    Encr encr = new Encr();
	    if (args.length < 1 || args.length > 2) {
		System.out.println("Usage :MakeNetCMConfig <-c(Create New File)|-m(Encrypt the password info only..)>  <key(optional)> \n");
		return;
	    }
	    if (args.length == 1) {
		if(args[0].equals("-c") == true) {
		    new MakeNetCMConfig(null,encr,null, true);
		}
		else if (args[0].equals("-m") == true) {
		    new MakeNetCMConfig(null,encr,null, false);
		}
		else {
		    System.out.println("Usage :MakeNetCMConfig <-c(Create New File)|-m(Encrypt the password info only..)>  <key(optional)> \n");
		    return;
		}
	    }
	    else  if (args.length == 2) {
		if(args[0].equals("-c") == true) {
		    new MakeNetCMConfig(null,encr, args[1], true);
		}
		else if (args[0].equals("-m") == true) {
		    new MakeNetCMConfig(null,encr, args[1], false);
		}
		else {
		    System.out.println("Usage :MakeNetCMConfig <-c(Create New File)|-m(Encrypt the password info of the existing file..)> <key(optional)> \n");
		    return;
		}
	    }
	    // Reached only when the constructor returned normally; its RuntimeException is caught
	    // below and printed as a stack trace.
	    System.out.println("The NetCMParam  files are created/modified..");
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
    }
}
