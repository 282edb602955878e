/*
 * Restores a backup run by checking its metadata, asking the operator for confirmations and
 * recording progress so that an interrupted restore can resume. getBuildInfo reads
 * backup_info.xml, and createNewStatusFileContents writes a fresh restoreStatus.xml from those
 * values. updateStatusFile then records table by table what has finished, and
 * getRestoreStatusDetails reads that file back for checkPartialRestore. Prompts use the console
 * for restore type "C" and Swing dialogs for "D", and cancelling ends the JVM through exitRestore.
 * Software rows that clash on duplicate keys are renamed by handleSWDuplicates and recorded in
 * static lists, which removeDuplicates later uses to repoint references and delete rows.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Backup and Restore Utilities
 *
 */

public class RestoreSDBackupUtil {

    /**
     * UTF-8 writer on SDPRestore.log in the working directory, opened by the constructor and
     * shared by every logging path here; closeStream closes it.
     */
    protected BufferedWriter logout = null;
    /**
     * Reads typed answers and console passwords from standard input in console mode.
     */
    protected BufferedReader feedIn = null;
    /**
     * A second wrapper over standard input whose only use here is being closed in closeStream.
     */
    private DataInputStream systemIn = null;
    /**
     * Placeholder that replaceUnwantedChar turns back into a newline; crglinechar is turned back
     * into a carriage return the same way.
     */
    private static String newlinechar = "__#CRLF10#__";
    private static String crglinechar = "__#CRLF13#__";
    private static String newchar = "\n";
    private static String crgchar = "\r";
    /**
     * Being static, it keeps counting across instances in one JVM, so each renamed value gets a
     * fresh suffix: the first clash on "Foo" gives "Foo_0", and a later clash on "Bar" gives
     * "Bar_1".
     */
    private static int duplicateCount = 0;//Suffix counter used to rename duplicate software data
    /**
     * Each entry is "id,name", where id is the restored row's ID and name is the unescaped
     * clashing name; removeDuplicatesInSw reads these entries back.
     */
    public static ArrayList softwareDuplicates = new ArrayList();//Used to track duplicates during restore (during delete/create) while duplicates are deleted on SoftwareList/SoftwareManufacturer
    public static ArrayList swManufacturerDuplicates = new ArrayList();//Used to track duplicates during restore (during delete/create) while duplicates are deleted on SoftwareList/SoftwareManufacturer
    /**
     * Shared by the two private duplicate-removal methods, which reassign and close it for each
     * lookup.
     */
    private PreparedStatement preparedStatement = null;
    /**
     * Set by removeDuplicates and closed in its finally block; the private duplicate helpers rely
     * on it already being open.
     */
    private Connection con = null;
    static int currentCount = 0;
    private final static int MAX_COUNT = 3;
    /**
     * Set to true by getRestoreStatusDetails when the recorded restored tables include the entry
     * "DynamicTables".
     */
    private boolean isDynamicTablesRestored;
    /**
     * Set once the operator declines to resume a previous restore, or when the restore type has no
     * prompt; continuePartialRestore reports the opposite value.
     */
    private boolean isPartialRestoreRejected;
    /**
     * XML progress file used for resuming; strRestoreFileName is the plain-text summary that
     * createStatusFile writes.
     */
    String statusFile = null;
    String strRestoreFileName = null;
    /**
     * Kept in memory once fetchPasswordForBackup has read it, and read back by
     * verifyBackupFilePassword to open the encrypted archive.
     */
    private String backupFilePassword = null;
    private static final String UEM_PRODUCT = "UEM Product";

    /**
     * Opens the log and the input readers and builds both status file paths; a failure is only
     * printed, which leaves the remaining fields null for the methods that use them.
     */
    public RestoreSDBackupUtil() {
        try {
            logout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("SDPRestore.log"), "UTF8"));
            feedIn = new BufferedReader(new InputStreamReader(System.in));
            systemIn = new DataInputStream(System.in);
            this.isDynamicTablesRestored = false;
            this.isPartialRestoreRejected = false;
            // The root directory is joined straight to "conf" with no separator added here, unlike
            // removeCustomTrustStoreFiles, which inserts one.
            this.statusFile = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "restoreStatus.xml";
            this.strRestoreFileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "restorestatus.txt";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setBackupFilePassword(String password) {
        this.backupFilePassword = password;
    }

    public String getBackupFilePassword() {
        return this.backupFilePassword;
    }

