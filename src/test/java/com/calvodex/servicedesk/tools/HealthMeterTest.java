/*
 * Asks SystemInfoUtil.getSystemProperties for health report sections of a fresh installation and
 * compares each row with values read independently from product.conf, server.xml, the JVM and the
 * PostgreSQL database. A report is a JSON object keyed by section, each with a properties array of
 * name and value rows; values flattens one into a map and row finds a single row by name. report()
 * runs the util as if started from bin/, beside a data folder of known size. Other tests change
 * schedule rows, database_params.conf and product.conf to see how they feed the report, and check
 * the HTML file appended under logs.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The health meter report of the sample installation. */
class HealthMeterTest
{
	@Test
	void reportsTheSampleInstallationAndItsDatabase() throws Exception
	{
		Path root = TestInstallation.fresh();
		// Tokens are matched regardless of case: productinfo and ConfigurationInfo still give the
		// general and configure sections.
		JSONObject report = report(root, "productinfo,INSTALLATIONINFO,ConfigurationInfo,SYSTEMINFO,DATABASEINFO,APPLICATIONHEALTHINFO,"
				+ "LICENSEINFO,NOSUCHINFO");
		// The licence stand-in refuses, so its section is left out; the unknown token is ignored.
		assertEquals(Set.of("general", "install", "configure", "system", "database", "application"), report.keySet());

		Properties product = new Properties();
		try (InputStream in = new FileInputStream(root.resolve("conf/product.conf").toFile()))
		{
			product.load(in);
		}
		Map<String, String> general = values(report, "general");
		assertEquals(product.getProperty("buildnumber"), general.get("Build Number"));
		// The architecture is shown with " bit" appended, e.g. 64 gives "64 bit".
		assertEquals(product.getProperty("architecture") + " bit", general.get("Product Architecture"));

		String serverXml = new String(Files.readAllBytes(root.resolve("conf/server.xml")), StandardCharsets.UTF_8);
		// Uses the first Connector whose tag has both a port and a scheme; the report must show
		// those two values.
		Matcher connector = Pattern.compile("<Connector port=\"(\\d+)\"[^>]*scheme=\"(\\w+)\"").matcher(serverXml);
		assertTrue(connector.find());
		Map<String, String> install = values(report, "install");
		assertEquals(connector.group(1), install.get("Web Server Port"));
		assertEquals(connector.group(2), install.get("Connection Scheme"));
		// toRealPath resolves symbolic links, so the report is expected to give the real folder.
		assertEquals(root.toRealPath().toString(), install.get("Installation Folder"));

		Map<String, String> configure = values(report, "configure");
		assertEquals(root.toRealPath().resolve("fileAttachments").toString(), configure.get("Attachment Path"));
		assertEquals("Configured", configure.get("Failover Service"));
		assertEquals("7 Day(s)", configure.get("Backup Schedule"));
		assertEquals("Not Enabled", configure.get("Data Archive Schedule"));
		assertEquals("Not Enabled", configure.get("Active Directory Sync Schedule"));
		assertEquals("1 Day(s)", configure.get("LDAP Sync Schedule"));
		assertEquals("Weekly", configure.get("Workstation Scan Schedule"));
		// The trailing space is part of the expected value.
		assertEquals("LDAP / Local-Auth ", configure.get("User Authentication"));

		Map<String, String> system = values(report, "system");
		assertEquals(System.getProperty("os.name"), system.get("Operating System"));
		assertEquals(String.valueOf(ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors()), system.get("Number of CPUs"));
		// Only the unit is checked, since the amount depends on the machine.
		assertTrue(system.get("Total Memory").endsWith(" GB"));
		if (System.getProperty("os.name").toLowerCase().contains("linux"))
		{
			assertEquals("linux-server.png", row(report, "system", "Operating System").getString("icon"));
		}

		Map<String, String> database = values(report, "database");
		assertEquals("PostgreSQL Server", database.get("Database Server"));
		assertEquals("localhost", database.get("Database Host"));
		assertEquals("55432", database.get("Database Port"));
		assertEquals(TestInstallation.database(), database.get("Database Name"));
		assertEquals("sdpadmin", database.get("Database User"));
		// The 3 MB and 10 bytes that report() writes show as "3 MB".
		assertEquals("3 MB", database.get("Data Folder Size"));
		try (Connection con = TestInstallation.db(); Statement stmt = con.createStatement())
		{
			assertEquals(con.getMetaData().getDatabaseProductVersion(), database.get("Database Version"));
			// pg_database_size is in bytes; converting to MB and allowing 1 MB either way covers
			// rounding and growth between the report and this query.
			long size = Long.parseLong(first(stmt, "SELECT pg_database_size(current_database())")) / (1024 * 1024);
			long shown = Long.parseLong(database.get("Database Size").replace(" MB", ""));
			assertTrue(Math.abs(size - shown) <= 1, shown + " MB shown, " + size + " MB in the database");
			assertEquals(first(stmt, "SHOW max_connections"), database.get("Maximum Connections"));
			assertEquals(first(stmt, "SHOW listen_addresses"), database.get("Listen Addresses"));
			// shared_buffers is counted in 8 kB pages, so e.g. 16384 pages times 8 divided by 1024
			// gives "128 MB".
			assertEquals(Integer.parseInt(first(stmt, "SELECT setting FROM pg_settings WHERE name = 'shared_buffers'")) * 8 / 1024 + " MB",
					database.get("Shared Buffers"));
			// work_mem is in kB, so e.g. 4096 divided by 1024 gives "4 MB"; integer division drops
			// any fraction.
			assertEquals(Integer.parseInt(first(stmt, "SELECT setting FROM pg_settings WHERE name = 'work_mem'")) / 1024 + " MB",
					database.get("Work Memory"));
		}

		Map<String, String> application = values(report, "application");
		assertEquals("85%", application.get("CPU Monitoring Threshold"));
		assertEquals("512 MB", application.get("Free Memory Monitoring Threshold"));
		assertEquals("Occurred", application.get("Java Heap Exhausted"));
		assertEquals("Occurred", application.get("Database Connection Pool Exhausted"));
		assertEquals("20", application.get("Connection Pool Maximum Size"));
		assertFalse(application.containsKey("Database Statistics Update Schedule"));
	}

