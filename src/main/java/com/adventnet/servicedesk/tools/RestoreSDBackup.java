/*
 * Restores a product database and its files from a split, optionally password-protected zip
 * backup, run as a command with an archive path and a restore type. restoreDatabase drives every
 * step: it extracts the metadata files, reads filelist.txt to find the parts, checks build
 * numbers, then extracts each part and checks every file against that part's MD5 list before
 * replaying per-table .sql insert files through batched JDBC statements. The schema metadata
 * tables are restored first, then the persistence layer is reset and the remaining, dynamic and
 * dynamic-column tables follow, with progress written through RestoreSDBackupUtil so a failed run
 * can continue as a partial restore. The connection field con is closed and replaced by many
 * steps, and the isAllBackupFile flag must be set before each extraction because it switches
 * extractFiles and compareCheckSum between the metadata pass and the data pass.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.tools.BackupUtil;
import com.calvodex.servicedesk.tools.Restore;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.UnzipUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Per-run state lives in instance fields, while several fields are static and so carry over
 * between instances in one JVM; subclasses can override the protected hooks (table lists,
 * dictionary map, persistence setup, file filter, zip extraction) while the private extraction,
 * checksum and replay steps stay fixed.
 */
public class RestoreSDBackup {

    /**
     * Static, so isDataRestored can report it from anywhere; main sets it to true once
     * restoreDatabase returns, while the success path, the server-running path and the catch block
     * inside restoreDatabase set it to false.
     */
    private static boolean dataRestoreState = false;

    /**
     * Message paired with errorCode; setErrorCode replaces both together, and the server-running
     * path writes it directly.
     */
    private static String errString = "";

    /**
     * Stays -1 until setErrorCode runs; the success path inside restoreDatabase sets it to 0.
     */
    private static int errorCode = -1;

    /**
     * Shared JDBC connection; restoreDatabase opens it through ConnectionUtil, and
     * updateReportFunctionsStatus, createDynamicTables, disableFOS, the row-by-row replay and
     * others close it and assign a fresh one, so no method should keep its own copy across those
     * calls.
     */
    protected Connection con = null;

    private Properties p = new Properties();

    /**
     * Names already handled in the current pass of createTables or dropDynamicTablesForMssql; it
     * is reset before each such pass so a name from an earlier pass does not block work in a later
     * one.
     */
    private ArrayList addedTableList = new ArrayList();

    /**
     * Filled by createTableTest with the tables it actually creates; createDynamicTables then
     * restores data for exactly these names.
     */
    private ArrayList dynamicTableArrayList = new ArrayList();

    /**
     * Holds entries of the form path_md5 loaded by loadCheckSum for the part being extracted;
     * compareCheckSum removes an entry when a file matches it, so each entry can be consumed by
     * one file.
     */
    private LinkedList keyValue = new LinkedList();

    /**
     * Static and overwritten with ConnectionUtil.getDataBase() once the connection exists; the
     * status file and the mssql drop helper receive the new value.
     */
    private static String dataBaseName = "assetexplorer";// No I18N

    /**
     * Set from the databaseServer entry of backup_info.xml after the build information is read.
     */
    private String dataDB = null;// No I18N

    /**
     * Lower-cased comma-joined list of tables whose failed batches are replayed row by row; it is
     * matched by substring, so any table name that occurs inside the string counts as listed.
     */
    private String error_tables = null;

    protected String separator = File.separator;

    private String dynamicTablesListSuffix = "DynamicTables.list";

    /**
     * Mode flag read by extractFiles and compareCheckSum: true means the metadata pass, which
     * extracts only the few listing files and records them as exempt from checksum checks; false
     * means the data pass, which checks every file.
     */
    private boolean isAllBackupFile = false;

    /**
     * Decided by checkPartialRestore from backup_info.xml, the status file and the restore type;
     * it makes the later steps skip or trim work already finished in an earlier failed run.
     */
    private boolean isPartialRestore = false;

    protected RestoreSDBackupUtil restoreUtil;

    /**
     * Table name to its SCHAR column names, read from TableDetails joined with ColumnDetails; a
     * key match on the exact table name decides whether a row's S'CHAR markers are rewritten.
     */
    private HashMap<String, ArrayList<String>> scharTableCols = new HashMap<>();

    /**
     * Filled from persistence-configurations.xml only when the server is postgres; otherwise it
     * stays empty.
     */
    private HashMap<String, String> storeXMLvalues = new HashMap<>();

    /**
     * Postgres inputs for pgp_sym_encrypt, copied from storeXMLvalues; for other servers they
     * remain null and are never read, because the postgres branch of replace_schar_values is the
     * only reader.
     */
    private String ecTag = null;
    private String cipher = null;
    private String s2kmode = null;

    /**
     * The pair of markers around an encrypted-column value in a dumped row; replace_schar_values
     * swaps marker, value and end marker for a server-specific encrypt call.
     */
    private String start_placeholder = "S'CHAR@N'";

    private String end_placeholder = "'S'CHAR@N";

    /**
     * The pair of markers around a binary value in a dumped row; replace_binary_values swaps them
     * for a server-specific conversion to a binary type.
     */
    private String binary_start_placeholder = "B'NARY@N'";

    private String binary_end_placeholder = "'B'NARY@N";

    /**
     * Static maps merged with putAll by getProductConfig, so values from an earlier call remain
     * unless overwritten by the same key.
     */
    private static HashMap confNameVsValue = new HashMap();

    private static HashMap confNameVsProps = new HashMap();

    /**
     * Filled from the sdp.restore.skipCRC system property through the util at the start of
     * restoreDatabase.
     */
    private static ArrayList skipCRCList = new ArrayList();
    /**
     * Paths written during a metadata pass; compareCheckSum later accepts these paths in a data
     * pass without a hash match. It is static and not cleared in this class, so entries build up
     * across parts and instances.
     */
    private static ArrayList excludeCheckSumList = new ArrayList();
    /**
     * Read when the instance is built; when true, Sales_Fields joins the dynamic-column tables in
     * getDynamicColumnList and addOrRemoveDynColumnsToList.
     */
    protected boolean isSCP = BackupUtil.getInstance().isSCP;