    /**
     * Returns a pair of {scheme, port} taken from the Connector elements in server.xml. The first
     * connector whose scheme attribute is "https" wins. Otherwise the result is "http" with the
     * first connector's port. For example, connectors on 8080 (no scheme) and 8443
     * (scheme="https") give {"https","8443"}, and only 8080 gives {"http","8080"}. When the file
     * can't be parsed, or it has no Connector at all (the cast of a null item then throws and is
     * caught), the default {"https","443"} is returned.
     */
    public String[] fetchConnectionDetails() {
        // If server.dir is unset, string concatenation makes the path start with "null", so
        // parsing fails and the default pair is returned.
        String serverHome = System.getProperty("server.dir");
        String filePath = serverHome + File.separator + "conf" + File.separator + "server.xml";
        String[] connectionDetails = new String[2];
        connectionDetails[0] = "https";
        connectionDetails[1] = "443";
        try {
            File f = new File(filePath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
            Document document = docBuilder.parse(f);
            Element rootElement = document.getDocumentElement();
            NodeList conlist = rootElement.getElementsByTagName("Connector");
            Element conElem = null;
            for (int i = 0; i < conlist.getLength(); i++) {
                conElem = (Element) conlist.item(i);
                if ("https".equals(conElem.getAttribute("scheme"))) {
                    connectionDetails[0] = "https";
                    connectionDetails[1] = conElem.getAttribute("port");
                    return connectionDetails;
                }
            }
            conElem = (Element) conlist.item(0);
            connectionDetails[0] = "http";
            connectionDetails[1] = conElem.getAttribute("port");
            return connectionDetails;
        } catch (ParserConfigurationException p) {
            ConsoleOut.println("A serious exception while configuring the parser to read the server.xml file in the method fetchConnectionDetails: {0}" + p.getMessage());
        } catch (SAXException s) {
            ConsoleOut.println("A SAXException while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + s.getMessage());
        } catch (Exception e) {
            ConsoleOut.println("Exception while trying to read the server.xml file in the method fetchConnectionDetails: {0}" + e.getMessage());
        }
        return connectionDetails;
    }

    //Confirm that this is not production instance
    protected boolean getProductionConfirmation(String restoreType) throws Exception {
        // Returns true only when the operator says yes; for any restore type other than "C" or "D"
        // nothing is asked and false is returned. Choosing quit or Cancel ends the process through
        // exitRestore.
        boolean isProduction = Boolean.FALSE;
        String productName = SDDataManager.getInstance().getProductName();
        // When the product name contains this marker, the message leaves out the sentence about
        // incoming mail settings and names only the outgoing mail server.
        boolean isAssetExplorer = (productName != null && productName.toLowerCase().contains("assetexplorer"));
        String mailServers = isAssetExplorer ? "the outgoing" : "the incoming and outgoing";
        String incomingDetails = isAssetExplorer ? ""
                : "Deleting incoming settings is to prevent mails from your production mailbox being fetched in this instance.\n";

        if ("C".equalsIgnoreCase(restoreType)) {
            String message = "Are you restoring this data in 'Production build' ?:  Type 'Y' (or) 'N'.\n\n"
                    + "Selecting 'N' means this instance will be marked as a test instance and " + mailServers + " mail server settings will be deleted.\n"
                    + incomingDetails
                    + "Deleting outgoing settings is to prevent notifications being sent to users from this instance.\n\n"
                    + "To cancel the restore type 'Q' and Enter";

            isProduction = getConfirmationFromConsole(message);
        } else if ("D".equalsIgnoreCase(restoreType)) {
            String message = "Are you restoring this data in 'Production build' ?: click 'Yes' or 'No'.\n\n"
                    + "Selecting 'No' means this instance will be marked as a test instance and " + mailServers + " mail server settings will be deleted.\n"
                    + incomingDetails
                    + "Deleting outgoing settings is to prevent notifications being sent to users from this instance.\n\n"
                    + "To cancel the restore operation click 'Cancel'";
            String title = "Production Setup Confirmation";
            String options = "YES_NO_CANCEL";
            isProduction = getConfirmationFromDialog(message, title, options);
        }
        return isProduction;
    }

    /**
     * Shortcut that always shows a Yes/No/Cancel dialog.
     */
    private boolean getConfirmationFromDialog(String message, String title) throws Exception {
        return getConfirmationFromDialog(message, title, "YES_NO_CANCEL");
    }

    /**
     * Yes maps to true and No to false. Cancel, or closing the window, calls exitRestore; this
     * also applies to a Yes/No dialog, which has no Cancel button but can still be closed.
     * Exceptions are printed and the current value is returned.
     */
    private boolean getConfirmationFromDialog(String message, String title, String options) throws Exception {
        Boolean isConfirm = Boolean.FALSE;
        try {
            int choice = 0;
            if (options.equals("YES_NO_CANCEL")) {
                choice = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION);
            } else if (options.equals("YES_NO_OPTION")) {
                choice = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
            }
            if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
                exitRestore();
            } else if (choice == JOptionPane.NO_OPTION) {
                isConfirm = Boolean.FALSE;
            } else if (choice == JOptionPane.YES_OPTION) {
                isConfirm = Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfirm;
    }

    /**
     * Prints the message again until the trimmed, case-insensitive answer is y/yes (true), n/no
     * (false) or q/quit (exit). Any other text prompts once more. When standard input ends,
     * readLine returns null, and the NullPointerException from trim is caught, so the method
     * returns false.
     */
    private boolean getConfirmationFromConsole(String message) throws Exception {
        Boolean bolYN = true;
        Boolean isConfirm = Boolean.FALSE;
        try {
            while (bolYN) {
                ConsoleOut.print(message);
                String strYN = feedIn.readLine();
                if (strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes")) {
                    bolYN = false;
                    isConfirm = Boolean.TRUE;
                } else if (strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no")) {
                    bolYN = false;
                    isConfirm = Boolean.FALSE;
                } else if (strYN.trim().equalsIgnoreCase("quit") || strYN.trim().equalsIgnoreCase("q")) {
                    exitRestore();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConfirm;
    }

    /**
     * Unlike getProductionConfirmation, every restore type other than "C" gets the dialog, here
     * with only Yes and No buttons.
     */
    protected boolean proceedWithSkippedFiles(String restoreType) throws Exception {
        boolean canContinue = Boolean.FALSE;
        if ("C".equalsIgnoreCase(restoreType)) {
            canContinue = getConfirmationFromConsole("Some files were skipped during backup. Please refer skipped files list from the backup "
                    + "to know the files list that were missed. Should the restore proceed?: Type 'Y' (or) 'N'.");
        } else {
            String message = "Some files were skipped during backup. Please refer skipped files list from the backup "
                    + "to know the files list that were missed. Should the restore proceed?";
            String title = "Ignore Skipped Files Confirmation";
            String options = "YES_NO_OPTION";
            canContinue = getConfirmationFromDialog(message, title, options);
        }
        return canContinue;
    }

    protected String getActiveDBServer() throws Exception {
        return ConnectionUtil.getActiveDBServer();
    }

    /**
     * The patterns match the literal two-character sequences backslash-r-backslash-n and
     * backslash-t. For example, the text a\r\nb written with real backslashes becomes "a", CRLF,
     * "b". A lone literal \n that has no \r before it is left untouched.
     */
    protected String replaceCRTF(String data) {
        try {
            data = data.replaceAll("\\\\r\\\\n", "\r\n");
            data = data.replaceAll("\\\\t", "\t");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same as the two-argument form with no independent tables spared.
     */
    protected void deleteDir(File file) throws Exception {
        deleteDir(file, false);
    }

    /**
     * Deletes only the files directly inside the directory, without recursing: every name that
     * contains .sql, .list, .zip, .properties or .data.txt after its first character, plus
     * filelist.txt, backup_info.xml and skippedFiles.txt. With ignoreIndependentTables set, a .sql
     * file whose name before ".sql" is in the independent-table list is kept. The list is
     * lower-cased but the file name is not, so only lower-case names can match: "orders.sql" is
     * kept for the entry "Orders", but "Orders.sql" is deleted.
     */
    protected void deleteDir(File file, boolean ignoreIndependentTables) throws Exception {
        // listFiles returns null when the path is not a readable directory, and files.length then
        // throws; callers must pass an existing directory.
        File[] files = file.listFiles();
        List independent_tables = getIndependentTables();
        for (int i = 0; i < independent_tables.size(); i++) {
            independent_tables.set(i, independent_tables.get(i).toString().toLowerCase());
        }
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            // indexOf greater than zero means a name such as "data.sql.bak" also matches, while a
            // name that begins with the extension, such as ".sql", does not.
            if (fileName.indexOf(".sql") > 0 || fileName.indexOf(".list") > 0 || fileName.indexOf(".zip") > 0
                    || fileName.indexOf(".properties") > 0 || fileName.indexOf(".data.txt") > 0) {
                if (ignoreIndependentTables && independent_tables != null && fileName.indexOf(".sql") > 0
                        && independent_tables.contains(fileName.substring(0, fileName.indexOf(".sql")))) {
                    continue;
                } else {
                    files[i].delete();
                }
            }
            if (fileName.equals("filelist.txt") || fileName.equals("backup_info.xml") || fileName.equals("skippedFiles.txt")) {
                files[i].delete();
            }
        }
    }

    protected String replaceUnwantedChar(String data) {

        StringBuffer buffer = new StringBuffer();
        try {
            // Both placeholders are turned back into real line breaks before null characters are
            // dropped.
            data = data.replaceAll(crglinechar, crgchar); //Restore line break placeholders
            data = data.replaceAll(newlinechar, newchar);

            //Drop null characters
            StringCharacterIterator iterator = new StringCharacterIterator(data);
            // Walks the characters and copies all except NUL. For example, "ab" + carriage-return
            // placeholder + newline placeholder + "c" + NUL becomes "ab\r\nc\n" after the trailing
            // newline is added.
            char character = iterator.current();
            while (character != CharacterIterator.DONE) {
                if (character != (char) 0) {
                    buffer.append(character);
                }
                character = iterator.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A newline is always appended, even when an exception left the buffer partly filled or
        // empty.
        buffer.append("\n");
        return buffer.toString();
    } //end replaceUnwantedChar String

    /**
     * Adjusts backslashes according to the pair of server names. For dbserver "mysql" with dataDB
     * "mssql" or "postgres", each backslash is doubled. For dbserver "mssql" with dataDB "mysql",
     * each doubled backslash is halved. Any other pair is returned unchanged. For example, C:\dir
     * becomes C:\\dir in the first case. A null name throws inside the try, and the data is
     * returned as given.
     */
    protected String replaceBSChar(String data, String dbserver, String dataDB) {
        try {
            if (dbserver.equals("mysql") && dataDB.equals("mssql")) {
                data = data.replaceAll("\\\\", "\\\\\\\\");
            }
            if (dbserver.equals("mssql") && dataDB.equals("mysql")) {
                data = data.replaceAll("\\\\\\\\", "\\\\");
            }
            if (dbserver.equals("mysql") && dataDB.equals("postgres")) {
                data = data.replaceAll("\\\\", "\\\\\\\\");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    } //end replaceBSChar String

    /**
     * Checking the Service is running for particular port
     *
     * @param portNum
     * @return
     */
    protected boolean isServerAlreadyRunning(Integer portNum) {
        // Free means the port can be bound right now, so binding it and closing at once returns
        // false. Any failure to bind counts as running: a port in use, a port out of range, a
        // permission error, or a null port that throws when unboxed.
        try {
            ServerSocket sock = new ServerSocket(portNum);
            sock.close();
            return false;
        } //end try
        catch (Exception ex) {
            return true;
        } //end catch
    }

    private boolean canCheckAgain() {
        return currentCount < MAX_COUNT;
    }

    // Trust manager that does not validate certificate chains
    private TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(
                java.security.cert.X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(
                java.security.cert.X509Certificate[] certs, String authType) {
        }
    }
    };

    public class TrustAllHostNameVerifier implements HostnameVerifier {

        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Drops the HTTP connection if there is one; a null argument does nothing.
     */
    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

//to assign values of backup_info.xml in linkedhashmap
    protected LinkedHashMap getBuildInfo(String backup_info) throws Exception {
        // Prints the metadata and returns it under the keys backup_date, database, no_of_tables,
        // databaseServer, build_number, backupid and backup_type, kept in that insertion order.
        // The first five tags are required, and a missing or empty one throws a
        // NullPointerException out of the method. backupid and backup-type are optional and become
        // "" when absent. An empty backupid later makes checkPartialRestoreEligibility refuse a
        // resume.
        LinkedHashMap hash = new LinkedHashMap();
        if (new File(backup_info).isFile()) {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
            // Parses through the builder returned by VulnerabilityUtil's applyXXEFix, and only the
            // first occurrence of each tag is read.
            Document doc = docBuilder.parse(backup_info); // parse file into document

            NodeList nodelist = null;
            nodelist = doc.getElementsByTagName("backup-date");
            ConsoleOut.println("");
            ConsoleOut.println("*************************************************************" + backup_info);
            ConsoleOut.println("\t Backpup data    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("backup_date", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("database");
            ConsoleOut.println("\t Database name   : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("database", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("number-of-table");
            ConsoleOut.println("\t Total Tables    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("no_of_tables", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("db-server");
            ConsoleOut.println("\t Database Server : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("databaseServer", nodelist.item(0).getFirstChild().getNodeValue());

            nodelist = doc.getElementsByTagName("build-number");
            ConsoleOut.println("\t Build Number    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("build_number", nodelist.item(0).getFirstChild().getNodeValue());

            try {
                nodelist = doc.getElementsByTagName("backupid");
                ConsoleOut.println("\t Backupid        : " + nodelist.item(0).getFirstChild().getNodeValue());
                hash.put("backupid", nodelist.item(0).getFirstChild().getNodeValue());
            } //end try

            catch (NullPointerException ne) {
                ConsoleOut.println("Backupid value not found in backup file. Backupfile generated before partial restore changes");
                hash.put("backupid", "");
            } //end catch

            try {
                nodelist = doc.getElementsByTagName("backup-type");
                ConsoleOut.println("\t backup-type        : " + nodelist.item(0).getFirstChild().getNodeValue());
                hash.put("backup_type", nodelist.item(0).getFirstChild().getNodeValue());
            } //end try

            catch (NullPointerException ne) {
                ConsoleOut.println("Taken the full backup and trying to restore");
                hash.put("backup_type", "");
            } //end catch

            ConsoleOut.println("*************************************************************");
            ConsoleOut.println("");
        } else {
            throw new Exception("backup_info.xml not found : " + backup_info);
        }
        return hash;
    }

    protected LinkedHashMap getRestoreStatusDetails() throws Exception {

        LinkedHashMap hash = new LinkedHashMap();

        if ((new File(this.statusFile)).isFile()) {
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(this.statusFile); // parse file into document

                NodeList nodelist = null;
                nodelist = doc.getElementsByTagName("restore-date");
                hash.put("restore_date", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("backupfilename");
                hash.put("backupfilename", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("backupid");
                hash.put("backupid", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("db-server");
                hash.put("db-server", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("database");
                hash.put("database", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("restoredtables");
                NodeList childlist = nodelist.item(0).getChildNodes();
                ArrayList restoredTableList = new ArrayList();
                for (int i = 0; i < childlist.getLength(); i++) {
                    Node newChild = childlist.item(i);
                    // Only element children are read, because the indented output of
                    // updateStatusFile puts whitespace text nodes between the table elements.
                    if (newChild.getNodeType() == Node.ELEMENT_NODE) {
                        String tempVal = newChild.getFirstChild().getTextContent();
                        restoredTableList.add(tempVal);
                        if (tempVal.equals("DynamicTables")) {
                            this.isDynamicTablesRestored = true;
                        }
                    }
                }
                hash.put("restoredtables", restoredTableList);

                nodelist = doc.getElementsByTagName("failuretable");
                if (nodelist.item(0).hasChildNodes()) {
                    hash.put("failuretable", nodelist.item(0).getFirstChild().getNodeValue());
                } else {
                    hash.put("failuretable", "");
                }
                nodelist = doc.getElementsByTagName("defaulttablecompleted");
                hash.put("defaulttablecompleted", nodelist.item(0).getFirstChild().getNodeValue());

                nodelist = doc.getElementsByTagName("dynamictablecompleted");
                hash.put("dynamictablecompleted", nodelist.item(0).getFirstChild().getNodeValue());
                nodelist = doc.getElementsByTagName("dynamiccolumncompleted");
                hash.put("dynamiccolumncompleted", nodelist.item(0).getFirstChild().getNodeValue());
            } //end try
            catch (Exception e) {
                logout.write("\nException while trying to read contents of restoreStatus.xml file : " + e.getMessage());
                e.printStackTrace(new PrintWriter(logout));
                return null;
            } //end catch
        } //end if
        else {
            logout.write("\nrestoreStatus.xml file not found.\n");
            return null;
        } //end else

        return hash;
    }

    private boolean partialRestoreConfirmation(String restoreType) throws Exception {
        // Asks whether to resume. "C" uses the console and "D" uses a dialog with Cancel; any
        // other type returns false without asking. Every false result marks the resume as rejected
        // for continuePartialRestore, and the answer is logged.
        boolean isPartialRestore = Boolean.FALSE;

        if ("C".equalsIgnoreCase(restoreType)) {
            String message = "A previous restore is still incomplete. Type 'Y' if you wish to restore from where you left (or) 'N' to restore from the scratch. "
                    + "Type 'Q' to cancel the restore operation. Enter: ";
            isPartialRestore = getConfirmationFromConsole(message);
        } else if ("D".equalsIgnoreCase(restoreType)) {
            String message = "A previous restore is still incomplete. Do you wish to continue from last restore?";
            String title = "Restore Type Selection";
            isPartialRestore = getConfirmationFromDialog(message, title);
        }

        if (!isPartialRestore) {
            this.isPartialRestoreRejected = true;
        }
        logout.write("\nIs Partial Restore : " + Boolean.toString(isPartialRestore));
        return isPartialRestore;
    }

    private boolean checkPartialRestoreEligibility(LinkedHashMap currentRestoreInfo, LinkedHashMap restoreStatus) throws Exception {
        // A resume is allowed only when all of these hold: a status map exists; the backup's
        // backupid is non-empty and equals the recorded one; the active database server and the
        // database name match the recorded ones; and at least one table is already recorded as
        // restored. For example, a recorded backupid X on server mysql with restored tables [A]
        // matches a new run of backup X on the same mysql database. A key missing from either map
        // throws, and checkPartialRestore turns that into false.
        if (restoreStatus == null) {
            return false;
        }
        if ("".equals(currentRestoreInfo.get("backupid").toString()) || !(currentRestoreInfo.get("backupid").toString().equals(restoreStatus.get("backupid").toString()))) {
            return false;
        }
        String dbserver = getActiveDBServer();
        if ("".equals(dbserver) || !dbserver.equals(restoreStatus.get("db-server").toString())) {
            return false;
        }
        String dbname = ConnectionUtil.getDataBase();
        if ("".equals(dbname) || !dbname.equals(restoreStatus.get("database").toString())) {
            return false;
        }
        ArrayList<String> restoredTables = (ArrayList) restoreStatus.get("restoredtables");
        if (!(restoredTables.size() > 0)) {
            return false;
        }
        return true;
    }

    protected boolean checkPartialRestore(LinkedHashMap currentRestoreInfo, LinkedHashMap restoreStatus, String restoreType) throws Exception {
        // Asks the operator only when the resume is eligible. An exception is logged and returns
        // false without marking the resume as rejected.
        boolean isPartialRestoreEligibile = false;
        try {
            isPartialRestoreEligibile = checkPartialRestoreEligibility(currentRestoreInfo, restoreStatus);
            logout.write("\nIs Partial Restore Eligible : " + Boolean.toString(isPartialRestoreEligibile));
            if (!isPartialRestoreEligibile) {
                return false;
            }
            return partialRestoreConfirmation(restoreType);
        } //end try
        catch (Exception e) {
            logout.write("\nException while trying to check eligibility for Partial Restore : " + e.getMessage());
            e.printStackTrace(new PrintWriter(logout));
            return false;
        } //end catch
    }

    /**
     * Removes both the XML progress file and the text summary, so the next run starts with no
     * resume data.
     */
    protected void deleteStatusFile() throws Exception {
        if ((new File(this.statusFile)).exists()) {
            (new File(this.statusFile)).delete();
        }
        if ((new File(this.strRestoreFileName)).exists()) {
            (new File(this.strRestoreFileName)).delete();
        }
    }

    /**
     * Rewrites the human-readable summary with the backup file, the current time on a 12-hour
     * clock with an AM/PM marker, and the database server and name.
     */
    protected void createStatusFile(String backup_file, String dbserver, String dataBaseName) throws Exception {
        File restoreFile = new File(this.strRestoreFileName);
        if (restoreFile.exists()) {
            restoreFile.delete();
        }

        FileWriter out = new FileWriter(restoreFile);
        out.write("Restore Started\n");
        out.write(System.getProperty("line.separator") + "Backup File:" + backup_file + "\n");
        Date dt = new Date();
        DateFormat df = new SimpleDateFormat("dd.MMM.yyyy hh:mm:ss a");
        out.write(System.getProperty("line.separator") + "Date and Time of Restoring: " + df.format(dt));
        out.write(System.getProperty("line.separator") + "Database Server: " + dbserver);
        out.write(System.getProperty("line.separator") + "Database Name : " + dataBaseName);
        out.flush();
        out.close();
    }

// Method to initialize the restore status file
    protected void createNewStatusFileContents(LinkedHashMap currentRestoreInfo) throws Exception {
        // Starts a fresh progress file. Its root partial_restore_info holds the time, backup file
        // name, active server, database name, build number and backupid, an empty restoredtables
        // and failuretable, and the three completion flags set to "false". currentRestoreInfo must
        // contain backupfilename, build_number and backupid. backupfilename is not among the keys
        // getBuildInfo fills, so the caller adds it; a missing key throws a NullPointerException.
        deleteStatusFile();

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document statusDocument = docBuilder.newDocument();
        Element rootElement = statusDocument.createElement("partial_restore_info");
        statusDocument.appendChild(rootElement);

        Date currentDate = new Date();
        Element nodeElement = statusDocument.createElement("restore-date");
        nodeElement.appendChild(statusDocument.createTextNode(currentDate.toString()));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("backupfilename");
        nodeElement.appendChild(statusDocument.createTextNode(currentRestoreInfo.get("backupfilename").toString()));
        rootElement.appendChild(nodeElement);

        String dbserver = getActiveDBServer();
        nodeElement = statusDocument.createElement("db-server");
        nodeElement.appendChild(statusDocument.createTextNode(dbserver));
        rootElement.appendChild(nodeElement);

        String dbname = ConnectionUtil.getDataBase();
        nodeElement = statusDocument.createElement("database");
        nodeElement.appendChild(statusDocument.createTextNode(dbname));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("build-number");
        nodeElement.appendChild(statusDocument.createTextNode(currentRestoreInfo.get("build_number").toString()));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("backupid");
        nodeElement.appendChild(statusDocument.createTextNode(currentRestoreInfo.get("backupid").toString()));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("restoredtables");
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("failuretable");
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("defaulttablecompleted");
        nodeElement.appendChild(statusDocument.createTextNode("false"));
        rootElement.appendChild(nodeElement);

        nodeElement = statusDocument.createElement("dynamictablecompleted");
        nodeElement.appendChild(statusDocument.createTextNode("false"));
        rootElement.appendChild(nodeElement);
        nodeElement = statusDocument.createElement("dynamiccolumncompleted");
        nodeElement.appendChild(statusDocument.createTextNode("false"));
        rootElement.appendChild(nodeElement);

        Source xmlSource = new DOMSource(statusDocument);
        FileOutputStream outStream = new FileOutputStream(this.statusFile);
        Result result = new StreamResult(outStream);
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // "indent-number" is a factory attribute of the JDK's built-in transformer; a factory
            // that doesn't support it throws IllegalArgumentException, which the catch below logs.
            transformerFactory.setAttribute("indent-number", 5);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            transformer.transform(xmlSource, result);
        } //end try
        catch (Exception e) {
            logout.write("\nException while trying to write to status file : " + e.getMessage());
            e.printStackTrace(new PrintWriter(logout));
            return;
        } //end catch
        finally {
            outStream.flush();
            outStream.close();
        }
    }

//updateStatusFile without a value
    protected void updateStatusFile(String action) throws Exception {
        // Same as the two-argument form with no value, which empties failuretable.
        updateStatusFile(action, null);
    }

//updateStatusFile for updatecurrenttable, the table completion flags and removefailuretable
    protected void updateStatusFile(String action, String value) throws Exception {
        // failuretable holds the table currently being restored. For "updatecurrenttable" and for
        // each completion flag, the table named there is first moved into restoredtables, and then
        // failuretable is set to value, or emptied when value is null. A completion action also
        // sets the element of the same name to "true". For example, with failuretable "A", the
        // call ("updatecurrenttable","B") records A and leaves B pending, and a later
        // ("defaulttablecompleted", null) records B, empties failuretable and sets
        // defaulttablecompleted to true. A table that fails therefore stays in failuretable and is
        // not listed as restored.
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // The file must already exist, so createNewStatusFileContents has to run first; otherwise
        // the parse throws to the caller.
        Document statusDocument = docBuilder.parse(this.statusFile);

        if ("updatecurrenttable".equals(action) || ("defaulttablecompleted".equals(action)) || ("dynamictablecompleted".equals(action)) || ("dynamiccolumncompleted".equals(action))) {
            Node node = statusDocument.getElementsByTagName("failuretable").item(0);
            Node restoreNode = statusDocument.getElementsByTagName("restoredtables").item(0);
            String restoredTable = null;
            if (node.hasChildNodes()) {
                restoredTable = node.getFirstChild().getTextContent();
            }
            // The empty-string check skips the empty text node that "removefailuretable" can leave
            // behind, so "" is never recorded as a restored table.
            if (restoredTable != null && !"".equals(restoredTable)) {
                Element childNode = statusDocument.createElement("table");
                childNode.appendChild(statusDocument.createTextNode(restoredTable));
                restoreNode.appendChild(childNode);
            }
            if (value != null) {
                if (node.hasChildNodes()) {
                    node.getFirstChild().setTextContent(value);
                } else {
                    node.appendChild(statusDocument.createTextNode(value));
                }
            } else {
                if (node.hasChildNodes()) {
                    node.removeChild(node.getFirstChild());
                }
            }
            // For the three completion actions the action string is also the tag name, so the
            // matching flag is found and set directly.
            if (!"updatecurrenttable".equals(action)) {
                Node updateNode = statusDocument.getElementsByTagName(action).item(0);
                updateNode.getFirstChild().setTextContent("true");
            }
        } else if ("removefailuretable".equals(action)) {
            Node node = statusDocument.getElementsByTagName("failuretable").item(0);
            if (node.hasChildNodes()) {
                if (value == null) {
                    value = "";
                }
                node.getFirstChild().setTextContent(value);
            }
            Date currentDate = new Date();
            Node updateNode = statusDocument.getElementsByTagName("restore-date").item(0);
            updateNode.getFirstChild().setTextContent(currentDate.toString());
        }

        FileOutputStream statusOutputStream = new FileOutputStream(new File(this.statusFile));
        Source xmlSource = new DOMSource(statusDocument);
        Result result = new StreamResult(statusOutputStream);
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute("indent-number", 5);
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlSource, result);
        } //end try
        catch (Exception e) {
            logout.write("\nException while trying to update the status file : " + e);
            return;
        } //end catch
        finally {
            statusOutputStream.flush();
            statusOutputStream.close();
        }
    }

    /*
     * Removes the tables restored during the previous restore from the given table list
     */
    protected void updateTableListForPartialRestore(List tableList, LinkedHashMap restoreStatus) {
        // Removes each previously restored table from the list in place, matching names exactly
        // and case-sensitively. List.remove(Object) drops only the first match, and a null list is
        // left alone.
        ArrayList<String> restoredTables = (ArrayList) restoreStatus.get("restoredtables");
        for (int i = 0; i < restoredTables.size(); i++) {
            String restoredTable = restoredTables.get(i);
            if (tableList != null && tableList.contains(restoredTable)) {
                tableList.remove(restoredTable);
            }
        }
    }

    /*
     * Returns a copy of the given table map without the tables restored during the previous restore
     */
    protected LinkedHashMap updateTableListForPartialRestore(LinkedHashMap tableListMap, LinkedHashMap restoreStatus) {
        // Builds a new map in the original order that holds only the entries whose key is not a
        // restored table; a null map gives null. Keys and values are cast to String, so any other
        // entry type throws ClassCastException.
        ArrayList<String> restoredTables = (ArrayList) restoreStatus.get("restoredtables");
        LinkedHashMap newTableListMap = new LinkedHashMap();
        if (tableListMap != null) {
            Set entrySet = tableListMap.entrySet();
            Iterator itr = entrySet.iterator();
            while (itr.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) itr.next();
                String key = (String) mapEntry.getKey();
                String value = (String) mapEntry.getValue();
                if (!restoredTables.contains(key)) {
                    newTableListMap.put(key, value);
                }
            }

            return newTableListMap;
        } //end if
        return null;
    }

    /*
     * Method to verify if all the data has been restored during previous restore
     */
    protected boolean skipDataRestore(boolean isPartialRestore, LinkedHashMap restoreStatus) {
        // True only for a resumed restore whose default tables, dynamic tables and dynamic columns
        // were all marked complete. Because && short-circuits, restoreStatus is not read when
        // isPartialRestore is false, so it may then be null.
        if (isPartialRestore && "true".equals(restoreStatus.get("defaulttablecompleted"))
                && "true".equals(restoreStatus.get("dynamictablecompleted"))
                && "true".equals(restoreStatus.get("dynamiccolumncompleted"))) {
            return true;
        }
        return false;
    }

    /*
     * Method to verify if all the specified type of table has been restored during previous restore
     */
    protected boolean skipTables(boolean isPartialRestore, LinkedHashMap restoreStatus, String tableType) {
        // tableType is "default", "dynamic" or "dynamiccolumn", matching the three completion
        // flags; any other value returns false. As in skipDataRestore, restoreStatus is only read
        // when isPartialRestore is true.
        if ("default".equals(tableType)) {
            return (isPartialRestore && "true".equals(restoreStatus.get("defaulttablecompleted")));
        }
        if ("dynamic".equals(tableType)) {
            return (isPartialRestore && "true".equals(restoreStatus.get("dynamictablecompleted")));
        }
        if ("dynamiccolumn".equals(tableType)) {
            return (isPartialRestore && "true".equals(restoreStatus.get("dynamiccolumncompleted")));
        }
        return false;
    }

    /*
     * Whether continuing the previous restore was not rejected by the user
     */
    public boolean continuePartialRestore() {
        // Also true when the operator was never asked because the resume was not eligible.
        return !this.isPartialRestoreRejected;
    }

    /**
     * Only meaningful after getRestoreStatusDetails has read the restored table list.
     */
    public boolean isDynamicTablesRestored() {
        return this.isDynamicTablesRestored;
    }

    /**
     * Writes the message without adding a line break, so callers supply their own. It flushes
     * every time, which keeps the log complete even when exitRestore ends the JVM right after.
     * Writes after closeStream fail and are reported through java.util.logging.
     */
    public void writeToLog(String msg) {
        try {
            this.logout.write(msg);
            this.logout.flush();
        } catch (IOException ex) {
            Logger.getLogger(RestoreSDBackupUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closing feedIn and systemIn also closes System.in, so no console prompt can be read after
     * this.
     */
    public void closeStream() throws IOException {
        if (logout != null) {
            logout.close();
        }
        if (feedIn != null) {
            feedIn.close();
        }
        if (systemIn != null) {
            systemIn.close();
        }
    }

    /**
     * Exits with status 0 whether the operator cancelled or verification failed.
     */
    protected void exitRestore() throws IOException {
        closeStream();
        System.exit(0);
    }

    /**
     * Reads a comma-separated system property, trims each name and drops blank ones, keeping order
     * and case; for example "a, b,,c" gives [a, b, c]. An unset property gives an empty list, not
     * null.
     */
    protected List getIndependentTables() {
        String independentTables = System.getProperty("sdp.restore.error.independenttable");
        List independentTablesList = new ArrayList();
        if (independentTables != null) {
            String[] independentTables_tmp = independentTables.split(",");
            int size = independentTables_tmp.length;
            independentTablesList = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                if (!independentTables_tmp[i].trim().equals("")) {
                    independentTablesList.add(independentTables_tmp[i].trim());
                }
            }
        }
        return independentTablesList;
    }

    /**
     * Deletes from zreports/<helpdesk>/newmodules every file whose name also appears in its
     * "processed" subfolder. dir must end with a separator, because "zreports" is appended to it
     * directly. The helpdesk segment comes from MDHThreadLocal, so it depends on the calling
     * thread's context. Any failure, including "processed" being a plain file so that list()
     * returns null, is only logged.
     */
    public void removeZRDuplicateFiles(String dir) {
        try {
            String processed = dir + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "newmodules" + File.separator + "processed";
            String newMod = dir + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "newmodules";
            File f = new File(processed);
            if (f.exists()) {
                String[] processedFiles = f.list();
                for (String processedFileName : processedFiles) {
                    File file = new File(newMod + File.separator + processedFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception exception) {
            writeToLog("Exception while removing ZR duplicate files:" + exception);
        }
    }

    /**
     * Prompts only when the archive is encrypted; otherwise the stored password stays unset. An
     * empty entry asks again by recursion, and a non-empty one is stored and then verified, which
     * exits the process when it is wrong. In console mode, System.console() reads without echo,
     * and feedIn is used when no console is attached, for example when input is redirected. In
     * dialog mode, closing the window exits.
     */
    public void fetchPasswordForBackup(String restoreType, String backupFileName) throws Exception {

        ZipFile zipFile = new ZipFile(new File(backupFileName));
        if (zipFile.isEncrypted()) {
            if ("C".equalsIgnoreCase(restoreType)) {
                ConsoleOut.print("Enter password to extract the backup file: ");
                String manPasword = (System.console() != null) ? new String(System.console().readPassword()).trim() : feedIn.readLine().trim();

                if ("".equals(manPasword)) {
                    fetchPasswordForBackup(restoreType, backupFileName);
                } else {
                    setBackupFilePassword(manPasword);
                    verifyBackupFilePassword(backupFileName, restoreType);
                }

            } else if ("D".equalsIgnoreCase(restoreType)) {
                JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout());
                JLabel label = new JLabel("Enter password to extract the backup file:");
                label.setHorizontalAlignment(JLabel.LEFT);
                JPasswordField passwordField = new JPasswordField();
                passwordField.setMinimumSize(new Dimension(44, 19));
                panel.add(label, BorderLayout.NORTH);
                panel.add(passwordField, BorderLayout.SOUTH);
                String[] options = new String[]{"Confirm"};
                int option = JOptionPane.showOptionDialog(null, panel, "Enter password",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                        null, options, options[0]);

                if (option == JOptionPane.CLOSED_OPTION) {
                    writeToLog("Cannot proceed with the backup process without password.");
                    exitRestore();
                }

                // The dialog has a single "Confirm" button, so index 0 is the only answer that
                // carries a password.
                if (option == 0) {
                    String tempPassword = new String(passwordField.getPassword()).trim();
                    if ("".equals(tempPassword)) {
                        fetchPasswordForBackup(restoreType, backupFileName);
                    } else {
                        setBackupFilePassword(tempPassword);
                        verifyBackupFilePassword(backupFileName, restoreType);
                    }
                }
            }
        }
    }

    private void verifyBackupFilePassword(String backupFileName, String restoreType) throws Exception {
        // zip4j checks the password only when data is decrypted, so this opens a fresh handle and
        // reads up to 10000 bytes of one entry. The entry chosen is the first one whose name does
        // not end with "zip" or ".data.txt"; if every name ends that way, the last header is used.
        // A wrong password prints or shows a message and exits. Every other failure, including an
        // archive with no entries, is logged and also exits.
        try {
            ZipFile verifyFile = new ZipFile(new File(backupFileName));
            if (verifyFile.isEncrypted()) {
                verifyFile.setPassword(getBackupFilePassword().toCharArray());
            }
            List fileHeaders = verifyFile.getFileHeaders();
            FileHeader toCheckHeader = null;
            for (int i = 0; i < fileHeaders.size(); i++) {
                toCheckHeader = (FileHeader) fileHeaders.get(i);
                if (toCheckHeader.getFileName().endsWith("zip") || toCheckHeader.getFileName().endsWith(".data.txt")) {
                    continue;
                }
                break;
            }
            ZipInputStream ipStrm = verifyFile.getInputStream(toCheckHeader);
            byte[] buffer = new byte[10000];
            ipStrm.read(buffer);
            ipStrm.close();
        } catch (ZipException ze) {
            if (ze.getType() == ZipException.Type.WRONG_PASSWORD) {
                if ("C".equalsIgnoreCase(restoreType)) {
                    ConsoleOut.print("Please enter the correct password to restore the backup file.");
                } else if ("D".equalsIgnoreCase(restoreType)) {
                    JOptionPane.showMessageDialog(null, "Please enter the correct password to restore the backup file.", "Incorrect password", JOptionPane.ERROR_MESSAGE);
                }
                exitRestore();
            } else {
                writeToLog("Some error occurred during backup password verification. Hence, exiting the restore process");
                ze.printStackTrace();
                exitRestore();
            }
        } catch (Exception e) {
            writeToLog("Some error occurred during backup password verification. Hence, exiting the restore process");
            e.printStackTrace();
            exitRestore();
        }
    }

    public ArrayList getSkipCRCList(String skipCRCString) {
        // Splits on commas and lower-cases each part without trimming; for example "A.sql,B.zip"
        // gives [a.sql, b.zip], but "a, b" keeps the leading space in " b". A null argument throws
        // inside the try, so null is returned and "null" is logged.
        ArrayList skipList = new ArrayList();
        try {
            String[] tempList = skipCRCString.split(",");
            for (String curVal : tempList) {
                skipList.add(curVal.toLowerCase());
            }
        } catch (Exception e) {
            writeToLog("Exception while trying to populate skipCRCList.");
            e.printStackTrace();
            skipList = null;
        }
        writeToLog("Final skip CRC check list : " + skipList);
        return skipList;
    }

    public void getDCConfirmation(String restoreType) throws Exception {
        // Asks only when SDBackUp reports the product named by UEM_PRODUCT as configured in the
        // database. The message wording depends on the product name. A No answer, by console or
        // dialog, ends the process. Other restore types keep the YES default and continue.
        // Exceptions, including a failure of the database check, are logged and the restore goes
        // on.
        SDBackUp backUp = new SDBackUp();
        try {
            if (backUp.isUEMProductConfiguredAtDB()) {
                String productName = SDDataManager.getInstance().getProductName();
                String message = null;
                if (productName != null && productName.toLowerCase().contains("assetexplorer")) {
                    message = "Restoring AssetExplorer application data alone will be performed here. Data backup or restore for "+UEM_PRODUCT+" has to be performed separately. \n\n"
                            + "Please refer product help documentation for more details.";
                } else {
                    message = "Restoring Servicedeskplus application data alone will be performed here. Data backup or restore for "+UEM_PRODUCT+" has to be performed separately. \n\n"
                            + "Please refer product help documentation for more details.";
                }
                int confirmation = JOptionPane.YES_OPTION;
                if ("C".equalsIgnoreCase(restoreType)) {
                    confirmation = (getConfirmationFromConsole(message + "\n\nType 'Y' (or) 'N' and Enter ::")) ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
                } else if ("D".equalsIgnoreCase(restoreType)) {
                    confirmation = JOptionPane.showConfirmDialog(null, message + "\n\nclick 'Yes' or 'No'.", "Restoring " + UEM_PRODUCT + " Data", JOptionPane.YES_NO_OPTION);
                }
                if (confirmation == JOptionPane.NO_OPTION) {
                    writeToLog("Restore process stopped sinced DC backup confirmation failes.");
                    exitRestore();
                }
            }
        } catch (Exception e) {
            writeToLog("Exception while getting DC confirmation");
            e.printStackTrace();
        }
    }

    public String handleSWDuplicates(String line, String msg, String active_table) {
        // The clashing value starts 28 characters after the start of the marker, which is the
        // marker's length. For softwaremanufacturer it ends at the last ")" in the message, and
        // for any other table at the last comma. The row ID is the first comma-separated field of
        // the insert line without its first character. For example, the line "(7,'Foo')" with a
        // message ending "The duplicate key value is (Foo)." on softwaremanufacturer records
        // "7,Foo" and returns "(7,'Foo_0')". If the marker or end character is missing, the line
        // is returned unchanged.
        int start = msg.lastIndexOf("The duplicate key value is (");
        int end = msg.lastIndexOf(",");
        if (active_table.equalsIgnoreCase("softwaremanufacturer")) {
            end = msg.lastIndexOf(")");
        }
        String[] separated = line.split(",");
        // Parsed before the marker check, so an insert line whose first field is not a number
        // throws NumberFormatException even when no duplicate is found.
        int id = Integer.parseInt(separated[0].substring(1, separated[0].length()));
        if (start != -1 && end != -1) {
            String value = msg.substring(start + 28, end);
            String name = value; // as stored: the lookups after the restore bind it as a parameter
            // Escapes newline, carriage return and tab as literal backslash sequences and doubles
            // single quotes, so the value matches the text as written in the insert line.
            value = value.replace("\n", "\\n");
            value = value.replace("\r", "\\r");
            value = value.replace("\t", "\\t");
            value = value.replace("'", "''");
            if (active_table.equalsIgnoreCase("softwarelist")) {
                softwareDuplicates.add(id + "," + name);
            } else if (active_table.equalsIgnoreCase("softwaremanufacturer")) {
                swManufacturerDuplicates.add(id + "," + name);
            }
            // String.replace changes every occurrence of the escaped value in the line. A table
            // other than the two named ones is still renamed but is not recorded.
            line = line.replace(value, (value + "_" + duplicateCount));
            duplicateCount++;
        }
        return line;
    }

    public void removeDuplicates() throws Exception {
        // Opens the shared connection for the active server, then processes software list
        // duplicates before manufacturer duplicates, and closes the connection even when an error
        // is rethrown. Both static lists are read as they are and are not cleared here.
        try {
            String dbserver = getActiveDBServer();
            con = ConnectionUtil.getConnection(dbserver);

            //Removing SoftwareList Duplicates
            removeDuplicatesInSw();

            //Removing SoftwareManufacturer Duplicates
            removeDuplicatesInSwManufacturer();

        } catch (Exception e) {
            writeToLog("Exception while removing duplicated entries " + e.getMessage());
            throw e;
        } finally {
            if(con!=null){
                con.close();
            }            
        }
    }

    private void removeDuplicatesInSw() throws Exception {
        // For each recorded clash, looks up the row that still holds the original name, which is
        // the existing row since the restored one carries a suffix. If that row has the Managed
        // software type, references move from the restored row to it and the restored row is
        // deleted. Otherwise the existing row is repointed to the restored one and deleted, and
        // the restored row gets its original name back. If no row holds the name, the restored row
        // keeps its suffix.
        ResultSet rs = null;
        try {
            //executing query to remove duplicates
            ArrayList softwareQuery = new ArrayList();
            // Each update moves references from the second parameter's ID to the first, and the
            // final delete removes the row whose ID is bound as the duplicate.
            softwareQuery.add("update agreementproducts set softwareid=? where softwareid=?");
            softwareQuery.add("update calusageinfo set softwareid=? where softwareid=?");
            softwareQuery.add("update calusageinfo set clientsoftwareid=? where clientsoftwareid=?");
            softwareQuery.add("update componentdefinitionsoftware set softwareid=? where softwareid=?");
            softwareQuery.add("update downgradelicenses set downgradedfrom=? where downgradedfrom=?");
            softwareQuery.add("update downgradelicenses set downgradedto=? where downgradedto=?");
            softwareQuery.add("update softwareattachment set softwareid=? where softwareid=?");
            softwareQuery.add("update softwareinfo set softwareid=? where softwareid=?");
            softwareQuery.add("update suitesoftwares set suitesoftwareid=? where suitesoftwareid=?");
            softwareQuery.add("update suitesoftwares set softwareid=? where softwareid=?");
            softwareQuery.add("update swaudithistory set softwareid=? where softwareid=?");
            softwareQuery.add("update swmeter set softwareid=? where softwareid=?");
            softwareQuery.add("update swmeterhistory set softwareid=? where softwareid=?");
            softwareQuery.add("update upgradelicenses set upgradedfrom=? where upgradedfrom=?");
            softwareQuery.add("update upgradelicenses set upgradedto=? where upgradedto=?");
            softwareQuery.add("delete from SoftwareList where softwareid=?");

            // Getting default softwaretypeid
            preparedStatement = con.prepareStatement("select softwaretypeid from softwaretype where softwaretype=?");
            // Falls back to type ID 2 when no software type named "Managed" exists.
            preparedStatement.setString(1, "Managed");
            Long defaultManagedSoftwareType = 2L;
            rs = preparedStatement.executeQuery();
            if (rs.next()) {
                defaultManagedSoftwareType = Long.parseLong(rs.getString(1));
            }
            preparedStatement.close();
            for (int i = 0; i < softwareDuplicates.size(); i++) {
                String entry = softwareDuplicates.get(i).toString();
                Long duplicateId = Long.parseLong(entry.split(",")[0]);
                Long originalId = duplicateId;
                // The split limit of 2 keeps names that contain commas whole.
                String value = entry.split(",", 2)[1];
                preparedStatement = con.prepareStatement("select softwareid,softwarename,softwaretypeid from softwarelist where softwarename=?");
                preparedStatement.setString(1, value);
                rs = preparedStatement.executeQuery();
                if (rs.next()) {
                    originalId = Long.parseLong(rs.getString(1));
                    Long swType = Long.parseLong(rs.getString(3));
                    if (swType.equals(defaultManagedSoftwareType)) {
                        executeRemoveDuplicatesQuery(softwareQuery, originalId, duplicateId);
                    } else {
                        // The arguments are swapped here, so the existing row is repointed and
                        // deleted and the restored row survives. For example, existing row 10
                        // "Foo" and restored row 42 "Foo_0" end with only row 42.
                        executeRemoveDuplicatesQuery(softwareQuery, duplicateId, originalId);
                        preparedStatement.close();
                        // The rename must come after the delete, since the existing row holds the
                        // name until it is removed.
                        preparedStatement = con.prepareStatement("update softwarelist set softwarename=? where softwareid=?");
                        preparedStatement.setString(1, value);
                        preparedStatement.setLong(2, duplicateId);
                        preparedStatement.executeUpdate();
                    }
                }
                preparedStatement.close();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if(rs != null){
                rs.close();
            }            
        }
    }

    private void removeDuplicatesInSwManufacturer() throws Exception {
        // Manufacturers always keep the existing row. References from the restored duplicate move
        // to it, including softwarelist.swmanufacturerid, and the restored row is deleted, so no
        // rename back is needed.
        ResultSet rs = null;
        try {
            //executing Query to remove duplicates
            ArrayList swManufacturerQuery = new ArrayList();
            swManufacturerQuery.add("update softwarelicensetypes set swmanufacturerid=? where swmanufacturerid=?");
            swManufacturerQuery.add("update licenseagreement set swmanufacturerid=? where swmanufacturerid=?");
            swManufacturerQuery.add("update softwarelist set swmanufacturerid=? where swmanufacturerid=?");
            swManufacturerQuery.add("delete from softwaremanufacturer where swmanufacturerid=?");

            for (int i = 0; i < swManufacturerDuplicates.size(); i++) {
                String entry = swManufacturerDuplicates.get(i).toString();
                Long duplicateId = Long.parseLong(entry.split(",")[0]);
                Long originalId = duplicateId;
                String value = entry.split(",", 2)[1];
                preparedStatement = con.prepareStatement("select swmanufacturerid,name from softwaremanufacturer where name=?");
                preparedStatement.setString(1, value);
                rs = preparedStatement.executeQuery();
                if (rs.next()) {
                    originalId = Long.parseLong(rs.getString(1));
                    executeRemoveDuplicatesQuery(swManufacturerQuery, originalId, duplicateId);
                }
                preparedStatement.close();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if(rs != null){
                rs.close();
            }
        }
    }

    private void executeRemoveDuplicatesQuery(ArrayList queryList, Long originalId, Long duplicateId) throws Exception {
        // Binds statements that start with "update" as (originalId, duplicateId) and those that
        // start with "delete" as (duplicateId); any other statement runs with no parameters.
        // Statements run in list order, so every reference is moved before the delete.
        for (int i = 0; i < queryList.size(); i++) {
            String query = queryList.get(i).toString();
            PreparedStatement preparedStatement = con.prepareStatement(query); // not the field: the caller's statement stays in it
            if (query.startsWith("update")) {
                preparedStatement.setLong(1, originalId);
                preparedStatement.setLong(2, duplicateId);
            } else if (query.startsWith("delete")) {
                preparedStatement.setLong(1, duplicateId);
            }
            preparedStatement.executeUpdate();
            preparedStatement.close();
        }
    }

    public void removeCustomTrustStoreForTestSetup(Set<String> moduleNames) throws Exception {
        // Deletes CustomTrustStore rows whose ModuleDefinition MODULE is in moduleNames, for all
        // portals, using the no-notification persistence handle. It then removes the matching
        // files under conf/ssl.
        writeToLog("Inside removeCustomTrustStoreForTestSetup");
        DeleteQuery deleteQuery = new DeleteQueryImpl("CustomTrustStore");
        deleteQuery.addJoin(new Join("CustomTrustStore", "ModuleDefinition", new String[]{"MODULEID"}, new String[]{"MODULEID"}, Join.LEFT_JOIN));
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ModuleDefinition", "MODULE"),
                        moduleNames.toArray(), Criteria.IN));
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(deleteQuery);

        removeCustomTrustStoreFiles(moduleNames);
        writeToLog("Exiting removeCustomTrustStoreFiles");
    }

    protected void removeCustomTrustStoreFiles(Set<String> moduleNames) throws Exception {
        // Walks conf/ssl and every subfolder with an explicit stack. It deletes each file whose
        // name before its first dot, or whose whole name when it has no dot, is in moduleNames,
        // matched case-sensitively. For module "Mail", "Mail.jks" and "Mail.p12.bak" are deleted,
        // but "Mail-old.jks" is kept. Folders themselves are never deleted, and one that can't be
        // listed is skipped.
        writeToLog("Inside removeCustomTrustStoreFiles");
        String customTrustStorePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "ssl";
        File customTrustStoreDir = new File(customTrustStorePath);
        if (customTrustStoreDir.exists() && customTrustStoreDir.isDirectory()) {
            Stack<File> directoryStack = new Stack<>();
            directoryStack.push(customTrustStoreDir);
            while (!directoryStack.isEmpty()) {
                File currentDirectory = directoryStack.pop();
                File[] files = currentDirectory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        int dotIndex = fileName.indexOf(".");
                        if (file.isDirectory()) {
                            directoryStack.push(file);
                        } else if (moduleNames.contains(dotIndex != -1 ? fileName.substring(0, dotIndex) : fileName)) {
                            if (file.delete()) {
                                writeToLog("Removed file " + file.getAbsolutePath());
                            } else {
                                writeToLog("Unable to remove file " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        } else {
            writeToLog("No Custom TrustStore Directory found.");
        }
    }

}// end RestoreSDBackupUtil class
