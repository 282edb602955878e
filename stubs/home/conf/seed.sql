-- Stand-in for the help-desk server's initial data: the rows the tools read, run by the first start.
INSERT INTO HelpDeskDetails (HELPDESKID, HELPDESKNAME) VALUES (1, 'Default Portal');
INSERT INTO GlobalConfig (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
 (1, 'BUILDTYPE', 'ISPRODUCTION', 'true'),
 (2, 'FileAttachment', 'Attachment_Path', 'FileAttachments'),
 (3, 'Backup', 'BACKUP_PASSWORD', 'sdpbackup123'),
 (4, 'UEM', 'UEM_CONFIGURED', 'false'),
 (5, 'PerformanceMonitor', 'CPULimit', '85'),
 (6, 'PerformanceMonitor', 'FreeMemoryLimit', '512'),
 (7, 'Authentication', 'LDAPAuthentication', 'true'),
 (8, 'Authentication', 'LocalAuthentication', 'true');
INSERT INTO ReportModuleConfiguration (CONFIGID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
 (1, 'POSTGRESQLDB', 'FUNCTIONS', 'true'),
 (2, 'MSSQLDB', 'FUNCTIONS', 'true'),
 (3, 'ROUser', 'Use_ROUser', 'true');
INSERT INTO HAConfig (CONFIGID, CATEGORY, PARAMVALUE) VALUES
 (1, 'HAMODE', 'Enabled'),
 (2, 'MODE_OF_OPERATION', 'FOS');
INSERT INTO FOSNodeDetails (NODEID, HOSTNAME) VALUES (1, 'sdp-node-1'), (2, 'sdp-node-2');
INSERT INTO OauthCredential (CREDENTIALID, CLIENT_ID, CLIENT_SECRET) VALUES
 (101, 'incoming-client', pgp_sym_encrypt('incoming-secret', 'sdp-ectag-stand-in', 's2k-mode=1, cipher-algo=aes256')),
 (102, 'outgoing-client', pgp_sym_encrypt('outgoing-secret', 'sdp-ectag-stand-in', 's2k-mode=1, cipher-algo=aes256')),
 (103, 'directory-client', pgp_sym_encrypt('directory-secret', 'sdp-ectag-stand-in', 's2k-mode=1, cipher-algo=aes256'));
INSERT INTO IncomingMailServer (SERVERID, SERVERNAME, OAUTHCREDENTIALID) VALUES (1, 'imap.example.invalid', 101);
INSERT INTO IncomingEWSServer (SERVERID, SERVERNAME, OAUTHCREDENTIALID) VALUES (1, 'ews-in.example.invalid', NULL);
INSERT INTO OutgoingMailServer (SERVERID, SERVERNAME, OAUTHCREDENTIALID) VALUES (1, 'smtp.example.invalid', NULL);
INSERT INTO OutgoingEWSServer (SERVERID, SERVERNAME, OAUTHCREDENTIALID) VALUES (1, 'ews-out.example.invalid', 102);
INSERT INTO GraphMailServer (SERVERID, SERVERNAME, OAUTHCREDENTIALID) VALUES (1, 'graph.example.invalid', NULL);
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES
 (1, 'mailfetchingschedule'),
 (2, 'BackupSchedule'),
 (3, 'DataArchiveSchedule'),
 (4, 'WorkStationCalendarSchedule_1'),
 (5, 'LDAPFullUserSyncSchedule');
INSERT INTO Task_Input (INSTANCE_ID, SCHEDULE_ID, ADMIN_STATUS) VALUES (1, 1, 3), (2, 2, 3), (3, 3, 4), (4, 4, 3), (5, 5, 3);
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES (1, 60, 'seconds'), (2, 168, 'hours'), (3, 24, 'hours'), (5, 24, 'hours');
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, WEEK) VALUES (4, 'Weekly', 1);
INSERT INTO ModuleDefinition (MODULEID, MODULE) VALUES
 (1, 'INCOMING_JAVAMAIL_BASIC_MAIL_SERVER'),
 (2, 'OUTGOING_EWS_OAUTH_MAIL_SERVER'),
 (3, 'LDAP_SERVER');
INSERT INTO CustomTrustStore (CERTIFICATEID, MODULEID, FILE_NAME) VALUES
 (1, 1, 'INCOMING_JAVAMAIL_BASIC_MAIL_SERVER.cer'),
 (2, 2, 'OUTGOING_EWS_OAUTH_MAIL_SERVER.cer'),
 (3, 3, 'LDAP_SERVER.cer');
INSERT INTO DBCredentialsAudit (AUDITID, USERNAME) VALUES (1, 'postgres');
INSERT INTO CIType (TYPEID, ICON) VALUES (1, 'windows-server.png'), (2, 'linux-server.png');
INSERT INTO InternalCIType (TYPEID, TYPENAME) VALUES (1, 'Windows Server'), (2, 'Linux Server');
INSERT INTO SDUser (USERID, NAME) VALUES (1, 'administrator'), (2, 'Dana Requester');
INSERT INTO WorkOrder (WORKORDERID, TITLE, REQUESTERID, CREATEDTIME, ISOVERDUE) VALUES
 (1, 'Printer on floor 2 does not print', 2, TIMESTAMP '2026-11-02 09:15:00', false),
 (2, 'New laptop for a new hire', 2, TIMESTAMP '2026-11-03 14:40:00', true);
INSERT INTO WorkOrder_Fields (WORKORDERID, UDF_CHAR1) VALUES (1, 'Floor 2'), (2, 'Engineering');
INSERT INTO UserAdditionalFields (USERID, UDF_CHAR1) VALUES (2, 'Desk 2-14');
INSERT INTO DynamicTables (DYNAMICTABLEID, TABLENAME, MODULENAME) VALUES (1, 'RequestForm_301', 'HelpDeskDynamic');
INSERT INTO RequestForm_301 (ID, WORKORDERID, FIELD_VALUE) VALUES (1, 2, 'Laptop model: 14 inch');
