/*
 * Builds a JSON health report of the running application, split into sections (general, license,
 * install, configure, system, database, application), and for the ALLINFO request also appends it
 * as HTML to a log file. getSystemProperties is the entry point: it turns a comma-separated
 * request into section flags, fills each section from config files, database queries, JMX beans,
 * OS commands and licensing calls, and adds "recommendation" objects where a setting falls short.
 * The helper methods append {name, value} entries to a shared JSONArray and return it. They depend
 * on instance fields that getSystemProperties sets first on the single shared instance: the
 * resource bundle, the home directory, the 32-bit flag and the scheduler rows. That makes the
 * order of calls part of the contract.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;
import com.jezhumble.javasysmon.JavaSysMon;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.sun.management.OperatingSystemMXBean;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemInfoUtil
{
	static Logger logger = Logger.getLogger(SystemInfoUtil.class.getName());
	/**
	 * The single instance that getInstance creates. It is public and not final, so any code can
	 * read it directly and also see null before the first getInstance call.
	 */
	public static SystemInfoUtil systemInfo = null;
	/**
	 * The canonical form of the server root directory, set again at the start of every
	 * getSystemProperties call. The attachment path fallback, the server.xml lookup and the
	 * install directory entry all read it.
	 */
	private String homedir = null;
	/**
	 * The localised bundle built from the current request. Every label lookup goes through it, so
	 * calling a helper before getSystemProperties has set it fails with a NullPointerException on
	 * its first getString.
	 */
	SDResourceBundle bnd = null;
	/**
	 * Set to true by isArchitectureUpdateNeeded when the product build is 32-bit, and never set
	 * back to false in this class. It therefore keeps that value on the shared instance across
	 * later calls, and it gates the Postgres buffer advice and the max-heap advice.
	 */
	boolean is32 = false;
	/**
	 * The Schedule, Task_Input and Periodic rows that getSchedulerDetails loads.
	 * getOperationalStatus reads them, so it only sees data after that query has run. Until then
	 * it is null and every status lookup returns null.
	 */
	DataObject schedulerDO = null;
	/**
	 * Worked out once when the instance is built, from the os.name system property. It is not
	 * re-read on later calls.
	 */
	boolean isWindows = isWindows();

	/**
	 * This is lazily created on first call. Fields such as bnd, homedir, is32 and schedulerDO live
	 * on this one shared instance, and each getSystemProperties call overwrites them, one call at
	 * a time.
	 */
	public static synchronized SystemInfoUtil getInstance()
	{
		if (systemInfo == null)
		{
			systemInfo = new SystemInfoUtil();
		}
		return systemInfo;
	}

	/**
	 * Synchronized on the shared instance, so report requests run one at a time and do not
	 * interleave their writes to bnd, homedir, is32 and schedulerDO. A null prop throws before any
	 * work is done. The general section runs before the database and system sections, so is32 is
	 * already updated from this call's architecture check by the time they read it. That only
	 * holds when the general section is requested; otherwise is32 keeps whatever value an earlier
	 * call left.
	 */
	public synchronized JSONObject getSystemProperties(String prop,HttpServletRequest request) throws Exception
	{
		File rootFile = new File(SDDataManager.getInstance().getRootDir());
		homedir = rootFile.getCanonicalPath();
		// Upper-casing before the split makes the keys case-insensitive, so "allinfo" matches
		// ALLINFO. Tokens are not trimmed, so "PRODUCTINFO, LICENSEINFO" yields " LICENSEINFO",
		// which matches nothing.
		prop = prop.toUpperCase();
		String[] properties = prop.split(",");
		logger.log(Level.INFO,"Properties are going to fetch for ::" + prop);
		bnd = new SDResourceBundle(request);
		JSONObject propertyObject = new JSONObject();
		// A demo build returns only the two demo keys. No section is filled and no HTML is
		// written.
		if (SDDataManager.getInstance().isDemoBuild())
		{
			propertyObject.put("demo_build", "true");
			propertyObject.put("demo_msg", bnd.getString("admin.healthmeter.demo.msg"));
			return propertyObject;
		}
		boolean isGeneralInfo = false;
		boolean isLicenseInfo = false;
		boolean isInstallationInfo = false;
		boolean isConfigurationInfo = false;
		boolean isSystemInfo = false;
		boolean isDatabaseInfo = false;
		boolean isApplcationHealthInfo = false;

		// ALLINFO turns on all seven sections. The single-section keys below can only add more, so
		// repeats and unknown tokens change nothing. For example, "productinfo,systeminfo" sets
		// just the general and system flags.
		if (Arrays.asList(properties).contains("ALLINFO"))
		{
			isGeneralInfo = true;
			isLicenseInfo = true;
			isInstallationInfo = true;
			isConfigurationInfo = true;
			isSystemInfo = true;
			isDatabaseInfo = true;
			isApplcationHealthInfo = true;
		}

		if (Arrays.asList(properties).contains("PRODUCTINFO"))
		{
			isGeneralInfo = true;
		}

		if (Arrays.asList(properties).contains("LICENSEINFO"))
		{
			isLicenseInfo = true;
		}

		if (Arrays.asList(properties).contains("INSTALLATIONINFO"))
		{
			isInstallationInfo = true;
		}

		if (Arrays.asList(properties).contains("CONFIGURATIONINFO"))
		{
			isConfigurationInfo = true;
		}

		if (Arrays.asList(properties).contains("SYSTEMINFO"))
		{
			isSystemInfo = true;
		}

		if (Arrays.asList(properties).contains("DATABASEINFO"))
		{
			isDatabaseInfo = true;
		}

		if (Arrays.asList(properties).contains("APPLICATIONHEALTHINFO"))
		{
			isApplcationHealthInfo = true;
		}

		// General Details
		if (isGeneralInfo)
		{
			try
			{
				logger.log(Level.FINE,"Getting General properties.....");
				JSONArray generalinfo = new JSONArray();

				JSONObject buildnumber = new JSONObject();
				JSONObject arch = new JSONObject();
				JSONObject archrecom = new JSONObject();

				JSONObject generaljson = new JSONObject();
				generaljson.put("label", bnd.getString("sdp.healthmeter.properties.general"));

				buildnumber.put("name", bnd.getString("sdp.inventory.wsDetailView.hw.osBuildNo"));
				buildnumber.put("value", SDDataManager.getInstance().getBuildNumber());

				String productarchitecture = SDDataManager.getInstance().getBuildArchitecture();
				// Besides returning advice text or null, this call is where is32 gets set, which
				// later sections depend on.
				String recommendation = isArchitectureUpdateNeeded(productarchitecture);
				arch.put("name", bnd.getString("sdp.healthmeter.properties.general.product.architecture"));
				arch.put("value", productarchitecture + " " + bnd.getString("sdp.healthmeter.properties.system.server.bit"));

				// There is advice only when the product build reports fewer bits than the machine.
				// Otherwise archrecom stays empty and is not attached.
				if (recommendation != null)
				{
					archrecom.put("level", "common-bulb-icon");
					archrecom.put("value", recommendation);
					
					
					// The conf_link assignments run in sequence and each later one overwrites the
					// earlier one. If both the MSP and the SCP license checks were true, the SCP
					// link would be the one kept.
					if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
					{
						archrecom.put("conf_label", bnd.getString("sdp.healthmeter.64bitconfig"));
						archrecom.put("conf_link", "https://www.vendor.example/products/product-a/faq-general-modules.html#moving7");
						if (ServiceDeskUtil.isMSPLicense())
						{
							archrecom.put("conf_link", "https://www.vendor.example/products/product-a-msp/faq-general-modules.html#moving5");
						}
						if (ServiceDeskUtil.isSCPLicense())
						{
							archrecom.put("conf_link", "https://www.vendor.example/products/product-b/faq-general.html#how-to-move-product-b");
						}
					}
					arch.put("recommendation", archrecom);

				}

				generalinfo.put(buildnumber);
				generalinfo.put(arch);
				generaljson.put("properties", generalinfo);
				propertyObject.put("general", generaljson);				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				logger.log(Level.SEVERE,"Error in getting the General Properties:",ex);
			}
		}

		// License Details
		if (isLicenseInfo)
		{
			JSONArray licenseinfo = new JSONArray();
			JSONObject licensejson = new JSONObject();
			// Only user type "T" counts as trial here. getLicenseDetails then adds the trial
			// suffix and skips the licensee fields.
			String licensetype = Wield.getInstance().getUserType();
			boolean isTrial = false;
			if ("T".equals(licensetype))
			{
				isTrial = true;
			}
			licenseinfo = getLicenseDetails(licenseinfo,isTrial);
			
			// The section is added only when getLicenseDetails put at least one entry. An
			// exception that it caught before the edition entry leaves the array empty, so the
			// "license" key is omitted.
			if(licenseinfo.length() >= 1)
			{
				licensejson.put("label", bnd.getString("sdp.healthmeter.properties.license"));
				licensejson.put("properties", licenseinfo);
				propertyObject.put("license", licensejson);
			}
		}

		if (isInstallationInfo)
		{
			JSONArray installationinfo = new JSONArray();
			JSONObject installjson = new JSONObject();

			// getServerDetails catches its own errors and always appends its three entries, so the
			// "install" section is always present when requested.
			installationinfo = getServerDetails(installationinfo);

			installjson.put("label", bnd.getString("sdp.healthmeter.properties.install"));
			installjson.put("properties", installationinfo);
			propertyObject.put("install", installjson);

		}

		if (isConfigurationInfo)
		{
			JSONArray configurationinfo = new JSONArray();
			JSONObject configurejson = new JSONObject();

			JSONObject attachpath = new JSONObject();
			JSONObject fos = new JSONObject();
			try
			{
				// The stored value is read as a base directory and resolved to the actual
				// attachment folder below. A null value skips the resolution and leaves the entry
				// without a "value" key, because put with a null value in org.json removes the
				// key.
				String attachmentPath = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment");

				if (attachmentPath != null)
				{
					// The literal "FileAttachments" (any case) and paths ending in "\.." or "../"
					// all fall back to homedir plus fileAttachments.
					if (attachmentPath.equalsIgnoreCase("FileAttachments") || attachmentPath.endsWith("\\..") || attachmentPath.endsWith("../"))
					{
						attachmentPath = homedir + File.separator + "fileAttachments";
					}
					else
					{
						// fileAttachments will be appended to the path when full path is given.
						if (attachmentPath.endsWith(File.separator))
						{
							// The trailing separator is cut so it is not doubled: on Windows
							// "D:\data\" becomes "D:\data\fileAttachments", and "/srv/att" becomes
							// "/srv/att/fileAttachments" on other systems.
							attachmentPath = attachmentPath.substring(0, attachmentPath.length() - 1) + File.separator + "fileAttachments";
						}
						else
						{
							attachmentPath = attachmentPath + File.separator + "fileAttachments";
						}
					}
				}

				attachpath.put("name", bnd.getString("sdp.healthmeter.properties.configure.path"));
				attachpath.put("value", attachmentPath);
				configurationinfo.put(attachpath);

				// The failover entry appears only on service desk builds that are asset builds or
				// have the Fos module enabled.
				if ( ServiceDeskUtil.getInstance().isServiceDeskBuild() && (ServiceDeskUtil.getInstance().isAssetBuild() || ServiceDeskUtil.getInstance().isModuleEnabled("Fos") ))
				{
					// The entry's name comes from MODE_OF_OPERATION. A mode other than FOS or DR
					// leaves it with a value but no name.
					if ("FOS".equals(SDPHAUtil.getInstance().getHAConfigValue("MODE_OF_OPERATION")))
					{
						fos.put("name", bnd.getString("sdp.healthmeter.properties.configure.fos"));
					}
					else if ("DR".equals(SDPHAUtil.getInstance().getHAConfigValue("MODE_OF_OPERATION")))
					{
						fos.put("name", bnd.getString("dr.configuration.title"));
					}
					// Any HAMODE other than exactly "Enabled" counts as not configured and
					// attaches the advice below.
					if (SDPHAUtil.getInstance().getHAConfigValue("HAMODE").equals("Enabled"))
					{
						fos.put("value", bnd.getString("sdp.healthmeter.common.configure"));
					}
					else
					{
						fos.put("value", bnd.getString("sdp.healthmeter.common.notconfigure"));
						JSONObject fosrecom = new JSONObject();
						fosrecom.put("level", "common-bulb2-icon");
						fosrecom.put("value", bnd.getString("sdp.healthmeter.properties.configure.fos.recommend"));
						fosrecom.put("conf_label", bnd.getString("admin.sms_conf.configure"));
						// The help link is chosen in a fixed order: SCP license first, then asset
						// build, then MSP license, then the default.
						if (ServiceDeskUtil.isSCPLicense())
						{
							fosrecom.put("conf_link", "https://help.product-b.example/portal/en/kb/articles/fail-over-service");
						}
						else if(ServiceDeskUtil.getInstance().isAssetBuild())
						{
							fosrecom.put("conf_link", "https://www.vendor.example/products/product-c/help/setting_up_product_c/general-settings/failover-service.html");
						}
						else if (ServiceDeskUtil.isMSPLicense())
						{
							fosrecom.put("conf_link", "https://www.vendor.example/products/product-a-msp/help/adminguide/configurations/high-availability/failover-service-version-13000-and-above.html");
						}
						else
						{
							fosrecom.put("conf_link", "https://help.product-a.example/failover-service");
						}
						fos.put("recommendation", fosrecom);
					}
					configurationinfo.put(fos);
				}

				// Both helpers catch their own exceptions and append to the same array. Their
				// entries therefore come after the attachment and failover entries, schedules
				// first, then the authentication entry.
				configurationinfo = getSchedulerDetails(configurationinfo);

				configurationinfo = getAuthenticationDetails(configurationinfo);

				configurejson.put("label", bnd.getString("sdp.healthmeter.properties.configure"));
				configurejson.put("properties", configurationinfo);
				propertyObject.put("configure", configurejson);

			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				logger.log(Level.SEVERE,"Error in getting the Configuration Properties:",ex);
			}

		}

		if (isSystemInfo)
		{
			JSONArray systeminfo = new JSONArray();
			JSONObject systemjson = new JSONObject();
			try
			{
				// getGeneralSystemProperties catches its own exceptions, so this catch rarely
				// fires. The section is added even when it is only partly filled.
				systeminfo = getGeneralSystemProperties(systeminfo);
			}
			catch (Exception ex)
			{
				logger.log(Level.INFO,"Exception has occured while getting generalSystemProperties(systeminfo)");
				ex.printStackTrace();
			}
			systemjson.put("label", bnd.getString("sdp.healthmeter.properties.system"));
			systemjson.put("properties", systeminfo);
			propertyObject.put("system", systemjson);
		}

		if (isDatabaseInfo)
		{
			JSONArray databaseinfo = new JSONArray();
			JSONObject databasejson = new JSONObject();
			try
			{
				JSONObject server = new JSONObject();
				JSONObject host = new JSONObject();
				JSONObject port = new JSONObject();
				JSONObject name = new JSONObject();
				JSONObject user = new JSONObject();
				JSONObject version = new JSONObject();
				JSONObject authType = new JSONObject();

				// Only "postgres" is told apart. Every other active server name is shown and
				// treated as SQL Server in the branches below.
				String activeDb = ConnectionUtil.getActiveDBServer();
				server.put("name", bnd.getString("sdp.healthmeter.properties.database.server"));
				if ("postgres".equalsIgnoreCase(activeDb))
				{
					activeDb = "PostgreSQL Server";
					JSONObject dbnamerecom = new JSONObject();
					dbnamerecom.put("level", "common-bulb2-icon");
					dbnamerecom.put("value", "Application also supports MSSQL Database");
					server.put("recommendation", dbnamerecom);
				}
				else
				{
					activeDb = "SQL Server";
				}
				server.put("value", activeDb);
				databaseinfo.put(server);

				// The map has HOST, PORT, DATABASE, USER and windowsAuth on success and is empty
				// on failure. An empty map skips the connection entries but still lets the version
				// and tuning entries follow.
				HashMap dbdetails = getDBDetails(activeDb);

				if (!dbdetails.isEmpty())
				{
					host.put("name", bnd.getString("sdp.healthmeter.properties.database.host"));
					host.put("value", (String) dbdetails.get("HOST"));
					databaseinfo.put(host);

					port.put("name", bnd.getString("sdp.healthmeter.properties.database.port"));
					port.put("value", (String) dbdetails.get("PORT"));
					databaseinfo.put(port);

					name.put("name", bnd.getString("sdp.healthmeter.properties.database.name"));
					name.put("value", (String) dbdetails.get("DATABASE"));
					databaseinfo.put(name);

					// authType goes into the array before its value is set. The array holds the
					// same object, so the value set just below still shows. For Postgres it is
					// never added, though its value is still set in the else branch.
					if (activeDb.equals("SQL Server"))
					{
						authType.put("name", bnd.getString("sdp.healthmeter.properties.database.authType"));
						databaseinfo.put(authType);
					}

					// windowsAuth is true only when the connection URL contains
					// integratedSecurity=true. Otherwise the SQL-auth value is set and the user
					// entry is added, for Postgres as well.
					if ((dbdetails.containsKey("windowsAuth") ) && ((Boolean) dbdetails.get("windowsAuth")))
					{
						authType.put("value", "Windows Authentication");
					}
					else
					{
						authType.put("value", "SQL Server Authentication");
						user.put("name", bnd.getString("sdp.healthmeter.properties.database.user"));
						user.put("value", (String) dbdetails.get("USER"));
						databaseinfo.put(user);
					}
				}
				String versionstr = DBUtilities.getInstance().getDbVersion();
				// An empty version string is shown as "-".
				if (versionstr.equalsIgnoreCase(""))
				{
					versionstr = "-";
				}

				version.put("name", bnd.getString("sdp.healthmeter.properties.database.version"));
				version.put("value", versionstr);
				databaseinfo.put(version);

				if (activeDb.equalsIgnoreCase("SQL Server"))
				{
					JSONObject snapshot = new JSONObject();
					JSONObject logFileSize = new JSONObject();
					JSONObject dataFileSize = new JSONObject();
					JSONObject logFileMaxSize = new JSONObject();
					JSONObject dataFileMaxSize = new JSONObject();
					JSONObject logFileAutogrowth = new JSONObject();
					JSONObject dataFileAutogrowth = new JSONObject();
					JSONObject recoveryModel = new JSONObject();
					JSONObject viewServerStatePermission = new JSONObject();
					JSONObject lastLogBackUpTime = new JSONObject();
					JSONObject spwhoisactive = new JSONObject();

					snapshot.put("name", bnd.getString("sdp.healthmeter.properties.database.ssi"));
					logFileSize.put("name", bnd.getString("sdp.healthmeter.properties.database.logfilesize"));
					dataFileSize.put("name", bnd.getString("sdp.healthmeter.properties.database.datafilesize"));
					logFileMaxSize.put("name", bnd.getString("sdp.healthmeter.properties.database.logfilemaxsize"));
					dataFileMaxSize.put("name", bnd.getString("sdp.healthmeter.properties.database.datafilemaxsize"));
					logFileAutogrowth.put("name", bnd.getString("sdp.healthmeter.properties.database.logfileautogrowth"));
					dataFileAutogrowth.put("name", bnd.getString("sdp.healthmeter.properties.database.datafileautogrowth"));
					recoveryModel.put("name", bnd.getString("sdp.healthmeter.properties.database.recoverymodel"));
					
					// dbname is used only in the log message about the permission check.
					String dbname = (String) dbdetails.get("DATABASE");
					// Get recoveryModel
					try
					{
						recoveryModel.put("value", DBMonitoring.getInstance().getRecoveryModel());
					}
					catch (Exception e)
					{
						e.printStackTrace();						
						logger.log(Level.SEVERE,"Error in getting RecoveryModel:",e);
					}
					try
					{
						HashMap dbDetails = DBMonitoring.getInstance().getGrowthandSize();
						// With a null map, the snapshot, size and autogrowth entries keep just
						// their names.
						if(dbDetails != null)
						{
						String rcsi = (String) dbDetails.get("RCSI");
						Long logSize = Long.valueOf((String) dbDetails.get("LOGFILE_SIZE"));
						Long logGrowth = Long.valueOf((String) dbDetails.get("LOGFILE_GROWTH"));
						Boolean logIsPercent = (Boolean) dbDetails.get("LOGFILE_IS_PERCENTGROWTH");
						Long logMaxSize = Long.valueOf((String) dbDetails.get("LOGFILE_MAXSIZE"));
						Long dataSize = Long.valueOf((String) dbDetails.get("DATAFILE_SIZE"));
						Long dataGrowth = Long.valueOf((String) dbDetails.get("DATAFILE_GROWTH"));
						Boolean dataIsPercent = (Boolean) dbDetails.get("DATAFILE_IS_PERCENTGROWTH");
						Long dataMaxSize = Long.valueOf((String) dbDetails.get("DATAFILE_MAXSIZE"));	
						
						// RCSI counts as enabled when it reads "true" or "1". Any other value,
						// including null, gives the not-enabled value and the advice.
						if ("true".equals(rcsi) || "1".equals(rcsi))
						{
							snapshot.put("value", bnd.getString("sdp.common.enabled"));							
						}
						else
						{
							snapshot.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
							JSONObject snapshotrecom = new JSONObject();
							snapshotrecom.put("level", "common-bulb-icon");

							snapshotrecom.put("value", bnd.getString("sdp.healthmeter.properties.database.snapshot.recommend"));
							snapshotrecom.put("conf_label", bnd.getString("admin.sms_conf.configure"));
							snapshotrecom.put("conf_link","https://help.product-a.example/introduction/system-requirements.html$RCSI");
							if (ServiceDeskUtil.isMSPLicense())
							{
								snapshotrecom.put("conf_link","https://www.vendor.example/products/product-a-msp/help/adminguide/introduction/system-requirements.html#rcsi");
							}
							if (ServiceDeskUtil.isSCPLicense())
							{
								snapshotrecom.put("conf_link","https://help.product-b.example/portal/en/kb/articles/system-requirements#How_to_enable_read_committed_snapshot_isolation");
							}
							snapshot.put("recommendation", snapshotrecom);
						}

						// The stored counts are multiplied by 8 and divided by 1024 in long
						// arithmetic: a LOGFILE_SIZE of "12800" gives 12800*8/1024 = 100 MB. The
						// data file sizes are written with no space before MB.
						logFileSize.put("value", (logSize * 8) / 1024 + " MB");
						dataFileSize.put("value", (dataSize * 8) / 1024 + "MB");
						logFileMaxSize.put("value", (logMaxSize * 8) / 1024 + " MB");
						// A DATAFILE_MAXSIZE of -1 shows the unlimited label. Every other value is
						// scaled the same way as the sizes.
						if (dataMaxSize == -1)
						{
							dataFileMaxSize.put("value", bnd.getString("sdp.common.register.umlimited"));
						}
						else
						{
							dataFileMaxSize.put("value", (dataMaxSize * 8) / 1024 + "MB");
						}

						// One advice object is shared by both autogrowth entries, so both carry
						// the same text and link.
						JSONObject autogrowthRecom = new JSONObject();
						autogrowthRecom.put("level", "common-bulb-icon");
						autogrowthRecom.put("value", bnd.getString("sdp.healthmeter.properties.database.autogrowth.recommend"));
						autogrowthRecom.put("conf_label", bnd.getString("admin.sms_conf.configure"));
						autogrowthRecom.put("conf_link","https://help.product-a.example/introduction/system-requirements.html$AutoGrowth");

						if (ServiceDeskUtil.isMSPLicense())
						{
							autogrowthRecom.put("conf_link","https://www.vendor.example/products/product-a-msp/help/adminguide/introduction/system-requirements.html#auto-growth");
						}
						if (ServiceDeskUtil.isSCPLicense())
						{
							autogrowthRecom.put("conf_link","https://help.product-b.example/portal/en/kb/articles/system-requirements#How_to_configure_File_Autogrowth_Settings");
						}
						// Percentage growth always gets the advice. Fixed growth gets it only
						// below 16384, so "1280" is flagged and "16384" is not. Fixed values are
						// shown as raw numbers with no unit.
						if (logIsPercent)
						{
							logFileAutogrowth.put("value", logGrowth + "%");
							logFileAutogrowth.put("recommendation", autogrowthRecom);
						}
						else
						{
							if (logGrowth < 16384)
							{
								logFileAutogrowth.put("value", String.valueOf(logGrowth));
								logFileAutogrowth.put("recommendation", autogrowthRecom);
							}
							else
							{
								logFileAutogrowth.put("value", String.valueOf(logGrowth));
							}
						}

						if (dataIsPercent)
						{
							dataFileAutogrowth.put("value", dataGrowth + "%");
							dataFileAutogrowth.put("recommendation", autogrowthRecom);
						}
						else
						{
							// The data file uses a higher bar than the log file: a fixed growth of
							// 16384 is flagged here because it is below 32768.
							if (dataGrowth < 32768)
							{
								dataFileAutogrowth.put("value", String.valueOf(dataGrowth));
								dataFileAutogrowth.put("recommendation", autogrowthRecom);
							}
							else
							{
								dataFileAutogrowth.put("value", String.valueOf(dataGrowth));
							}
						}
						}
					}
					catch (Exception e)
					{
					e.printStackTrace();
						logger.log(Level.SEVERE,"Error in getting dbDetails:",e);
					}

					lastLogBackUpTime.put("name", bnd.getString("sdp.healthmeter.properties.database.lastbackuptime"));
					viewServerStatePermission.put("name", bnd.getString("sdp.healthmeter.properties.database.ViewServerStatePermission"));
					spwhoisactive.put("name", bnd.getString("sdp.healthmeter.properties.database.spwhoisactive"));
					logger.log(Level.INFO,"Going to get viewServerStatePermission status from db ::" + dbname);
					// These checks run outside the size try block, so an exception here ends the
					// database section through the outer catch.
					if (DBMonitoring.getInstance().getviewServerStatePermission())
					{
						viewServerStatePermission.put("value", bnd.getString("sdp.common.enabled"));
					}
					else
					{
						viewServerStatePermission.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
						JSONObject viewServerStateErrormrecom = new JSONObject();
						viewServerStateErrormrecom.put("level", "cspr triangle-red icon-sm");
						viewServerStateErrormrecom.put("value", bnd.getString("sdp.healthmeter.properties.database.viewServerStaterror.recommend"));
						viewServerStatePermission.put("recommendation", viewServerStateErrormrecom);
					}
					String logBackUptime = DBMonitoring.getInstance().getLastBackupTime();
					// A null last-backup time is shown as an empty string, which keeps the "value"
					// key present for the HTML writer.
					if (logBackUptime != null)
						lastLogBackUpTime.put("value", logBackUptime);
					else
						lastLogBackUpTime.put("value", "");

					if (DBMonitoring.getInstance().getsp_whoisactive())
					{
						spwhoisactive.put("value", bnd.getString("sdp.healthmeter.common.configure"));
					}
					else
					{
						spwhoisactive.put("value", bnd.getString("sdp.healthmeter.common.notconfigure"));
					}

					// This insertion order is the display order of the SQL Server entries, after
					// server, connection and version.
					databaseinfo.put(snapshot);
					databaseinfo.put(logFileSize);
					databaseinfo.put(dataFileSize);
					databaseinfo.put(logFileMaxSize);
					databaseinfo.put(dataFileMaxSize);
					databaseinfo.put(logFileAutogrowth);
					databaseinfo.put(dataFileAutogrowth);
					databaseinfo.put(recoveryModel);
					databaseinfo.put(viewServerStatePermission);
					databaseinfo.put(lastLogBackUpTime);
					databaseinfo.put(spwhoisactive);

				}

				else
				{
					JSONObject dbsize = new JSONObject();
					JSONObject dataDirectorySize = new JSONObject();
					JSONObject sharedBufferSize = new JSONObject();
					JSONObject workmem = new JSONObject();
					JSONObject maintanenceworkmem = new JSONObject();
					JSONObject maxConnections = new JSONObject();
					JSONObject listenAddress = new JSONObject();

					// MEGA is 1,048,576, so byte counts become whole megabytes: 5,767,168 bytes
					// shows as "5 MB".
					Long MEGA = (long) (1024*1024);
					// The Postgres data directory is found relative to the working directory, as
					// ../pgsql/data. If it is not there, commons-io throws and the outer catch
					// drops the database section.
					File pgsqlDataDirectory = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "pgsql" + File.separator + "data");
					Long pgsqlDataDirectorySize = FileUtils.sizeOfDirectory(pgsqlDataDirectory);

					dataDirectorySize.put("name", bnd.getString("sdp.healthmeter.properties.database.datadirectorysize"));
					dataDirectorySize.put("value", pgsqlDataDirectorySize/MEGA + " MB");
					databaseinfo.put(dataDirectorySize);
					
					dbsize.put("name", bnd.getString("sdp.healthmeter.properties.database.databasesize"));
					Long value = DBMonitoring.getInstance().getDBSize();
					dbsize.put("value", value/MEGA + " MB");
					databaseinfo.put(dbsize);

					maxConnections.put("name", bnd.getString("sdp.healthmeter.properties.database.maxconnection"));
					sharedBufferSize.put("name", bnd.getString("sdp.healthmeter.properties.database.sharedbuffersize"));
					workmem.put("name", bnd.getString("sdp.healthmeter.properties.database.workmem"));
					maintanenceworkmem.put("name", bnd.getString("sdp.healthmeter.properties.database.maintanenceworkmem"));
					listenAddress.put("name", bnd.getString("sdp.healthmeter.properties.database.listenaddress"));
					
					HashMap PGSQLDetails = DBMonitoring.getInstance().getPGSQLDetails();

					maxConnections.put("value", PGSQLDetails.get("max_connections"));
					
					// shared_buffers must be a plain number string. It is scaled by 8/1024 into
					// MB, so "16384" gives 128 MB.
					Integer val = ((Integer.valueOf((String) PGSQLDetails.get("shared_buffers"))) * 8) / 1024;
					sharedBufferSize.put("value", val + " MB");
					JSONObject sharedBufferSizerecom = new JSONObject();
					boolean showPostgresMemoryRecommendation = false;
					OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
					double memorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
					// Total physical memory is turned into GB with two decimals by byteToGB before
					// it is compared with the tiers.
					memorySize = byteToGB(memorySize);
					double sharedBuffersSize = val;
					logger.log(Level.INFO,"sharedBuffersSize: " + sharedBuffersSize + ", memorySize: " + memorySize );
					// Three tiers, tried in order, each requiring a 64-bit product. With 16 GB of
					// RAM and 1500 MB of buffers the first tier fires. With 10 GB and 800 MB, no
					// tier fires: the first two fail on memory and the third fails because 800 is
					// not below 512.
					if (sharedBuffersSize < 2000 && memorySize > 15 && !is32)
					{
						showPostgresMemoryRecommendation = true;
					}
					else if (sharedBuffersSize < 1000 && memorySize > 11 && !is32)
					{
						showPostgresMemoryRecommendation = true;
					}
					else if (sharedBuffersSize < 512 && memorySize > 7 && !is32)
					{
						showPostgresMemoryRecommendation = true;
					}
					
					if (showPostgresMemoryRecommendation)
					{
						sharedBufferSizerecom.put("level", "common-bulb2-icon");
						sharedBufferSizerecom.put("value", bnd.getString("sdp.healthmeter.properties.database.postgres.recommend"));
						sharedBufferSizerecom.put("conf_label",bnd.getString("admin.sms_conf.configure"));
						
						if (ServiceDeskUtil.isSCPLicense())
						{
							sharedBufferSizerecom.put("conf_link","https://help.product-b.example/portal/en/kb/articles/postgresql-performance-tuning");
						}
						else if (ServiceDeskUtil.isMSPLicense())
						{
							sharedBufferSizerecom.put("conf_link","https://www.vendor.example/products/product-a-msp/help/adminguide/general-features/PostgreSQL_Performance_Tuning.html");
						}						
						else
						{
							sharedBufferSizerecom.put("conf_link","https://help.product-a.example/postgresql-performance-tuning");
						}
						sharedBufferSize.put("recommendation", sharedBufferSizerecom);
					}
					
					listenAddress.put("value", PGSQLDetails.get("listen_addresses"));
					// work_mem and maintenance_work_mem are read as whole numbers and divided by
					// 1024 with integer division, so "4096" shows as 4 MB and "1023" as 0 MB.
					workmem.put("value", Integer.valueOf((String) PGSQLDetails.get("work_mem")) / 1024 + " MB");
					maintanenceworkmem.put("value", Integer.valueOf((String) PGSQLDetails.get("maintenance_work_mem")) / 1024 + " MB");
					databaseinfo.put(maxConnections);
					databaseinfo.put(sharedBufferSize);
					databaseinfo.put(listenAddress);
					databaseinfo.put(workmem);
					databaseinfo.put(maintanenceworkmem);
				}

				databasejson.put("label", bnd.getString("sdp.healthmeter.properties.database"));
				databasejson.put("properties", databaseinfo);
				propertyObject.put("database", databasejson);

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logger.log(Level.SEVERE,"Error in getting Database properties:",ex);
			}

		}
		// Unlike the sections above, this block has no catch. An exception here leaves
		// getSystemProperties by throwing, with no result returned and no HTML written.
		if (isApplcationHealthInfo)
		{
			JSONArray applicationinfo = new JSONArray();
			JSONObject OominWrapper = new JSONObject();
			JSONObject NMCinCD = new JSONObject();
			JSONObject DBStatisticsSchedule = new JSONObject();
			JSONObject maxConnection = new JSONObject();
			JSONObject CPUMonitoringThreshold = new JSONObject();
			JSONObject memoryMonitoringThreshold = new JSONObject();

			OominWrapper.put("name", bnd.getString("sdp.healthmeter.properties.application.outofmemory"));
			NMCinCD.put("name", bnd.getString("sdp.healthmeter.properties.application.nomanagedconnection"));
			DBStatisticsSchedule.put("name", bnd.getString("sdp.healthmeter.properties.application.updatedbstatistics"));
			maxConnection.put("name", bnd.getString("sdp.healthmeter.properties.application.maxconnection"));
			CPUMonitoringThreshold.put("name", bnd.getString("sdp.healthmeter.properties.application.cputhreshold"));
			memoryMonitoringThreshold.put("name", bnd.getString("sdp.healthmeter.properties.application.memorythreshold"));

			// Both thresholds come from the stability config and are shown with a % or MB suffix
			// added. A missing value is concatenated as the text null.
			CPUMonitoringThreshold.put("value", StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("CPULimit", "PerformanceMonitor") + "%");
			memoryMonitoringThreshold.put("value", StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("FreeMemoryLimit", "PerformanceMonitor") + " MB");
			applicationinfo.put(CPUMonitoringThreshold);
			applicationinfo.put(memoryMonitoringThreshold);
			if (PerformanceUtil.findOOMinWrapper())
			{
				OominWrapper.put("value", bnd.getString("sdp.healthmeter.common.occurred"));
				JSONObject oomrecom = new JSONObject();
				oomrecom.put("level", "cspr triangle-red icon-sm");

				String maxheapmemory = "0";
				RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
				List<String> input = mxBean.getInputArguments();
				for (String inputarg : input)
				{
					if (inputarg.trim().startsWith("-Xmx"))
					{
						// The size is read in MB, so "-Xmx2048m" yields "2048" and "-Xmx4g" yields
						// "4096". Only the first -Xmx argument is used here, because of the break.
						// With no -Xmx argument the value stays "0", which is below 4096 and so
						// gives the increase-memory advice.
						maxheapmemory = heapSizeInMB(inputarg.substring("-Xmx".length()));
						break;
					}
				}
				// This is a whole-megabyte comparison of the first -Xmx found. Below 4 GB, the
				// advice is to raise the heap; from 4096 up, the advice depends on whether heap
				// dump files exist.
				if (Integer.valueOf(maxheapmemory) < 4096)
				{
					oomrecom.put("value", bnd.getString("sdp.healthmeter.properties.database.Oom.increasemaxmem.recommend"));
					oomrecom.put("conf_label", bnd.getString("admin.sms_conf.configure"));
					if (ServiceDeskUtil.isSCPLicense())
					{
						oomrecom.put("conf_link", "https://help.product-b.example/portal/en/kb/articles/performance-tuning-guide");
					}
					else if (ServiceDeskUtil.isMSPLicense())
					{
						oomrecom.put("conf_link", "https://www.vendor.example/products/product-a-msp/help/adminguide/general-features/performance-guide.html");
					}
					else
					{
						oomrecom.put("conf_link","https://www.vendor.example/products/product-a/help/adminguide/general-features/performance-guide.html$java");
					}
				}
				else
				{
					// Heap dump files are counted in the working directory and, when it exists, in
					// its HeapDump subfolder. A count above zero puts that number into the
					// message.
					int heapDumpCount = HeapDumper.getInstance().findHeapDumpFiles(System.getProperty("user.dir"));
					String directory = System.getProperty("user.dir") + File.separator + "HeapDump" + File.separator;
					if (new File(directory).exists())
					{
						heapDumpCount = heapDumpCount + HeapDumper.getInstance().findHeapDumpFiles(directory);
					}
					if (heapDumpCount > 0)
					{
						oomrecom.put("value", bnd.getString("sdp.healthmeter.properties.database.Oom.heapdumpfilesrecommend", new Object[] { heapDumpCount }));

					}
					else
					{
						oomrecom.put("value", bnd.getString("sdp.healthmeter.properties.database.Oom.support.recommend"));
					}
				}
				OominWrapper.put("recommendation", oomrecom);

			}
			else
			{
				OominWrapper.put("value", "");
			}
			if (PerformanceUtil.findNMCinCD())
				NMCinCD.put("value", bnd.getString("sdp.healthmeter.common.occurred"));
			else
				NMCinCD.put("value", "");

			// The statistics schedule entry is built only for the non-Postgres server, so a
			// Postgres report has one fewer application entry.
			if (!"postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()))
			{
				String[] updatedbstatistics = PerformanceUtil.getUpdateDBStatisticsDetails();
				// A usable result has exactly two elements and a non-null second one. Only the
				// text before the first ':' of the second is shown, so "10:30" contributes "10".
				if (updatedbstatistics.length == 2 && updatedbstatistics[1] != null)
				{
					String[] frequency = updatedbstatistics[1].split(":");
					DBStatisticsSchedule.put("value", updatedbstatistics[0] + "       /          " + frequency[0]);

					if (PerformanceUtil.getUpdateDbStatisticsError())
					{
						JSONObject DBStatisticsScheduleErrormrecom = new JSONObject();
						DBStatisticsScheduleErrormrecom.put("level", "cspr triangle-red icon-sm");
						DBStatisticsScheduleErrormrecom.put("value", bnd.getString("sdp.healthmeter.properties.database.DBStatisticsScheduleError.recommend"));
						DBStatisticsSchedule.put("recommendation", DBStatisticsScheduleErrormrecom);
					}
				}
				else
				{
					DBStatisticsSchedule.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
				}
				applicationinfo.put(DBStatisticsSchedule);

			}
			maxConnection.put("value", PerformanceUtil.getCPMaxSize());
			
			// The application entries end up in this order: CPU threshold, memory threshold, the
			// optional statistics schedule, out-of-memory, connection check, pool size.
			applicationinfo.put(OominWrapper);
			applicationinfo.put(NMCinCD);
			applicationinfo.put(maxConnection);

			

			JSONObject applicationjson = new JSONObject();
			applicationjson.put("label", bnd.getString("sdp.healthmeter.properties.applicationhealth"));
			applicationjson.put("properties", applicationinfo);
			propertyObject.put("application", applicationjson);

		}
		try
		{
			// Only an ALLINFO request is written to HTML, because the writer needs every section
			// key to be present.
			if (Arrays.asList(properties).contains("ALLINFO"))
			{
				writePropertiesHTML(propertyObject);				
			}
		}
		catch (Exception ex)
		{
			// Only the message is logged here, without the exception. Most write errors are
			// already caught and logged inside writePropertiesHTML.
			logger.log(Level.SEVERE,"Error while writing the properties to a .html");
		}
		return propertyObject;
	}

	/* Returns the Username,hostname,port and database name which are used for the webserver to connect with the database. */

	public HashMap getDBDetails(String activeDB)
	{
		HashMap dbdetails = new HashMap();
		FileInputStream fileIS = null;
		try
		{
			String separator = File.separator;
			Properties dbProps = new Properties();

			String serverDir = SDDataManager.getInstance().getRootDir();
			// The path is built by plain concatenation, so getRootDir must end with a separator
			// for database_params.conf to be found.
			String dbfile = serverDir + "conf" + separator + "database_params.conf";
			if (!(new File(dbfile)).isFile())
			{
				throw new Exception("datasource file not found [" + dbfile + "]");
			}

			fileIS = new FileInputStream(new File(dbfile));
			dbProps.load(fileIS);
			String connectionUrl = dbProps.getProperty("url");
			String[] urlSplit = connectionUrl.split("//");
			String urlParams = urlSplit[1];

			String serverName = "";
			String port = "";
			String dbName = "";
			String hostPort = "";

			if (connectionUrl.indexOf("postgresql") != -1)
			{
				hostPort = urlParams.substring(0, urlParams.indexOf("/"));
				if (urlParams.contains("?"))
				{
					dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.indexOf("?"));
				}
				else
				{
					dbName = urlParams.substring(urlParams.indexOf("/") + 1, urlParams.length());
				}
			}
			else
			{
				String[] splitStr = urlParams.split(";");
				hostPort = splitStr[0];
				String params = splitStr[1];
				params = params.substring(params.indexOf("databaseName"));
				if (params.indexOf(";") > 0)
				{
					params = params.substring(params.indexOf("databaseName"), params.indexOf(";"));
				}
				dbName = params.split("=")[1];
			}
			// Without a colon the whole text is the host and PORT stays an empty string.
			if (hostPort.contains(":"))
			{
				String[] splStr = hostPort.split(":");
				serverName = splStr[0];
				port = splStr[1];
			}
			else
			{
				serverName = hostPort;
			}

			// All five puts come after the parsing succeeds, so the map is either complete or
			// empty. The caller checks for empty.
			dbdetails.put("HOST", serverName);
			dbdetails.put("PORT", port);
			dbdetails.put("DATABASE", dbName);
			dbdetails.put("USER", dbProps.getProperty("username"));
			// This checks the whole parameter text, not just the SQL Server branch, so a Postgres
			// URL that happens to contain this text also reports Windows authentication.
			dbdetails.put("windowsAuth", Boolean.valueOf(urlParams.contains("integratedSecurity=true")));
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO,"Exception occured while getting db details");
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (fileIS != null)
				{
					fileIS.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return dbdetails;
	}

	// To write the properties to a HTML file
	public void writePropertiesHTML(JSONObject propertyObject)
	{
		// The order of this array sets the order of the sections in the HTML. Every key must be
		// present in propertyObject, or get throws, the error is logged and the new report ends
		// there.
		String[] properties = { "general","license","install","configure","system","database","application" };
		if (propertyObject != null)
		{
			BufferedWriter out = null;
			try
			{
				// The report lives at a fixed place under the root directory's logs folder, and
				// every ALLINFO call rewrites that file.
				File file = new File(SDDataManager.getInstance().getRootDir() + File.separator + "logs" + File.separator + "HealthMeter.html");

				BufferedReader in;
				String content = "";
				if (file.exists())
				{
					// if file already exists will do editing
					in = new BufferedReader(new FileReader(file));
					// To read from the file
					String tmp;
					while ((tmp = in.readLine()) != null)
						content += tmp + "\n";
					in.close();
				}
				// The earlier file content is read first and written back before the new report,
				// joined by "<br>". Each call therefore appends its document to
				// HealthMeter.html.
				FileWriter fout = new FileWriter(file);
				out = new BufferedWriter(fout);
				if (!"".equals(content))
				{
					out.write(content);
					out.write("<br>");
				}
				out.write("<!doctype html><html><head><meta charset=\"utf-8\"><title>Health Meter</title></head><body><div style=text-align:center><strong>Product Health Meter ( Properties Invoked as on ");
				out.write(userDefinedTime(new Date().getTime()) + " )");
				out.write("</strong></div><br>");
				out.write("<table width=\"700\" border=\"1\" style=\"border-collapse: collapse\" align=\"center\"><tbody>");

				for (int i = 0; i < properties.length; i++)
				{
					out.write("<tr>");
					// get throws for a missing key. A section dropped by an earlier failure
					// therefore ends the table here, and the catch logs it, leaving the earlier
					// reports plus a partial new one.
					JSONObject property = (JSONObject) propertyObject.get(properties[i]);
					String title = (String) property.get("label");
					JSONArray valueJSONArray = (JSONArray) property.get("properties");
					int propertiesCount = valueJSONArray.length();
					// The title cell spans as many columns as the section has entries, while each
					// data row below has two cells.
					out.write("<td colSpan=\"" + propertiesCount + "\" align=\"center\"><strong>");
					out.write(title);
					out.write("</strong></td></tr>");
					for (int j = 0; j < propertiesCount; j++)
					{
						JSONObject temp = (JSONObject) valueJSONArray.get(j);
						// The drives entry expands into one row per drive. Each percentage must be
						// a Double, and getGeneralSystemProperties stores it that way. A drives
						// value of JSONObject.NULL fails the cast and stops the report.
						if (temp.has("drives"))
						{
							JSONArray driveArray = (JSONArray) temp.get("drives");
							int driveArrayLength = driveArray.length();
							for (int k = 0; k < driveArrayLength; k++)
							{
								temp = (JSONObject) driveArray.get(k);
								out.write("<tr><td align=\"center\" width=\"400px\">");
								out.write((String) temp.get("name"));
								out.write("</td><td align=\"center\" width=\"400px\">");
								out.write(temp.get("value") + " " + ((Double) temp.get("percentage")).intValue() + "%");
								out.write("</td></tr>");
							}
						}
						else
						{
							out.write("<tr><td align=\"center\" width=\"400px\">");
							// Every other entry needs a String name and a String value. An entry
							// missing either key, or holding a non-String value, throws, and the
							// report stops at that row.
							out.write((String) temp.get("name"));
							out.write("</td><td align=\"center\" width=\"400px\">");
							out.write((String) temp.get("value"));
							out.write("</td></tr>");
						}
					}
				}
				out.write("</tbody></table></body></html>");
				out.close();
				fout.close();
				logger.log(Level.INFO,"Properties have been written in HTML");
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE,"Error in writing the HTML file: ",ex);
			}
			finally
			{
				// Also on a failure, so the earlier reports read back above are written out.
				try
				{
					if (out != null)
					{
						out.close();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The arithmetic is done on Long values before it becomes a double, so the result is a whole
	 * number: 30 used of 70 total gives 3000/70 = 42, returned as 42.0. A zero total throws
	 * ArithmeticException, which is why the Windows drive loop skips zero totals.
	 */
	public double getUsedPercentage(Long usedspace, Long totalspace)
	{
		double percentage = (usedspace * 100) / totalspace;
		return percentage;
	}

	public String userDefinedDate(Long value) throws Exception
	{
		// The date pattern comes from the current user's settings, so the same instant can read
		// differently for different users.
		return new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId())).format(new Date(value));
	}

	public String userDefinedDate(String date) throws Exception
	{
		// The input must be in year-month-day form with dashes. Anything else throws
		// ParseException to the caller.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d = sdf.parse(date);
		return userDefinedDate(d.getTime());
	}

	public String userDefinedTime(Long d) throws Exception
	{
		// "N/A" is passed as the fallback text for the formatted time.
		return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), d, "N/A");
	}

	public double byteToGB(double d)
	{
		// Rounding to two decimals is done by scaling by 100, rounding, then dividing:
		// 1,234,567,890 bytes gives 114.98 before rounding, 115 after, so 1.15 GB.
		double toGB = Math.round(d * 100.0 / Math.pow(1024, 3));
		toGB = toGB / 100;
		return toGB;
	}

	/**
	 * "64" when PROCESSOR_ARCHITECTURE names a 64-bit processor, or when a 32-bit JVM runs on
	 * 64-bit Windows (PROCESSOR_ARCHITEW6432 is then set); "32" otherwise, e.g. for "x86".
	 */
	private String getWindowsArchitecture()
	{
		String arch = System.getenv("PROCESSOR_ARCHITECTURE");
		return (arch != null && arch.endsWith("64") || System.getenv("PROCESSOR_ARCHITEW6432") != null) ? "64" : "32";
	}

	/**
	 * Returns the advice text when the product's bit count is lower than the machine's, and null
	 * when it is equal or higher, or when either value does not parse as an integer. Product "32"
	 * on a system whose value reads "64" gives the advice.
	 */
	public String isArchitectureUpdateNeeded(String productarchitect) // No I18N
	{
		String recommend = null;
		try
		{
			String SystemRealArch;
			if (isWindows)
			{
		        SystemRealArch = getWindowsArchitecture();
			}
			else
			{
				SystemRealArch = System.getProperty("os.arch");
			}
	        // Only the digits of the architecture are kept, so "amd64" becomes "64".
	        SystemRealArch = SystemRealArch.replaceAll("[^0-9]", "");
			// is32 is set before the comparison, so it is updated even if parseInt below throws.
			if ("32".equals(productarchitect))
			{
				is32 = true;
			}
			if (Integer.parseInt(productarchitect) < Integer.parseInt(SystemRealArch))
			{
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
				{
					recommend = bnd.getString("sdp.healthmeter.properties.general.architecture.recommend.message");
				}
				else
				{
					recommend = bnd.getString("ae.healthmeter.properties.general.architecture.recommend.message"); // No i18N
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in getting the ArchitectureUpdate:",e);
		}
		return recommend;
	}

	/**
	 * Appends licence entries in this order: licence id, licensee and company (non-trial only),
	 * edition, expiry (when known), and AMS expiry (when that module is present). Any exception is
	 * caught after logging, so the array keeps whatever was added before it.
	 */
	public JSONArray getLicenseDetails(JSONArray licenseinfo,boolean isTrial)
	{
		JSONObject expiry = new JSONObject();
		JSONObject edition = new JSONObject();
		String title = "";
		try
		{
			LicenseExpire.getInstance().getLicenseInfo();
			
			if (!isTrial)
			{
				// Non-trial licences read their details from the PRODUCTLICENSE_INFO cache entry.
				// If the cache is empty, the first get throws and the method returns the array
				// without any of its entries.
				HashMap licenseInfoMap = (HashMap) CacheUtil.getFromCache("PRODUCTLICENSE_INFO");
				JSONObject licenseid = new JSONObject();
				JSONObject licenseto = new JSONObject();
				JSONObject company = new JSONObject();

				String licenseidstr;
				// A null or empty licence id is shown as "-".
				if (licenseInfoMap.get("LICENSEID") != null && !"".equals(licenseInfoMap.get("LICENSEID")))
				{
					licenseidstr = (String) licenseInfoMap.get("LICENSEID");
				}
				else
				{
					licenseidstr = "-";
				}
				licenseid.put("name", bnd.getString("sdp.license.licenseid"));
				licenseid.put("value", licenseidstr);

				String licensetostr;
				String companystr;
				String licenseType = Wield.getInstance().getUserType();
				// Licensee and company are shown only for user type "R". Every other non-trial
				// type shows "-" for both.
				if (licenseType != null && licenseType.equals("R"))
				{
					licensetostr = (String) licenseInfoMap.get("LICENSEDTO");
					companystr = (String) licenseInfoMap.get("COMPANYNAME");
				}
				else
				{
					licensetostr = "-";
					companystr = "-";
				}
				licenseto.put("name", bnd.getString("sdp.license.licensedto"));
				licenseto.put("value", licensetostr);

				company.put("name", bnd.getString("sdp.license.company"));
				company.put("value", companystr);

				licenseinfo.put(licenseid);
				licenseinfo.put(licenseto);
				licenseinfo.put(company);
			}
			else
			{
				// For a trial the edition value gets the trial label in brackets, and no id,
				// licensee or company entries are added.
				title = " ( "+bnd.getString("sdp.common.register.trialversion")+" )";
			}

			Date d = Vendee.getInstance().getEvaluationExpiryDate();
			Long days = Wield.getInstance().getEvaluationDays();
			// An expiry date is shown only for type "R" with a known date that is not "never".
			// Type "F" shows the never-expires text. Any other type leaves expiry empty, and the
			// length check below keeps it out.
			if ("R".equals(Wield.getInstance().getUserType()) && d != null && !Wield.getInstance().getEvaluationExpiryDate().equals("never"))
			{
				String expirydate = getInstance().userDefinedDate(Long.valueOf(d.getTime()));
				expiry.put("name", bnd.getString("common.license") + " " + bnd.getString("sdp.license.expires"));
				String expirystr = expirydate + " (" + bnd.getString("sdp.common.register.expiresin") + " " + days + " " + bnd.getString("sdp.common.register.days") + ")";
				expiry.put("value", expirystr);
			}
			else if ("F".equals(Wield.getInstance().getUserType()))
			{
				expiry.put("name", bnd.getString("sdp.license.expires"));
				expiry.put("value", bnd.getString("sdp.common.register.neverexpires"));
			}

			edition.put("name", bnd.getString("sdp.license.edition"));
			edition.put("value", Wield.getInstance().getLicenseTypeString() + title);

			licenseinfo.put(edition);
			if(expiry.length() != 0)
			{
				licenseinfo.put(expiry);
			}
			
			if (Wield.getInstance().isModulePresent("AMS"))
			{
				JSONObject amsexpiry = new JSONObject();
				// The module expiry property must be in the year-month-day form that
				// userDefinedDate(String) parses. The remaining days come from a separate call,
				// not from that date.
				String expirydate = userDefinedDate(Wield.getInstance().getModuleProperties("AMS").getProperty("Expiry"));
				amsexpiry.put("name", bnd.getString("sdp.ams") + " " + bnd.getString("sdp.license.expires"));
				String expirystr = expirydate + " (" + bnd.getString("sdp.common.register.expiresin") + " " + Wield.getInstance().getRemainingDaysForModule("AMS") + " " + bnd.getString("sdp.common.register.days") + ")";
				amsexpiry.put("value", expirystr);
				licenseinfo.put(amsexpiry);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in getting the License Properties:",e);
		}
		return licenseinfo;
	}

	/**
	 * The port and scheme are looked up in two places. First comes old_server_config.properties in
	 * the working directory. Anything still "-" after that is filled from the Connector elements
	 * of conf/server.xml under homedir.
	 */
	public JSONArray getServerDetails(JSONArray installationinfo)
	{
		JSONObject ssl = new JSONObject();
		JSONObject port = new JSONObject();
		JSONObject installdir = new JSONObject();

		String portstr = "-";
		String sslstr = "-";
		try
		{
			String filePath = System.getProperty("user.dir") + File.separator + "old_server_config.properties";
			File f = new File(filePath);
			if (f.exists())
			{
				Properties prop = new Properties();
				InputStream input = null;
				try
				{
					input = new FileInputStream(f);
					prop.load(input);
					if (prop.containsKey("RequestScheme"))
					{
						sslstr = prop.getProperty("RequestScheme");
					}
					if (prop.containsKey("WebPort"))
					{
						portstr = prop.getProperty("WebPort");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (input != null)
					{
						try
						{
							input.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			// server.xml is read when either value is still missing, but a value already taken
			// from the properties file is never overwritten.
			if ("-".equals(portstr) || "-".equals(sslstr))
			{
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs while reading server.xml
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = docFactory.newDocumentBuilder();
				File file = new File(homedir + File.separator + "conf" + File.separator + "server.xml");
				if (!file.exists())
				{
					throw new Exception("File not found : " + file);
				}
				Document document = builder.parse(file);
				NodeList nodes = document.getElementsByTagName("Connector");
				Element element = null;
				// The port comes from the first Connector, and the scheme from the first Connector
				// that has a scheme attribute. With connectors of port 8080 (no scheme) then 8443
				// with scheme https, the result is port 8080 and scheme https. A first Connector
				// without a port attribute gives an empty port, since getAttribute returns "".
				for (int i = 0; i < nodes.getLength(); i++)
				{
					element = (Element) nodes.item(i);
					if ("-".equals(portstr))
					{
						portstr = element.getAttribute("port");
					}
					if ("-".equals(sslstr) && element.hasAttribute("scheme"))
					{
						sslstr = element.getAttribute("scheme");
					}
				}
				// With no scheme attribute on any connector, the scheme defaults to http, which
				// triggers the certificate advice below.
				if ("-".equals(sslstr))
				{
					sslstr = "http";
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while getting Port and request scheme values");
		}
		// These three entries are built outside the try, so they are appended even after a
		// failure, holding "-" for anything not found.
		ssl.put("name", bnd.getString("sdp.healthmeter.properties.install.certificate"));
		ssl.put("value", sslstr);
		// The certificate advice is added for http in any case. A scheme left at "-" by an earlier
		// failure gets no advice.
		if ("http".equalsIgnoreCase(sslstr))
		{
			JSONObject sslstrrecom = new JSONObject();
			sslstrrecom.put("level", "common-bulb-icon");
			sslstrrecom.put("value", bnd.getString("sdp.healthmeter.properties.install.certificate.recommend"));
			ssl.put("recommendation", sslstrrecom);
		}
		port.put("name", bnd.getString("common.server.port"));
		port.put("value", portstr);
		installdir.put("name", bnd.getString("sdp.healthmeter.properties.install.directory"));
		installdir.put("value", homedir);

		installationinfo.put(ssl);
		installationinfo.put(port);
		installationinfo.put(installdir);

		return installationinfo;
	}

	// Backup,Schedule,ActiveSyncschedule,dataarchive,ldapsync, assets synch
	public JSONArray getSchedulerDetails(JSONArray configurationinfo)
	{
		JSONObject backup = new JSONObject();
		JSONObject dataarchive = new JSONObject();
		JSONObject adsync = new JSONObject();
		JSONObject ldapsync = new JSONObject();

		boolean isAssetModuleEnabled = false;
		try
		{
			isAssetModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
			sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
			sq.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
			sq.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
			sq.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));

			Join taskJoin = new Join("Schedule", "Task_Input", new String[]
			{ "SCHEDULE_ID" }, new String[]
			{ "SCHEDULE_ID" }, Join.INNER_JOIN);
			// The left join keeps schedules that have no Periodic row. getOperationalStatus then
			// finds no period for them and returns null.
			Join periodicJoin = new Join("Schedule", "Periodic", new String[]
			{ "SCHEDULE_ID" }, new String[]
			{ "SCHEDULE_ID" }, Join.LEFT_JOIN);
			sq.addJoin(taskJoin);
			sq.addJoin(periodicJoin);

			ArrayList<String> schedule = new ArrayList<String>();
			schedule.add("DataArchiveSchedule");
			schedule.add("BackupSchedule");
			schedule.add("ADFullUserSyncSchedule");
			schedule.add("LDAPFullUserSyncSchedule");
			// WorkstationSchedule is queried only when the Assets module is enabled, matching the
			// workstation entry added at the end.
			if (isAssetModuleEnabled)
			{
				schedule.add("WorkstationSchedule");
			}
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedule.toArray(), Criteria.IN, false);

			sq.setCriteria(c);
			// The rows must be loaded before the getOperationalStatus calls below; those calls
			// read only this field, not the database.
			schedulerDO = DataAccessUtil.getInstance().get(sq);

			String backupstr;
			backup.put("name", bnd.getString("sdp.admin.backup.settings.schedule.name"));
			backupstr = getOperationalStatus("BackupSchedule");
			// A null status means the backup schedule shows as not enabled and gets the
			// recommendation.
			if (backupstr == null)
			{
				backup.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
				JSONObject backuprecom = new JSONObject();
				backuprecom.put("level", "common-bulb-icon");
				backuprecom.put("value", bnd.getString("sdp.healthmeter.properties.configure.backup.recommend"));
				backuprecom.put("conf_label", bnd.getString("sdp.inventory.home.scan.configurenow"));
				backuprecom.put("conf_link", "/SetUpWizard.do?forwardTo=backupschedule");
				backup.put("recommendation", backuprecom);
			}
			else
			{
				backup.put("value", backupstr);
			}
			configurationinfo.put(backup);

			// The data archive entry is only added on service desk builds. A null status shows as
			// not enabled, with no advice, unlike the backup entry.
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				String datastr;
				dataarchive.put("name", bnd.getString("sdp.admin.dataarchieve.schedule"));
				datastr = getOperationalStatus("DataArchiveSchedule");
				if (datastr == null)
				{
					dataarchive.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
				}
				else
				{
					dataarchive.put("value", datastr);
				}
				configurationinfo.put(dataarchive);
			}

			String adsyncstr;
			adsync.put("name", bnd.getString("sdp.healthmeter.properties.configure.schedule.adsync"));
			adsyncstr = getOperationalStatus("ADFullUserSyncSchedule");
			if (adsyncstr == null)
			{
				adsync.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
			}
			else
			{
				adsync.put("value", adsyncstr);
			}
			configurationinfo.put(adsync);

			String ldapsyncstr;
			ldapsync.put("name", bnd.getString("sdp.healthmeter.properties.configure.schedule.ldapsync"));
			ldapsyncstr = getOperationalStatus("LDAPFullUserSyncSchedule");
			if (ldapsyncstr == null)
			{
				ldapsync.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
			}
			else
			{
				ldapsync.put("value", ldapsyncstr);
			}
			configurationinfo.put(ldapsync);

			if (isAssetModuleEnabled)
			{
				JSONObject workstation = new JSONObject();
				Criteria calendarCriteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "WorkStationCalendarSchedule*", Criteria.LIKE);
				String workstr;
				workstation.put("name", bnd.getString("sdp.healthmeter.properties.configure.schedule.workstation"));
				workstr = getOperationalStatus("WorkstationSchedule");
				// When the periodic workstation schedule gives no status, the calendar schedules
				// whose names match the WorkStationCalendarSchedule pattern are queried instead,
				// separately from schedulerDO.
				if (workstr == null)
				{
					SelectQuery calendarQuery = new SelectQueryImpl(Table.getTable("Schedule"));
					calendarQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
					calendarQuery.addSelectColumn(Column.getColumn("Calendar", "SCHEDULE_ID"));
					calendarQuery.addSelectColumn(Column.getColumn("Calendar", "REPEAT_FREQUENCY"));
					calendarQuery.addSelectColumn(Column.getColumn("Calendar", "WEEK"));
					calendarQuery.setCriteria(calendarCriteria);
					Join calendarJoin = new Join("Schedule", "Calendar", new String[]
					{ "SCHEDULE_ID" }, new String[]
					{ "SCHEDULE_ID" }, Join.INNER_JOIN);
					calendarQuery.addJoin(calendarJoin);

					DataObject calendarDO = DataAccessUtil.getInstance().get(calendarQuery);

					if (!calendarDO.isEmpty())
					{
						if (CalendarScheduler.isScheduleEnabled("WorkStationCalendarSchedule"))
						{
							// Only the first Calendar row is read. NONE, Daily, Weekly and Yearly
							// are matched ignoring case. Any other frequency leaves the entry with
							// only its name.
							Row calendarRow = calendarDO.getRow("Calendar");
							String frequency = (String) calendarRow.get("REPEAT_FREQUENCY");
							if ("NONE".equalsIgnoreCase(frequency))
							{
								workstation.put("value", bnd.getString("sdp.admin.auditsettings.scanonce"));
							}
							else if ("Daily".equalsIgnoreCase(frequency))
							{
								workstation.put("value", bnd.getString("sdp.admin.srequest.srequestdaily"));
							}
							else if ("Weekly".equalsIgnoreCase(frequency))
							{
								workstation.put("value", bnd.getString("sdp.admin.srequest.srequestweekly"));
							}
							else if ("Yearly".equalsIgnoreCase(frequency))
							{
								workstation.put("value", bnd.getString("sdp.admin.srequest.srequestmonthly"));
							}
						}
						else
						{
							workstation.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
						}
					}
					else
					{
						workstation.put("value", bnd.getString("sdp.healthmeter.common.notenabled"));
					}
				}
				else
				{
					workstation.put("value", workstr);
				}
				configurationinfo.put(workstation);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.log(Level.SEVERE,"Error in getting the Configuration Properties:",ex);
		}

		return configurationinfo;
	}

	/**
	 * Finds the named schedule, then its Task_Input row by SCHEDULE_ID. Only ADMIN_STATUS 3 goes
	 * on to the Periodic row, whose period becomes the result. Any other status returns null at
	 * once. Status 3 with no Periodic row keeps scanning the remaining task rows and ends with
	 * null.
	 */
	public String getOperationalStatus(String schedulename) throws Exception
	{
		if(schedulerDO != null)
		{
		Iterator scheduleit = schedulerDO.getRows("Schedule");
		while (scheduleit.hasNext())
		{
			Row scheduleRow = (Row) scheduleit.next();
			String scheduleName = scheduleRow.get("SCHEDULE_NAME").toString();
			if (schedulename.equals(scheduleName))
			{
				String sid = scheduleRow.get("SCHEDULE_ID").toString();
				Iterator taskit = schedulerDO.getRows("Task_Input");
				while (taskit.hasNext())
				{
					Row taskRow = (Row) taskit.next();
					String tid = taskRow.get("SCHEDULE_ID").toString();
					if (sid.equals(tid))
					{
						Integer opstatus = (Integer) taskRow.get("ADMIN_STATUS");
						if (Integer.valueOf(3).equals(opstatus))
						{
							Iterator periodicit = schedulerDO.getRows("Periodic");
							while (periodicit.hasNext())
							{
								Row periodicRow = (Row) periodicit.next();
								String periodicid = periodicRow.get("SCHEDULE_ID").toString();
								if (sid.equals(periodicid))
								{
									String timeprd = periodicRow.get("TIME_PERIOD").toString();
									String timeunit = periodicRow.get("UNIT_OF_TIME").toString();
									// getTimePeriod returns null for any unit other than hours, so
									// callers show such a schedule as not enabled.
									String value = getTimePeriod(timeprd, timeunit);
									return value;
								}
							}
						}
						else
						{
							return null;
						}
					}

				}
			}
		}
		}
		return null;
	}

	public String getTimePeriod(String timeprd, String timeunit)
	{
		String value = null;
		if ("hours".equalsIgnoreCase(timeunit))
		{
			// Hours are turned into whole days with integer division: "48" gives 2 and "36" gives
			// 1. A non-numeric period throws NumberFormatException.
			value = Integer.valueOf(timeprd) / 24 + " " + bnd.getString("common.day");
		}
		return value;
	}

	/**
	 * Lists the enabled sign-in methods, separated by " / ", in the order LDAP, AD, SAML, local.
	 * AD is only checked on Windows. With none enabled the value is an empty string.
	 */
	public JSONArray getAuthenticationDetails(JSONArray configurationinfo)
	{

		JSONObject userauth = new JSONObject();
		try
		{
			String authentication = "";
			if (LDAPUtil.getInstance().isLDAPAuthenticationEnabled())
			{
				authentication = authentication + "LDAP / ";
			}
			if (isWindows && ADAuthenticationUtil.getInstance().isADAuthenticationEnabled())
			{
				authentication = authentication + "AD / ";
			}
			if (SamlUtil.isSamlEnabled())
			{
				authentication = authentication + "SAML / ";
			}
			if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled())
			{
				authentication = authentication + "Local-Auth ";
			}
			// Only the final slash is trimmed: LDAP and SAML alone give "LDAP / SAML / ", which
			// becomes "LDAP / SAML " with the trailing space kept. With local auth enabled there
			// is no slash to trim.
			if (authentication.trim().endsWith("/"))
			{
				authentication = authentication.substring(0, authentication.lastIndexOf("/"));
			}
			userauth.put("name", bnd.getString("sdp.healthmeter.properties.configure.authentication"));
			userauth.put("value", authentication);
			configurationinfo.put(userauth);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Error in getting the Configuration Properties:",e);
		}
		return configurationinfo;
	}

	// For getting the System Properties.
	public JSONArray getGeneralSystemProperties(JSONArray systeminfo)
	{
		JSONObject osname = new JSONObject();
		JSONObject osarch = new JSONObject();
		JSONObject hostname = new JSONObject();
		JSONObject drivesjson = new JSONObject();
		JSONObject ram = new JSONObject();
		JSONObject serverip = new JSONObject();
		JSONObject time = new JSONObject();
		String osnamevalue = "";
		Double ramvalue = null;
		JSONObject  no_of_CPU_Threads = new JSONObject();
		JSONObject  cpuClockSpeed = new JSONObject();
		JSONObject  osLocale = new JSONObject();
		try
		{
			try
			{
				if(this.isWindows)
				{
					// On Windows one shell command prints the OS caption and the total physical
					// memory. Its failure is caught by the inner catch, and the values then come
					// from os.name and the JMX bean below.
					Process p = Runtime.getRuntime().exec("cmd /c wmic OS get Caption && wmic ComputerSystem get TotalPhysicalMemory");
					p.waitFor();
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					SecurityUtil.logRemoteCommand("Performance",  "cmd /c wmic OS get Caption && wmic ComputerSystem get TotalPhysicalMemory");
					
					// Non-empty output lines are stored in order, so index 1 is taken as the
					// caption and index 3 as the memory in bytes. More than six non-empty lines
					// overflow the array and fall back the same way.
					String[] values = new String[6];
					int i = 0;
					while ((line = reader.readLine()) != null)
					{
						if (!"".equals(line))
						{
							values[i++] = line;
						}
					}
					reader.close();
					p.getErrorStream().close();
					p.getOutputStream().close();
					// The caption is cut to start at "Windows". If that word is missing, indexOf
					// returns -1, substring throws, and the fallback is used.
					osnamevalue = values[1].trim().substring(values[1].trim().indexOf("Windows"));
					ramvalue = byteToGB(Double.valueOf(values[3].trim()));
				}
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}

			osname.put("name", bnd.getString("sdp.healthmeter.properties.system.server.os"));
			if ("".equals(osnamevalue))
			{
				osnamevalue = System.getProperty("os.name");
			}
			osname.put("value", osnamevalue);
			// The icon is only added when a matching CI type row has one. Otherwise the entry has
			// no icon key.
			String server_icon = getServerIcon(osnamevalue);
			if (server_icon != null) {
				osname.put("icon", server_icon);
			}
			systeminfo.put(osname);

			osarch.put("name", bnd.getString("sdp.healthmeter.properties.system.server.architecture"));
			
			String value = null;
			if (isWindows)	{
		        value = getWindowsArchitecture() + " " + bnd.getString("sdp.healthmeter.properties.system.server.bit");
			}
			else {
				value = System.getProperty("os.arch").replaceAll("[^0-9]","") + " " + bnd.getString("sdp.healthmeter.properties.system.server.bit");
			}
			osarch.put("value", value);
			// Any architecture value containing "32" gets the advice, for example "32" from
			// getWindowsArchitecture.
			if(value.contains("32"))
			{
				JSONObject osarchRecom = new JSONObject();
				osarchRecom.put("level", "common-bulb-icon");
				osarchRecom.put("value", bnd.getString("sdp.healthmeter.properties.system.server.architecture.recommend.message"));
				osarch.put("recommendation", osarchRecom);
			}
			systeminfo.put(osarch);
			
			if (isWindows)	{
				JSONArray drivearr = new JSONArray();
				File[] drives = File.listRoots();
				if(drives!=null && drives.length>0) {
					// Roots with a zero total size are skipped. A root string "C:\" has its
					// separator at index 2, so the name starts with "C". Used space above 75
					// percent adds a low-disk warning.
					for (File aDrive : drives)
					{
						JSONObject drive = new JSONObject();
						Long freespace = aDrive.getFreeSpace();
						Long totalspace = aDrive.getTotalSpace();
						
						if (!Long.valueOf("0").equals(totalspace) && totalspace != null)
						{
							Long usedspace = totalspace - freespace;
							String usage = String.valueOf(byteToGB(usedspace));
							usage = usage + " / " + String.valueOf(byteToGB(totalspace));
							usage = usage + " " + bnd.getString("sdp.healthmeter.properties.system.server.gb");
							drive.put("name", aDrive.toString().substring(0, aDrive.toString().indexOf(File.separator) - 1) + " " + bnd.getString("sdp.inventory.wsDetailView.ws.drive") + ": " + bnd.getString("sdp.healthmeter.properties.system.drive"));
							drive.put("value", usage);
							double percentage = getUsedPercentage(usedspace, totalspace);
							drive.put("percentage", Double.valueOf(percentage));
							if (percentage > 75.0)
							{
								drive.put("warning", bnd.getString("sdp.healthmeter.properties.system.lowdisk"));
							}
							drivearr.put(drive);					
						}
					}
					drivesjson.put("drives", drivearr);
					systeminfo.put(drivesjson);
				}
				else {
					// With no roots listed, drives is JSONObject.NULL rather than an empty array.
					drivesjson.put("drives", JSONObject.NULL);
					systeminfo.put(drivesjson);
				}
			}
			else {
				// Off Windows only one entry is made, for the file system holding the root
				// directory, and no low-disk warning is checked.
				JSONArray drivearr = new JSONArray();
				JSONObject drive = new JSONObject();
				File home = new File(SDDataManager.getInstance().getRootDir());
				Long freespace = home.getFreeSpace();
				Long totalspace = home.getTotalSpace();
				Long usedspace = totalspace - freespace;
				
				drive.put("name", "Home " + bnd.getString("sdp.inventory.wsDetailView.ws.drive") + ": " + bnd.getString("sdp.healthmeter.properties.system.drive"));
				drive.put("value", String.valueOf(byteToGB(usedspace)) + " / " + String.valueOf(byteToGB(totalspace)) + " " +bnd.getString("sdp.healthmeter.properties.system.server.gb"));
				drive.put("percentage", Double.valueOf(getUsedPercentage(usedspace, totalspace)));
				drivearr.put(drive);
				
				drivesjson.put("drives", drivearr);
				systeminfo.put(drivesjson);
			}
			// The JMX bean is the RAM source when the Windows command gave no value, and always
			// off Windows.
			if (ramvalue == null)
			{
				OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
				double memorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
				ramvalue = byteToGB(memorySize);
			}
			ram.put("name", bnd.getString("sdp.healthmeter.properties.system.ram"));
			ram.put("value", String.valueOf(ramvalue)+" "+ bnd.getString("sdp.healthmeter.properties.system.server.gb"));
			systeminfo.put(ram);
			
			// The RAM is cut to whole gigabytes for the heap advice: 15.87 becomes 15.
			int ramvalueint = (int) ramvalue.doubleValue();
			systeminfo = getMemoryDetails(systeminfo,ramvalueint);

			String ipadd = listIPAddresses();
			serverip.put("name", bnd.getString("sdp.healthmeter.properties.system.ip"));
			serverip.put("value", ipadd);
			systeminfo.put(serverip);
			
			hostname.put("name", bnd.getString("sdp.healthmeter.properties.system.server.host"));
			// The host name comes from a reverse lookup of the local address. Empty, null or the
			// text "null" is shown as "-".
			String hostnamestr = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostName();
			if (hostnamestr == null || "".equals(hostnamestr) || "null".equals(hostnamestr))
			{
				hostnamestr = "-";
			}
			hostname.put("value", hostnamestr);
			systeminfo.put(hostname);

			
			
			
			time.put("name", bnd.getString("sdp.healthmeter.properties.system.server.time"));
			time.put("value", this.userDefinedTime(new Date().getTime()) + "  " + ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
			systeminfo.put(time);
			
			
			// Number of CPUs
			no_of_CPU_Threads.put("name", bnd.getString("sdp.healthmeter.properties.system.cpu.processors"));
			no_of_CPU_Threads.put("value", String.valueOf(ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors()));
			systeminfo.put(no_of_CPU_Threads);

			
			
			// CPU clock speed
			JavaSysMon javasys = new JavaSysMon();
			// Hz is divided by 10^7, rounded, then divided by 100, giving GHz with two decimals:
			// 2,394,000,000 Hz gives 239.4, then 239, then 2.39.
			double cpuhz = javasys.cpuFrequencyInHz()/10000000.0;
			cpuhz = Math.round(cpuhz)/100.0;
			cpuClockSpeed.put("name", bnd.getString("sdp.healthmeter.properties.system.cpu.clockSpeed"));
			cpuClockSpeed.put("value", cpuhz + " GHz");
			systeminfo.put(cpuClockSpeed);
			
			// OS Locale
			String locale = getOsLocale();
			osLocale.put("name", bnd.getString("healthmeter.properties.system.os.Locale"));
			osLocale.put("value", locale );
			systeminfo.put(osLocale);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return systeminfo;
	}

	/**
	 * On Windows the last line printed by the PowerShell culture query becomes the locale.
	 * Elsewhere it is the first line of the locale command that starts with LANG=, so
	 * "LANG=en_US.UTF-8" gives "en_US.UTF-8". With no match, or on any exception, the result is an
	 * empty string.
	 */
	public String getOsLocale() {
		String locale = "";
		try {
			String command = "locale";
			if (isWindows) {
				command = "powershell.exe Get-Culture | Select-Object -ExpandProperty Name";
			}
			final Process process = Runtime.getRuntime().exec(command);
			try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				SecurityUtil.logRemoteCommand("Performance", command);
				String line;
				while ((line = reader.readLine()) != null) {
					if (isWindows) {
						locale = line;
					} else {
						if (line.startsWith("LANG=")) {
							locale = line.replace("LANG=", "");
							break;
						}
					}
				}
			}
			// The output is read fully before waiting for the process. A non-zero exit is logged,
			// but whatever locale was read is still returned.
			final int waitFor = process.waitFor();
			final int exitValue = process.exitValue();
			logger.log(Level.INFO, "Wait For returns :: [{0}] Process exitValue :: [{1}]", new Object[] { waitFor, exitValue });
			if (exitValue != 0) {
				logger.log(Level.SEVERE, "Problem while executing command.Process exited with value  : " + exitValue);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return locale;
	}
	
	/**
	 * Collects the IPv4 addresses that Java reports as site-local (the private 10, 172.16 and
	 * 192.168 ranges) on interfaces that are neither virtual nor loopback, joined with " , ". It
	 * returns "-" when nothing matches or on error, and a separate message when the interface list
	 * is null.
	 */
	public static String listIPAddresses()
	{
		String ipaddress = "";
		try
		{
			Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();
			if (net == null)
			{
				return "No Network Interfaces found";
			}

			for (; net.hasMoreElements();)
			{
				NetworkInterface element = net.nextElement();
				if (!element.isVirtual() && !element.isLoopback())
				{
					for (Enumeration<InetAddress> addresses = element.getInetAddresses(); addresses.hasMoreElements();)
					{
						InetAddress ip = addresses.nextElement();

						if (ip instanceof Inet4Address)
						{

							if (ip.isSiteLocalAddress())
							{

								if (!"".equals(ipaddress))
								{
									ipaddress += " , " + ip.getHostAddress();
								}
								else
								{
									ipaddress = ip.getHostAddress();
								}
							}
						}
					}
				}
			}
			if ("".equals(ipaddress))
			{
				ipaddress = "-";
			}
			return ipaddress;
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			return "-";
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return "-";
		}
	}
	/**
	 * The lowercased OS name is matched in this order: linux, windows, mac. Anything else, and a
	 * null or empty name, gives null.
	 */
	private String getServerIcon(String osName) {
        if (osName != null && !osName.isEmpty()) {
            if (osName.toLowerCase().contains("linux")) {
                return getServerIconFromDB("Linux Server");

            } else if (osName.toLowerCase().contains("windows")) {
                return getServerIconFromDB("Windows Server");
            } else if (osName.toLowerCase().contains("mac")) {
        		return getServerIconFromDB("Mac Server");
            }
        }
        return null;
    }
     /**
      * Joins CIType with InternalCIType on TYPEID to find the row whose type name equals
      * server_type, and returns its ICON. It returns null when there is no row or the query
      * throws.
      */
     private String getServerIconFromDB(String server_type){
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CIType"));
            Join join = new Join("CIType", "InternalCIType", new String[]
                        {
                        "TYPEID"
                        }, new String[]
                        {
                        "TYPEID"
                        }, Join.INNER_JOIN);

            sq.addJoin(join);

            sq.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
            sq.addSelectColumn(Column.getColumn("InternalCIType", "TYPEID"));
            sq.addSelectColumn(Column.getColumn("CIType", "ICON"));
            sq.addSelectColumn(Column.getColumn("InternalCIType", "TYPENAME"));

            Criteria cri = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), server_type, Criteria.EQUAL);

            sq.setCriteria(cri);

            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            if (!dataObject.containsTable("CIType"))
            {
                return null;
            }
            String attach_name = (String)dataObject.getFirstValue("CIType", "ICON");

            return attach_name;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
	/**
	 * The MB count of a -Xms or -Xmx size given in MB or GB: "2048m" gives "2048", "4g" "4096".
	 */
	private String heapSizeInMB(String size)
	{
		// Only a trailing g or G is scaled by 1024. Any other final character is just removed and
		// the rest is taken as megabytes.
		String number = size.substring(0, size.length() - 1);
		return size.toLowerCase().endsWith("g") ? String.valueOf(Integer.valueOf(number) * 1024) : number;
	}

	/**
	 * Adds the initial and maximum heap entries, in MB, from the JVM arguments. A missing option
	 * stays "-". The heap advice compares the maximum with half the RAM, counting 1000 MB per GB.
	 */
	public JSONArray getMemoryDetails(JSONArray systeminfo,int ramvalue)
	{
		JSONObject initmem = new JSONObject();
		JSONObject maxmem = new JSONObject();
		String initheapmemory = "-";
		String maxheapmemory = "-";
		try
		{
			RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
			List<String> input = mxBean.getInputArguments();
			// Unlike the out-of-memory check, this loop has no break, so when an option repeats,
			// the last -Xms or -Xmx wins. The size is read in MB: "-Xms512m" gives "512", "-Xms2g"
			// gives "2048".
			for (final String inputarg : input)
			{
				if (inputarg.trim().startsWith("-Xms"))
				{
					initheapmemory = heapSizeInMB(inputarg.substring("-Xms".length()));
				}
				if (inputarg.trim().startsWith("-Xmx"))
				{
					maxheapmemory = heapSizeInMB(inputarg.substring("-Xmx".length()));
				}
			}

			initmem.put("name", bnd.getString("sdp.healthmeter.properties.system.init"));
			initmem.put("value", initheapmemory + " " +bnd.getString("sdp.common.mb"));
			systeminfo.put(initmem);
			maxmem.put("name", bnd.getString("sdp.healthmeter.properties.system.max"));
			maxmem.put("value", maxheapmemory + " " +  bnd.getString("sdp.common.mb"));
			JSONObject maxmemrecom = new JSONObject();
			// With 16 GB of RAM the bar is 16*1000/2 = 8000, so -Xmx4g (4096) gets advice naming
			// 8000. A maximum left at "-" fails Integer.valueOf, and the catch then leaves the
			// initial-heap entry without the maximum entry.
			if (Integer.valueOf(maxheapmemory) < ((ramvalue*1000)/2) && !is32)
			{
				maxmemrecom.put("level", "common-bulb2-icon");
				maxmemrecom.put("value", bnd.getString("sdp.healthmeter.properties.system.max.recommend", new Object[] { ((ramvalue*1000)/2) }));
				maxmemrecom.put("conf_label", bnd.getString("admin.sms_conf.configure"));
				if (ServiceDeskUtil.isMSPLicense())
				{
					maxmemrecom.put("conf_link", "https://www.vendor.example/products/product-a-msp/help/adminguide/general-features/performance-guide.html");	
				}
				
				else if (ServiceDeskUtil.isSCPLicense())
				{
					maxmemrecom.put("conf_link", "https://help.product-b.example/portal/en/kb/articles/performance-tuning-guide");
				}
				else
				{
					maxmemrecom.put("conf_link", "https://www.vendor.example/products/product-a/help/adminguide/general-features/performance-guide.html$java");
				}
				maxmem.put("recommendation", maxmemrecom);
			}
			systeminfo.put(maxmem);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception while getting memory details");
			e.printStackTrace();
		}
		return systeminfo;
	}
	
	public boolean isWindows() 
	{
		// The check is a case-insensitive substring match on os.name, so any name containing
		// "windows" counts.
		if(System.getProperty("os.name").toLowerCase().contains("windows"))
		{
			return true;
		}
		return false;
	}
	
}
