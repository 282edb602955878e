/*
 * Collects the connection details of a destination database (PostgreSQL or Microsoft SQL Server)
 * for a database migration, checks them and writes them to conf/DestDb.conf. One static Properties
 * object is shared as a buffer: setParam and saveDetails fill it, getConnectionURL adds the driver
 * name, and storeDestDb adds pool settings and hands it to writeToFile, which stores it and then
 * clears it. The calls must therefore run in that order for one destination. main either runs the
 * console wizard in update or passes control to CreateDestDbGUI. Helper methods read the source
 * settings from conf/database_params.conf and check database collation.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.db.adapter.mssql.SDMssqlDBAdapter;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.exception.DataBaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateDestDb {

	/**
	 * Resolved once, when the class loads, and used to build the paths of DestDb.conf and
	 * database_params.conf.
	 */
	private static String serverHome = SDDataManager.getInstance().getRootDir();
	private static String separator = File.separator;
	private static File destDbConfFile;
	private static boolean isWindowsOS = false;
	private static boolean isDaemonStarted = false;
	private static Thread startDbThread = null;
	private static Thread checkDbThread = null;

	public static boolean getIsWindowsOS() {
		return isWindowsOS;
	}

	static {
		// The OS name is lower-cased before the search, so "Windows 10" and "windows" both set
		// isWindowsOS to true; on any other OS it keeps its default of false.
		String osname = System.getProperty("os.name");
		osname = osname.toLowerCase();
		if (osname.indexOf("windows") != -1) {
			isWindowsOS = true;
		}
	}

	/**
	 * Shared buffer for the destination configuration. setParam, saveDetails, getConnectionURL and
	 * storeDestDb each add entries to it, and writeToFile empties it after writing.
	 */
	private static Properties props = new Properties();
	/**
	 * Set only by main for the "--console" argument; checkCollationDest uses it to choose between
	 * console output and a Swing dialog.
	 */
	public static boolean isConsole = false;

	/**
	 * Prints usage, ensures DestDb.conf exists, then picks the front end. "--console" as the
	 * single argument runs the text wizard, any other single argument or no argument opens the
	 * GUI, and two or more arguments do nothing after the file step.
	 */
	public static void main(String args[]) throws Exception {
		ConsoleOut.println("*********************************************************************************");
		ConsoleOut.println("\t\t\tDBMigration Setup Wizard");
		ConsoleOut.println("*********************************************************************************");
		ConsoleOut.println("");
		ConsoleOut.println("Execute DBMigration Utility from command prompt");
		ConsoleOut.println("");
		ConsoleOut.println("	For Windows users : ");
		ConsoleOut.println("		bin>migrateDB.bat --console");
		ConsoleOut.println("");
		ConsoleOut.println("	For Linux users : ");
		ConsoleOut.println("		bin]#sh migrateDB.sh --console");
		ConsoleOut.println("");
		ConsoleOut.println("*********************************************************************************");

		try {
			// createNewFile returns false when the file already exists. The file is not written
			// here, so an existing file is left as it is until writeToFile replaces it.
			destDbConfFile = new File(serverHome + separator + "conf" + separator + "DestDb.conf");
			// To check if DestDb.conf file is present or create a new file
			if (destDbConfFile.createNewFile()) {
				ConsoleOut.println("File created: " + destDbConfFile.getName());
			} else {
				ConsoleOut.println("Destination db configuration File is overwritten.");
			}
		} catch (IOException e) {
			ConsoleOut.println("An error occurred while creating DestDb.conf file");
			e.printStackTrace();
		}

		if (args.length == 1) {
			if ("--console".equals(args[0].trim())) {
				isConsole = true;
				new CreateDestDb().update();
			} else {
				CreateDestDbGUI.main(args);
			}
		} else if (args.length == 0) {
			CreateDestDbGUI.main(args);
		}
	}

	/**
	 * Convenience form with no master key and SQL authentication. The console wizard uses it for
	 * the PostgreSQL path.
	 */
	public static String saveDetails(String stype, String server, String portNum, String user, String pword,
			String dbName) throws Exception {
		return saveDetails(stype, server, portNum, user, pword, dbName, null, false);
	}

	/**
	 * Tests the server and, for mssql, tries to create the database, returning a status message.
	 * An empty or informational message means success; callers detect failure by the phrase
	 * "Database server not configured" or the SQL Server 2005 text. Whatever the outcome, the
	 * finally block records username, encrypted password and destination URL in props. For mssql
	 * the masterKey argument is expected in encrypted form, because it is decrypted before use.
	 */
	public static String saveDetails(String stype, String server, String portNum, String user, String pword,
			String dbName, String masterKey, boolean isWindowsAuth) throws Exception {
		String message = "";
		String dbUrl = null;
		String destDbUrl = null;
		boolean dbCreated = false;
		boolean versionGrt2005 = true;
		Connection conn = null;
		Statement stmt = null;
		String dataBase = dbName;
		// Appended to the message when the database adapter raises a DataBaseException.
		String url = "https://help.product.example/database-errors-troubleshoot.html";

		ConsoleOut.println("========================================================\n");
		ConsoleOut.println(" Database = " + dataBase);
		ConsoleOut.println("========================================================\n");

		// Only a null name is rejected. An empty name still goes on to the URL and SQL below.
		if (dataBase == null) {
			throw new Exception("Unknown product [ " + dataBase + " ]");
		}

		try {
			if ("mssql".equals(stype)) {
				// For mssql the first connection names no database, because CREATE DATABASE has to
				// run against the server itself.
				dbUrl = getConnectionURL(stype, server, portNum, null, isWindowsAuth);
				destDbUrl = "jdbc:sqlserver://" + server + ":" + portNum + ";databaseName=" + dataBase
						+ ";charset=utf-8;Tds=8.0;PrepareSql=3;XaEmulation=false;loginTimeout=5;socketTimeout=1200000;";
				if (isWindowsAuth) {
					destDbUrl = destDbUrl + "integratedSecurity=true;";
				}
			} else {
				dbUrl = getConnectionURL(stype, server, portNum, dataBase, isWindowsAuth);
				destDbUrl = "jdbc:postgresql://" + server + ":" + portNum + "/" + dataBase
						+ "?charSet=UTF-8&loginTimeout=5&socketTimeout=1200&connectTimeout=5";
			}
			// For postgres this connection is the only test of the named database; no database is
			// created. A failure here jumps to the catch and turns the message into the failure
			// text.
			conn = DriverManager.getConnection(dbUrl, user, pword);

			if ("mssql".equals(stype)) {
				// Connections are closed here because the method returns early, yet the outer
				// finally still runs and fills props. Since versionGrt2005 is false, the recovery
				// block there is skipped.
				versionGrt2005 = checkMssqlVersion(conn);
				if (!versionGrt2005) {
					if (conn != null && !conn.isClosed()) {
						conn.close();
					}
					return "Microsoft SQL Server 2005 is not supported. Please upgrade to a supported version."
							+ "\nYou can find the supported SQL versions here "
							+ "\n https://help.product.example/introduction/service-desk-system-requirements.html%24sql";

				}

			}
			if ("mssql".equals(stype)) {

				stmt = conn.createStatement();
				// bracket-quote the database name so it is treated as an identifier
				stmt.executeUpdate("create database [" + dataBase.replace("]", "]]") + "]");
				message = "Database created ";
				message += " and prepared.";
				dbCreated = true;
			}
		} catch (Exception e) {
			// Any failure, including a CREATE DATABASE on a name that already exists, ends here.
			// For mssql the finally block may then replace this message.
			String msg = e.getMessage();
			message = "\n Database server not configured. " + msg;
		} finally {

			// This block runs when CREATE DATABASE is skipped or fails on a supported server. For
			// mssql it reconnects to the named database, prepares it and opens the master key, so
			// an existing database can still be accepted as the target.
			if (!dbCreated && versionGrt2005 && "mssql".equals(stype)) {
				// Each exception from this recovery attempt is caught by its own handlers, so an
				// earlier error message is either replaced or, for DataBaseException, extended.
				try {
					if (conn != null) {
						conn.close();
					}
					dbUrl = getConnectionURL(stype, server, portNum, dataBase, isWindowsAuth);
					conn = DriverManager.getConnection(dbUrl, user, pword);

					stmt = conn.createStatement();
					Properties dbProps = new Properties();
					String serverDir = SDDataManager.getInstance().getRootDir();
					String oldMasterKey = null;
					// The master key comes in encrypted, from the wizard or GUI, and is decrypted
					// with whatever CryptoUtil instance is currently installed.
					String newMasterKey = CryptoUtil.decrypt(masterKey);
					try {
						// Starts from the mssql persistence settings and swaps in the user's
						// master key and the open flag, so the adapter prepares the database with
						// the key the user entered rather than the configured one.
						PersistenceInitializer.loadPersistenceConfigurations();
						dbProps = PersistenceInitializer.getConfigurationProps("mssql");
						String val = dbProps.getProperty("sqlgenerator");
						dbProps.setProperty("SQLGeneratorName", val);
						dbProps.setProperty("masterkey.open", "true");
						oldMasterKey = dbProps.getProperty("masterkey.password");
						dbProps.setProperty("masterkey.password", newMasterKey);

					} catch (Exception e) {
						ConsoleOut.println("Error while parsing product-config.xml file " + e);
						e.printStackTrace();
						throw e;
					}

					// prepareDatabase runs on the connection to the named database, and the OPEN
					// MASTER KEY that follows checks that the entered password matches the key
					// stored in that database.
					SDMssqlDBAdapter db = new SDMssqlDBAdapter();
					db.initialize(dbProps);
					db.prepareDatabase(conn);
					// single quotes are doubled to keep the password inside the SQL string literal
					db.execute(stmt, "OPEN MASTER KEY DECRYPTION BY PASSWORD = '" + newMasterKey.replace("'", "''") + "';");
					// Reaching this line means the existing database was prepared and its master
					// key opened, so it is accepted as the target.
					message = "Database already exists";
				} catch (DataBaseException d) {
					if (d.getMessage() != null) {
						ConsoleOut.out.println(d.getMessage());
					}
					// Uses += so the earlier text from the outer catch stays in front.
					// errorMessages turns the adapter code into a readable name, for example 1004
					// becomes "OPEN_MASTER_KEY_FAILED ".
					message += "\n Database server not configured. " + errorMessages(d.getErrorCode())
							+ "\n For more info, go to " + url;
				} catch (Exception e) {
					message = "\n Database server not configured. ";
					// A wrong master key shows up as this decryptor message, and it is rewritten
					// into a clear invalid-password text. Any other exception message is shown as
					// it is.
					if (e.getMessage().contains("The key is not encrypted using the specified decryptor")) {
						message += "The entered Master Key password is invalid to access the database.\n For more details visit https://help.product.example/ear-faqs.html";
					} else {
						message += e.getMessage();
					}
					e.printStackTrace();
				} finally {
					// Closes stmt and conn only while the connection is still open. The later
					// close calls in the outer finally repeat this step for paths that did not
					// pass through here.
					if (conn != null && !conn.isClosed()) {
						stmt.close();
						conn.close();
					}
				}
			}

			// Runs for every database type and every outcome, including the unsupported-version
			// return, so props always holds the last credentials that were entered.
			try {
				props.setProperty("username", user);
				props.setProperty("password", pword);
				// The plain password set just above is replaced by its AES-256 encrypted form.
				// DestDb.conf therefore never receives the clear text from this method.
				if (pword != null) {
					CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
					pword = CryptoUtil.encrypt(pword);
					props.setProperty("password", pword);
				}
				// The URL with timeouts, not the test URL, is what storeDestDb later writes.
				props.setProperty("url", destDbUrl);
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return message;
	}

	/**
	 * Maps the error codes of the database adapter's master key, certificate and symmetric key
	 * steps to fixed names. Codes without a case, for example 1001, give "Error while preparing
	 * Database ".
	 */
	public static String errorMessages(int errorCode) {
		String errorMessage = "";
		switch (errorCode) {
		case 1002: {
			errorMessage = "MASTER_KEY_NOT_CREATED ";
			break;
		}
		case 1003: {
			errorMessage = "CREATE_MASTER_KEY_FAILED ";
			break;
		}
		case 1004: {
			errorMessage = "OPEN_MASTER_KEY_FAILED ";
			break;
		}
		case 1005: {
			errorMessage = "ASSOCIATE_MASTER_KEY_WITH_SERVICE_MASTER_KEY_FAILED";
			break;
		}
		case 1006: {
			errorMessage = "CERTIFICATE_NOT_CREATED";
			break;
		}
		case 1007: {
			errorMessage = "CREATE_CERTIFICATE_FAILED";
			break;
		}
		case 1010: {
			errorMessage = "CREATE_SYMMETRIC_KEY_FAILED";
			break;
		}
		case 1015: {
			errorMessage = "ERROR_WHILE_RETRIVING_DATABASE_METADATA";
			break;
		}
		case 1016: {
			errorMessage = "ERROR_WHILE_CREATING_STATEMENT";
			break;
		}
		default: {
			errorMessage = "Error while preparing Database ";
			break;
		}
		}
		return errorMessage;
	}

	/**
	 * Builds a test URL with an optional database name and loads the JDBC driver class. As a side
	 * effect it records the driver name in props. Only "mssql" and "postgres" are handled; for any
	 * other type both the URL and the driver name stay null.
	 */
	private static String getConnectionURL(String stype, String server, String portNum, String database,
			boolean isWindowsAuth) throws Exception {
		String dbUrl = null;
		String drivername = null;
		if ("mssql".equals(stype)) {
			if (database == null) {
				dbUrl = "jdbc:sqlserver://" + server + ":" + portNum + ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
			} else {
				dbUrl = "jdbc:sqlserver://" + server + ":" + portNum + ";databaseName=" + database
						+ ";Tds=8.0;PrepareSql=3;XaEmulation=false;";

			}
			if (isWindowsAuth) {
				dbUrl = dbUrl + "integratedSecurity=true;";
			}
			drivername = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
			Class.forName(drivername);

		} else if ("postgres".equals(stype)) {
			if (database == null) {
				dbUrl = "jdbc:postgresql://" + server + ":" + portNum + "/";
			} else {
				dbUrl = "jdbc:postgresql://" + server + ":" + portNum + "/" + database;
			}

			drivername = "org.postgresql.Driver";
			Class.forName(drivername);
		}
		// Stored here, so the driver entry reaches DestDb.conf only if storeDestDb runs after this
		// call.
		props.setProperty("drivername", drivername);
		return dbUrl;
	}

	/**
	 * Accepts SQL Server only above major version 9. 9 is SQL Server 2005, so version 10 or higher
	 * returns true and 9 returns false.
	 */
	public static boolean checkMssqlVersion(Connection conn) {
		DatabaseMetaData metaData = null;
		boolean versionGrt2005 = true;
		int version = 0;
		try {
			metaData = conn.getMetaData();
			version = metaData.getDatabaseMajorVersion();
			versionGrt2005 = version > 9;
		} catch (SQLException sqle) {
			ConsoleOut.println("Exception occurs while getting major version of SQL server " + sqle);
			// A metadata failure counts as an unsupported server, and the caller then returns the
			// 2005 message.
			return false;
		}
		if (!versionGrt2005) {
			ConsoleOut.println(" SQL version 2005 is not supported.");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the literal "yes" when a connection opens; otherwise it returns a hint chosen from
	 * the driver's error text. For mssql the db argument is ignored and the connection goes to the
	 * server only. With Windows auth no user or password is sent.
	 */
	public static String isDBServerRunning(String stype, String server, String portNum, String db, String user,
			String pword, boolean isWindowAuth) throws Exception {
		String isRunning = "yes";
		String dbUrl = null;

		if ("mssql".equals(stype)) {
			dbUrl = "jdbc:sqlserver://" + server + ":" + portNum + ";Tds=8.0;PrepareSql=3;XaEmulation=false;";
			if (isWindowAuth) {
				dbUrl += "integratedSecurity=true;";
			}
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		} else if ("postgres".equals(stype)) {
			dbUrl = "jdbc:postgresql://" + server + ":" + portNum + "/" + db;
			Class.forName("org.postgresql.Driver");
		}

		Connection conn = null;
		try {
			// The connection is opened only to prove the server can be reached, and the finally
			// block closes it straight away.
			if (isWindowAuth) {
				conn = DriverManager.getConnection(dbUrl);
			} else {
				conn = DriverManager.getConnection(dbUrl, user, pword);
			}
		} catch (Exception e) {
			ConsoleOut.println("--------------------------------------------------");
			ConsoleOut.println(e.getMessage());
			ConsoleOut.println("--------------------------------------------------");

			// Hints are picked by matching phrases in the message in this order: "refused",
			// "access denied", "port out of range", "unknownhost". indexOf(...) > 0 needs the
			// phrase to start after the first character, and if nothing matches the raw message is
			// returned.
			if (e.getMessage().indexOf("refused") > 0) {
				if ("mssql".equals(stype)) {
					isRunning = "Connection refused" + "  exception is thrown by SQL server when it is unable to connect to the server. "
							+ "\nThere may be a number of reasons why this could happen:" + "\n\n1)  The server name is misspelled or the port number is incorrect. "
							+ "\n2)  SQL Server is not configured to use TCP/IP. Either enable TCP/IP from SQL Server's"
							+ " Network Utility app. " + "\n3)  There is a firewall blocking port 1433 on the server. To check whether TCP/IP is enabled and "
							+ "\nthe port is not blocked you can use " + "\"telnet <server_host> 1433" + "\"\n";
				} else if ("postgres".equals(stype)) {
					isRunning = "Please verify the following\n" + "\n1)  Please check the PostgreSQL server is running or not"
							+ "\n2)  The server name is misspelled or the port number is incorrect."
							+ "\n3)  If the PostgreSQL server is remote machine may be the firewall blocking the port number you have entered"
							+ "\n4)  If none of the root causes matches please contact your system administrator";
				}
			} else if (e.getMessage().toLowerCase().indexOf("access denied") > 0) {
				isRunning = "Access denied :-( please check the User name and password";
			} else if (e.getMessage().toLowerCase().indexOf("port out of range") > 0) {
				isRunning = "Out of range :-( Invalid port number";
			} else if (e.getMessage().toLowerCase().indexOf("unknownhost") > 0) {
				isRunning = "Unknown Host " + server + " : Please check the server name you have entered";
			} else {
				isRunning = e.getMessage();
			}
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isRunning;
	}

	/**
	 * Adds one entry to the shared props. The console wizard uses it for "AOAG" before
	 * saveDetails, so that flag ends up in DestDb.conf as well.
	 */
	public static void setParam(String paramName, String paramValue) {
		props.setProperty(paramName, paramValue);
	}

	/**
	 * Finishes the destination configuration and writes it. It has to follow saveDetails, because
	 * it relies on the credentials, URL and driver name already placed in props.
	 */
	public static void storeDestDb(String stype) throws Exception {
		String path = serverHome + separator + "conf" + separator + "DestDb.conf";
		// Fixed pool and validation settings, the same for both types. Only the exception sorter
		// class depends on stype, which is compared ignoring case.
		props.setProperty("minsize", "5");
		props.setProperty("maxsize", "40");
		props.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");
		props.setProperty("validconnectionsql", "select 1 as test;");
		props.setProperty("blockingtimeout", "5");
		props.setProperty("sqlexceptionhandler", "com.calvodex.servicedesk.common.DBConnectErrorHandler");
		if (stype.equalsIgnoreCase("postgres")) {
			props.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
		} else {
			props.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.mssql.MssqlExceptionSorter");
		}

		writeToFile(props, path);
	}

	/**
	 * Writes the properties in the standard Properties text format, replacing any existing file,
	 * and then clears them. The clear in finally runs even when the write fails, so a failed save
	 * loses the collected entries.
	 */
	private static void writeToFile(Properties prop, String filePath) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			prop.store(out, "Destination Db configurations");
			out.flush();

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			prop.clear();
		}
	}

	/**
	 * Reads the encrypted "masterkey.password" value of the "mssql" configuration from
	 * customer-config.xml_mssql and returns it decrypted. The path joins the root directory
	 * straight to "conf", so it relies on the root directory ending with a separator.
	 */
	public static String loadDefaultMasterKeyfrom_mssql() throws Exception {
		String val = "";
		try {
			// The parser comes from VulnerabilityUtil rather than a plain newDocumentBuilder call.
			File productconfigFile = new File(SDDataManager.getInstance().getRootDir() + "conf" + File.separator
					+ "customer-config.xml_mssql");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

			DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
			Document doc = dBuilder.parse(productconfigFile);
			NodeList nList = doc.getElementsByTagName("configuration");
			if (nList != null && nList.getLength() > 0) {
				for (int i = 0; i < nList.getLength(); i++) {
					Node node = nList.item(i);
					Element eElement = (Element) node;
					if (eElement.getAttribute("name").equalsIgnoreCase("mssql")) {
						NodeList children = eElement.getElementsByTagName("property");
						for (int j = 0; j < children.getLength(); j++) {
							Node cnode = children.item(j);
							Element cElement = (Element) cnode;
							// No break follows a match, so if several matching properties exist
							// the last one wins. If there is none, val stays "" and that is what
							// gets decrypted.
							if (cElement.getAttribute("name").equalsIgnoreCase("masterkey.password")) {
								val = cElement.getAttribute("value");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ConsoleOut.println("Exception while fetching the values from customer-config.xml_mssql." + e);
			e.printStackTrace();
			throw e;
		}

		// The AES-256 instance is installed before decrypting, because CryptoUtil holds one shared
		// instance that other methods may have replaced.
		CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		val = CryptoUtil.decrypt(val);
		return val;
	}

	/**
	 * Reads saved connection settings and splits the URL into host, port and database name for
	 * display. It returns a LinkedHashMap, so callers see the keys in insertion order. For mssql
	 * the default master key is included, decrypted.
	 */
	public static HashMap getDBDetails(String serverType, boolean isSelectAction) throws Exception {

		// find selected action is same or not...
		String currentDB = getActiveDBName();

		HashMap hash = new LinkedHashMap();
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.newDocumentBuilder();
		String serverDir = SDDataManager.getInstance().getRootDir();
		Properties dbProps = new Properties();

		String dbParamConfFilePath = serverDir + File.separator + "conf" + File.separator + "database_params.conf";
		// Reading another type's settings selects a suffixed copy of the file. Example: active
		// mssql with postgres selected reads database_params.conf_pgsql, and active postgres with
		// mssql selected reads database_params.conf_mssql. If the type matches, or isSelectAction
		// is false, the plain file is read.
		if (isSelectAction && !currentDB.equals(serverType)) {
			dbParamConfFilePath += "_";
			if ("postgres".equals(serverType)) {
				dbParamConfFilePath += "pgsql";
			} else {
				dbParamConfFilePath += serverType;
			}

		}

		FileInputStream fileIS = null;
		try {
			fileIS = new FileInputStream(new File(dbParamConfFilePath));
			dbProps.load(fileIS);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (fileIS != null) {
				fileIS.close();
			}
		}

		String url = dbProps.getProperty("url") ;
		String userName = dbProps.getProperty("username");
		String password = dbProps.getProperty("password");
		String AOAG = dbProps.getProperty("AOAG");

		// The stored password is encrypted, as saveDetails writes it, and is decrypted here before
		// it is returned.
		CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
		password = CryptoUtil.decrypt(password);

		String serverName = "";
		String port = "";
		String dbName = "";
		String hostPort = "";
		String masterKey = "";
		String[] urlSplit = url.split("//");
		String urlParams = urlSplit[1];
		if ("mssql".equals(serverType)) {
			masterKey = CryptoUtil.decrypt(getDefaultMasterKey());
		}
		if (url.indexOf("postgresql") != -1) {
			hostPort = urlParams.substring(0, urlParams.indexOf("/"));
			if (urlParams.contains("?")) {
				dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.indexOf("?"));
			} else {
				dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.length());
			}
		} else {
			String[] splitStr = urlParams.split(";");
			hostPort = splitStr[0];
			String params = splitStr[1];
			params = params.substring(params.indexOf("databaseName"));
			if (params.indexOf(";") > 0) {
				params = params.substring(params.indexOf("databaseName"), params.indexOf(";"));
			}
			dbName= params.split("=")[1];
		}
		
		// With no colon the whole text is the host and PORT stays "". Example: "h:1433" gives HOST
		// "h" and PORT "1433".
		if (hostPort.contains(":")) {
			String[] splStr = hostPort.split(":");
			serverName = splStr[0];
			port = splStr[1];
		} else {
			serverName = hostPort;
		}
		hash.put("PORT", port);
		hash.put("DATABASE", dbName);
		hash.put("HOST", serverName);
		hash.put("USER", userName);
		hash.put("PASSWORD", password);
		hash.put("masterKey", masterKey);
		// Stored as a Boolean, not a String, from the presence of the integrated-security flag in
		// the URL.
		hash.put("windowsAuth", urlParams.contains("integratedSecurity=true"));
		hash.put("AOAG", AOAG);
		hash.put("url", url);

		return hash;
	}

	/**
	 * Reports "postgres" only when the URL mentions postgresql and a password is present. Every
	 * other case, a missing URL included, reports "mssql". A missing file throws.
	 */
	public static String getActiveDBName() throws Exception {
		Properties prop = new Properties();
		String dbParamConfFile = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "database_params.conf";
		try (FileInputStream in = new FileInputStream(dbParamConfFile)) {
			prop.load(in);
		}
		String url = prop.getProperty("url");
		String pwd = prop.getProperty("password");
		if (url != null && pwd != null && (url.indexOf("postgresql") != -1)) {
			return "postgres";
		} else {
			return "mssql";
		}

	}

	/**
	 * Returns the master key as it is held in the persistence configuration, still encrypted, or
	 * "" if there are no mssql settings. getDBDetails decrypts it.
	 */
	private static String getDefaultMasterKey() throws Exception {
		String val = "";
		try {
			PersistenceInitializer.loadPersistenceConfigurations();

			Properties props = PersistenceInitializer.getConfigurationProps("mssql");
			if (props != null) {
				val = props.getProperty("masterkey.password");
			}
			return val;
		} catch (Exception e) {
			ConsoleOut.out.println(" Exception while parsing customer-config.xml file  " + e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Console form of the setup. It gathers the inputs, checks the server, saves the details and
	 * then starts the follow-up steps. The loop looks like a menu, but each path either breaks on
	 * an invalid choice or breaks after one setup attempt.
	 */
	private void update() throws Exception {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				ConsoleOut.println("************************************************************");
				ConsoleOut.println("		 DB Server Setup wizard");
				ConsoleOut.println("");
				ConsoleOut.println("	 1) Setup POSTGRESQL Server");
				ConsoleOut.println("	 2) Setup MSSQL Server");
				ConsoleOut.println("	 3) Quit");
				ConsoleOut.print("		Go to [1/2/3] : ");
				String command = in.readLine();
				boolean isWindowsAuth = false;
				// Any entry other than 1 or 2, not just 3, leaves the wizard. A closed input
				// stream makes readLine return null, and the trim then throws into the outer
				// catch.
				if (!"1".equals(command.trim()) && !"2".equals(command.trim())) {
					break;
				}
				// The authentication choice and, below, the AG choice are offered only for SQL
				// Server on Windows. Elsewhere both stay false.
				if ("2".equals(command.trim()) && isWindowsOS) {
					ConsoleOut.println("	 1) SQL Server Authentication");
					ConsoleOut.println("	 2) Windows Authentication");
					ConsoleOut.print("	 Go to [1/2] : ");
					isWindowsAuth = "2".equals(in.readLine().trim());
				}

				ConsoleOut.println("");
				ConsoleOut.print("               Host : ");
				String host_name = in.readLine();
				ConsoleOut.print("               Port : ");
				String port = in.readLine();
				boolean isAOAG = false;
				if ("2".equals(command.trim()) && isWindowsOS) {
					ConsoleOut.println("	 1) Default");
					ConsoleOut.println("	 2) AG");
					ConsoleOut.print("		 Go to [1/2] : ");
					isAOAG = "2".equals(in.readLine().trim());
				}
				// Written into props before saveDetails, which adds to props and does not clear
				// them, so the flag is saved with the rest.
				setParam("AOAG", Boolean.toString(isAOAG));
				String user = "", pwd = "";
				if (!isWindowsAuth) {
					ConsoleOut.print("               User : ");
					user = in.readLine();
					ConsoleOut.print("           Password : ");
					pwd = in.readLine();
				}
				ConsoleOut.print("            DB Name : ");
				String dbName = in.readLine();
				String stype = "postgres";
				String masKey = "";
				if ("2".equals(command.trim())) {
					ConsoleOut.print("Master Key Password : ");
					masKey = in.readLine();
					stype = "mssql";
				}

				// The result is only printed as Available or Not Available. Setup continues either
				// way, and saveDetails then reports its own error.
				String running = isDBServerRunning(stype, host_name, port, dbName, user, pwd, isWindowsAuth);
				String message;
				if (!"yes".equals(running)) {
					ConsoleOut.println("");
					ConsoleOut.println("DB Server status : [ Not Available ]");
				} else {
					ConsoleOut.println("");
					ConsoleOut.println("DB Server status : [ Available ]");
				}
				if ("1".equals(command.trim())) {
					ConsoleOut.println("---- Creating Database------");
					// PostgreSQL path: after a successful save it stores DestDb.conf, asks about
					// production, checks the source, checks the destination collation, updates
					// configuration and starts the migration. These steps run in this order.
					message = CreateDestDb.saveDetails(stype, host_name, port, user, pwd, dbName);
					String success = "PostgreSQL Sever configuration added successfully.";
					if (message.indexOf("Database server not configured") >= 0) {
						ConsoleOut.println("Error : " + message);
					} else {
						ConsoleOut.println(message);
						CreateDestDb.storeDestDb("postgres");
						checkProductionSetup();
						CreateDestDbGUI.checkSource();
						// Runs only for PostgreSQL, and it ends the process when the destination
						// collation is not C, before the migration starts.
						checkCollationDest(host_name, port, user, pwd, dbName);
						CreateDestDbGUI.updateConfFile();
						CreateDestDbGUI.dbmigration("postgres");
						ConsoleOut.println("----------------------------");
						ConsoleOut.println(success);
					}
					ConsoleOut.println("----------------------------");
					break;
				} else {
					if ("2".equals(command.trim())) {
						ConsoleOut.println("---- Creating Database------");
						try {
							// The master key is encrypted here because saveDetails decrypts it. If
							// encryption fails, the plain key is passed on and the error is only
							// printed.
							CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
							masKey = CryptoUtil.encrypt(masKey);
						} catch (Exception e) {
							ConsoleOut.println("Exception while encrypting the maskterKey " + e);
						}
						message = CreateDestDb.saveDetails(stype, host_name, port, user, pwd, dbName, masKey,
								isWindowsAuth);
						String success = "MS SQl Sever configuration added successfully.";
						if (message.indexOf("Database server not configured") >= 0
								|| message.indexOf("Microsoft SQL Server 2005") >= 0) {
							ConsoleOut.println("Error : " + message);
						} else {
							ConsoleOut.println(message);
							CreateDestDb.storeDestDb("mssql");
							checkProductionSetup();
							CreateDestDbGUI.checkSource();
							CreateDestDbGUI.updateConfFile();
							CreateDestDbGUI.dbmigration("mssql");

							ConsoleOut.println("----------------------------");
							ConsoleOut.println(success);
						}
						ConsoleOut.println("----------------------------");
						break;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same detection rule as getActiveDBName but with capitalised names for display. An unreadable
	 * file ends the process with status 0 instead of throwing.
	 */
	public static String getSourceDBType() {
		File dbParamsConfFile = new File(serverHome + separator + "conf" + separator + "database_params.conf");
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(dbParamsConfFile)) {
			prop.load(in);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		String url = prop.getProperty("url");
		String pwd = prop.getProperty("password");
		if (url != null && pwd != null && (url.indexOf("postgresql") != -1)) {
			return "Postgres";
		}
		return "Mssql";

	}

	/**
	 * Checks that the source PostgreSQL database uses the C collation. The check is exact and
	 * case-sensitive, and a query that returns no row also counts as a pass. Any error returns
	 * false.
	 */
	public static boolean checkCollationSource() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet result = null;
		try {

			// Whatever the result, the finally block then sets ConnectionUtil.stopDBServer and
			// calls shutDownDB, because a return inside try still runs finally.
			conn = ConnectionUtil.getConnection("postgres");

			stmt = conn.createStatement();
			result = stmt.executeQuery("show LC_COLLATE");
			if (result.next()) {
				String collate = result.getString("lc_collate");
				if (collate.equals("C")) {
					return true;
				}
			} else {
				return true;
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				if (result != null) {
					result.close();
				}
				ConnectionUtil.stopDBServer = true;
				ConnectionUtil.shutDownDB();
			} catch (Exception ex) {
				ConsoleOut.println("Exception  occurs while closing resources #### " + ex.getMessage());
			}

		}

	}

	/**
	 * Ends the process when the destination PostgreSQL database reports a collation other than C,
	 * compared ignoring case. It prints a message in console mode or shows an error dialog
	 * otherwise. A missing row passes, and connection errors are only printed, so they do not stop
	 * the migration.
	 */
	public static void checkCollationDest(String server, String portNum, String user, String pword, String db) {

		Connection conn = null;
		Statement stmt = null;
		ResultSet result = null;
		String dbUrl = null;

		boolean collate = true;
		String collateType = null;
		dbUrl = "jdbc:postgresql://" + server + ":" + portNum + "/" + db;

		try {
			Class.forName("org.postgresql.Driver");
			conn = DriverManager.getConnection(dbUrl, user, pword);

			stmt = conn.createStatement();
			result = stmt.executeQuery("show LC_COLLATE");
			if (result.next()) {
				collateType = result.getString("lc_collate");
				if (!"C".equalsIgnoreCase(collateType)) {
					collate = false;

				}
			}

			if (!collate) {

				String message = "The collation type " + collateType
						+ " is not supported in the destination server.\n\n"
						+ "Please note that the supported collation type in the destination server for database migration is C.\n\n"
						+ "You can create a new database with the supported collation type using the query mentioned below.\n"
						+ "CREATE DATABASE <database-name> WITH LC_COLLATE='C' LC_CTYPE='C' TEMPLATE template0;";
				if (isConsole) {
					ConsoleOut.println("\n" + message + "\n");
					System.exit(0);
				} else {
					JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
				if (result != null) {
					result.close();
				}

			} catch (Exception ex) {
				ConsoleOut.println("Exception  occurs while closing resources #### " + ex.getMessage());
			}

		}

	}

	/**
	 * Asks for the migration type and whether the target is production, and records the answers in
	 * CreateDestDbGUI's static flags. Only "S" selects server migration. Y/Yes and N/No set
	 * isProduction, and N/No also sets skipSanity; Q/Quit ends the process. Any other answer
	 * leaves those flags untouched.
	 */
	public void checkProductionSetup() {

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(System.in));
			String typeofMigration, msg, strYN, migrationType;
			String productName = SDDataManager.getInstance().getProductName();
			// The product name also decides the folder name printed in the server-migration note:
			// assetexplorer, mspdesk, supportcenterplus, or servicedesk when nothing matches.
			boolean isAssetExplorer = (productName != null && productName.toLowerCase().contains("assetexplorer"));
			String prod = "servicedesk";
			if (productName != null) {
				String productNameLowerCase = productName.toLowerCase();
				if (productNameLowerCase.contains("assetexplorer")) {
					prod = "assetexplorer";
				} else if (productNameLowerCase.contains("msp")) {
					prod = "mspdesk";
				} else if (productNameLowerCase.contains("supportcenter")) {
					prod = "supportcenterplus";
				}
			}

			typeofMigration = "************************************************************\n"
					+ "Migration Type.\n\n" + "Data Migration:Migrates data between 2 databases of the same installation."
					+ "Files/Attachments are not migrated.\n\n"
					+ "Server Migration:Migrates data between 2 servers or 2 databases of different installations. "
					+ "Zipped file(s) under <" + prod + "/dbMigrationFileBackup> folder in the source server should"
					+ " be extracted to <" + prod + "> folder in destination server before server start up.\n"
					+ "************************************************************\n";
			ConsoleOut.println(typeofMigration);
			ConsoleOut.println("Kindly select type of migration DataMigration[D] or ServerMigration[S]:");
			migrationType = in.readLine();

			if (migrationType.equalsIgnoreCase("S")) {
				CreateDestDbGUI.isServerMigration = true;
				ConsoleOut.println("Server Migration selected");
			} else {
				ConsoleOut.println("Data Migration selected");
			}

			// AssetExplorer builds mention only outgoing mail servers, so their incoming-server
			// sentence is left empty.
			String mailServers = isAssetExplorer ? "the outgoing" : "the incoming and outgoing";
			String incomingDetails = isAssetExplorer ? ""
					: "Incoming mail server settings are deleted to prevent mails from your production mailbox being fetched in this instance.\n";

			msg = "Are you migrating this data to the production build ?" + "Type 'Y/Yes' (or) 'N/No'.\n\n"
					+ "Selecting 'No' will mark this instance as a test instance and delete " + mailServers
					+ " mail server settings.\n" + incomingDetails
					+ "Outgoing mail server settings are deleted to prevent notifications being sent to users from this instance.\n\n"
					+ "To cancel the migration, type 'Q' and click Enter";
			ConsoleOut.println(msg);
			strYN = in.readLine();
			if ("y".equalsIgnoreCase(strYN.trim()) || "yes".equalsIgnoreCase(strYN.trim())) {
				ConsoleOut.println("Production Setup selected");
				CreateDestDbGUI.isProduction = Boolean.TRUE;
			} else if ("n".equalsIgnoreCase(strYN.trim()) || "no".equalsIgnoreCase(strYN.trim())) {
				ConsoleOut.println("Test Setup selected");
				CreateDestDbGUI.isProduction = Boolean.FALSE;
				CreateDestDbGUI.skipSanity = true;
			} else if ("quit".equalsIgnoreCase(strYN.trim()) || "q".equalsIgnoreCase(strYN.trim())) {
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
