/*
 * Produces the file part of a backup by gathering the paths listed in backup_files.conf into a
 * staging folder named FileBackup under the backup folder. That folder is packed into an encrypted
 * 7z archive beside the database archive, and FileList.txt, backup_info.xml and, when present,
 * skippedFiles.txt are then appended to the archives. doFileBackup drives the run:
 * handleFileBackup writes a decrypted server.xml copy, packs ".zip" entries as separate zips and
 * unpacks an intermediate zip of the other paths into the staging folder, which is compressed and
 * then deleted. The fields backupFolder, zipList and skippedFilesList carry state between these
 * steps, so backupFolder must be set before the helpers that read it. getInstance shares one
 * instance, and the static errorMsg holds the stack trace of the last failure.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.client.util.web.ExceptionUtils;
import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.archive.ZipUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.utils.archive.BaseDirInclusion;
import com.zoho.mickey.utils.archive.SevenZip;
import com.zoho.mickey.utils.archive.SevenZipArchiver;
import com.zoho.mickey.utils.archive.SevenZipCompress;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BackupUtil {

    private static final Logger LOGGER = Logger.getLogger(BackupUtil.class.getName());

    /**
     * Installation root. Null means the data manager was not set up yet, and the constructor
     * handles that case.
     */
    private String serverPath = SDDataManager.getInstance().getRootDir();
    /**
     * Read buffer for zipDirectory, 4096 bytes.
     */
    private final int bufferSize = 1024 * 4;

    /**
     * Conf keys such as "name.zip" whose folders were packed as separate zips during
     * handleFileBackup. The finally block of doFileBackup deletes serverPath/<key> for each entry,
     * and the list is not cleared between runs on the same instance.
     */
    private ArrayList<String> zipList = new ArrayList<>();

    /**
     * Target directory of the current run, set at the start of doFileBackup. handleFileBackup,
     * getAvailableBackupList and createFileList all build their paths from it.
     */
    private String backupFolder;
    /**
     * Refreshed from ConnectionUtil at the end of every doFileBackup run, whether it succeeded or
     * not.
     */
    private String dbserver = null;
    /**
     * Result of the last successful run, reset to null at the start of each run, so a failed run
     * leaves it null. With two archives it holds "<folder>/<dbArchive>,<fileArchive>", and only
     * the first name carries the folder prefix.
     */
    public String backupFiles = null;
    /**
     * Static, so it is shared across instances. It is cleared at the start of doFileBackup and set
     * to a stack trace on failure.
     */
    public static String errorMsg = null;

    private static BackupUtil backupUtil = null;

    /**
     * Files that zipDirectory could not open. handleFileBackup writes them to skippedFiles.txt,
     * and doFileBackup replaces the list with a new one on each run.
     */
    public LinkedList skippedFilesList = new LinkedList();
    /**
     * License flags set by the constructor. isMSPorSCP gates the integration backup and the
     * handling of the plugin_decrypt copy.
     */
    public boolean isMSPorSCP = false;
    public boolean isSCP = false;
    public boolean isMSP = false;

    /**
     * Creates the instance on the first call. Later calls return the same object, so every caller
     * shares its per-run fields.
     */
    public static BackupUtil getInstance() {
        if (backupUtil == null) {
            backupUtil = new BackupUtil();
        }
        return backupUtil;
    }

    /**
     * If the root directory is still null, the data manager is switched to standalone mode and
     * asked again. For a scheduled backup the license flags come from ServiceDeskUtil, and
     * otherwise from the Wield license check. isMSPorSCP is derived only after both branches.
     */
    public BackupUtil() {

        if (serverPath == null) {
            
            SDDataManager.setStandAlone(true);
            serverPath = SDDataManager.getInstance().getRootDir();
        }
        
        if(BackUp.isScheduledBackup) {
            isMSP = ServiceDeskUtil.isMSPLicense();
            isSCP = ServiceDeskUtil.isSCPLicense();
        } else {
            initWield();
        }

        isMSPorSCP = isMSP || isSCP;

        LOGGER.info("isMSP = "+isMSP+", isSCP = "+isSCP+", isMSPorSCP = "+isMSPorSCP);

    }

    /**
     * Sets up the Wield singleton with an en_US locale, the "license" bundle and serverPath/conf
     * as search path, then validates it. isMSP and isSCP are set by comparing its product name
     * with two fixed strings. Any exception is logged at INFO, and both flags keep their earlier
     * values, which are false on a fresh instance.
     */
    public void initWield() {

        try {
            Wield wield = Wield.getInstance();
            wield.setLocale("en", "US");
            wield.setBundleName("license");
            wield.setSearchPath(serverPath + File.separator + "conf");
            wield.validateInvoke("License Agreement", serverPath, false, "lib", true);
            isMSP = "AdventNet CalvoDex ServiceDesk Plus - MSP".equals(wield.getProductName());
            isSCP = "AdventNet CalvoDex SupportCenter Plus".equals(wield.getProductName());
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while initializing wield : {0}", e);
        }
    }

    /**
     * Full backup, so the info files are appended to both the file archive and the named archive.
     */
    public boolean doFileBackup(String backupDir, String backupFileName) throws BackupRestoreException {
        return doFileBackup(backupDir, backupFileName, false);
    }

    /**
     * Returns true on success. On I/O, interrupt, backup or any other exception it returns false
     * and leaves the stack trace in errorMsg. A failure to delete plugin_decrypt in the finally
     * block throws instead, and that exception replaces any return value.
     */
    public boolean doFileBackup(String backupDir, String backupFileName, boolean isattachmnetAlone) throws BackupRestoreException {
        try {
            LOGGER.log(Level.INFO, " Backup direcotry ## {0}  BackupFile name ## {1} ", new String[]{backupDir, backupFileName});
            backupFolder = backupDir;
            backupFiles = null;
            errorMsg = null;

            skippedFilesList = new LinkedList();
            // The archive name is derived from the caller's name. For example, "bk_part_1.ezip"
            // gives "bk_part_2.ezip", while "db.ezip", which lacks the suffix, gives
            // "db.ezip_part_2.ezip".
            String fileBackupName = backupFileName.replace("_part_1.ezip", "") + "_part_2.ezip";

            // This is the first .ezip already in the folder, or null. Null means no other archive
            // exists yet, so the file archive takes the part_1 name instead.
            String backupfileList = getAvailableBackupList();
            String backupFilePassword = BackUp.getInstance().getPassword();

            if (backupfileList == null) {
                fileBackupName = backupFileName.replace("_part_1.ezip", "") + "_part_1.ezip";
            }

            // During a database migration the caller's name is used unchanged.
            if(BackUp.isdbMigration) {
            	 fileBackupName = backupFileName;
            }
            
            String absolutePath = backupFolder + File.separator + fileBackupName;


            Set<String> fileToBeBackup = handleFileBackup();
            // For a migration, the build number is written into dbMigrationFileBackup.txt inside
            // the staging folder so that it ends up in the archive.
            if(BackUp.isdbMigration) {
            	
            	String buildNumber = SDDataManager.getInstance().getBuildNumber();
            	File isDbMigration = new File (backupFolder + File.separator + "FileBackup" + File.separator + "dbMigrationFileBackup.txt");
            	isDbMigration.createNewFile();
            	FileWriter myWriter = new FileWriter(isDbMigration);
                myWriter.write(buildNumber);
                myWriter.close();
                // Rename the decrypted server.xml_decrypt copy in the backup back to server.xml
                
                File serverFilename = new File(backupFolder + File.separator + "FileBackup" + File.separator + "conf" + File.separator + "server.xml_decrypt");
                File rename = new File(backupFolder + File.separator + "FileBackup" + File.separator + "conf" + File.separator + "server.xml");

                serverFilename.renameTo(rename);
                // The decrypted plugin copy inside the staging folder is renamed to plugin, in the
                // same way as server.xml above.
                if(isMSPorSCP) {
	                File plugindir = new File (backupFolder + File.separator + "FileBackup" + File.separator + "plugin_decrypt");
	                File pluginRename = new File (backupFolder + File.separator + "FileBackup" + File.separator + "plugin");
	                plugindir.renameTo(pluginRename);
                }
            }
            // Each separately packed folder key is added as serverPath/<key>.
            for (String file : zipList) {
                fileToBeBackup.add(serverPath + File.separator + file);
            }


            LOGGER.log(Level.INFO, "Going to Zip ::: {0}", backupFolder+File.separator+ fileBackupName);
            if (BackupDB.SHOW_STATUS) {
                ConsoleOut.println("\nGoing to Zip ::: " + backupFolder+File.separator+ fileBackupName);
            }

            // The archiver tool lives under <root>/tools/archiver. The archive takes the staging
            // folder as its base directory with ONLY_FILES inclusion, LZMA2 at Fast level, an
            // encrypted header and the backup password from BackUp.
            SevenZipArchiver archiver = SevenZip.archiverBaseDir(new File(getArchivePath()).toPath());
            SevenZipCompress compressSevenZip = SevenZip.compressBuilder()
                    .archiveFile(new File(backupFolder + File.separator + fileBackupName).toPath())
                    .baseDirectory(new File(backupFolder + File.separator + "FileBackup").toPath())
                    .baseDirInclusion(BaseDirInclusion.ONLY_FILES)
                    .method(SevenZipCompress.Method.LZMA2)
                    .level(SevenZipCompress.Level.Fast)
                    .encryptHeader(true)
                    .password(backupFilePassword)
                    .build();

            archiver.compress(compressSevenZip);

            LOGGER.log(Level.INFO, "Zip Completed ::: {0}", backupFolder+File.separator+ fileBackupName);
            if (BackupDB.SHOW_STATUS) {
                ConsoleOut.println("Zip Completed ::: " + backupFolder+File.separator+ fileBackupName);
            }

            // skippedFiles.txt exists only when handleFileBackup wrote it during this run.
            ArrayList infoFilesList = new ArrayList();
            infoFilesList.add(backupFolder + File.separator+"FileList.txt");
            infoFilesList.add(backupFolder + File.separator+"backup_info.xml");
            if(new File(backupFolder + File.separator+"skippedFiles.txt").exists()){
                infoFilesList.add(backupFolder + File.separator+"skippedFiles.txt");
            }

            String folderLocation = backupFolder + File.separator + "FileBackup";

            LOGGER.log(Level.INFO, "Going to Delete ::: {0}", folderLocation);
            // The staging folder is removed right after compression. backup_files.conf in conf is
            // deleted too, since confRegulator and addPropertyToConfFile edited it during this
            // run.
            FileUtils.deleteDir(new File(folderLocation));

            new File(serverPath + File.separator + "conf" + File.separator + "backup_files.conf").delete();


            // In a full backup, FileList.txt names both archives (a null first name is skipped),
            // and the info files go into both archives with AES256. A non-zero exit code from
            // either append fails the run, and the message carries both codes.
            if (!isattachmnetAlone) {
                createFileList(new String[]{backupfileList, fileBackupName});

                int exitValue1 = SevenZipUtils.appendInZip(absolutePath, "7z", infoFilesList, backupFilePassword, "AES256");
                int exitValue2 = SevenZipUtils.appendInZip(backupFolder + File.separator + backupFileName, "7z", infoFilesList, backupFilePassword, "AES256");

                if (exitValue1 != 0 || exitValue2 != 0) {
                    LOGGER.log(Level.INFO, "Unable to Add Files : " + infoFilesList);

                    String errorMessage = "Unable to Add Files in Backup ";
                    errorMessage = errorMessage + "Error code: " + exitValue2 + " for " +backupFolder + File.separator + backupFileName + ", ";
                    errorMessage = errorMessage + "Error code: " +exitValue1 + " for " + absolutePath;
                    throw new BackupRestoreException(errorMessage);
                }
                backupFiles = backupFolder + File.separator + backupfileList + "," + fileBackupName;

            } else {
                // For attachments alone, only the file archive is listed and extended.
                createFileList(new String[]{fileBackupName});

                int exitValue1 = SevenZipUtils.appendInZip(absolutePath, "7z", infoFilesList, backupFilePassword, "AES256");

                if (exitValue1 != 0) {
                    LOGGER.log(Level.INFO, "Unable to Add Files : " + infoFilesList);

                    String errorMessage = "Unable to Add Files in Backup ";
                    errorMessage = errorMessage + "Error code: " + exitValue1 + " for " + absolutePath;
                    throw new BackupRestoreException(errorMessage);

                }
                backupFiles = absolutePath;
            }

                // The info files are removed once they are inside the archives, so the next run
                // starts without them.
                new File(backupFolder + File.separator + "backup_info.xml").delete();
                new File(backupFolder + File.separator + "FileList.txt").delete();
                new File(backupFolder + File.separator + "skippedFiles.txt").delete();
        } catch (IOException | InterruptedException | BackupRestoreException e) {
            try {
                errorMsg = ExceptionUtils.getStackTrace(e);
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, e);
            } catch (BackupRestoreException ex) {
                LOGGER.log(Level.INFO, "Exception while creating BackupRestoreException");
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                return false;
            }
        } catch (Exception e) {
            errorMsg = ExceptionUtils.getStackTrace(e);
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        } finally {

            // This runs on every path. It removes the temporary copies made outside the backup
            // folder: the zipList files, the decrypted server.xml and, for MSP or SCP,
            // plugin_decrypt.
            for (String file : zipList) {
                new File(serverPath + File.separator + file).delete();
            }

            new File(serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt").delete();
            try {
                if (isMSPorSCP) {

                    org.apache.commons.io.FileUtils.deleteDirectory(new File(serverPath + File.separator + "plugin_decrypt"));
                }
            } catch (IOException ex) {
                errorMsg = ExceptionUtils.getStackTrace(ex);
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING, ex);
            }
            try {
                dbserver = ConnectionUtil.getActiveDBServer();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            // The database is stopped afterwards only for manual, non-migration runs.
            if (!BackUp.isScheduledBackup && !BackUp.isdbMigration) {
                    BackUp.getInstance().stopDB();
            }
        }
        return true;
    }

    /**
     * Reads serverPath from the shared instance, creating it if needed. getCanonicalPath can throw
     * IOException.
     */
    public static String getArchivePath() throws Exception {

        String rootDir = BackupUtil.getInstance().serverPath;        
        return new File(rootDir + File.separator + "tools" + File.separator + "archiver" ).getCanonicalPath();
    }

    /**
     * Builds the staging folder and returns the full paths of its top-level entries. Conf keys
     * ending in ".zip" are packed individually into the folder. The remaining existing paths, plus
     * the keystore file, are zipped to FileBackup.ezip with ZipUtils and then unpacked into the
     * folder. Missing or empty entries are dropped from backup_files.conf.
     */
    private Set<String> handleFileBackup() throws Exception {

        // This must run before the loop below, which puts the server.xml_decrypt copy in place of
        // server.xml.
        decryptServerKeyStorePass();
        if (isMSPorSCP) {
            MSPFactory.getMSPDeskUtil().backUpIntegrations(BackUp.isdbMigration);
        }
        
        // The intermediate zip sits next to the staging folder and is deleted once it has been
        // unpacked.
        String filenamepath = backupFolder + File.separator + "FileBackup" + ".ezip";
        String folderLocation = backupFolder + File.separator + "FileBackup" ;
        BackUp.getInstance().checkAndCreateBackupDir(folderLocation);
        File tempFile = new File(folderLocation);
        
        // If loading fails, props stays null and the loop is skipped. Only the keystore file can
        // then still be added.
        Properties props = null;
        try {
            props = BackUp.getInstance().loadBackupConfFile();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting conf file properties");
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        Set<String> fileToBeBackup = new HashSet<>();
        Properties modifiedProps = new Properties();

        if (props != null) {
            // Each key is a path relative to serverPath. If getCanonicalPath fails, canonicalPath
            // stays null and the contains call below throws, which ends the run through
            // doFileBackup's general catch.
            for (Map.Entry entry : props.entrySet()) {
                String canonicalPath = null;
                try {
                    canonicalPath = new File(serverPath + File.separator + (String) entry.getKey()).getCanonicalPath();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Exception while getting canonical path");
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
                // The folder name is the key minus its last four characters, so "logs.zip" gives
                // "logs" under the root directory. fileAttachments (in any case) and mediaFiles
                // (in exact case) are resolved under getFileAttachmentPath instead.
                if (canonicalPath.contains(".zip")) { // .zip

                    String filetoBeZipped = ((String) entry.getKey()).substring(0, ((String) entry.getKey()).length() - 4);
                    LOGGER.log(Level.INFO, "FiletoBeZipped =::::{0}", filetoBeZipped);
                    if (BackupDB.SHOW_STATUS) {
                        ConsoleOut.println("\nFolder To Be Zipped ::: " + filetoBeZipped);
                    }

                    File zipper = new File(SDDataManager.getInstance().getRootDir() + File.separator + filetoBeZipped);
                    if("fileAttachments".equalsIgnoreCase(filetoBeZipped) || "mediaFiles".equals(filetoBeZipped)){

                        zipper = new File(getFileAttachmentPath()+filetoBeZipped);
                    }
                    // Only existing, non-empty folders are packed. fileAttachments goes through
                    // zipDirectoryWithOutPassword, which uses plain java.util.zip without a
                    // password. Other folders go through SevenZipUtils, and a non-zero exit aborts
                    // the run.
                    if (zipper.exists() && zipper.list().length != 0) {
                        zipList.add((String) entry.getKey());
                        if("fileAttachments".equalsIgnoreCase(filetoBeZipped)){
                            zipDirectoryWithOutPassword((String) entry.getKey(),folderLocation);
                        }
                        else{
                        int exitValue = SevenZipUtils.zip(new File(folderLocation), (String) entry.getKey(), zipper, true, false, null, null);                        
                        if (exitValue != 0) {
                            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
                        }
                      }
                    }
                    // Missing or empty folders are removed from backup_files.conf.
                    if (!zipper.exists() || zipper.list().length == 0) {
                        confRegulator((String) entry.getKey());
                    }
                } else {
                    // The checks below are substring matches on the canonical path. Any path
                    // containing "server.xml" or "plugin" is swapped for its decrypted copy.
                    if (new File(canonicalPath).exists()) { // plain files and folders
                        if (canonicalPath.contains("server.xml")) {
                            canonicalPath = serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt";
                        }
                        if (canonicalPath.contains("plugin")) {
                            canonicalPath = new File(serverPath +  File.separator + "plugin_decrypt").getCanonicalPath();
                        }
                        boolean toBeIncluded = true;
                        // During a migration, attachment folders are included only when
                        // checkFileAttachmentPath finds them under the root directory.
                        if(BackUp.isdbMigration) {

                            String fileAttachment = (String) entry.getKey();
 
                            if ("fileAttachments".equalsIgnoreCase(fileAttachment) || "mediaFiles".equalsIgnoreCase(fileAttachment)) {
                                toBeIncluded = checkFileAttachmentPath();
                                if(!toBeIncluded) {

                                    ConsoleOut.println(fileAttachment+" are not saved in servicedesk directory.Hence not including it in filebackup.");
                                }
                            }
                        }
                        if (toBeIncluded) {
                        fileToBeBackup.add(canonicalPath);
                        }
                    } else {
                        // Paths that do not exist are dropped from backup_files.conf.
                        confRegulator((String) entry.getKey());
                    }
                }
                // Every entry is recorded here, including the skipped ones, under the possibly
                // substituted canonical path.
                modifiedProps.setProperty(canonicalPath, entry.getValue().toString());
            }

        }
        
        // zipDirectory fills this list during the loop above. Canonical paths are written one per
        // line in UTF-8.
        if (skippedFilesList.size() != 0) {
            File skippedFiles = new File(backupFolder + File.separator + "skippedFiles.txt");
            BufferedWriter skipfile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(skippedFiles), "UTF8"));
            int noOfFilesSkipped = skippedFilesList.size();

            for (int i = 0; i < noOfFilesSkipped; i++) {
                skipfile.write(new File(skippedFilesList.get(i).toString()).getCanonicalPath() + "\n");
            }
            skipfile.close();
        }
        
        // The keystore named by server.xml is added even when the conf does not list it. It is
        // recorded as conf/<name>=ON_EXCEPTION_FAIL in backup_files.conf.
        String keyFileName = getKeystoreFileName();
        
        if(keyFileName != null) {

            File f = new File(serverPath + File.separator + "conf" + File.separator + keyFileName);
            String filenameProp = "conf/" + keyFileName;
            if (f.exists()) {
                fileToBeBackup.add(serverPath + File.separator + "conf" + File.separator + keyFileName);    
                String confFilePath = SDDataManager.getInstance().getRootDir() + File.separator +  "conf" + File.separator +"backup_files.conf";
                addPropertyToConfFile(filenameProp, "ON_EXCEPTION_FAIL", confFilePath);                                
            }
        }
        
        // here filenamepath means which place we want to create zip file and 
        // if we want to add some files we should pass these in FileToBeBackup and 
        // empty directories in modifiedProps
        
        ZipUtils.zip(filenamepath, new ArrayList<>(fileToBeBackup), true, modifiedProps);
        // The zip is unpacked into the staging folder with the default backup password, and a
        // non-zero exit aborts the run. The result of the delete is only logged.
        String defaultBackupPassword = BackUp.getInstance().getDefaultBackupPassword();
        int exitValue = SevenZipUtils.unZip(new File(filenamepath), tempFile, null, null, defaultBackupPassword);

        if (exitValue != 0) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
        }

        LOGGER.log(Level.INFO, "Going to Delete ::: {0} && status = {1}", new Object[]{filenamepath, (new File(filenamepath)).delete()});

        // The set is rebuilt from the staging folder's top-level names, each as a full path.
        fileToBeBackup.clear();
        String innerFiles[] = tempFile.list();

        for (String pathname : innerFiles) {
            String path = folderLocation + File.separator + pathname;
            fileToBeBackup.add(path);
        }
        
        return fileToBeBackup;
    }
    /**
     * Loads the properties file, sets one key and stores the file back. Any error while loading or
     * storing is logged and swallowed, while errors on close propagate. store rewrites the whole
     * file, so the original comments and line order are lost and a date comment line is added.
     */
    private void addPropertyToConfFile(String key, String value, String confFilePath) throws Exception {
  
        FileInputStream fis = null;
        FileOutputStream fos = null;
  
        try {
  
            Properties properties = new Properties();
            fis = new FileInputStream(confFilePath);
            properties.load(fis);
            properties.setProperty(key, value);
            
            fos = new FileOutputStream(confFilePath);
            properties.store(fos, null);
        }
        catch (Exception e) {   
            LOGGER.log(Level.INFO, "Exception while adding propetry to backup_files.conf");
        } 
        finally {          
  
  
            if(fis != null) {
  
                fis.close();
            }
  
            if(fos != null) {
  
                fos.close();
            }
        }
    }

    /**
     * Reads server.xml and, on every Connector whose SSLEnabled is "true" in any case, replaces
     * keystorePass with its decrypted value. For a migration the value is re-encrypted under a
     * fixed key name instead. The whole document is written, indented, to server.xml_decrypt, and
     * the original is left untouched. Errors are logged, and the output file created beforehand
     * may then stay empty.
     */
    private void decryptServerKeyStorePass() {

        LOGGER.log(Level.INFO, "This method decrypts keystore pass in server.xml file");

        try {
        String fileName = serverPath + File.separator + "conf" + File.separator + "server.xml";
        File outputFile = new File(serverPath + File.separator + "conf" + File.separator + "server.xml" + "_decrypt");
        outputFile.createNewFile();

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        docFactory.setIgnoringElementContentWhitespace(true);
        // Entities with a public id resolve to an empty XML document instead of being fetched
        docBuilder.setEntityResolver(new EntityResolver() {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                try {
                    // Without a public id the default resolution is used
                    if(publicId == null){
                        return null;
                    }
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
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
        NodeList nodeList = rootElement.getElementsByTagName("Connector");
        // Holds each matching connector's value in turn.
        String keystorepass = "";
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i) != null) {
                Element elem = (Element) nodeList.item(i);
                if (elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")) {
                    if(BackUp.isdbMigration){
                      keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim());
                      keystorepass = CryptoUtil.encrypt(keystorepass,"MLITE_ENCRYPT_DECRYPT");
                      elem.setAttribute("keystorePass", keystorepass);
                    }
                    else {
                        keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim());
                        elem.setAttribute("keystorePass", keystorepass);
                    }
                }
            }

        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StreamResult result = new StreamResult(outputFile);
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
            
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception while decrypting keystorepass in server.xml " + e);
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Reads Attachment_Path from the global config. A null result, including after a lookup
     * failure, or the literal "FileAttachments" falls back to the root directory. A trailing
     * separator is added if missing, so callers can append a folder name directly, for example
     * "/data/att" becomes "/data/att/" + "fileAttachments".
     */
    public static String getFileAttachmentPath() {
        String rootdir = SDDataManager.getInstance().getRootDir();
        String path = null;
        try {
            path = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path","FileAttachment");              
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to fetch parameter from GlobalConfig for FileAttachments_path");
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        
        LOGGER.log(Level.INFO, "FileAttachments path from DB is :::{0}", path);
        
        
        if (path == null || "FileAttachments".equals(path)) {
            path = rootdir;
        }
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }

    
    
    /**
     * Writes <path>/<tempZipFileName> with java.util.zip from the folder named by the key minus
     * ".zip". The match below is case-sensitive, so "FileAttachments.zip" reads from the root
     * directory. Entry names start with the folder name, for example "fileAttachments/a.txt". I/O
     * errors are only logged, so the caller carries on.
     */
    private void zipDirectoryWithOutPassword(String tempZipFileName, String path){
  
    String inputPath = SDDataManager.getInstance().getRootDir() ;
    
    if("fileAttachments.zip".equals(tempZipFileName) || "mediaFiles.zip".equals(tempZipFileName)){
        inputPath = getFileAttachmentPath();
    }
    LOGGER.log(Level.INFO, "File Name to write to zip is :::{0}", tempZipFileName);
    
    String source = inputPath + tempZipFileName.substring(0, tempZipFileName.length() - 4);

    File sourcefile = new File(source);
    FileOutputStream fos = null;
    ZipOutputStream zipOS = null;

    try {
        fos = new FileOutputStream(new File(path + File.separator + tempZipFileName));
        zipOS = new ZipOutputStream(fos);
        zipDirectory(sourcefile, sourcefile.getName(), zipOS);
        
    } catch (IOException e) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
    } finally {
        try {
            if (zipOS != null) {
                zipOS.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
    
    /**
     * Recurses into subfolders and always uses "/" in entry names. Empty directories produce no
     * entries. putNextEntry comes before the file is opened, so an unreadable file still leaves an
     * empty entry. Only an exact FileNotFoundException adds the file to skippedFilesList; other
     * errors are logged.
     */
    private void zipDirectory(File folder, String parentFolder, ZipOutputStream zos) 
    {
        for (File file : folder.listFiles()) {
        if (file.isDirectory()) {
            zipDirectory(file, parentFolder + "/" + file.getName(), zos);
        } else {
            BufferedInputStream bis = null;
            try {
                zos.putNextEntry(new ZipEntry(parentFolder + "/" + file.getName()));
                bis = new BufferedInputStream(new FileInputStream(file));
                long bytesRead = 0;
                byte[] bytesIn = new byte[bufferSize];
                int read = 0;
                while ((read = bis.read(bytesIn)) != -1) {
                    zos.write(bytesIn, 0, read);
                    bytesRead += read;
                }
            } // End of inner try
            catch (IOException e) {
                if( e.getClass().equals(FileNotFoundException.class)) {
                    skippedFilesList.add(file);
                }
                else {
                    LOGGER.log(Level.SEVERE, e.getMessage(),e);
                }
            } finally {
                try {
                    if (zos != null) {
                        zos.closeEntry();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
    }
    }
    
    /**
     * Rewrites backup_files.conf without every line that contains path as a substring, so "logs"
     * also drops lines such as "logs.zip". If the file cannot be opened, the scanner stays null
     * and the loop below throws.
     */
    private void confRegulator(String path) {

        String fileName = "backup_files.conf";
        File identifierFile = new File(serverPath + File.separator + "conf" + File.separator + fileName);

        Scanner s = null;
        try {
            s = new Scanner(identifierFile);
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        ArrayList<String> list = new ArrayList<>();
        while (s.hasNextLine()) {
            String item = s.nextLine();
            if (!item.contains(path)) {
                list.add(item);
            }
        }
        FileWriter writer = null;

        try {
            writer = new FileWriter(identifierFile);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        for (String str : list) {
            try {
                writer.write(str + System.lineSeparator());
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        try {
            writer.close();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        s.close();
    }

    /**
     * Returns the first name ending in ".ezip", in any case. File.list has no defined order, so
     * with several matches the choice depends on the file system. Returns null when there is no
     * match or the folder cannot be listed.
     */
    public String getAvailableBackupList() {


        File folder = new File(backupFolder);
        FilenameFilter ezipFilefilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String lowercaseName = name.toLowerCase();
                if (lowercaseName.endsWith(".ezip")) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        String fileList[] = folder.list(ezipFilefilter);
        if (fileList != null && fileList.length > 0) {
            return fileList[0];
        }
        return null;
    }

    /**
     * Overwrites FileList.txt in backupFolder with one name per line, using the platform charset.
     * Errors are logged, not thrown.
     */
    public void createFileList(String[] fileList) {
        FileOutputStream fileListTxt = null;
        try {
            fileListTxt = new FileOutputStream(new File(backupFolder + File.separator + "FileList.txt"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fileListTxt));

            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i] == null) continue; // a migration's folder holds no database archive
                bw.write(fileList[i]);
                bw.newLine();
            }
            bw.close();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while creating FileList.txt file");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (fileListTxt != null) {
                try {
                    fileListTxt.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Only the first Connector is read. The last path segment is kept, split on "/" if one is
     * present and on "\" otherwise, so "conf/server.keystore" gives "server.keystore". Returns
     * null when the attribute is absent or parsing fails.
     */
    private String getKeystoreFileName() throws Exception    
    {
        String value = null;
        try {
            File serverFile   = new File(SDDataManager.getInstance().getRootDir() + "conf"+ File.separator +"server.xml");
            Document doc      = SecurityUtil.getDocumentBuilder().parse(serverFile);
            NodeList nList    = doc.getElementsByTagName("Connector");

            if (nList.getLength() > 0) {
                Node node = nList.item(0);
                Element eElement = (Element) node;

                if (eElement.hasAttribute("keystoreFile")) {
                    value = eElement.getAttribute("keystoreFile");
                    
                    if(value.contains("/")){
                        value = value.substring(value.lastIndexOf("/") + 1);
                    } else {
                        value = value.substring(value.lastIndexOf("\\") + 1);
                    }
                }
            }  
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception while fetching the file name of keystore "+e);
        }
        return value;
    }
    
    /**
     * Compares canonical paths. For any normal absolute path the first test is true, so the
     * substring check on the root path decides. For example, "/data/att" under root "/opt/sd"
     * gives false, and the default root fallback gives true. An I/O error also gives false.
     */
    public static boolean checkFileAttachmentPath() {
        
        String fileAttachmentPath = null;
        try {
            fileAttachmentPath = new File(getFileAttachmentPath()).getCanonicalPath();
            String rootDirPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();

            if((!"FileAttachments".equalsIgnoreCase(fileAttachmentPath) || "mediaFiles".equalsIgnoreCase(fileAttachmentPath)) && !fileAttachmentPath.contains(rootDirPath)) {
                return false;
            }
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }
    /**
     * Deletes backup_info.xml and FileList.txt under <db.home>/data. Failures are logged at INFO.
     */
    public void cleanupTempFiles() {

        try {
                String backupInfo = System.getProperty("db.home") + File.separator + "data" + File.separator + "backup_info.xml";
                String fileList = System.getProperty("db.home") + File.separator + "data" + File.separator + "FileList.txt";

                List<String> deleteFiles = new ArrayList<>();
                deleteFiles.add(backupInfo);
                deleteFiles.add(fileList);

                FileUtils.deleteFiles(deleteFiles);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, e.getMessage());
        }
    }
        
    /**
     * Null before any successful run and after a failed one.
     */
    public String getBackupFilePath() {
       return backupFiles;
    }
        
        
}