    /**
     * If building the util fails, the error is only printed and restoreUtil stays null, so the
     * first call in restoreDatabase would end in a NullPointerException.
     */
    public RestoreSDBackup() {
        try {
            this.restoreUtil = new RestoreSDBackupUtil();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a ready util, so callers can supply a configured or subclassed RestoreSDBackupUtil.
     */
    public RestoreSDBackup(RestoreSDBackupUtil restoreUtilObject) {
        this.restoreUtil = restoreUtilObject;
    }

    /**
     * Main method. Needs the backup zip file and the restore type as
     * arguments.
     *
     * @param args
     * @throws java.lang.Exception
     */

    public static void main(String args[]) throws Exception {
        // Needs exactly two arguments, the first an existing file; the second is passed on as the
        // restore type, and the value C makes restoreDatabase end the JVM once it finishes.
        if (args.length == 2 && (new File(args[0]).isFile())) {
            RestoreSDBackup rsdp = new RestoreSDBackup();
            rsdp.restoreDatabase(args[0], args[1]);
            dataRestoreState = true;
        } else {
            System.out.println("File not found : " + (args.length >= 1 ? args[0] : ""));// No I18N
        }
    }

    /**
     * The order of steps here matters: metadata extraction, part discovery, build checks, metadata
     * tables, persistence reset, main tables, dynamic tables, dynamic-column tables,
     * post-processing, then independent tables on a fresh connection.
     */
    protected void restoreDatabase(String backup_file, String restoreType) throws Exception {
        String dbserver = restoreUtil.getActiveDBServer();
        // The password fetched here is what extractFiles later hands to zip4j for encrypted
        // archives, so this must run before any extraction.
        restoreUtil.fetchPasswordForBackup(restoreType, backup_file);
        long startTime = System.nanoTime();
        if (System.getProperty("sdp.restore.skipCRC") != null) {
            skipCRCList = restoreUtil.getSkipCRCList(System.getProperty("sdp.restore.skipCRC"));
        }
        int partDataCount = 0;
        restoreUtil.writeToLog("\nRestoring process started.");// NO I18N
        String sep = File.separator;
        boolean closeDialog = false;
        boolean isProduction = Boolean.FALSE;
        String connectionLogFile = null;
        try {
            SDDataManager.setStandAlone(true);
            String connectionDetails[] = restoreUtil.fetchConnectionDetails();
            // The second connection detail is the web port; a running server on it sends control
            // to the else branch, which refuses to restore.
            int webPort = Integer.parseInt(connectionDetails[1]);
            if (!restoreUtil.isServerAlreadyRunning(webPort)) {
                String[] backupParts = new String[250]; // handles at most 250 split parts
                restoreUtil.getDCConfirmation(restoreType);
                isProduction = restoreUtil.getProductionConfirmation(restoreType);

                System.out.println("Extracting backup file....\n");

                // canReplace compares only the base name, so an archive entry with one of these
                // names in any folder leaves the file already on disk in place.
                if (dbserver.equals("postgres")) {
                    doNotReplace.add("startDB.sh"); // No I18N
                    doNotReplace.add("startDB.bat"); // No I18N
                    doNotReplace.add("wrapper.conf"); // No I18N
                }

                String productHome = SDDataManager.getInstance().getRootDir();

                //Deleting existing extracted sql's. 
                restoreUtil.writeToLog("\nDeleting previous .sql files if any");
                // Clears the extraction root that later receives filelist.txt, backup_info.xml,
                // checksum lists and .sql files, so no leftover from an earlier run is read as
                // part of this backup.
                restoreUtil.deleteDir(new File(productHome));
                
                //Deleting custom translations.
                restoreUtil.writeToLog("\nDeleting custom translation files if any");
                // Custom translation files of every I18NResource type are removed, so only those
                // carried in the backup remain after extraction.
                for(I18NResource type : I18NResource.values()) {
                    type.deleteCustomI18nFiles();
                }

                //Deleting existing skippedFiles.txt
                new File(productHome + separator + "skippedFiles.txt").delete();

                // Metadata pass over the archive given on the command line: canSkipThisFile lets
                // only filelist.txt, skippedFiles.txt, names ending in .data.txt and
                // backup_info.xml through, and loadCheckSum runs at the end.
                isAllBackupFile = true;
                deCompressData(backup_file);
                isAllBackupFile = false;

                // Parts listed in filelist.txt are looked up in the directory of the given
                // archive; a name without a folder is in the working directory.
                String archive_dir = new File(backup_file).getAbsoluteFile().getParent();

                String back_dir = productHome;
                // Each line of filelist.txt names one part, resolved against archive_dir; for a
                // missing part the code logs, clears the extraction root and calls exitRestore.
                if (new File(back_dir + separator + "filelist.txt").exists()) {// No I18N
                    BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(new File(back_dir + separator + "filelist.txt"))));// No I18N
                    // ready() serves as the end test; partDataCount advances only for parts that
                    // exist, so it counts the slots of backupParts that hold real files.
                    while (buf.ready()) {
                        backupParts[partDataCount] = archive_dir + separator + buf.readLine();
                        if (new File(backupParts[partDataCount]).exists()) {
                            partDataCount++;
                        } else {
                            restoreUtil.writeToLog("Backup File " + backupParts[partDataCount] + " not found. Restoration cancelled.");// No I18N
                            System.out.println("*********************************************************************************");
                            System.out.println("Backup File " + backupParts[partDataCount] + " not found. Restoration cancelled.");// No I18N
                            System.out.println("*********************************************************************************");
                            restoreUtil.deleteDir(new File(productHome));
                            restoreUtil.exitRestore();
                        }
                    }

                    //Checking whether proceed with skipped files
                    if (new File(back_dir + separator + "skippedFiles.txt").exists()) {  // No I18N
                        if (!restoreUtil.proceedWithSkippedFiles(restoreType)) {
                            new File(back_dir + separator + "skippedFiles.txt").delete();
                            restoreUtil.deleteDir(new File(productHome));
                            restoreUtil.exitRestore();
                        }
                    }

                    // Metadata pass over the first listed part, which supplies the backup_info.xml
                    // read below and loads that part's checksum list; the flag is left true here
                    // and set again for each part in the build-checked loop.
                    isAllBackupFile = true;
                    deCompressData(backupParts[0]);
                    if (buf != null) {
                        buf.close();
                    }

                    //Deleting zip files shared across modules.
                    restoreUtil.removeZRDuplicateFiles(productHome);
                } else {
                    restoreUtil.writeToLog("filelist.txt does not exist in the selected backup file : " + backup_file);
                    System.out.println("*********************************************************************************");
                    System.out.println("filelist.txt does not exist in the selected backup file" + backup_file);
                    System.out.println("*********************************************************************************");
                    restoreUtil.deleteDir(new File(productHome));
                    restoreUtil.exitRestore();
                }

                //if database server is mysql this will enable *-nt.exe or *.exe based on the mysql version we have
                if (!dbserver.equals("postgres")) {
                    try {
                        File startDB = new File(productHome + sep + "bin" + sep + "startDB.bat");
                        BufferedReader reader = new BufferedReader(new FileReader(startDB));
                        String line = "";
                        String oldLines = "";
                        while ((line = reader.readLine()) != null) {
                            // The script is rebuilt with CRLF line endings whatever endings it had
                            // before.
                            oldLines += line + "\r\n";
                        }
                        reader.close();
                        File mysql5File = new File(productHome + sep + "mysql" + sep + "bin" + sep + "mysqld.exe");
                        File mysql4File = new File(productHome + sep + "mysql" + sep + "bin" + sep + "mysqld-nt.exe");
                        if (mysql5File.isFile()) {
                            // When mysqld.exe exists, every mysqld-nt in the script becomes
                            // mysqld.
                            String newLines = oldLines.replaceAll("mysqld-nt", "mysqld");
                            FileWriter writer = new FileWriter(startDB);
                            writer.write(newLines);
                            writer.close();
                        } else if (mysql4File.isFile()) {
                            // The check keeps a script that already names mysqld-nt from turning
                            // into mysqld-nt-nt, since replacing mysqld would also hit the
                            // existing mysqld-nt.
                            if (oldLines.indexOf("mysqld-nt") < 0) {// No I18N
                                String newLines = oldLines.replaceAll("mysqld", "mysqld-nt");// No I18N
                                FileWriter writer = new FileWriter(startDB);
                                writer.write(newLines);
                                writer.close();
                            }
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                Thread.sleep(5000);
                con = ConnectionUtil.getConnection(dbserver);
                String confDir = productHome + sep + "conf";// No I18N
                dataBaseName = ConnectionUtil.getDataBase();
                LinkedHashMap build_info = restoreUtil.getBuildInfo(back_dir + separator + "backup_info.xml");// No I18N
                // backup_info.xml must carry backup_type, or toString on the missing value throws
                // NullPointerException and the catch block below ends the restore.
                String backupType = build_info.get("backup_type").toString();
                // A backup whose type is instanceLevelBackup is refused here, before any table is
                // read or deleted.
                canAllowRestore(backupType, backup_file);
                List tables = getTableList();
                // An empty table list means TableDetails was never filled in this database; the
                // restore calls exitRestore rather than deleting anything.
                if (tables == null || tables.isEmpty()) {
                    restoreUtil.writeToLog("0 tables found...Please start and stop the server once and then try to restore the backup data...");// No I18N
                    System.out.println("*********************************************************************************");
                    System.out.println("0 tables found...Please start and stop the server once and then try to restore the backup data...");// No I18N
                    System.out.println("*********************************************************************************");

                    restoreUtil.exitRestore();
                }

                // Fetched now but restored only at the very end, after the status file is gone, on
                // a new connection.
                List independent_tables = restoreUtil.getIndependentTables();
                restoreUtil.writeToLog("\n List of Independent Tables : " + independent_tables);// No I18N
                // Initialize the DB and the persistence layer

                initializeMickeyAndDB(confDir);
                tables = PersistenceUtil.sortTables(tables);
                // The archive path must contain _part_: for /b/sdp_part_1.zip the stored name is
                // /b/sdp, while a path without it gives lastIndexOf -1 and substring throws.
                build_info.put("backupfilename", backup_file.substring(0, backup_file.lastIndexOf("_part_")));// No I18N
                this.dataDB = build_info.get("databaseServer").toString();// No I18N
                int backup_info_build = Integer.parseInt(build_info.get("build_number").toString());// No I18N
                int build_info_build = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());// No I18N

                // Turns off the read-only user setting before data is restored; it runs again
                // after the main tables, because the restored ReportModuleConfiguration rows may
                // set it back.
                restoreRoUserConfiguration(con);

                // 0 when GlobalConfig has no NEW_BUILD_NO row, which the test below treats as
                // compatible.
                int global_config_build = getDBBuildNo();

                // The backup build must equal the installed build, and the database build must
                // equal it too or be 0: backup 14300, install 14300, database 0 or 14300 proceed,
                // while database 14200 is rejected.
                if ((backup_info_build == build_info_build) && ((backup_info_build == global_config_build) || (global_config_build == 0))) {
                    // Each part gets a metadata pass, which loads that part's checksum list into
                    // keyValue, then a data pass that checks every extracted file against it;
                    // reversing the two would check files against the previous part's list.
                    for (int j = 0; j < partDataCount; j++) {
                        isAllBackupFile = true;
                        deCompressData(backupParts[j]);
                        isAllBackupFile = false;
                        deCompressData(backupParts[j]);
                    }

                    //Deleting zip files shared across modules.
                    restoreUtil.removeZRDuplicateFiles(productHome);
                
                    // Status details from an earlier run, read after all parts are extracted;
                    // checkPartialRestore and the skip tests below compare against them.
                    LinkedHashMap restoreStatus = restoreUtil.getRestoreStatusDetails();

                    //Hook for preprocessing before the restore
                    preProcess(tables);

                    isPartialRestore = restoreUtil.checkPartialRestore(build_info, restoreStatus, restoreType);

                    // When the util says data restore can be skipped, the else branch only writes
                    // a status file and the post-processing below still runs.
                    if (!(restoreUtil.skipDataRestore(isPartialRestore, restoreStatus))) {

                        if (isPartialRestore) {
                            restoreUtil.writeToLog("\nPartial Restore Initiated.\n"); // No I18N
                        } else {
                            restoreUtil.writeToLog("\nFull Restore Initiated.\n"); // No I18N
                            // A full restore starts new status contents from backup_info.xml, so
                            // records of an earlier run do not trim this one.
                            restoreUtil.createNewStatusFileContents(build_info);

                        }

                    // now delete data of all tables.
                    System.out.println("\n\nPlease wait ! Deleting table data in Progress..");// No I18N
                    System.out.println("0-----------------------50------------------------100(%)");// No I18N

                    // The status file records progress so a later run can resume from the failed
                    // table; it is deleted near the end once all main tables are restored.
                    restoreUtil.createStatusFile(backup_file, dbserver, dataBaseName);

                    // Schema metadata tables restored before anything else; after the persistence
                    // reset the same names are removed from the main list so they are not restored
                    // twice.
                    List tableList = new ArrayList();
                    tableList.add("SB_Applications");// No I18N
                    tableList.add("TableDetails");// No I18N
                    tableList.add("ColumnDetails");// No I18N
                    tableList.add("ConstraintDefinition");// No I18N
                    tableList.add("FKDefinition");// No I18N
                    tableList.add("AllowedValues");// No I18N
                    tableList.add("UniqueKeyDefinition");// No I18N
                    tableList.add("PKDefinition");
                    tableList.add("FKColumnDefinition");
                    tableList.add("IndexDefinition");// No I18N
                    tableList.add("Module");// No I18N
                    tableList.add("HelpDeskStatusDefinition");// No I18N
                    tableList.add("HelpDeskTypeDefinition");// No I18N
                    tableList.add("HelpDeskDetails");

                    // Read now from the current metadata, so these tables' own rows get the right
                    // encryption handling while they are restored.
                    scharTableCols = getScharTableCols();

                    // Only postgres needs the tag, cipher and s2k mode, because its encrypt call
                    // takes them inline in each rewritten value.
                    if ("postgres".equals(dbserver)) {
                        storeXMLvalues = getProductConfig();
                        ecTag = storeXMLvalues.get("ecTag");
                        cipher = storeXMLvalues.get("cipher");
                        s2kmode = storeXMLvalues.get("s2k-mode");
                    }

                    // Snapshot of DynamicTables taken before any delete or restore, so
                    // dropExistingDynamicTables can later drop tables that exist now but are
                    // absent from the backup.
                    LinkedHashMap exitingDynamicTablesHM = getDynamicTableList();
                    // If the failed table is one of the metadata tables, all of them are deleted
                    // and restored again; otherwise only the failed table's rows are deleted and
                    // the status file drops it, so tables finished earlier stay in place.
                    if (isPartialRestore && restoreUtil.continuePartialRestore()) {
                        String toDeleteTable = (String) restoreStatus.get("failuretable"); // NO i18N
                        List<String> toDelete = new ArrayList<>();
                        if (tableList.contains(toDeleteTable)) {
                            restoreUtil.writeToLog("\nData cannot be restore partially because meta information is missing. Full restore initiated.\n");  // No I18N
                            deleteTableData(dbserver, tableList);
                            restoreTableData(dbserver, tableList, null);
                        } else {
                            restoreUtil.writeToLog("\nDeleting failure table...\n"); // No I18N
                            if (toDeleteTable != null && !("".equals(toDeleteTable))) {
                                toDelete.add(toDeleteTable);
                            }
                            restoreUtil.updateStatusFile("removefailuretable"); //No I18N
                            deleteTableData(dbserver, toDelete);
                        }
                    } else {

                        // With continuePartialRestore false only the tables recorded as restored
                        // are cleared; with it true every table in the sorted list is cleared.
                        // Either way the metadata tables are restored next.
                        if (!(restoreUtil.continuePartialRestore())) {
                            restoreUtil.writeToLog("\nDeleting previously restored tables...\n"); // No I18N
                            ArrayList<String> restoredTables = (ArrayList<String>) restoreStatus.get("restoredtables");// No I18N
                            if (restoredTables.size() > 0) {
                                deleteTableData(dbserver, restoredTables);
                            }
                        } else {
                            restoreUtil.writeToLog("\nDeleting all tables...\n"); // No I18N
                            deleteTableData(dbserver, tables);
                        }
                        restoreTableData(dbserver, tableList, null);

                    }
                    // Both are read again because the metadata tables now hold the backup's
                    // definitions rather than the installed ones.
                    scharTableCols = getScharTableCols();
                    tables = getTableList();

                    // The persistence layer is reset so it sees the restored metadata before the
                    // remaining tables are sorted and restored.
                    resetMickeyAndDB(confDir);

                    tables = PersistenceUtil.sortTables(tables);

                    // the metadata tables have already been restored above
                    tables.remove("SB_Applications");// No I18N
                    tables.remove("TableDetails");// No I18N
                    tables.remove("ColumnDetails");// No I18N
                    tables.remove("ConstraintDefinition");// No I18N
                    tables.remove("FKDefinition");// No I18N
                    tables.remove("AllowedValues");// No I18N
                    tables.remove("PKDefinition");
                    tables.remove("UniqueKeyDefinition");
                    tables.remove("FKColumnDefinition");
                    tables.remove("IndexDefinition"); // No I18N
                    tables.remove("Module");// No I18N
                    tables.remove("HelpDeskStatusDefinition");// No I18N
                    tables.remove("HelpDeskTypeDefinition");    // No I18N
                    tables.remove("HelpDeskDetails");

                    // Restores DynamicTables from the backup unless a partial run already did,
                    // then reads it into a map of table name to module.
                    LinkedHashMap dynamicTablesHM = dynamicTablesList(dbserver);
                    List dynamicColumnTables = getDynamicColumnList();

                    // The default tables run unless the status file shows them finished; on a
                    // partial run the list is trimmed to what still needs restoring.
                    if (!(restoreUtil.skipTables(isPartialRestore, restoreStatus, "default"))) {   // No I18N
                        if (isPartialRestore) {
                            restoreUtil.updateTableListForPartialRestore(tables, restoreStatus);
                        }
                        // Adding the dynamic-column tables as keys makes restoreTableData skip
                        // them, since it skips any table whose lower-cased name is a key; removing
                        // them afterwards keeps createDynamicTables from dropping them, and
                        // addDynamicColumnTables restores them later.
                        addOrRemoveDynColumnsToList(dynamicTablesHM, true);
                        restoreTableData(dbserver, tables, dynamicTablesHM);
                        restoreUtil.updateStatusFile("defaulttablecompleted");   // No I18N
                        addOrRemoveDynColumnsToList(dynamicTablesHM, false);
                    }

                    // updateSetupType closes con and works on its own connection;
                    // updateReportFunctionsStatus then puts a fresh connection into con, which
                    // restoreRoUserConfiguration uses next.
                    updateSetupType(isProduction);
                    updateReportFunctionsStatus(dbserver);

                    restoreRoUserConfiguration(con);
                    System.out.println("\n\nPlease wait ! creating dynamic table in Progress...................");// No I18N
                    // Data dictionaries must be loaded before createDynamicTables and
                    // addDynamicColumnTables look up table definitions in them.
                    SchemaBrowserUtil.loadAllDDs();

                    if (!(restoreUtil.skipTables(isPartialRestore, restoreStatus, "dynamic"))) { // No I18N
                        if (isPartialRestore) {
                            // For the maps the trimmed result is assigned back, while the list
                            // calls at 448 and 474 rely on the util changing the list in place.
                            dynamicTablesHM = restoreUtil.updateTableListForPartialRestore(dynamicTablesHM, restoreStatus);
                            exitingDynamicTablesHM = restoreUtil.updateTableListForPartialRestore(exitingDynamicTablesHM, restoreStatus);
                        }
                        createDynamicTables(dbserver, dynamicTablesHM);
                        // Runs after creation so it compares the restored DynamicTables keys with
                        // the snapshot taken before the restore.
                        dropExistingDynamicTables(dbserver, dynamicTablesHM, exitingDynamicTablesHM);
                        restoreUtil.updateStatusFile("dynamictablecompleted"); // No I18N
                    }
                    if (!(restoreUtil.skipTables(isPartialRestore, restoreStatus, "dynamiccolumn"))) {  // No I18N
                        if (isPartialRestore) {
                            restoreUtil.updateTableListForPartialRestore(dynamicColumnTables, restoreStatus);
                        }
                        // Each listed table is dropped and recreated from the current dictionaries
                        // before its rows are restored.
                        addDynamicColumnTables(dynamicColumnTables, dbserver);
                        restoreUtil.updateStatusFile("dynamiccolumncompleted"); // No I18N
                    }
                } else {
                    // Skip path for data restore: only a status file is written here.
                    restoreUtil.createStatusFile(backup_file, dbserver, dataBaseName);
                }

                    //For removing duplicate entries after restoring
                    if ("mssql".equals(dbserver)) {
                        restoreUtil.removeDuplicates();
                    }
                    if ("postgres".equalsIgnoreCase(dbserver)) {
                        // Appends the superuser entry to database_params.conf when
                        // DBCredentialsAudit has no postgres row.
                        populateSuperUser();
                    }

                    try {
                        // Leaves a fresh open connection in con, which the steps below do not use
                        // until it is closed and replaced at 513.
                        disableFOS();
                    }// No i18N
                    catch (Exception e) {
                        throw e;
                    }

                    //Encrypting backup password after restoring the data
                    Restore.getInstance().encryptBackupPassword();

                    // Attachment, media, index, archive and inline-image zips are unpacked only
                    // after the database work succeeds.
                    extractZips();
                    encryptServerKeyStorePass();
                    System.out.println("\n deleting temp files.....");// No I18N
                    // delete backupDir.
                    restoreUtil.deleteDir(new File(back_dir));

                    // Deleted only after all main tables are in, so a failure before this line
                    // leaves the record checkPartialRestore reads on the next run.
                    restoreUtil.deleteStatusFile();

                    System.out.println("\n Tables are restored successfully.....");
                    System.out.println("\n Independent Tables are yet to be restored, you can kill the process which won't cause any interrupt in starting the build.....");
                    restoreUtil.writeToLog("\n Independent Tables : " + independent_tables);    // No I18N
                    restoreUtil.writeToLog("\n Independent Tables processing ....\n ");  // No I18N
                    // Independent tables are restored after the status file is gone, on a new
                    // connection from RelationalAPI, which is why the printed message says the
                    // process can be stopped here.
                    closeTheGivenObjects(con);
                    con = RelationalAPI.getInstance().getConnection();
                    this.restoreTableData(dbserver, independent_tables, null);
                    System.out.println("\n Tables are restored successfully.....");
                    errString = "Data restored successfully";
                    // Sets errorCode to 0 with the success message.
                    setErrorCode(0, errString);
                    dataRestoreState = false;
                } else {
                    // Incompatible builds clear the extraction root and call exitRestore;
                    // closeDialog makes the finally block end the JVM with status 1.
                    restoreUtil.writeToLog("Backup build number not compatible with existing build\n");// No I18N
                    System.out.println("Backup build number not compatible with existing build\n");// No I18N
                    restoreUtil.deleteDir(new File(back_dir));
                    restoreUtil.exitRestore();
                    closeDialog = true;
                }
            } else {
                // Refuses to restore while the server answers on its web port; the finally block
                // then exits with status 1.
                this.dataRestoreState = false;
                this.errString = "Cannot restore data when " + SDDataManager.getInstance().getProductName();
                this.errString += " server is running. \n Please try again after shutting down the server.\n";
                System.out.println("");// No I18N
                System.out.println("****************************************************");
                System.out.println("SEVERE : Server is running...please stop the server");
                System.out.println("****************************************************");
                restoreUtil.exitRestore();
                closeDialog = true;
            }
        } catch (Exception e) {
            // The stack trace goes both to the util's log stream and to standard error;
            // closeDialog makes the finally block end the JVM.
            e.printStackTrace(new PrintWriter(restoreUtil.logout));
            e.printStackTrace();
            this.dataRestoreState = false;
            System.out.println("Unable to restore database : " + e.getMessage());
            System.out.println(e.getMessage() + "\n");
            closeDialog = true;
        } finally { // display the time taken for restore
            // Elapsed nanoseconds become minutes and seconds only above 60 seconds: 125 s shows 2
            // min 5 seconds, while exactly 60 s shows 0 min 60 seconds.
            long totalTime = System.nanoTime() - startTime;
            long seconds = totalTime / 1000000000L;
            long min = 0;
            if (seconds > 60) {
                min = seconds / 60;
                seconds = seconds % 60;
            }
            StringBuffer sb = new StringBuffer()
                    .append("\nTime Taken: ") // No I18N
                    .append(min)
                    .append(" min ") // No I18N
                    .append(seconds)
                    .append(" seconds\n"); // No I18N
            System.out.println(sb.toString());
            restoreUtil.writeToLog(sb.toString());

            // Closes whatever connection con holds at this point, then the util's log stream, then
            // asks ConnectionUtil to stop the database server.
            closeTheGivenObjects(con);

            restoreUtil.closeStream();
            try {
                ConnectionUtil.stopDBServer = true;
                ConnectionUtil.shutDownDB();
            } catch (Exception e) {
                restoreUtil.writeToLog(e.getMessage());
            }
            // Exit status 1 for every path that set closeDialog; in that case the check below is
            // never reached.
            if (closeDialog) {
                System.exit(1);
            }
        }

        // Restore type C also ends the JVM with status 1 after a run that did not set closeDialog.
        if ("C".equalsIgnoreCase(restoreType)) {
            System.exit(1);
        }
    }

    /**
     * Uses con, trims the stored value and parses it; a non-numeric value throws
     * NumberFormatException to the caller, and a missing row returns 0.
     */
    private int getDBBuildNo() throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where PARAMETER='NEW_BUILD_NO'");
            String dbBuildNumber = null;
            if (rs.next()) {
                dbBuildNumber = rs.getString("PARAMVALUE").trim(); // No I18N
                return Integer.parseInt(dbBuildNumber);
            }
            return 0;
        } catch (Exception e) {
            throw e;
        } finally {
            closeTheGivenObjects(rs, stmt);
        }
    }