	@Test
	void scheduleStatusComesFromTheJoinedRows() throws Exception
	{
		TestInstallation.fresh();
		try (Connection con = TestInstallation.db(); Statement stmt = con.createStatement())
		{
			// Schedules 2 and 4 get ADMIN_STATUS 4, schedule 3 loses its Periodic row and schedule
			// 5 gets a unit of minutes; the asserts below show how the report reads each case.
			stmt.executeUpdate("UPDATE Task_Input SET ADMIN_STATUS = 4 WHERE SCHEDULE_ID = 2");
			stmt.executeUpdate("UPDATE Task_Input SET ADMIN_STATUS = 3 WHERE SCHEDULE_ID = 3");
			stmt.executeUpdate("DELETE FROM Periodic WHERE SCHEDULE_ID = 3");
			stmt.executeUpdate("UPDATE Periodic SET UNIT_OF_TIME = 'minutes' WHERE SCHEDULE_ID = 5");
			stmt.executeUpdate("INSERT INTO Schedule VALUES (6, 'ADFullUserSyncSchedule')");
			stmt.executeUpdate("INSERT INTO Task_Input VALUES (6, 6, 3)");
			// A 60-hour period shows as "2 Day(s)": 60 / 24 is 2.5 and the fraction is dropped.
			stmt.executeUpdate("INSERT INTO Periodic VALUES (6, 60, 'hours')");
			stmt.executeUpdate("UPDATE Task_Input SET ADMIN_STATUS = 4 WHERE SCHEDULE_ID = 4");
		}
		SystemInfoUtil util = SystemInfoUtil.getInstance();
		Map<String, String> configure = values(util.getSystemProperties("CONFIGURATIONINFO", null), "configure");
		assertEquals("Not Enabled", configure.get("Backup Schedule"));
		// A disabled backup schedule carries a recommendation whose conf_link leads to the backup
		// schedule page.
		assertEquals("/SetUpWizard.do?forwardTo=backupschedule",
				row(util.getSystemProperties("CONFIGURATIONINFO", null), "configure", "Backup Schedule").getJSONObject("recommendation").get("conf_link"));
		assertEquals("Not Enabled", configure.get("Data Archive Schedule"));
		assertEquals("Not Enabled", configure.get("LDAP Sync Schedule"));
		assertEquals("2 Day(s)", configure.get("Active Directory Sync Schedule"));
		assertEquals("Not Enabled", configure.get("Workstation Scan Schedule"));
		// Only the schedules the report names are loaded.
		assertNull(util.getOperationalStatus("mailfetchingschedule"));
		assertEquals("2 Day(s)", util.getOperationalStatus("ADFullUserSyncSchedule"));
	}

