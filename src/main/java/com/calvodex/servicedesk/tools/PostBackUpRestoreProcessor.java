/*
 * Runs the file part of a backup or restore and reports success as a boolean. checkBackup gives
 * BackupUtil the folder and file name, where a scheduled backup may substitute an .ezip found in
 * the folder. checkRestore first updates the setup type, report functions and FOS through Restore,
 * then has RestoreUtil restore the files. Both methods end by deleting a leftover ext.sh from
 * serverPath, whatever the result.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupRestoreSanityChecker;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.framework.utils.DefaultFileHandler;
import com.zoho.framework.utils.FileHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostBackUpRestoreProcessor implements BackupRestoreSanityChecker {
	private String serverPath = SDDataManager.getInstance().getRootDir();
	private static final Logger LOGGER = Logger.getLogger(PostBackUpRestoreProcessor.class.getName());
	private final int bufferSize = 4096;
	private ArrayList<String> zipList = new ArrayList<String>();
	private String backupFolder;
	private String backupFileName;
	public static boolean fileRestoreStatus = true;

	/**
	 * If SDDataManager reports no root directory, it is switched to standalone mode and asked
	 * again before serverPath is used.
	 */
	public PostBackUpRestoreProcessor() {
		if (serverPath == null) {
			SDDataManager.setStandAlone(true);
			serverPath = SDDataManager.getInstance().getRootDir();
		}
	}

	public boolean checkBackup(BackupResult backupResult) {
		boolean backupstatus = false;
		backupFolder = backupResult.getBackupFolder();
		backupFileName = backupResult.getBackupFile();

		// Scheduled backups replace the reported file name with the first .ezip entry in the
		// folder; the extension check ignores case. If there are several, File.list order decides
		// which one is used. If there are none, or the folder can't be listed, the reported name
		// stays.
		if (BackUp.isScheduledBackup) {
			File folder = new File(backupFolder);
			FilenameFilter ezipFilefilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					String lowercaseName = name.toLowerCase();
					if (lowercaseName.endsWith(".ezip")) {
						return true;
					} else {
						return false;
					}
				}
			};
			String[] fileList = folder.list(ezipFilefilter);

			if (fileList != null && fileList.length > 0) {
				backupFileName = fileList[0];
			}
		}
		try {
			backupstatus = BackupUtil.getInstance().doFileBackup(backupFolder, backupFileName);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while performing file backup in PostBackUpRestoreProcessor");
			ex.printStackTrace();
			backupstatus = false;
		}

		cleanUpTempFiles();
		return backupstatus;
	}

	public boolean checkRestore(RestoreResult restoreResult) {
		boolean restoreStatus = false;
		String dbserver = null;
		new Restore().updateSetupType(Restore.isProduction);
		// Failures in updating report functions or disabling FOS are only printed; the restore
		// goes on and they do not affect the returned status.
		try {
			dbserver = ConnectionUtil.getActiveDBServer();
			Restore.getInstance().updateReportFunctionsStatus(dbserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Restore.getInstance().disableFOS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String backupZipFileName = restoreResult.getBackupFile();
		// When Restore holds more than one backup file, the second entry is restored instead of
		// the file named in restoreResult.
		if (Restore.backupFiles.length > 1) {
			backupZipFileName = Restore.backupFiles[1];
		}

		try {
			Restore.getInstance().encryptBackupPassword();
			restoreStatus = RestoreUtil.getInstance().doRestore(backupZipFileName);
			// For non-production setups, trust store files of the modules in Restore's excluded
			// set are removed after the files are restored; an exception here also makes the
			// result false.
			if (!Restore.isProduction) {
				LOGGER.log(Level.INFO, "Going to delete CustomTrustStore data with respect mail tables");
				RestoreUtil.getInstance().removeCustomTrustStoreFilesForTestSetup(Restore.TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while performing file restore in PostBackUpRestoreProcessor");
			ex.printStackTrace();
			restoreStatus = false;
		}

		cleanUpTempFiles();
		return restoreStatus;
	}

	public void cleanUpTempFiles() {
		FileHandler fileHandler = new DefaultFileHandler();
		// The name is appended directly to serverPath, with no separator added between them.
		File extFileSh = new File(serverPath + "ext.sh");
		if (extFileSh.exists()) {
			fileHandler.delete(new File[] { extFileSh });
		}
	}
}