    /**
     * Reads <root>/<name>.properties and unpacks the zips it lists; a missing properties file does
     * nothing, and any failure is logged and rethrown so the remaining sets in extractZips() are
     * not processed.
     */
    protected void extractZips(String zipDetails) throws Exception {
        FileInputStream fis = null;
        try {
            File f = new File(SDDataManager.getInstance().getRootDir() + File.separator + zipDetails);
            if (f.exists()) {
                // The name must end in .properties, since the part before it is the attachment
                // name.
                String attachmentName = zipDetails.substring(0, zipDetails.indexOf(".properties"));// No I18N
                fis = new FileInputStream(f);

                Properties prop = new Properties();
                prop.load(fis);
                String path = prop.getProperty("Path");
                String prefixName = prop.getProperty("prefixName");
                // For prefixName sdp and fileAttachments.properties the base is
                // <root>/sdp_fileAttachments, and zip i is that base followed by i and .zip, so
                // sdp_fileAttachments1.zip, sdp_fileAttachments2.zip and so on.
                StringBuffer zipName = new StringBuffer(SDDataManager.getInstance().getRootDir()).append(File.separator).append(prefixName).append("_").append(attachmentName);
                // A Path of Root or a folder that cannot be written sends the files to the root
                // directory instead.
                if (path.equals("Root") || !new File(path).canWrite()) {
                    path = SDDataManager.getInstance().getRootDir();
                }
                int zipCount = Integer.parseInt(prop.getProperty("ZipCount"));
                int totalFileCount = Integer.parseInt(prop.getProperty("TotalFileCount"));
                System.out.println("\n\n*************************************************************");
                System.out.println("Going to Extract \"" + attachmentName + "\" zip");
                System.out.println("Total Number of zip(s) Present: " + zipCount);
                System.out.println("Total Number of Files going to Extract from " + attachmentName + " zip(s): " + totalFileCount + "\n");

                restoreUtil.writeToLog("\nGoing to Extract \"" + attachmentName + "\" zip");
                restoreUtil.writeToLog("\nTotal Number of zip(s) Present: " + zipCount);
                restoreUtil.writeToLog("\nTotal Number of Files going to Extract from " + attachmentName + " zip(s): " + totalFileCount + "\n");

                // FileCountPerParts holds one count per zip in order; the loop reads entry i-1 for
                // zip i, so it needs at least ZipCount entries.
                String[] countPerParts = prop.getProperty("FileCountPerParts").split(",");

                for (int i = 1; i <= zipCount; i++) {
                    StringBuffer sb = new StringBuffer().append("\n").append(i).append(". Extracting ").append(zipName.toString()).append(i).append(".zip");
                    System.out.println(sb.toString());
                    extractZipFile(new File(zipName.toString() + i + ".zip"), path, countPerParts[i - 1]);
                }

                System.out.println("\n Extracted Successfully");
            }
        } catch (Exception e) {
            restoreUtil.writeToLog("\nException while extracting zip file - " + e.getMessage());
            throw e;
        } finally {
            closeTheGivenObjects(fis);
        }
    }