	@Test
	void dbDetailsComeFromTheParamsUrl() throws Exception
	{
		Path root = TestInstallation.fresh();
		Path params = root.resolve("conf/database_params.conf");
		SystemInfoUtil util = SystemInfoUtil.getInstance();

		// For PostgreSQL, host, port and database are split from the url, dropping ?ssl=false, and
		// username gives USER; windowsAuth is false.
		Files.write(params, "url=jdbc:postgresql://db.example.invalid:5433/sdp?ssl=false\nusername=sd\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(Map.of("HOST", "db.example.invalid", "PORT", "5433", "DATABASE", "sdp", "USER", "sd", "windowsAuth", false),
				util.getDBDetails("PostgreSQL Server"));

		// For SQL Server, databaseName gives DATABASE and integratedSecurity=true sets
		// windowsAuth.
		Files.write(params, "url=jdbc:sqlserver://mssql.example.invalid:1433;databaseName=sdp;integratedSecurity=true\n".getBytes(StandardCharsets.UTF_8));
		HashMap details = util.getDBDetails("SQL Server");
		assertEquals("mssql.example.invalid", details.get("HOST"));
		assertEquals("1433", details.get("PORT"));
		assertEquals("sdp", details.get("DATABASE"));
		assertEquals(true, details.get("windowsAuth"));

		// A url without a port gives an empty PORT, not a missing key.
		Files.write(params, "url=jdbc:sqlserver://mssql.example.invalid;databaseName=sdp\nusername=sa\n".getBytes(StandardCharsets.UTF_8));
		details = util.getDBDetails("SQL Server");
		assertEquals("mssql.example.invalid", details.get("HOST"));
		assertEquals("", details.get("PORT"));
		assertEquals(false, details.get("windowsAuth"));

		// A url the code can't take apart gives no details at all.
		Files.write(params, "url=jdbc:sqlserver://mssql.example.invalid:1433\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(util.getDBDetails("SQL Server").isEmpty());
		// A missing params file also gives an empty map rather than an exception.
		Files.delete(params);
		assertTrue(util.getDBDetails("SQL Server").isEmpty());
	}

	@Test
	void htmlReportIsAppendedToTheEarlierReports() throws Exception
	{
		Path root = TestInstallation.fresh();
		Path html = root.resolve("logs/HealthMeter.html");
		SystemInfoUtil util = SystemInfoUtil.getInstance();
		// getSystemProperties writes the first HTML document itself, and the two
		// writePropertiesHTML calls below append two more.
		JSONObject report = report(root, "ALLINFO,allinfo");
		// Without a licence there are six sections, and the report written stops before the licence's.
		assertFalse(report.has("license"));

		// The license section is added by hand, in the same label and properties form as the
		// others, so the appended documents show its Edition row.
		report.put("license", new JSONObject().put("label", "License Details")
				.put("properties", new JSONArray().put(new JSONObject().put("name", "Edition").put("value", "Professional"))));
		util.writePropertiesHTML(report);
		util.writePropertiesHTML(report);
		String text = new String(Files.readAllBytes(html), StandardCharsets.UTF_8);
		// Documents are separated by a newline and <br>; limit -1 keeps trailing empty parts, so
		// three parts means exactly two separators.
		String[] documents = text.split("\n<br>", -1);
		assertEquals(3, documents.length);
		assertTrue(documents[0].contains("<strong>Product Details</strong>"));
		assertFalse(documents[0].contains("<strong>Database Details</strong>"));
		for (String document : Arrays.copyOfRange(documents, 1, 3))
		{
			assertTrue(document.startsWith("<!doctype html>"));
			assertTrue(document.contains("<strong>Database Details</strong>"));
			assertTrue(document.contains("<td align=\"center\" width=\"400px\">Professional</td>"));
			// Each appended document shows home drive use as used / total in GB, followed by a
			// whole percentage.
			assertTrue(document.matches("(?s).*Home Drive: Used / Total</td><td align=\"center\" width=\"400px\">[0-9.]+ / [0-9.]+ GB \\d+%.*"));
		}
	}

	@Test
	void demoBuildReportsOnlyTheDemoMessage() throws Exception
	{
		Path root = TestInstallation.fresh();
		// With demo=true in product.conf, ALLINFO yields only the demo keys and no HTML file is
		// written.
		Files.write(root.resolve("conf/product.conf"), "buildnumber=14300\ndemo=true\n".getBytes(StandardCharsets.UTF_8));
		JSONObject report = SystemInfoUtil.getInstance().getSystemProperties("ALLINFO", null);
		assertEquals(Set.of("demo_build", "demo_msg"), report.keySet());
		assertFalse(Files.exists(root.resolve("logs/HealthMeter.html")));
	}

	/** The report as the server asks for it: run from bin/, beside the bundled database's data folder. */
	private static JSONObject report(Path root, String sections) throws Exception
	{
		Files.createDirectories(root.resolve("bin"));
		Files.createDirectories(root.resolve("pgsql/data/base"));
		// 3 MB plus 10 bytes, so the data folder size the report shows is known in advance.
		Files.write(root.resolve("pgsql/data/base/1"), new byte[3 * 1024 * 1024 + 10]);
		String userDir = System.getProperty("user.dir");
		// user.dir points at bin/ only for the call and is restored in finally, even when the
		// report throws.
		System.setProperty("user.dir", root.resolve("bin").toString());
		try
		{
			return SystemInfoUtil.getInstance().getSystemProperties(sections, null);
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
	}

	private static Map<String, String> values(JSONObject report, String section)
	{
		Map<String, String> values = new HashMap<>();
		JSONArray rows = report.getJSONObject(section).getJSONArray("properties");
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = rows.getJSONObject(i);
			// Rows without a name are skipped, and a row without a value maps its name to null.
			if (row.has("name"))
			{
				values.put(row.getString("name"), row.optString("value", null));
			}
		}
		return values;
	}

	private static JSONObject row(JSONObject report, String section, String name)
	{
		JSONArray rows = report.getJSONObject(section).getJSONArray("properties");
		for (int i = 0; i < rows.length(); i++)
		{
			if (name.equals(rows.getJSONObject(i).optString("name")))
			{
				return rows.getJSONObject(i);
			}
		}
		// Fails the test, naming the section and row, when no row matches.
		throw new AssertionError("no row " + name + " in " + section);
	}

	private static String first(Statement stmt, String sql) throws Exception
	{
		try (ResultSet rs = stmt.executeQuery(sql))
		{
			// Only the first row is read; each query used here returns one.
			rs.next();
			return rs.getString(1);
		}
	}
}
