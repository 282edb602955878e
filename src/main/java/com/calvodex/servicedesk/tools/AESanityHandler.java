/*
 * Tells the migration sanity test which table differences it may ignore.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.migration.test.SanityTestHandler;
import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class AESanityHandler implements SanityTestHandler {
	public void preInvokeForSelectSQL(SelectQuery selectQuery) {
	}

	/**
	 * Returns true only for an exact, case-sensitive match with one of the 14 names listed; the
	 * JSON describing the difference is not consulted.
	 */
	public boolean isDiffIgnorable(String tableName, JSONObject jsonObject) {
		String[] tables = { "Workflow_Instances", "Task_Instances", "Time_Constants", "Bool_Time_Comp_Const", "Print_Log", "ArchiveTableDetails", "Reminder_Audit", "Schedule_Audit", "Task_Input", "Periodic", "FOSNodeDetails", "EventNotification", "Connectivity_Status", "AuditTokens" };
		List<String> listOfTables = new ArrayList<String>();
		listOfTables.addAll(Arrays.asList(tables));
		if (listOfTables.contains(tableName)) {
			return true;
		}
		return false;
	}
}