    /**
     * Writes every entry of one zip under destDir and prints a progress bar when fileCount is at
     * least 100; a missing zip throws before anything is written.
     */
    private void extractZipFile(File zipName, String destDir, String fileCount) throws Exception {
        String canonicalDestinationDirPath = new File(destDir).getCanonicalPath();
        if(!zipName.exists()) {
            throw new Exception("Zip is missing: " + zipName.getName());
        }
        // Sizes are shown in whole megabytes by integer division: 5,500,000 bytes prints 5MB.
        if (zipName.length() >= 1048576) {
            System.out.println("--Size: " + (zipName.length() / (1048576)) + "MB");
        } else {
            System.out.println("--Size: " + " less than 1MB");
        }
        System.out.println("--File Count: " + fileCount);
        int totalCount = Integer.parseInt(fileCount);
        if (totalCount >= 100) {
            System.out.println("0-----------------------50------------------------100(%)");
        } else {
            // Below 100 files the count is zeroed, which turns the progress marks off.
            totalCount = 0;
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        int len = 0;
        byte buffer[] = new byte[10000];
        int count = 0;
        try {
            fis = new FileInputStream(zipName);
            bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                String fileName = getGeneralizedFileName(entry.getName());
                File file = new File(destDir, fileName);
                String canonicalDestinationFile = file.getCanonicalPath();
                // Canonical paths stop entries from leaving destDir: an entry such as ../x
                // resolves outside the folder and the whole extraction throws.
                if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
                    throw new Exception("Entry is outside of the target dir: " + fileName);
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    File destin = new File(destDir, fileName);
                    File parent = destin.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    BufferedOutputStream out = null;
                    try {
                        out = new BufferedOutputStream(new FileOutputStream(file));
                        len = 0;
                        while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        out.flush();
                    } catch (Exception e) {
                        restoreUtil.writeToLog("Exception when writing output - " + e.getMessage());
                    } finally {
                        closeTheGivenObjects(out);
                    }
                    count++;
                    // With 100 files the divisor is 2, so a mark prints after files 1, 3, 5 and so
                    // on, giving 50 marks; the divisor is at least 2 because totalCount is 100 or
                    // more here.
                    if (totalCount != 0 && count % (totalCount / 50) == 1) {
                        System.out.print("=");
                    }
                }
                entry = zis.getNextEntry();
            }
        } catch (Exception e) {
            restoreUtil.writeToLog("Exception when extracting zip - " + e.getMessage());
            throw e;
        } finally {
            closeTheGivenObjects(bis, fis);
        }
    }

    /**
     * Closes con and stores a fresh RelationalAPI connection in it before the update; any server
     * other than postgres maps to the MSSQLDB category, and a failed update is only printed.
     */
    public void updateReportFunctionsStatus(String dbserver) throws Exception {
        closeTheGivenObjects(this.con);
        con = RelationalAPI.getInstance().getConnection();
        String dbType = "POSTGRESQLDB";// No I18N
        if (!dbserver.equals("postgres")) {// No I18N
            dbType = "MSSQLDB";// No I18N
        }
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE='false' WHERE CATEGORY='" + dbType + "' AND PARAMETER='FUNCTIONS';");// No I18N
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeTheGivenObjects(stmt);
        }
    }

    /**
     * Uses the connection passed in; a failure to create the statement propagates, while a failed
     * update is only logged and printed.
     */
    private void restoreRoUserConfiguration(Connection connection) throws Exception {

        Statement statement = connection.createStatement();

        try {

            statement.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE = 'false' WHERE CATEGORY LIKE 'ROUser' AND PARAMETER LIKE 'Use_ROUser'");
            restoreUtil.writeToLog("Read Only User set to 'FALSE';");

        } catch (Exception exception) {

            restoreUtil.writeToLog("\nException trace :: " + exception.getMessage());
            exception.printStackTrace();
        } finally {
            closeTheGivenObjects(statement);
        }
    }

    /**
     * Closes the field con and runs on its own connection, so con is left closed for the caller
     * until another step replaces it.
     */
    public void updateSetupType(boolean isProduction) {

        this.closeTheGivenObjects(con);
        try (Connection con = RelationalAPI.getInstance().getConnection();Statement stmt = con.createStatement()) {
            // The boolean is written as the text true or false into the ISPRODUCTION row.
            stmt.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE='" + isProduction + "' WHERE CATEGORY='BUILDTYPE' AND PARAMETER='ISPRODUCTION';");
            if (!isProduction) {
                this.restoreUtil.writeToLog("\nGoing to delete incoming and outgoing related settings");
                ArrayList<Long> oauthCredentialList=new ArrayList();
                // Credential ids are collected before the mail server tables are emptied, since
                // afterwards no rows remain to say which credentials they used.
                try (ResultSet rs = stmt.executeQuery("SELECT incjava.oauthcredentialid from incomingmailserver incjava where incjava.oauthcredentialid is not null union select incews.oauthcredentialid from incomingewsserver incews where incews.oauthcredentialid is not null union select outjava.oauthcredentialid from outgoingmailserver outjava where outjava.oauthcredentialid is not null UNION select outews.oauthcredentialid from outgoingewsserver outews where outews.oauthcredentialid is not null union select graph.oauthcredentialid from graphmailserver graph where graph.oauthcredentialid is not null");) {
                    while(rs.next()){
                        oauthCredentialList.add(rs.getLong("oauthcredentialid"));
                    }
                }

                this.restoreUtil.writeToLog("\nGoing to delete outgoingmailserver table");
                stmt.executeUpdate("delete from outgoingmailserver");
                this.restoreUtil.writeToLog("\nGoing to delete OutgoingEWSServer table");
                stmt.executeUpdate("delete from OutgoingEWSServer");
                this.restoreUtil.writeToLog("\nGoing to delete IncomingMailServer table");
                stmt.executeUpdate("delete from IncomingMailServer");
                this.restoreUtil.writeToLog("\nGoing to delete IncomingEWSServer table");
                stmt.executeUpdate("delete from IncomingEWSServer");
                this.restoreUtil.writeToLog("\nGoing to delete GraphMailServer table");
                stmt.executeUpdate("delete from GraphMailServer");

                if(!oauthCredentialList.isEmpty()){
                    // Ids are joined with commas, so ids 3 and 7 give credentialid in (3,7); the
                    // delete is skipped when no server used a credential.
                    stmt.executeUpdate("delete from oauthcredential where credentialid in ("+oauthCredentialList.stream().map(String::valueOf).collect(Collectors.joining(","))+");");
                }

                this.restoreUtil.writeToLog("\nGoing to delete Mail fetching schedules");
                // Removes every schedule whose name contains mailfetchingschedule.
                stmt.executeUpdate("delete from schedule where schedule_name like '%mailfetchingschedule%'");
                this.restoreUtil.writeToLog("\nSuccessfully deleted incoming and outgoing settings");

            }
        } catch (Exception exception) {

            restoreUtil.writeToLog("\nException trace :: " + exception.getMessage());
            exception.printStackTrace();
        }
        // Runs in its own try, so a failure in the database work above does not stop the trust
        // store cleanup, and the reverse.
        if (!isProduction) {
            try {
                this.restoreUtil.writeToLog("\nGoing to delete CustomTrustStore data with respect mail tables");
                Set<String> CustomTruststoreModules = new HashSet(Arrays.asList(new String[] { "INCOMING_JAVAMAIL_BASIC_MAIL_SERVER","INCOMING_JAVAMAIL_OAUTH_MAIL_SERVER","INCOMING_EWS_BASIC_MAIL_SERVER","INCOMING_EWS_OAUTH_MAIL_SERVER","INCOMING_GRAPH_OAUTH_MAIL_SERVER","OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER","OUTGOING_JAVAMAIL_OAUTH_MAIL_SERVER","OUTGOING_EWS_BASIC_MAIL_SERVER","OUTGOING_EWS_OAUTH_MAIL_SERVER","OUTGOING_GRAPH_OAUTH_MAIL_SERVER" }));
                restoreUtil.removeCustomTrustStoreForTestSetup(CustomTruststoreModules);
            } catch (Exception exception) {
                restoreUtil.writeToLog("\nException trace :: " + exception.getMessage());
                exception.printStackTrace();
            }
        }
    }

    protected void restoreTableData(String dbserver, List tables, LinkedHashMap dynamicTablesHM) throws Exception {
        // Passes null for independent tables, so no table is removed from the list.
        this.restoreTableData(dbserver, tables, dynamicTablesHM, null);
    }

    /**
     * Opens the symmetric key on mssql, runs the per-table replay with autocommit off and commits
     * at the end; an empty list returns before any connection work.
     */
    private void restoreTableData(String dbserver, List tables, LinkedHashMap dynamicTablesHM, List independentTables) throws Exception {

        if (tables.isEmpty()) {
            return;
        }
        if (independentTables != null) {
            // removeAll changes the caller's list.
            tables.removeAll(independentTables);
        }

        error_tables = System.getProperty("sdp.restore.error.ignoretables");
        // The software tables are always added to the ignore list, so their failed batches are
        // replayed row by row.
        error_tables += ",softwarelist,softwaremanufacturer";
        if (error_tables != null) {
            error_tables = error_tables.toLowerCase();
            System.out.println("\nError Tables : " + error_tables);
            restoreUtil.writeToLog("\nError Tables : " + error_tables);// No I18N
        }

        // Batch limit in bytes, 10 KB by default; sdp.restore.buffersize_kb is read in kilobytes,
        // so 64 gives 65536, and a value that does not parse keeps the default.
        long buffer_size = (long) 10 * 1024;
        String bsize = System.getProperty("sdp.restore.buffersize_kb");//No Ii18n
        if (bsize != null && !bsize.trim().equals("")) {
            try {
                buffer_size = Long.parseLong(System.getProperty("sdp.restore.buffersize_kb")) * 1024;
            } catch (Exception ex) {
            }
        }
        Statement stmt = null;
        // Prepared for every server but executed only for mssql, where the encryptbykey calls
        // written into rewritten rows need the key open in this session.
        PreparedStatement openKeyStmt = this.con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
        try {
            // Autocommit is off because the per-table method commits after each executed batch.
            con.setAutoCommit(false);
            stmt = con.createStatement();
            String path = SDDataManager.getInstance().getRootDir() + separator;

            System.out.println("0-----------------------50------------------------100(%)");

            /** Creating Array List dynamic tables in DynamicTables. */
            ArrayList dynamicTableList = new ArrayList();
            if (dynamicTablesHM != null) {
                Iterator it = dynamicTablesHM.keySet().iterator();
                while (it.hasNext()) {
                    dynamicTableList.add((it.next().toString()).toLowerCase());
                }
            }

            if ("mssql".equals(dbserver)) {
                open_symmetrickey(openKeyStmt);
            }

            /** Restoring Data using normal insert queries. * */
            restoreTableData(tables, dynamicTablesHM, path, dynamicTableList, dbserver, buffer_size, stmt);

            con.commit();
        } catch (Exception e) {
            throw e;
        } finally {
            // On mssql the key is closed whether the restore succeeded or failed; a failure
            // closing it is only printed.
            PreparedStatement closeKeyStmt = null;
            if ("mssql".equals(dbserver)) {
                try {
                    closeKeyStmt = close_symmetrickey();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            closeTheGivenObjects(stmt, openKeyStmt, closeKeyStmt);
        }
    }

    /**
     * Deletes all rows of each listed table, last entry first, so with a list ordered masters
     * before dependents the dependents are emptied before their masters.
     */
    protected void deleteTableData(String dbserver, List delTables) throws Exception {
        String sql = null;
        String tmp = null;
        Statement stmt = null;
        // deletes run with autocommit on; the previous mode is restored afterwards
        Boolean oldAutoCommitBoolean = con.getAutoCommit();
        try {
            con.setAutoCommit(true);
            int size = delTables.size();
            // Progress divisor: 120 tables give 2, so a mark prints at every even index; under 50
            // tables it is 0 and 50 marks print at the end instead.
            int divider = size / 50;
            stmt = con.createStatement();
            String deleteStr = "delete from ";// No I18N
            int i = size - 1;
            while (i >= 0) {
                if (divider != 0 && i % divider == 0) {
                    System.out.print("=");
                }

                tmp = (String) delTables.get(i);
                sql = deleteStr + tmp;
                try {
                    // i moves down only after a delete succeeds; any SQLException is reported and
                    // rethrown, ending the whole deletion.
                    stmt.executeUpdate(sql);
                    i--;
                } catch (SQLException e) {
                    System.out.println(e.getMessage() + " : " + sql + "\n");
                    restoreUtil.writeToLog("\n******************Error occurred while deletion of all the table,\n Note: Reinitialize, start and stop the application and perform the restore**********************\n");// No I18N

                    System.out.println("\n******************Error occurred while deletion of all the table,\n Note: Reinitialize, start and stop the application and perform the restore******************\n");// No I18N
                    System.out.println("Error occured while deletion of all table");
                    System.out.println(" data please see the error log");
                    throw e;
                }
            }
            if (divider == 0) {
                for (int j = 0; j < 50; j++) {
                    System.out.print("=");
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The caller's autocommit mode comes back whether the deletes succeeded or not.
            con.setAutoCommit(oldAutoCommitBoolean);
            closeTheGivenObjects(stmt);
        }
    }

    /**
     * Method to decompress the data backup file into the product root
     * directory.
     *
     * @param filename
     * @throws java.lang.Exception
     */
    private void deCompressData(String filename) throws Exception {
        // Extracts into the root directory, printing name and size only in the data pass; the flag
        // isAllBackupFile decides which files are taken.
        String dest_dir = SDDataManager.getInstance().getRootDir();
        File backupFile = new File(filename);
        if (!isAllBackupFile) {
            System.out.println("Please wait extracting backup file " + filename.substring(filename.lastIndexOf(File.separator)));
            if (backupFile.length() >= 1048576) {
                System.out.println("--Size: " + (backupFile.length() / (1048576)) + "MB");
            } else {
                System.out.println("--Size: " + " less than 1MB");
            }
        }
        // Creating Directory
        new File(dest_dir).mkdir();
        extractBackupFile(backupFile, new File(dest_dir));

    }

    private void extractBackupFile(File bkupFile, File destDir) throws Exception {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(bkupFile);
            bis = new BufferedInputStream(fis);
            // extractFiles opens the archive again by path through zip4j; the streams opened here
            // are closed in the finally block.
            extractFiles(bkupFile.getAbsolutePath(), destDir.getAbsolutePath());
        } catch (Exception e) {
            restoreUtil.writeToLog("\nException when extracting backup file: " + bkupFile.getName() + " - " + e.getMessage() + "\n");
            e.printStackTrace();
            throw e;
        } finally {
            closeTheGivenObjects(fis, bis);
        }
    }

    private boolean canReplace(String fileName) {
        // Compares the base name only, so every path ending in a listed name is protected.
        if (doNotReplace.contains(fileName)) {
            return false;
        }
        return true;
    }

    /**
     * Walks the zip4j headers in order, writing files under the destination while computing an MD5
     * for each, and in the metadata pass loads the part's checksum list at the end.
     */
    private void extractFiles(String backupFileStr, String destinationDirectory) throws Exception {
        String canonicalDestinationDirPath = new File(destinationDirectory).getCanonicalPath();
        net.lingala.zip4j.io.inputstream.ZipInputStream zipStrm = null;
        byte[] buffer = new byte[10000];
        ZipFile backupFile = new ZipFile(backupFileStr);
        if (backupFile.isEncrypted()) {
            // Only encrypted archives get the password fetched at the start of restoreDatabase.
            backupFile.setPassword(restoreUtil.getBackupFilePassword().toCharArray());
        }
        List fileHeaderList = backupFile.getFileHeaders();
        for (int i = 0; i < fileHeaderList.size(); i++) {
            FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
            if (fileHeader != null) {
                String fileName = fileHeader.getFileName();
                // In the metadata pass every entry except the four listing types is skipped, so no
                // data file is written or checked then.
                if (isAllBackupFile && canSkipThisFile(fileName)) {
                    continue;
                }
                File file = new File(destinationDirectory, getGeneralizedFileName(fileName));
                String canonicalDestinationFile = file.getCanonicalPath();
                // Canonical paths keep every entry inside the destination: an entry resolving
                // outside it aborts the extraction with an exception.
                if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
                    throw new Exception("Entry is outside of the target dir: " + fileName);
                }
                // wrapper.conf is read from the archive first and left out when
                // shouldWrapperConfBeSkipped says the backed-up file does not suit this host.
                if ((fileName.indexOf("wrapper.conf") != -1) && shouldWrapperConfBeSkipped(backupFile.getInputStream(fileHeader))) {
                    System.out.println("==============================================================================================================");
                    System.out.println("NOTE:" + "\"" + "wrapper.conf" + "\"" + " is not restored.Please make the necessary performance tunings after the data restoration.");
                    System.out.println("     The file can be found at the below location");
                    System.out.println("    " + SDDataManager.getInstance().getConfDir());
                    System.out.println("==============================================================================================================");
                    continue;
                }
                if (fileHeader.isDirectory()) {
                    file.mkdirs();
                    // Directories get the archive's modified time; files get their attributes from
                    // UnzipUtil after writing.
                    long time = fileHeader.getLastModifiedTime();
                    file.setLastModified(time);
                } else {
                    File destin = new File(destinationDirectory, fileName);
                    // Files protected by doNotReplace are reported and not overwritten.
                    if (!canReplace(destin.getName())) {
                        System.out.println("Not Replaced File: " + destin.getName());
                        continue;
                    }
                    File parent = destin.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    BufferedOutputStream out = null;
                    try {

                        zipStrm = backupFile.getInputStream(fileHeader);
                        out = new BufferedOutputStream(new FileOutputStream(file));
                        int len = 0;
                        // The digest covers exactly the bytes written, so the checksum check
                        // matches the file on disk.
                        MessageDigest md = MessageDigest.getInstance("MD5"); // No I18N
                        while ((len = zipStrm.read(buffer, 0, buffer.length)) != -1) {
                            md.update(buffer, 0, len);
                            out.write(buffer, 0, len);
                        }
                        // A mismatch in the data pass clears the root directory and throws, which
                        // stops the extraction at this file.
                        compareCheckSum(generalizedFilePath(fileName), convertToHex(md));
                        out.flush();
                    } catch (Exception e) {
                        restoreUtil.writeToLog("\nException while extracting file: " + fileName + " - " + e.getMessage() + "\n");
                        throw e;
                    } finally {
                        closeTheGivenObjects(out);
                        if (zipStrm != null){
                            zipStrm.close();
                        }    
                    }
                    UnzipUtil.applyFileAttributes(fileHeader, file);
                }
            }
        }
        if (isAllBackupFile) {
            // Runs after all listing files are extracted, since the checksum list it reads is one
            // of them.
            loadCheckSum(backupFileStr, destinationDirectory);
        }
    }

    /**
     * Returns false, meaning restore it, when the backed-up file names the tray icon class and the
     * host is Windows, or when os.name is exactly Linux and the class is absent; every other case
     * skips it, for example a Windows host with a file lacking the class. The stream is closed
     * here.
     */
    private boolean shouldWrapperConfBeSkipped(InputStream wrapperStream) throws Exception {
        String trayIconClass = "com.adventnet.start.ProductTrayIcon"; // No I18N
        Properties wrapperProp = new Properties();
        wrapperProp.load(wrapperStream);
        wrapperStream.close();
        if (wrapperProp.containsValue(trayIconClass) && (System.getProperty("os.name")).indexOf("Windows") != -1) {
            return false;
        }
        if ("Linux".equals(System.getProperty("os.name")) && !wrapperProp.containsValue(trayIconClass)) {
            return false;
        }
        return true;
    }

    /**
     * To know DataBackup status
     *
     * @return
     */
    public static boolean isDataRestored() {
        return dataRestoreState;
    }

    /**
     * returns the error string
     *
     * @return String
     */
    public static String getErrorString() {
        return errString;
    }

    /**
     * To get the error Code
     *
     * @return
     */
    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * To set the ErrorCode
     *
     * @param ec
     * @param es
     */
    public static void setErrorCode(int ec, String es) {
        // Replaces both static values together.
        errorCode = ec;
        errString = es;
    }

    protected LinkedHashMap dynamicTablesList(String dbserver) throws Exception {
        // On a partial run that already restored DynamicTables its rows are kept; otherwise they
        // are restored from the backup first.
        if (!isPartialRestore || !restoreUtil.isDynamicTablesRestored()) {
            ArrayList ar = new ArrayList();
            ar.add("DynamicTables");// No I18N
            restoreTableData(dbserver, ar, null);
        }
        return getDynamicTableList();
    }

    /**
     * Builds a map from the second column of DynamicTables to its third, then adds DynamicTables
     * and QBCustomerData with fixed modules.
     */
    protected LinkedHashMap getDynamicTableList() throws Exception {
        LinkedHashMap hm = new LinkedHashMap();
        Statement stmt = null;

        stmt = con.createStatement();
        // The query runs outside the try, so a missing DynamicTables table throws to the caller.
        ResultSet rs = stmt.executeQuery("Select * from DynamicTables");
        try {
            while (rs.next()) {
                hm.put(rs.getString(2), rs.getString(3));
            }

            hm.put("DynamicTables", "Asset"); // No I18N
            hm.put("QBCustomerData", "MSPDesk");
        } catch (Exception e) {
            // A failure while reading rows is only printed and the map built so far is returned,
            // possibly without the two fixed entries.
            System.out.println("e===" + e);
            return hm;
        } finally {
            closeTheGivenObjects(rs, stmt);
        }
        return hm;
    }

    /**
     * Drops each dynamic table, removes its definition from the metadata, recreates it from the
     * data dictionaries and restores its rows; a failure before the recreate step stops the
     * method.
     */
    protected void createDynamicTables(String dbserver, LinkedHashMap dynamicTablesHM) throws Exception {
        ArrayList tdArray = new ArrayList();
        ArrayList tdModuleArray = new ArrayList();
        ArrayList tdNameArray = new ArrayList();
        Statement stmt = null;
        // A failure of a single drop is ignored; any other exception in this loop fails the
        // restore before anything is recreated.
        try {
            // Works on a fresh RelationalAPI connection and ends by replacing it with a
            // ConnectionUtil connection for the data restore.
            closeTheGivenObjects(con);
            con = RelationalAPI.getInstance().getConnection();

            DatabaseMetaData dbMetaData = con.getMetaData();
            String catalog = con.getCatalog();
            stmt = con.createStatement();

            // MSPDesk is consulted only when the map holds it; the base getModuleVsDataDictionary
            // fills four modules without it, so its lookup below is skipped there.
            Map<String, DataDictionary> moduleVsDataDictionary = getModuleVsDataDictionary();

            DataDictionary assetDD = moduleVsDataDictionary.get("CMDB");
            DataDictionary helpdeskDD = moduleVsDataDictionary.get("Helpdesk");
            DataDictionary helpdeskDynamicDD = moduleVsDataDictionary.get("HelpDeskDynamic");
            DataDictionary assetDynamicDD = moduleVsDataDictionary.get("Asset");
            DataDictionary MspDeskDD = moduleVsDataDictionary.get("MSPDesk");

            /*
             * handled DynamicTables entry delection and added seperate list at
             * retore process which is bypassed in default tables.
             */
            if (dynamicTablesHM != null && dynamicTablesHM.size() > 0) {

                Set keySet = dynamicTablesHM.keySet();
                Iterator itr = keySet.iterator();
                while (itr.hasNext()) {
                    String tableName = (String) itr.next();
                    if (!"DynamicTables".equals(tableName)) {   // No I18N
                        // Looks up CMDB first, then Helpdesk, HelpDeskDynamic, Asset and MSPDesk;
                        // the CMDB dictionary must exist, as it is used without a null check. A
                        // name found nowhere stays null, and createTables ignores null
                        // definitions.
                        TableDefinition dynamicTableDef = assetDD.getTableDefinitionByName(tableName);

                        if (dynamicTableDef == null && helpdeskDD != null) {
                            dynamicTableDef = helpdeskDD.getTableDefinitionByName(tableName);
                        }

                        if (dynamicTableDef == null && helpdeskDynamicDD != null) {
                            dynamicTableDef = helpdeskDynamicDD.getTableDefinitionByName(tableName);
                        }

                        if (dynamicTableDef == null && assetDynamicDD != null) {
                            dynamicTableDef = assetDynamicDD.getTableDefinitionByName(tableName);
                        }

                        if (dynamicTableDef == null && MspDeskDD != null) {
                            dynamicTableDef = MspDeskDD.getTableDefinitionByName(tableName);
                        }

                        tdArray.add(dynamicTableDef);
                        tdNameArray.add(tableName);
                        tdModuleArray.add(dynamicTablesHM.get(tableName));

                        // The TableDetails row is removed so createTableTest later finds none and
                        // creates the table.
                        stmt.executeUpdate("delete from TableDetails where TABLE_NAME = '" + tableName + "'");// No I18N
                        if ("mysql".equals(dbserver)) {
                            // Foreign key checks are off for the session while the table is
                            // dropped and on again straight after.
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0"); // No I18N
                            try {
                                stmt.executeUpdate("DROP TABLE " + tableName);
                            } catch (Exception ex) {
                                //ignore
                            }
                        } else if ("mssql".equals(dbserver)) {
                            try {
                                // Each top-level drop starts with an empty list, so dependent
                                // tables dropped for one name can still be dropped for another.
                                addedTableList = new ArrayList();
                                dropDynamicTablesForMssql(dbMetaData, catalog, dataBaseName, tableName);
                            } catch (Exception ex) {
                                //ignore
                            }
                        } else if ("postgres".equals(dbserver)) {
                            try {
                                // CASCADE also removes objects that depend on the table.
                                stmt.executeUpdate("DROP TABLE IF EXISTS " + tableName + " cascade");
                            } catch (Exception ex) {
                                //ignore
                                System.out.println("its not present " + tableName + "==" + ex.getMessage());
                            }
                        }
                        if ("mysql".equals(dbserver)) {
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1"); // No I18N
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            closeTheGivenObjects(stmt);
        }
        for (int i = 0; i < tdNameArray.size(); i++) {
            try {
                // The old definitions leave the metadata before recreation; a name that is not
                // present is ignored.
                MetaDataUtil.removeTableDefinition((String) tdNameArray.get(i));
            } catch (Exception ex) {
                // ignore
            }
        }
        addedTableList = new ArrayList();
        // Walks the collected definitions from last to first, with the module of each name;
        // createTables pulls in masters from the same set first.
        for (int i = tdArray.size(); i > 0; i--) {

            createTables(tdArray, tdNameArray, (String) tdModuleArray.get(i - 1), (TableDefinition) tdArray.get(i - 1));
        }

        closeTheGivenObjects(con);
        con = ConnectionUtil.getConnection(dbserver);
        // Reloaded so the recreated tables' SCHAR columns get encrypted values when their rows are
        // restored.
        scharTableCols = getScharTableCols();
        this.restoreTableData(dbserver, dynamicTableArrayList, null);
    }

    /**
     * Creates tableDef after any of its masters that are in the same set, skipping masters named
     * CI, CIRelationships or workorder. A master created this way receives the dependent table's
     * module name.
     */
    private void createTables(ArrayList tdArray, ArrayList tdNameArray, String tableModuleName, TableDefinition tableDef) throws Exception {
        if (tableDef != null) {
            List fkdList = tableDef.getForeignKeyList();
            String tableName = tableDef.getTableName();
            // addedTableList holds the tables already taken in this pass. A table is added before
            // its masters are created, so a table that references itself, or two tables that
            // reference each other, are created once.
            if (addedTableList.contains(tableName)) {
                return;
            }
            addedTableList.add(tableName);
            try {
                if (fkdList != null) {

                    for (int i = 0; i < fkdList.size(); i++) {
                        ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkdList.get(i);
                        String masterTabName = fkd.getMasterTableName();
                        if (!"CI".equalsIgnoreCase(masterTabName) && !"CIRelationships".equalsIgnoreCase(masterTabName)) {
                            if (!addedTableList.contains(masterTabName) && !"workorder".equalsIgnoreCase(masterTabName)) {
                                if (tdNameArray.contains(masterTabName)) {
                                    int index = tdNameArray.indexOf(masterTabName);
                                    createTables(tdArray, tdNameArray, tableModuleName, (TableDefinition) tdArray.get(index));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            // Reached after the masters have been created, so foreign keys can point at existing
            // tables.
            this.createTableTest(tableModuleName, tableDef, tableName);
        }
    }

    private void createTableTest(String tableModuleName, TableDefinition tableDef, String tableName) throws Exception {
        // Checks TableDetails for a row of this name; only when none exists is the table created.
        Criteria crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tableName, Criteria.LIKE, false);
        DataObject dynamicTabledaob = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("TableDetails", crit);
        if (tableModuleName.equals("ServiceCatalog")) {
            try {
                // A ServiceCatalog table whose suffix after the last underscore is a number goes
                // to HelpDeskDynamic, so ServiceCatalog_Fields_301 gives 301; otherwise, as for
                // SC_Fields, parsing throws and it goes to Helpdesk.
                String dynamicID = tableName.substring(tableName.lastIndexOf("_") + 1);
                Long dynamicLongID = new Long(dynamicID);
                tableModuleName = "HelpDeskDynamic";
            } catch (Exception ex) {
                tableModuleName = "Helpdesk";
            }
        }

        if (tableModuleName.equals("Custom Module")) {
            tableModuleName = "Asset";
        }
        if (dynamicTabledaob.isEmpty()) {
            // Recorded so createDynamicTables restores data for every table created here and for
            // no other.
            DataAccess.createTable(tableModuleName, tableDef);
            dynamicTableArrayList.add(tableName);
        }
    }

    /**
     * Drops every table that references tableName through an exported key first, depth first, then
     * disables constraints on tableName and drops it; every failure on the way is swallowed.
     */
    private void dropDynamicTablesForMssql(DatabaseMetaData dbMetaData, String catalog, String dataBaseName, String tableName) throws Exception {

        ResultSet rs = dbMetaData.getExportedKeys(catalog, "dbo", tableName);
        ArrayList ar = new ArrayList();

        while (rs.next()) {
            ar.add(rs.getString("FKTABLE_NAME"));
        }
        closeTheGivenObjects(rs);
        for (int i = 0; i < ar.size(); i++) {
            String fkTableName = (String) ar.get(i);
            try {
                if (fkTableName != null && !"null".equalsIgnoreCase(fkTableName)) {
                    dropDynamicTablesForMssql(dbMetaData, catalog, dataBaseName, fkTableName);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // addedTableList keeps a table that is reached through several referencing tables from
        // being dropped twice.
        if (!(addedTableList.contains(tableName))) {

            addedTableList.add(tableName);
            Statement stmt1 = null;
            try {
                stmt1 = con.createStatement();
                try {
                    stmt1.executeUpdate("ALTER TABLE " + tableName + "  NOCHECK CONSTRAINT ALL");
                } catch (Exception ex) {

                }
                stmt1.executeUpdate("DROP TABLE " + tableName);

            } catch (Exception e) {

            } finally {
                closeTheGivenObjects(stmt1);
            }
        }
    }

    /**
     * Drops and recreates each dynamic-column table from the current dictionaries, then restores
     * its rows; nothing happens when there is no Helpdesk dictionary.
     */
    protected void addDynamicColumnTables(List dynamicColumnTables, String dbserver) throws Exception {
        restoreUtil.writeToLog("\n In addDynamicColumnTables \n");// No I18N
        DataDictionary helpdeskDD = SchemaBrowserUtil.getDataDictionary("Helpdesk");// No I18N
        DataDictionary assetDD = SchemaBrowserUtil.getDataDictionary("Asset");// No I18N
        DataDictionary mspDeskDD = SchemaBrowserUtil.getDataDictionary("MSPDesk");// No I18N
        TableDefinition dynamicTableDefn = null;

        if (helpdeskDD != null) {

            try {
                // Replaces con with a fresh connection without closing the one it held.
                con = RelationalAPI.getInstance().getConnection();
                Iterator it = dynamicColumnTables.iterator();
                while (it.hasNext()) {
                    String tableName = (String) it.next();
                    dynamicTableDefn = helpdeskDD.getTableDefinitionByName(tableName);
                    // Helpdesk is tried first, then Asset for UserAdditionalFields and every other
                    // name, then MSPDesk for AccountAdditionalFields.
                    if ((dynamicTableDefn == null) && ("UserAdditionalFields".equalsIgnoreCase(tableName))) {
                        dynamicTableDefn = SchemaBrowserUtil.getDataDictionary("Asset").getTableDefinitionByName(tableName);
                    }
                    //Asset DD need to consider to create Product_Fields table
                    if (dynamicTableDefn == null && assetDD != null) {
                        dynamicTableDefn = assetDD.getTableDefinitionByName(tableName);
                    }
                    
                    if ((dynamicTableDefn == null) && ("AccountAdditionalFields".equalsIgnoreCase(tableName))) {
                        dynamicTableDefn = mspDeskDD.getTableDefinitionByName(tableName);
                    }
                    
                    restoreUtil.writeToLog("\n \n Going to drop table " + tableName);
                    // Each table is dropped before being created from the looked-up definition, so
                    // its old rows go with it.
                    RelationalAPI.getInstance().dropTable(tableName, false, null);
                    restoreUtil.writeToLog("\n Going to create table " + tableName);
                    RelationalAPI.getInstance().createTable(dynamicTableDefn, null);

                }
            } catch (Exception e) {
                restoreUtil.writeToLog("Exception while deleting and adding column ");
                e.printStackTrace();
                throw e;
            }
            restoreUtil.writeToLog("\n \n Going to restore tables \n");
            // Rows come back from the extracted .sql files after all tables have been recreated.
            this.restoreTableData(dbserver, dynamicColumnTables, null);
        }
    }

    private void updateAttachementPathInGlobalConfig(String defaultPath) throws Exception {
        con = RelationalAPI.getInstance().getConnection();
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE='" + defaultPath + "' WHERE CATEGORY='FileAttachment' AND PARAMETER='Attachment_Path';");// No I18N
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ximp) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception ximp) {
                }
            }
        }
    }

    /**
     * Base names canReplace protects from being overwritten during extraction; restoreDatabase
     * adds the postgres start scripts and wrapper.conf.
     */
    private Vector doNotReplace = new Vector();

    /**
     * Reads persistence-configurations.xml under server.home, decrypts the ECTag value and takes
     * the postgres cipher and s2k mode; any failure is printed and rethrown.
     */
    private HashMap getProductConfig() throws Exception {
        HashMap<String, String> hm = new HashMap<>();
        try {
            String fileName = System.getProperty("server.home") + "/conf/Persistence/persistence-configurations.xml";
            ConfigurationParser parser = new ConfigurationParser(fileName);
            confNameVsValue.putAll(parser.getConfigurationValues());
            confNameVsProps.putAll(parser.getConfigurationProps());

            String val = (String) confNameVsValue.get("ECTag");
            // The AES256 instance is installed through the static setter before the decrypt call.
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            val = CryptoUtil.decrypt(val);

            hm.put("ecTag", val);

            // Without a postgres property block the cipher and s2k-mode keys stay absent, and
            // their fields become null.
            Properties props = (Properties) confNameVsProps.get("postgres");
            if (props != null) {
                val = props.getProperty("encryption.algo");
                hm.put("cipher", val);

                val = props.getProperty("encryption.s2kmode");
                hm.put("s2k-mode", val);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return hm;
    }

    /**
     * Adds each SCHAR column to its table's list in the shared map and returns that same map; it
     * does not clear the map, so a repeat call adds the names again.
     */
    private HashMap getScharTableCols() throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs1 = null;
        String tempTableName = "";
        String tempColName = "";
        try {

            pstmt = con.prepareStatement("select * from TableDetails td join ColumnDetails cd on td.TABLE_ID=cd.TABLE_ID where cd.DATA_TYPE='SCHAR'");// No I18N
            rs1 = pstmt.executeQuery();

            while (rs1.next()) {
                tempTableName = rs1.getString("table_name");// No I18N
                tempColName = rs1.getString("column_name");// No I18N
                if (!(scharTableCols.containsKey(tempTableName))) {
                    scharTableCols.put(tempTableName, new ArrayList());
                }
                scharTableCols.get(tempTableName).add(tempColName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeTheGivenObjects(rs1, pstmt);
        }
        return scharTableCols;

    }

    /**
     * Replaces each start-marker, value, end-marker group with an encrypt call for postgres or
     * mssql. It is called only through the postgres and mssql paths; for any other server the
     * marker would stay and the loop would not end.
     */
    private String replace_schar_values(String dbserver, String line) {

        while (line.contains(start_placeholder)) {
            int index1 = line.indexOf(start_placeholder);
            int index2 = line.indexOf(end_placeholder);
            int val_index = index1 + start_placeholder.length();
            // The value ends at the first end marker in the line, so values must not contain the
            // end marker.
            String value1 = line.substring(val_index, index2);
            index2 += end_placeholder.length();
            String substr = line.substring(index1, index2);

             if (dbserver.equals("postgres")) {
                // For the value abc postgres gets pgp_sym_encrypt('abc', tag,
                // 's2k-mode=..,cipher-algo=..'); replace swaps every equal group at once.
                line = line.replace(substr, "pgp_sym_encrypt('" + value1 + "','" + ecTag + "','s2k-mode=" + s2kmode + ",cipher-algo=" + cipher + "')");// No I18N

            } else if (dbserver.equals("mssql")) {
                line = line.replace(substr, "encryptbykey(key_guid('ZOHO_SYMM_KEY'),N'" + value1 + "')");// No I18N

            }
        }

        return line;

    }

    /**
     * Failures are printed and rethrown, so on mssql restoreTableData stops before any insert.
     */
    private void open_symmetrickey(PreparedStatement openKeyStmt) throws Exception {
        try {
            openKeyStmt.execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Returns the executed statement so the caller can close it with the others.
     */
    private PreparedStatement close_symmetrickey() throws Exception {

        PreparedStatement closeKeyStmt = null;
        try {
            closeKeyStmt = con.prepareStatement("CLOSE SYMMETRIC KEY ZOHO_SYMM_KEY");// No I18N
            closeKeyStmt.execute();
            return closeKeyStmt;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * In the metadata pass it only records the path as exempt. In the data pass a file passes when
     * path_md5 is in keyValue, when the path is exempt, or when sdp.restore.skipCheckSum is true;
     * otherwise the root directory is cleared and the restore stops.
     */
    private void compareCheckSum(String filename, String md) throws Exception {
        if (isAllBackupFile) {
            excludeCheckSumList.add(filename);
            return;
        }
        StringBuffer sb = new StringBuffer().
                append(filename).
                append("_").
                append(md);
        // Searches from the end and removes the first match, so each loaded entry is consumed by
        // one file.
        for (int i = keyValue.size() - 1; i != -1; i--) {
            if (keyValue.get(i).equals(sb.toString())) {
                keyValue.remove(i);
                return;
            }
        }
        for (int i = excludeCheckSumList.size() - 1; i != -1; i--) {
            if (excludeCheckSumList.get(i).equals(filename)) {
                return;
            }
        }
        if (System.getProperty("sdp.restore.skipCheckSum") != null && System.getProperty("sdp.restore.skipCheckSum").equals("true")) {
            restoreUtil.writeToLog("\nFile Skipped for checkSum: " + filename);
            return;
        }
        // The extracted files are removed before throwing, so nothing from a corrupted part stays
        // on disk.
        restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
        throw new Exception("Data may be Corrupted: " + filename);
    }

    /**
     * Reads the root path followed directly by the archive's file name plus .txt; the file holds
     * pairs of lines, a path then its hash, each stored as path_hash in keyValue.
     */
    private void loadCheckSum(String fileName, String dest) throws Exception {
        FileInputStream fis = null;
        File checkSum = null;
        String productHome = SDDataManager.getInstance().getRootDir();
        try {
            // Cleared so only the current part's list is used in its data pass.
            this.keyValue.clear();
            StringBuffer sb = new StringBuffer().append(productHome).append(fileName.substring(fileName.lastIndexOf(separator) + 1)).append(".txt");
            checkSum = new File(sb.toString());
            if (!checkSum.exists()) {
                throw new Exception("Exception occurred while restoring, Please check application installation build number and backup's build number, CheckSum file is missing " + fileName + ",path " + sb.toString());
            }
            fis = new FileInputStream(checkSum);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = reader.readLine()) != null) {
                // An odd number of lines leaves a path without a hash and throws.
                String value = reader.readLine();
                if (value == null) {
                    throw new Exception("Exception occured while loading CheckSum file :" + fileName);
                }
                StringBuffer fileWithCheck = new StringBuffer().
                        append(line).
                        append("_").
                        append(value);
                this.keyValue.add(fileWithCheck.toString());
            }
        } catch (Exception e) {
            // With sdp.restore.skipCheckSum true a missing or broken list is only logged;
            // otherwise the root directory is cleared and the error rethrown.
            if (System.getProperty("sdp.restore.skipCheckSum") != null && System.getProperty("sdp.restore.skipCheckSum").equals("true")) {
                System.out.println("skipCheckSum " + e);
                restoreUtil.writeToLog(e.getMessage());
                return;
            }
            restoreUtil.deleteDir(new File(productHome));
            throw e;
        } finally {
            closeTheGivenObjects(fis);
        }
    }

    /**
     * Turns the digest into lowercase hex, high nibble first: byte 0xA3 gives a3, and an MD5
     * digest of 16 bytes gives 32 characters.
     */
    private String convertToHex(MessageDigest md) {
        byte[] data = md.digest();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs twice per byte, once for the high nibble and once for the low.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Strips one trailing and one leading slash or backslash and turns backslashes into slashes,
     * so \conf\a.txt becomes conf/a.txt; the name must not be empty.
     */
    private String generalizedFilePath(String fileName) {
        if ((fileName.charAt(fileName.length() - 1) == '\\') || (fileName.charAt(fileName.length() - 1) == '/')) {
            fileName = fileName.substring(0, fileName.length() - 1);
        }
        if ((fileName.charAt(0) == '\\') || (fileName.charAt(0) == '/')) {
            fileName = fileName.substring(1);
        }
        fileName = fileName.replace('\\', '/');
        return fileName;
    }

    /**
     * Strips one trailing and one leading forward slash and converts separators to the host's, so
     * conf/x/ becomes conf\x on Windows; the name must not be empty.
     */
    private String getGeneralizedFileName(String fileName) {
        if (fileName.charAt(fileName.length() - 1) == '/') {
            fileName = fileName.substring(0, fileName.length() - 1);
        }
        //remove "/" symbol for UNIX.
        if (fileName.charAt(0) == '/') {
            fileName = fileName.substring(1);
        }
        if (File.separatorChar == '/') {
            fileName = fileName.replace('\\', File.separatorChar);
        } else if (File.separatorChar == '\\') {
            fileName = fileName.replace('/', File.separatorChar);
        }
        return fileName;
    }

    /**
     * Replays the failed batch row by row when the table is on the ignore list, returning the
     * statement the caller continues with; since isExceptionBecauseOf_FK returns false for every
     * message, the list alone decides. Other failures are printed and rethrown.
     */
    protected Statement handleBatchException(Exception e, String active_table, String dbserver, long completedCharCount, long linesAddedInBatch, String file, String header) throws Exception {
        restoreUtil.writeToLog("\nReason For failure: " + e.getMessage());
        if (isTableNamePresentInErrorIgnoreList(active_table) || isExceptionBecauseOf_FK(e.getMessage())) {
            try {
                restoreUtil.writeToLog("\nTrying to restore " + active_table + " again.");
                return insertEntriesOneByOneAndIgnoreFK_ERROR(dbserver, completedCharCount, file, active_table, linesAddedInBatch, header);
            } catch (Exception ee) {
                System.out.println("Failure Message: " + ee.getMessage());
                restoreUtil.writeToLog("Failure Message: " + ee.getMessage());
                throw ee;
            }
        } else {
            System.out.println("Reason For failure: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Opens a new connection in con with autocommit on, skips to the start of the failed batch and
     * runs its lines one at a time, returning a statement on a connection set back to autocommit
     * off.
     */
    private Statement insertEntriesOneByOneAndIgnoreFK_ERROR(String dbserver, long completedCharCount, String file, String active_table, long linesAddedInBatch, String header) throws Exception {
        restoreUtil.writeToLog("\nInside insertEntriesOneByOneAndIgnoreFK_ERROR");
        con = ConnectionUtil.getConnection(dbserver);
        Statement stmt = con.createStatement();

        PreparedStatement openKeyStmt = con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
        if ("mssql".equals(dbserver)) {
            openKeyStmt.execute();
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        // The header line is read first because completedCharCount counts only data lines; each
        // line counted length plus one, so the skip lands on the batch start when lines end with a
        // single newline character.
        in.readLine();
        in.skip(completedCharCount);
        String line = null;
        try {
            con.setAutoCommit(true);
            // Exactly linesAddedInBatch lines are run, the lines of the failed batch; earlier
            // batches were already committed.
            while (linesAddedInBatch != 0) {
                try {
                    line = in.readLine();
                    linesAddedInBatch--;
                    stmt.executeUpdate(header + preProcessTheQuery(line, active_table, dbserver));
                } catch (Exception e) {

                    // For the two software tables on mssql, a duplicate key, found by message text
                    // or error code 2627, makes the util rewrite the row and retry once; a failed
                    // retry rethrows.
                    if ((active_table.equalsIgnoreCase("softwarelist") || active_table.equalsIgnoreCase("softwaremanufacturer")) && "mssql".equals(dbserver) && (e instanceof SQLException)) {
                        SQLException sqlException = (SQLException) e;
                        if (e.getMessage().contains("Cannot insert duplicate key row in object") ||(sqlException.getErrorCode()==2627)) {
                            restoreUtil.writeToLog("\nDuplicate key found in "+active_table+" Duplicate removal Handler invoked");                            
                            line=restoreUtil.handleSWDuplicates(line, e.getMessage(), active_table);
                            try{
                            stmt.executeUpdate(header + preProcessTheQuery(line, active_table, dbserver));
                            }catch(Exception ex){
                                System.out.println("Exception in Software Duplicate removal Handler");
                                throw ex;
                            }
                        }
                    }
                    restoreUtil.writeToLog("\nError ignored = " + e.getMessage());
                    restoreUtil.writeToLog("\n" + line);
                    closeTheGivenObjects(openKeyStmt, stmt, con);
                    // After logging, the connection is closed and reopened only when the table is
                    // on the ignore list, so later rows still run; otherwise the error ends the
                    // replay.
                    if (isExceptionBecauseOf_FK(e.getMessage()) || isTableNamePresentInErrorIgnoreList(active_table)) {
                        con = ConnectionUtil.getConnection(dbserver);
                        stmt = con.createStatement();
                        if ("mssql".equals(dbserver)) {
                            openKeyStmt = con.prepareStatement("OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT");
                            openKeyStmt.execute();

                        }
                    } else {
                        throw e;
                    }
                }
            }
            // Back to manual commit, since the batch loop commits after each batch on the
            // connection this leaves in con.
            con.setAutoCommit(false);
        } catch (Exception e) {
            System.out.println("\nException occured while inserting entries one by one for the table " + active_table + " " + e.getMessage());
            restoreUtil.writeToLog("\nException occured while inserting entries one by one for the table" + active_table + " " + e.getMessage());
            throw e;
        } finally {
            closeTheGivenObjects(in, openKeyStmt);
        }
        return stmt;
    }

    /**
     * Only postgres and mssql are handled; any other server throws, which also keeps the
     * marker-replacement loops from running for them.
     */
    protected String preProcessTheQuery(String line, String active_table, String dbserver) throws Exception {
        if (dbserver.equals("postgres")) {
            return processTheQueryForPGSQL(line, active_table, dbserver);
        } else if (dbserver.equals("mssql")) {
            return processTheQueryForMSSQL(line, active_table, dbserver);
        }
        throw new Exception("dbserver(" + dbserver + ") does not have method for processing the entry");
    }

    /**
     * The general character clean-up runs first, then SCHAR and binary markers are rewritten, then
     * --D-- becomes a hyphen and the N prefix after a comma is dropped.
     */
    private String processTheQueryForPGSQL(String line, String active_table, String dbserver) {
        //handles char columns
        line = restoreUtil.replaceUnwantedChar(line);
        if (this.scharTableCols.containsKey(active_table)) {
            line = this.replace_schar_values(dbserver, line);
        }
        // returning bytea values
        line = this.replace_binary_values(dbserver, line);

        line = line.replaceAll("--D--", "-");// No I18N
        line = line.replaceAll(", N'", ", '");
        return line;
    }

    /**
     * The order differs from postgres: markers are rewritten before the character clean-up, --D--
     * is removed completely, and replaceCRTF runs last.
     */
    private String processTheQueryForMSSQL(String line, String active_table, String dbserver) {
        if (this.scharTableCols.containsKey(active_table)) {
            line = this.replace_schar_values(dbserver, line);
        }
        line = this.replace_binary_values(dbserver, line);
        line = restoreUtil.replaceUnwantedChar(line);
        line = line.replaceAll("--D--", "");
        line = restoreUtil.replaceCRTF(line);// No ii8n
        return line;
    }

    /**
     * Closes each known resource type and skips nulls and any other type; a failure closing one is
     * printed and the rest are still closed, in argument order.
     */
    protected void closeTheGivenObjects(Object... obj) {
        for (int i = 0; i < obj.length; i++) {
            try {
                if (obj[i] != null) {
                    if (obj[i] instanceof Connection) {
                        ((Connection) obj[i]).close();
                    } else if (obj[i] instanceof Statement) {
                        ((Statement) obj[i]).close();
                    } else if (obj[i] instanceof Reader) {
                        ((Reader) obj[i]).close();
                    } else if (obj[i] instanceof Writer) {
                        ((Writer) obj[i]).close();
                    } else if (obj[i] instanceof InputStream) {
                        ((InputStream) obj[i]).close();
                    } else if (obj[i] instanceof OutputStream) {
                        ((OutputStream) obj[i]).close();
                    } else if (obj[i] instanceof ResultSet) {
                        ((ResultSet) obj[i]).close();
                    }
                }
            } catch (Exception e) {
                System.out.println("Error while closing the object: " + obj[i].toString() + "(i: " + i + ")");
                e.printStackTrace();
            }
        }
    }

    private boolean isTableNamePresentInErrorIgnoreList(String active_table) {
        // Substring test on the comma-joined list, so a table name that occurs inside a listed
        // name also matches.
        if (error_tables != null && error_tables.contains(active_table.toLowerCase())) {
            return true;
        }
        return false;
    }

    private boolean isExceptionBecauseOf_FK(String message) {
        // Returns false for every message.
        return false;
    }

    /**
     * Appends the superuser entry when DBCredentialsAudit has no postgres row or the table does
     * not exist; other errors are only printed.
     */
    public void populateSuperUser() {

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            con = ConnectionUtil.getConnection("postgres");
            stmt = con.createStatement();
            rs = stmt.executeQuery("select * from DBCredentialsAudit where USERNAME = 'postgres'");

            if (!rs.next()) {
                appendSuperUserKey();
            }
        } catch (Exception ex) {
            // A message containing does not exist is taken as a missing audit table and also leads
            // to the entry being appended.
            if (ex.getMessage().indexOf("does not exist") >= 0) {

                appendSuperUserKey();
                return;
            }

            System.out.println("Exception while populating super_user key in database_params file ## " + ex.getCause());
            return;
        } finally {
            closeTheGivenObjects(con, rs, stmt);
        }
    }

    private void appendSuperUserKey() {
        try {
            String file = SDDataManager.getInstance().getRootDir() + separator + "conf" + separator + "database_params.conf";
            // Opens the file in append mode and writes no leading newline. The file must already
            // end with a newline, or the entry joins its last line; the entry ends with one.
            FileWriter fileWritter = new FileWriter(file, true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
            // Encrypts the fixed value through CryptoUtil before writing; any failure is printed
            // and the file may stay unchanged.
            String passWord = CryptoUtil.encrypt("<SUPERUSER_PASSWORD>");
            String data = "superuser_pass=" + passWord + "\n";
            bufferWritter.write(data);
            bufferWritter.close();
            fileWritter.close();
        } catch (Exception ex) {
            System.out.println(" Exception while writing superuser property in file " + ex.getCause());
        }
    }

    /**
     * Drops each table from the pre-restore snapshot that is not a key of the restored map, on
     * mssql and postgres only; an empty or null map on either side does nothing.
     */
    protected void dropExistingDynamicTables(String dbserver, LinkedHashMap dynamicTablesHM, LinkedHashMap exitingDynamicTablesHM) {
        if (exitingDynamicTablesHM == null || exitingDynamicTablesHM.size() <= 0 || dynamicTablesHM == null || dynamicTablesHM.size() <= 0) {
            return;
        }
        Statement stmt = null;
        try {

            // Works on a fresh connection and closes it at the end, leaving con closed for the
            // next step.
            closeTheGivenObjects(con);
            con = RelationalAPI.getInstance().getConnection();
            DatabaseMetaData dbMetaData = con.getMetaData();
            String catalog = con.getCatalog();
            stmt = con.createStatement();      //No I18N

            String tableName = null;
            for (Object obj : exitingDynamicTablesHM.keySet()) {
                tableName = (String) obj;
                // Keys are compared as stored, so a name spelled differently in the two maps is
                // treated as absent.
                if (!dynamicTablesHM.containsKey(tableName)) {
                    if ("mssql".equals(dbserver)) {
                        try {
                            dropDynamicTablesForMssql(dbMetaData, catalog, dataBaseName, tableName); // No I18N
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if ("postgres".equals(dbserver)) {
                        try {
                            stmt.executeUpdate("DROP TABLE IF EXISTS " + tableName + " cascade"); // No I18N
                        } catch (Exception ex) {
                            //Ignore
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }catch(Exception e){
                e.printStackTrace();

            }
        finally {
            closeTheGivenObjects(stmt);
            closeTheGivenObjects(con);
        }
    }

    /**
     * Encrypting the keystore password in server.xml.
     */
    public void encryptServerKeyStorePass() {
        System.out.println("This method encrypts keystore pass in server.xml file"); // No I18N
        try {
            String serverHome = System.getProperty("server.dir"); // No I18N
            String fileName = serverHome + File.separator + "conf" + File.separator + "server.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // External entities are off, so the parse does not fetch outside resources.
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // A DTD with a public id is resolved to an empty XML declaration instead of being
            // fetched; without a public id the default resolution applies.
            docBuilder.setEntityResolver(new EntityResolver() {

                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        }
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));// No I18N
                    } catch (Exception e) {
                        return null;
                    }
                }
            });
            FileInputStream serverXml = new FileInputStream(fileName);
            Document doc = docBuilder.parse(serverXml);
            serverXml.close();
            doc.setXmlStandalone(true);
            Element rootElement = doc.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");// No I18N
            String keystorepass = "";
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i) != null) {
                    Element elem = (Element) nodeList.item(i);
                    if (elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")) {
                        // Encrypts the attribute's current trimmed value, so a value already
                        // encrypted is encrypted again.
                        keystorepass = CryptoUtil.encrypt(elem.getAttribute("keystorePass").trim());
                        elem.setAttribute("keystorePass", keystorepass);
                    }
                }
            }
            // The whole document is rewritten in place with indenting on.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(fileName);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
        } catch (Exception e) {
            System.out.println(" Exception while encrypting keystorepass in server.xml " + e);
            e.printStackTrace();
        }
    }

    /**
     * Closes con and puts a new connection into it. Each of the two updates only prints its failure.
     */
    public void disableFOS() throws Exception {
        closeTheGivenObjects(con);
        con = RelationalAPI.getInstance().getConnection();
        Statement stmt = null;
        try {
            stmt = con.createStatement();

            // HA mode is set to Disabled and then every FOSNodeDetails row is deleted.
            stmt.executeUpdate("UPDATE HAConfig SET PARAMVALUE='Disabled' WHERE CATEGORY='HAMODE';");// No I1n
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeTheGivenObjects(stmt);
        }
        Statement stmt1 = null;
        try {
            stmt1 = con.createStatement();
            stmt1.executeUpdate("DELETE FROM FOSNodeDetails;");// No I1n
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeTheGivenObjects(stmt1);
        }
    }
    
    protected List getTableList() throws Exception {
        // ConnectionUtil reads the names from TableDetails, which is why an uninitialized database
        // yields an empty list.
        return ConnectionUtil.getTbLstFrTDetails();
    }

    protected void preProcess(List<String> tables) throws Exception { // Validation and termination can be handled here.
    }

    /**
     * The same names addOrRemoveDynColumnsToList adds and removes; Sales_Fields is included only
     * when isSCP is true.
     */
    protected List getDynamicColumnList() {
        List dynamicColumnTables = new ArrayList();
        dynamicColumnTables.add("WorkOrder_Fields");// No I18N
        dynamicColumnTables.add("SWorkOrder_Fields");// No I18N
        dynamicColumnTables.add("Arc_WorkOrder_Fields");// No I18N
        dynamicColumnTables.add("WorkOrder_Multi_Fields");
        dynamicColumnTables.add("SWorkOrder_Multi_Fields");// No I18N
        dynamicColumnTables.add("Arc_WorkOrder_Multi_Fields");// No I18N
        dynamicColumnTables.add("ServiceCatalog_Fields");// No I18N
        dynamicColumnTables.add("SServiceCatalog_Fields");// No I18N
        dynamicColumnTables.add("Arc_ServiceCatalog_Fields");// No I18N
        dynamicColumnTables.add("Problem_Fields");// No I18N
        dynamicColumnTables.add("Project_Fields");// No I18N
        dynamicColumnTables.add("ProjectTemplate_Fields");// No I18N
        dynamicColumnTables.add("WorkLog_Fields");// No I18N
        dynamicColumnTables.add("Arc_WorkLog_Fields");// No I18N
        dynamicColumnTables.add("Task_Fields");// No I18N
        dynamicColumnTables.add("Arc_Task_Fields");// No I18N
        dynamicColumnTables.add("TaskTemplate_Fields");// No I18N
        dynamicColumnTables.add("UserAdditionalFields");// No I18N
        dynamicColumnTables.add("ReleaseAdditionalFields");
        dynamicColumnTables.add("ReleaseMultiSelectFields");
        dynamicColumnTables.add("Custom_001");
        dynamicColumnTables.add("Custom_MultiSelect_001");
        dynamicColumnTables.add("Product_Fields");
        if(this.isSCP) {
            dynamicColumnTables.add("Sales_Fields");
        }
        dynamicColumnTables.add("AccountAdditionalFields");
        return dynamicColumnTables;
    }

    /**
     * Adding maps each dynamic-column table to a module; the values are not read by
     * restoreTableData, which checks keys only. Removing deletes the same keys, including any
     * entry of that name that came from DynamicTables.
     */
    protected void addOrRemoveDynColumnsToList(Map dynamicTablesHM, boolean toAdd) {
        if (toAdd) {
            dynamicTablesHM.put("WorkOrder_Fields", "Helpdesk");
            dynamicTablesHM.put("SWorkOrder_Fields", "Helpdesk");
            dynamicTablesHM.put("Arc_WorkOrder_Fields", "Helpdesk");
            System.out.println("\n\nPlease wait ! Restoring in Progress...................");
            dynamicTablesHM.put("WorkOrder_Multi_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("SWorkOrder_Multi_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Arc_WorkOrder_Multi_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("ServiceCatalog_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("SServiceCatalog_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Arc_ServiceCatalog_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Problem_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Project_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("ProjectTemplate_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("WorkLog_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Arc_WorkLog_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Task_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Arc_Task_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("TaskTemplate_Fields", "Helpdesk"); // No I18N
            dynamicTablesHM.put("UserAdditionalFields", "Asset"); // No I18N

            dynamicTablesHM.put("ReleaseAdditionalFields", "Helpdesk");// No I18N
            dynamicTablesHM.put("ReleaseMultiSelectFields", "Helpdesk");// No I18N
            dynamicTablesHM.put("Product_Fields", "Asset");
            if(this.isSCP) {
                dynamicTablesHM.put("Sales_Fields", "Helpdesk");
            }
            dynamicTablesHM.put("AccountAdditionalFields", "MSPDesk"); //No I18N
            
            dynamicTablesHM.put("Custom_001", "Helpdesk"); // No I18N
            dynamicTablesHM.put("Custom_MultiSelect_001", "Helpdesk");

        } else {
            dynamicTablesHM.remove("WorkOrder_Fields");
            dynamicTablesHM.remove("SWorkOrder_Fields");
            dynamicTablesHM.remove("Arc_WorkOrder_Fields");
            dynamicTablesHM.remove("WorkOrder_Multi_Fields"); // No I18N
            dynamicTablesHM.remove("SWorkOrder_Multi_Fields"); // No I18N
            dynamicTablesHM.remove("Arc_WorkOrder_Multi_Fields"); // No I18N
            dynamicTablesHM.remove("ServiceCatalog_Fields"); // No I18N
            dynamicTablesHM.remove("SServiceCatalog_Fields"); // No I18N
            dynamicTablesHM.remove("Arc_ServiceCatalog_Fields"); // No I18N
            dynamicTablesHM.remove("Problem_Fields"); // No I18N
            dynamicTablesHM.remove("Project_Fields"); // No I18N
            dynamicTablesHM.remove("ProjectTemplate_Fields"); // No I18N
            dynamicTablesHM.remove("WorkLog_Fields"); // No I18N
            dynamicTablesHM.remove("Arc_WorkLog_Fields"); // No I18N
            dynamicTablesHM.remove("Task_Fields"); // No I18N
            dynamicTablesHM.remove("Arc_Task_Fields"); // No I18N
            dynamicTablesHM.remove("TaskTemplate_Fields"); // No I18N
            dynamicTablesHM.remove("UserAdditionalFields"); // No I18N

            dynamicTablesHM.remove("ReleaseAdditionalFields"); // No I18N
            dynamicTablesHM.remove("ReleaseMultiSelectFields"); // No I18N
            dynamicTablesHM.remove("Product_Fields");
            if(this.isSCP) {
                dynamicTablesHM.remove("Sales_Fields");
            }
            dynamicTablesHM.remove("AccountAdditionalFields"); // No I18N

            dynamicTablesHM.remove("Custom_001"); // No I18N
            dynamicTablesHM.remove("Custom_MultiSelect_001"); // No I18N
        }
    }

    /**
     * The five sets run in this order; the first failure stops the rest.
     */
    protected void extractZips() throws Exception {

        try {
            extractZips("fileAttachments.properties");
            extractZips("mediaFiles.properties");
            extractZips("LuceneIndex.properties");
            extractZips("archive.properties");
            extractZips("inlineimages.properties");
        } catch (Exception e) {
            throw e;
        }

    }

    protected Map<String, DataDictionary> getModuleVsDataDictionary() throws Exception {

        // Holds CMDB, Helpdesk, HelpDeskDynamic and Asset; createDynamicTables also asks for
        // MSPDesk, which subclasses can add by overriding.
        Map<String, DataDictionary> map = new HashMap<>(4);
        map.put("CMDB", SchemaBrowserUtil.getDataDictionary("CMDB"));
        map.put("Helpdesk", SchemaBrowserUtil.getDataDictionary("Helpdesk"));
        map.put("HelpDeskDynamic", SchemaBrowserUtil.getDataDictionary("HelpDeskDynamic"));
        map.put("Asset", SchemaBrowserUtil.getDataDictionary("Asset"));
        return map;
    }

    protected void resetMickeyAndDB(String confDir) throws Exception {
        // Resets the persistence layer and starts it again; confDir is not used here.
        PersistenceInitializer.resetMickey(true);
        PersistenceInitializer.initializeMickey(false, false);
    }

    protected void initializeMickeyAndDB(String confDir) throws Exception {
        // Initializes the database layer from the conf folder before starting the persistence
        // layer.
        PersistenceInitializer.initializeDB(confDir);
        PersistenceInitializer.initializeMickey(false, false);
    }

    /**
     * For each table, replays active_table.sql and then its numbered continuation files in batches
     * of about buffer_size bytes, committing after each batch; tables without a file are skipped.
     */
    protected void restoreTableData(List<String> tables, HashMap dynamicTablesHM, String path, List dynamicTableList, String dbserver, long buffer_size, Statement stmt) throws Exception {

        int size = tables.size();
        // Progress divisor: 200 tables give 4, so a mark prints after every fourth table; under 50
        // tables it is 0 and no marks print.
        int div = size / 50;
        String file = null;
        int extCount = 0;
        boolean recursive = false;
        String active_table = null;
        for (int i = 0; i < size; i++) {

            file = null;
            recursive = false;
            extCount = 0;
            do {
                long size_bytes = 0;
                long completedCharCount = 0;
                long linesAddedInBatch = 0;
                active_table = tables.get(i).toString();
                restoreUtil.writeToLog("\n" + active_table);

                // The exact-case file name is tried first, then the lower-case one; with neither
                // present the table is skipped.
                if (extCount == 0) {
                    file = path + active_table + ".sql"; // No I18N
                    if (!(new File(file)).exists()) {

                        file = path + active_table.toLowerCase() + ".sql";
                    }

                    if (!(new File(file)).exists()) {
                        break;
                    }
                }

                /**
                 * skip the if dynamic tables is restores and tables in
                 * dyamicTable list.
                 */
                if (dynamicTablesHM != null && dynamicTableList.contains(active_table.toLowerCase())) {
                    break;
                }
                // The current table goes into the status file once per table, on its first file; a
                // failure to write it is only logged.
                if (extCount == 0) {
                    try {
                        this.restoreUtil.updateStatusFile("updatecurrenttable", active_table);
                    } catch (Exception ex) {
                        this.restoreUtil.writeToLog("Exception while trying to update status file : " + ex.getMessage());
                    }
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")); // No I18N
                //getting headers of a table.
                String header = in.readLine();
                // The first line of each file is the insert header and every other line the rest
                // of one statement; a file with no header is closed with nothing inserted.
                if (header != null) {
                    if (!("postgres".equals(dbserver))) {
                        // For the header part T(ID,NAME), quotes are dropped and names bracketed,
                        // giving T([ID],[NAME]).
                        header = header.replaceAll("\"", "");
                        header = header.replace(",", "],[");
                        header = header.replace("(", "([");
                        header = header.replace(")", "])");
                    } else if ("postgres".equals(dbserver)) {
                        // primary is upper-cased first, then every name is double-quoted, so
                        // T(ID,NAME) becomes T("ID","NAME").
                        header = header.replace(",primary,", ",PRIMARY,");
                        header = header.replace(",primary)", ",PRIMARY)");
                        header = header.replace("(primary,", "(PRIMARY,");
                        header = header.replace(",", "\",\"");
                        header = header.replace("(", "(\"");
                        header = header.replace(")", "\")");
                    }
                    String line = in.readLine();
                    // Runs while lines remain or a batch is pending, so after the last line one
                    // more pass flushes the final batch and then ends the loop.
                    while ((line != null) || (size_bytes > 0)) {

                        if (line != null) {
                            stmt.addBatch(header + preProcessTheQuery(line, active_table, dbserver));
                            // Counts one extra character per line; the replay relies on this sum
                            // to skip to a batch start.
                            size_bytes += (line.length() + 1);
                            linesAddedInBatch++;
                        }

                        //Increase the buffer_size to increase the batch queue size.
                        if ((size_bytes > buffer_size) || (line == null)) {

                            // A batch runs when it passes buffer_size or the file ends: with 10240
                            // bytes and 3000-byte lines, the fourth line brings 12004 and sends
                            // four rows.
                            try {
                                stmt.executeBatch();
                                con.commit();
                            } catch (Exception e) {
                                // The failed statement and connection are closed before the
                                // replay, which puts a new connection into con and returns the
                                // statement used from here on.
                                closeTheGivenObjects(stmt, con);
                                stmt = handleBatchException(e, active_table, dbserver, completedCharCount, linesAddedInBatch, file, header);
                            }

                            // Counted even after a replay, so the next failure in this file skips
                            // past this batch too.
                            completedCharCount += size_bytes;
                            size_bytes = 0;
                            linesAddedInBatch = 0;
                        }
                        if (line != null) {
                            line = in.readLine();
                        }
                    }

                    if (div != 0 && ((i + 1) % div == 0)) {
                        System.out.print("=");
                    }

                    //check for the next part of the error table
                    extCount++;
                    // Continuation files are numbered from 1, first in exact case then in lower
                    // case: T.sql, T_1.sql, T_2.sql run in order until a number is missing.
                    file = path + active_table + "_" + extCount + ".sql";

                    if (!(new File(file)).exists()) {
                        if (!(new File(path + active_table.toLowerCase() + "_" + extCount + ".sql")).exists()) {
                            recursive = false;
                        } else {
                            file = path + active_table.toLowerCase() + "_" + extCount + ".sql";
                            recursive = true;
                        }
                    } else {
                        recursive = true;
                    }

                    closeTheGivenObjects(in);
                } else {
                    // An empty file still advances the progress bar.
                    in.close();
                    if (div != 0 && ((i + 1) % div == 0)) {
                        System.out.print("=");
                    }
                }

            } while (recursive);

        }
        // A replay may have put a statement of its own into stmt; the caller closes only its own.
        closeTheGivenObjects(stmt);
    }
    /*
     * Method that returns a bool whether a particular file is to be skipped from restore.
     */

    protected boolean canSkipThisFile(String fileName) {
        // Returns true, meaning skip, for everything except filelist.txt, skippedFiles.txt, names
        // ending in .data.txt and backup_info.xml; it is consulted only in the metadata pass.
        if (!fileName.endsWith("filelist.txt")
                && !fileName.endsWith("skippedFiles.txt")
                && !fileName.endsWith(".data.txt")
                && !fileName.endsWith("backup_info.xml")) {
            return true;
        }
        return false;
    }

    protected void canAllowRestore(String backupType, String backup_file) throws Exception {
        // Instance-level backups are refused here: the root directory is cleared and exitRestore
        // is called.
        if ("instanceLevelBackup".equalsIgnoreCase(backupType)) {
            restoreUtil.writeToLog("Can't restore instance level backup on full restore : " + backup_file);
            System.out.println("*********************************************************************************");
            System.out.println("Can't restore instance level backup on full restore : " + backup_file);
            System.out.println("*********************************************************************************");
            restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
            restoreUtil.exitRestore();
        }
    }

    /**
     * Replaces each binary marker group with a conversion to a binary type for postgres or mssql;
     * like the SCHAR rewrite it is reached only through the postgres and mssql paths, and a value
     * ends at the first end marker.
     */
    private String replace_binary_values(String dbserver, String line) {
        if (line.contains(binary_start_placeholder)) {
            while (line.contains(binary_start_placeholder)) {

                int index1 = line.indexOf(binary_start_placeholder);
                int index2 = line.indexOf(binary_end_placeholder);
                int val_index = index1 + binary_start_placeholder.length();
                String value1 = line.substring(val_index, index2);
                index2 += binary_end_placeholder.length();
                String substr = line.substring(index1, index2);

                if (dbserver.equals("postgres")) {
                    line = line.replace(substr, "CONVERT_TO('" + value1 + "', 'UTF8')::BYTEA");// No I18N
                } else if (dbserver.equals("mssql")) {
                    line = line.replace(substr, "CONVERT(VARBINARY(MAX),'" + value1 + "')");// No I18N
                    // Runs on the whole line after each replacement, so escaped breaks anywhere in
                    // it become newlines.
                    line = line.replaceAll("__#CRLF10#__", "\n"); // restore escaped line breaks
                }
            }
        }
        return line;
    }
}
