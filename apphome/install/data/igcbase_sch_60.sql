-- Base repository (IGCBASE) schema for H2 (database type 60).
-- Read by install/appInstaller.loadSqlFile: a statement ends with ";" at the end of a line,
-- lines starting with "--" are skipped, the #TYPE# markers are replaced by db.pool.SqlBuilder.
-- It holds the tables and columns the SQL of src/main/java reads and writes, in the state after
-- every schema patch of dbpatch/ (the data file stores VERSION 5.02, the newest patch).
-- Object, user and tenant uids are VARCHAR(36): the code writes 17-character uids (CommonUtil.newUid)
-- and UUID text (CommonUtil.newUuidText) into them; H2 would pad a CHAR(17) with spaces.
--
-- name/content rows: VERSION, ProductVersion, FIX, MIGRATE, LOCALE, OCNT (dbpatch/, igcServer, appInstaller)
CREATE TABLE igcserver (
 pname #VARCHAR#(100) NOT NULL,
 content #VARCHAR#(1000) #NULL#,
 mdate #LONG# #NULL#
);
-- system log rows, saved and restored with the repository by ServerMaintenanceService (BackupServer, RestoreServer)
CREATE TABLE igcsystemlogs (
 cdate #LONG# #NULL#,
 content #VARCHAR#(1000) #NULL#
);
-- tenants (UserSession, AuthorizationAdminService, QuatalorRpcServlet, InstallerService)
CREATE TABLE igcmts (
 mtu #VARCHAR#(36) NOT NULL,
 mtname #VARCHAR#(100) NOT NULL,
 mdate #LONG# #NULL#,
 pstatus #CHAR#(1) #NULL#,
 a1 #VARCHAR#(1000) #NULL#,
 a2 #VARCHAR#(1000) #NULL#
);
-- users (AuthorizationAdminService, appInstaller, ...; DbPatch362/363/43: ssomod, ssodsr, description, upasswd 256, unique userid)
CREATE TABLE igcusers (
 mts #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) NOT NULL,
 userid #VARCHAR#(100) NOT NULL,
 uname #VARCHAR#(100) #NULL#,
 upasswd #VARCHAR#(256) #NULL#,
 email #VARCHAR#(255) #NULL#,
 active #NUMBER#(4) #NULL#,
 mdate #LONG# #NULL#,
 gid #VARCHAR#(36) #NULL#,
 pid #VARCHAR#(36) #NULL#,
 sid #VARCHAR#(36) #NULL#,
 node #VARCHAR#(1000) #NULL#,
 dfrm #VARCHAR#(100) #NULL#,
 dtz #VARCHAR#(100) #NULL#,
 a1 #VARCHAR#(1000) #NULL#,
 ssomod #VARCHAR#(20) #NULL#,
 ssodsr #VARCHAR#(20) #NULL#,
 description #VARCHAR#(1000) #NULL#
);
CREATE UNIQUE INDEX idx_igcusers_f2 ON igcusers(userid);
-- departments (AuthorizationAdminService, UserSyncService, ContentExportAction)
CREATE TABLE igcdepts (
 mts #VARCHAR#(36) NOT NULL,
 gid #VARCHAR#(36) NOT NULL,
 dname #VARCHAR#(100) #NULL#,
 active #NUMBER#(4) #NULL#,
 mdate #LONG# #NULL#,
 pid #VARCHAR#(36) #NULL#,
 node #VARCHAR#(1000) #NULL#,
 mid #VARCHAR#(36) #NULL#,
 dtype #VARCHAR#(10) #NULL#,
 privilege #VARCHAR#(4000) #NULL#,
 lacc #NUMBER#(8) #NULL#,
 cacc #NUMBER#(8) #NULL#,
 dept_id #VARCHAR#(100) #NULL#,
 ssomod #VARCHAR#(20) #NULL#,
 ssodsr #VARCHAR#(20) #NULL#,
 description #VARCHAR#(1000) #NULL#
);
-- duties; dutytype A is predefined (AuthorizationAdminService, AuthorizationHandler, UserSyncService)
CREATE TABLE igcduty (
 mts #VARCHAR#(36) NOT NULL,
 sid #VARCHAR#(36) NOT NULL,
 dname #VARCHAR#(100) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 dutytype #CHAR#(1) #NULL#,
 mdate #LONG# #NULL#,
 description #VARCHAR#(1000) #NULL#,
 node #VARCHAR#(1000) #NULL#,
 ssomod #VARCHAR#(20) #NULL#,
 ssodsr #VARCHAR#(20) #NULL#
);
CREATE TABLE igcuserduty (
 mts #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) NOT NULL,
 sid #VARCHAR#(36) NOT NULL
);
-- access of duties to repository items (RequestHandler, AuthorizationHandler, MetadataObject; DbPatch366: c_manage)
CREATE TABLE igcobjectauth (
 mts #VARCHAR#(36) #NULL#,
 iuid #VARCHAR#(36) NOT NULL,
 sid #VARCHAR#(36) NOT NULL,
 writable #CHAR#(1) #NULL#,
 c_manage #CHAR#(1) DEFAULT 'F'
);
-- repository items (RequestHandler, MetadataObject, ContentHandler; DbPatch437: sortseq)
CREATE TABLE igcms (
 mts #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) #NULL#,
 pid #VARCHAR#(36) #NULL#,
 mctype #NUMBER#(4) #NULL#,
 cname #VARCHAR#(100) #NULL#,
 mdate #LONG# #NULL#,
 pstatus #NUMBER#(4) NOT NULL,
 node #VARCHAR#(1000),
 description #VARCHAR#(1000),
 memo #VARCHAR#(100) #NULL#,
 sid #VARCHAR#(36),
 mid #VARCHAR#(36),
 objinfo #VARCHAR#(500) #NULL#,
 revise #NUMBER#(4) NOT NULL,
 mrevise #NUMBER#(4) NOT NULL,
 trid #VARCHAR#(36) #NULL#,
 qdes #VARCHAR#(100) #NULL#,
 attrb1 #VARCHAR#(100) #NULL#,
 attrb2 #VARCHAR#(100) #NULL#,
 attrb3 #VARCHAR#(100) #NULL#,
 attrb4 #VARCHAR#(100) #NULL#,
 attrb5 #VARCHAR#(100) #NULL#,
 is_sub #NUMBER#(4) NOT NULL,
 sortseq #NUMBER#(4) DEFAULT 0 NOT NULL
);
-- content chunks of the item revisions (RequestHandler, RevisionService, igcServer)
CREATE TABLE igcmcc (
 mts #VARCHAR#(36) #NULL#,
 iuid #VARCHAR#(36) NOT NULL,
 mctype #NUMBER#(4) #NULL#,
 revise #NUMBER#(4) NOT NULL,
 seq #NUMBER#(8) NOT NULL,
 content #VARCHAR#(4000) #NULL#,
 sid #VARCHAR#(36) #NULL#,
 mdate #LONG# #NULL#,
 description #VARCHAR#(1000) #NULL#
);
-- deleted items (ContentHandler; DbPatch436, DbPatch437)
CREATE TABLE igctrashbin (
 mts #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) #NULL#,
 pid #VARCHAR#(36) #NULL#,
 mctype #NUMBER#(4) #NULL#,
 cname #VARCHAR#(100) #NULL#,
 mdate #LONG# #NULL#,
 pstatus #NUMBER#(4) NOT NULL,
 node #VARCHAR#(1000),
 description #VARCHAR#(1000),
 memo #VARCHAR#(100) #NULL#,
 sid #VARCHAR#(36),
 mid #VARCHAR#(36),
 objinfo #VARCHAR#(500) #NULL#,
 revise #NUMBER#(4) NOT NULL,
 mrevise #NUMBER#(4) NOT NULL,
 trid #VARCHAR#(36) #NULL#,
 qdes #VARCHAR#(100) #NULL#,
 attrb1 #VARCHAR#(100) #NULL#,
 attrb2 #VARCHAR#(100) #NULL#,
 attrb3 #VARCHAR#(100) #NULL#,
 attrb4 #VARCHAR#(100) #NULL#,
 attrb5 #VARCHAR#(100) #NULL#,
 is_sub #NUMBER#(4) NOT NULL,
 sortseq #NUMBER#(4) DEFAULT 0 NOT NULL
);
CREATE INDEX idx_igctrashbin_f1 ON igctrashbin(iuid);
CREATE INDEX idx_igctrashbin_f2 ON igctrashbin(pid, cname, mts, pstatus);
CREATE UNIQUE INDEX idx_igctrashbin_f3 ON igctrashbin(iuid, mts);
-- option documents of a tenant in chunks (RequestHandler.loadRecord, PatchVersionControl)
CREATE TABLE igcappoption (
 mts #VARCHAR#(36) NOT NULL,
 optype #VARCHAR#(100) NOT NULL,
 pstatus #NUMBER#(4) NOT NULL,
 seq #NUMBER#(8) NOT NULL,
 content #VARCHAR#(4000) #NULL#,
 mdate #LONG# #NULL#
);
-- (AuthorizationHandler, ContentHandler)
CREATE TABLE igcsubscript (
 scid #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) NOT NULL,
 pid #VARCHAR#(36) #NULL#,
 mctype #NUMBER#(4) #NULL#,
 from_mts #VARCHAR#(36) #NULL#,
 to_mts #VARCHAR#(36) #NULL#,
 mdate #LONG# #NULL#,
 cdate #LONG# #NULL#
);
-- (ContentHandler, AuthorizationAdminService; DbPatch411, DbPatch434: kuid)
CREATE TABLE igcfab (
 mts #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) NOT NULL,
 pid #VARCHAR#(36) NOT NULL,
 mdate #LONG# NOT NULL,
 fatype #CHAR#(1) NOT NULL,
 kuid #VARCHAR#(36) NOT NULL
);
CREATE INDEX idx_igcfab_01 ON igcfab(iuid, mts);
-- (AuthorizationHandler; DbPatch412, DbPatch434: kuid)
CREATE TABLE igclu (
 mts #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) NOT NULL,
 pstatus #NUMBER#(4) NOT NULL,
 mdate #LONG# NOT NULL,
 mid #VARCHAR#(36) NOT NULL,
 kuid #VARCHAR#(36) NOT NULL
);
CREATE INDEX idx_igclu_01 ON igclu(mts, iuid);
-- login history (UserSession, ContentHandler, igcServer; DbPatch424, DbPatch432: tuid, DbPatch433: sessid, ignore_err, DbPatch434: kuid)
CREATE TABLE igcacclog (
 cdate #LONG#,
 lstat #CHAR#(1),
 lchannel #VARCHAR#(100),
 userid #VARCHAR#(100),
 mts_name #VARCHAR#(100),
 lhost #VARCHAR#(100),
 lhostip #VARCHAR#(100),
 lloc #VARCHAR#(10),
 lerrcode #NUMBER#(5),
 tuid #VARCHAR#(36) #NULL#,
 sessid #VARCHAR#(200) #NULL#,
 ignore_err #CHAR#(1) #NULL#,
 kuid #VARCHAR#(36) NOT NULL
);
CREATE INDEX idx_igcacclog_01 ON igcacclog(cdate, userid);
-- audit log (RequestHandler.logAudit, AuthorizationHandler, ContentHandler; DbPatch432, DbPatch439: auid key)
CREATE TABLE igcacclaud (
 cdate #LONG#,
 lstat #CHAR#(1),
 tuid #VARCHAR#(36),
 userid #VARCHAR#(100),
 muid #VARCHAR#(36),
 description #VARCHAR#(255),
 lhostip #VARCHAR#(100),
 auid #VARCHAR#(36) NOT NULL,
 CONSTRAINT idx_igcacclaud_pk PRIMARY KEY(auid)
);
CREATE INDEX idx_igcacclaud_01 ON igcacclaud(cdate, muid);
-- (igcServer.loadServerInit)
CREATE TABLE igcelog (
 pstatus #NUMBER#(4) #NULL#,
 mdate #LONG# #NULL#
);
-- (LogWriterJob, AdminHandler, ContentHandler)
CREATE TABLE igcrptlogs (
 luid #VARCHAR#(36) NOT NULL,
 jobid #VARCHAR#(100) #NULL#,
 userid #VARCHAR#(100) #NULL#,
 hostaddr #VARCHAR#(100) #NULL#,
 hostname #VARCHAR#(100) #NULL#,
 objpath #VARCHAR#(1000) #NULL#,
 objname #VARCHAR#(255) #NULL#,
 iuid #VARCHAR#(36) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 crttime #VARCHAR#(30) #NULL#,
 updtime #VARCHAR#(30) #NULL#,
 pellapsed #LONG# #NULL#,
 lmsg #VARCHAR#(4000) #NULL#,
 mts #VARCHAR#(36) #NULL#
);
-- (SqlQueryExecutor, AdminHandler, igcServer)
CREATE TABLE igccache (
 fid #VARCHAR#(36) NOT NULL,
 sid #VARCHAR#(36) #NULL#,
 duid #VARCHAR#(100) #NULL#,
 mts #VARCHAR#(36) #NULL#,
 checksum #VARCHAR#(100) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 udate #LONG# #NULL#
);
-- (ContentExportAction, ReportExporter2, ContentRequestHandler, ActionHandler; DbPatch435: file_bin)
CREATE TABLE igclexp (
 iuid #VARCHAR#(100) #NULL#,
 mid #VARCHAR#(36) #NULL#,
 mdate #LONG# #NULL#,
 luid #VARCHAR#(500) NOT NULL,
 lname #VARCHAR#(500) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 fext #VARCHAR#(500) #NULL#,
 file_bin #BLOB#
);
CREATE TABLE igclimp (
 iuid #VARCHAR#(100) #NULL#,
 luid #VARCHAR#(500) NOT NULL,
 lname #VARCHAR#(500) #NULL#,
 fext #VARCHAR#(500) #NULL#,
 file_bin #BLOB#
);
-- (AuthorizationAdminService; DbPatch363)
CREATE TABLE igcsso (
 mtu #VARCHAR#(36) NOT NULL,
 muid #VARCHAR#(36) NOT NULL,
 ssomod #VARCHAR#(20) NOT NULL,
 fname #VARCHAR#(200) NOT NULL,
 seq #NUMBER#(4) NOT NULL,
 svalue #VARCHAR#(255) NOT NULL,
 mdate #LONG# NOT NULL,
 cdate #LONG# NOT NULL
);
CREATE UNIQUE INDEX idx_sso_01 ON igcsso(mtu, ssomod, fname, seq);
-- (ContentHandler, ReportQueryBuilder; DbPatch364, DbPatch365: no field_id)
CREATE TABLE igcjoins (
 join_id #VARCHAR#(36) NOT NULL,
 fr_model #VARCHAR#(36) NOT NULL,
 fr_table #VARCHAR#(36) NOT NULL,
 fr_field #VARCHAR#(36) NOT NULL,
 to_model #VARCHAR#(36) NOT NULL,
 to_table #VARCHAR#(36) NOT NULL,
 to_field #VARCHAR#(36) NOT NULL,
 cardinal #VARCHAR#(50) NOT NULL,
 s_formula #VARCHAR#(255) #NULL#,
 t_formula #VARCHAR#(255) #NULL#,
 udate #LONG# NOT NULL
);
CREATE UNIQUE INDEX idx_igcjoins_c01 ON igcjoins (join_id);
CREATE INDEX idx_igcjoins_c02 ON igcjoins (fr_model, fr_table, fr_field);
CREATE INDEX idx_igcjoins_c03 ON igcjoins (to_model, to_table, to_field);
CREATE TABLE igctablejoin (
 model_id #VARCHAR#(36) NOT NULL,
 table_id #VARCHAR#(36) NOT NULL
);
-- (ActionDispatcher, ShareMailAction; DbPatch367, DbPatch413: p_url)
CREATE TABLE igcshare (
 suid #VARCHAR#(36) NOT NULL,
 mtu #VARCHAR#(36) NOT NULL,
 muid #VARCHAR#(36) NOT NULL,
 p_status #CHAR#(1) NOT NULL,
 b_public #CHAR#(1) NOT NULL,
 acc_count #NUMBER#(8) NOT NULL,
 cdate #LONG# NOT NULL,
 mdate #LONG# NOT NULL,
 ldate #LONG# NOT NULL,
 p_url #VARCHAR#(255) NOT NULL
);
CREATE UNIQUE INDEX idx_share_01 ON igcshare(suid);
CREATE INDEX idx_share_02 ON igcshare(mtu, muid);
-- (ShareMailAction, ActionHandler)
CREATE TABLE igcsm (
 iuid #VARCHAR#(36) #NULL#,
 sid #VARCHAR#(36) NOT NULL,
 snder #VARCHAR#(255) #NULL#,
 sndem #VARCHAR#(255) #NULL#,
 email #VARCHAR#(1000) #NULL#,
 seq #NUMBER#(8) NOT NULL,
 cnts #VARCHAR#(255) #NULL#,
 cdate #VARCHAR#(14) #NULL#,
 mdate #LONG# #NULL#,
 mstat #VARCHAR#(10) #NULL#,
 subj #VARCHAR#(255) #NULL#,
 msgtype #VARCHAR#(20) #NULL#
);
-- (ContentHandler; DbPatch423)
CREATE TABLE igcfh (
 mts #VARCHAR#(36),
 iuid #VARCHAR#(36),
 tuid #VARCHAR#(36),
 cname #VARCHAR#(100),
 fname #VARCHAR#(100),
 uname #VARCHAR#(30),
 muid #VARCHAR#(36),
 cdate #LONG#,
 mdate #LONG#,
 pstatus #SMALL_NUMBER#,
 umid #VARCHAR#(36),
 nrows #LONG#
);
CREATE INDEX idx_igcfh_01 ON igcfh(mts, tuid, umid);
-- (ScheduleService, ScheduledJobThread, JobSkipHandler; DbPatch502: sccmd, DbPatch451: pickdate)
CREATE TABLE igcsc (
 sid #VARCHAR#(36) NOT NULL,
 rid #VARCHAR#(36) #NULL#,
 iuid #VARCHAR#(36) #NULL#,
 mts_id #VARCHAR#(36) #NULL#,
 scname #VARCHAR#(255) #NULL#,
 crtdate #VARCHAR#(30) #NULL#,
 uptdate #VARCHAR#(30) #NULL#,
 pstatus #VARCHAR#(2) #NULL#,
 sctype #VARCHAR#(10) #NULL#,
 scoption #VARCHAR#(1000) #NULL#,
 mid #VARCHAR#(36) #NULL#,
 a1 #VARCHAR#(255) #NULL#,
 a1a #VARCHAR#(255) #NULL#,
 a1b #VARCHAR#(255) #NULL#,
 a1c #VARCHAR#(255) #NULL#,
 sccmd #VARCHAR#(24)
);
CREATE TABLE igcscp (
 sid #VARCHAR#(36) NOT NULL,
 mid #VARCHAR#(36) #NULL#,
 seq #NUMBER#(8) NOT NULL,
 content #VARCHAR#(4000) #NULL#
);
CREATE TABLE igcsj (
 jid #VARCHAR#(100) NOT NULL,
 sid #VARCHAR#(36) NOT NULL,
 crtdate #VARCHAR#(30) #NULL#,
 upddate #VARCHAR#(30) #NULL#,
 executeid #VARCHAR#(100) #NULL#,
 message #VARCHAR#(4000) #NULL#,
 pstatus #VARCHAR#(2) #NULL#,
 nexec_time #LONG# #NULL#,
 jobkeyname #VARCHAR#(255) #NULL#,
 pickdate #VARCHAR#(24)
);
-- (NoticeBoardAction, BoardService)
CREATE TABLE igcnotice (
 nuid #VARCHAR#(36) NOT NULL,
 sid #VARCHAR#(100) #NULL#,
 title #VARCHAR#(255) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#,
 mwidth #NUMBER#(8) #NULL#,
 mheight #NUMBER#(8) #NULL#,
 fromdate #LONG# #NULL#,
 todate #LONG# #NULL#
);
CREATE TABLE igcnoticecnt (
 nuid #VARCHAR#(36) NOT NULL,
 seq #NUMBER#(8) NOT NULL,
 content #VARCHAR#(4000) #NULL#
);
CREATE TABLE igcbrdcateg (
 cuid #VARCHAR#(36) NOT NULL,
 name #VARCHAR#(100) #NULL#,
 title #VARCHAR#(255) #NULL#,
 sid #VARCHAR#(36) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#
);
CREATE TABLE igcbrdmain (
 iuid #VARCHAR#(36) NOT NULL,
 cuid #VARCHAR#(36) #NULL#,
 sid #VARCHAR#(100) #NULL#,
 title #VARCHAR#(255) #NULL#,
 author #VARCHAR#(100) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#,
 priority #NUMBER#(4) #NULL#,
 read_cnt #NUMBER#(8) #NULL#
);
CREATE TABLE igcbrdcnt (
 cuid #VARCHAR#(36) #NULL#,
 iuid #VARCHAR#(36) NOT NULL,
 seq #NUMBER#(8) NOT NULL,
 content #VARCHAR#(4000) #NULL#
);
CREATE TABLE igcbrdfiles (
 buid #VARCHAR#(36) NOT NULL,
 fuid #VARCHAR#(36) NOT NULL,
 name #VARCHAR#(255) #NULL#
);
CREATE TABLE igcbrdrep (
 ruid #VARCHAR#(36) NOT NULL,
 pid #VARCHAR#(36) #NULL#,
 sid #VARCHAR#(100) #NULL#,
 title #VARCHAR#(255) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#
);
-- (ContentHandler)
CREATE TABLE igcdlog (
 mts #VARCHAR#(36) #NULL#,
 eid #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) #NULL#,
 seq #NUMBER#(8) #NULL#,
 userseq #NUMBER#(8) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 rcpt #VARCHAR#(255) #NULL#,
 allrcpt #VARCHAR#(4000) #NULL#,
 title #VARCHAR#(255) #NULL#,
 orig_title #VARCHAR#(255) #NULL#,
 message #VARCHAR#(4000) #NULL#,
 orig_message #VARCHAR#(4000) #NULL#,
 content #VARCHAR#(4000) #NULL#,
 mdate #LONG# #NULL#
);
-- (AuthorizationAdminService)
CREATE TABLE igcctl (
 sid #VARCHAR#(36) NOT NULL,
 dname #VARCHAR#(100) #NULL#,
 pstatus #VARCHAR#(10) #NULL#,
 usagetype #VARCHAR#(20) #NULL#,
 node #VARCHAR#(1000) #NULL#
);
CREATE TABLE igcctlduty (
 sid #VARCHAR#(36) NOT NULL,
 iuid #VARCHAR#(36) NOT NULL
);
-- (AdminHandler; DbPatch422, DbPatch438)
CREATE TABLE igcdbh (
 seq #NUMBER#(8) NOT NULL,
 gid #NUMBER#(8) #NULL#,
 tid #VARCHAR#(50) #NULL#,
 drvcls #VARCHAR#(255) #NULL#,
 drvname #VARCHAR#(100) #NULL#,
 surl #VARCHAR#(500) #NULL#,
 mstat #NUMBER#(4) #NULL#
);
CREATE TABLE igcdbhgrp (
 seq #NUMBER#(8) NOT NULL,
 tname #VARCHAR#(100) #NULL#,
 mstat #NUMBER#(4) #NULL#
);
-- (AdminHandler)
CREATE TABLE igclc (
 lc_type #VARCHAR#(50) #NULL#,
 lc_name #VARCHAR#(255) #NULL#,
 lc_desc #VARCHAR#(1000) #NULL#
);
-- (CollaborationHandler)
CREATE TABLE igcscilic (
 mts #VARCHAR#(36) #NULL#,
 iuid #VARCHAR#(36) NOT NULL,
 luid #VARCHAR#(36) #NULL#,
 skey #VARCHAR#(255) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#
);
CREATE TABLE igcscilicusr (
 iuid #VARCHAR#(36) NOT NULL,
 muid #VARCHAR#(36) #NULL#
);
CREATE TABLE igcscisvr (
 mts #VARCHAR#(36) #NULL#,
 iuid #VARCHAR#(36) NOT NULL,
 luid #VARCHAR#(36) #NULL#,
 mname #VARCHAR#(255) #NULL#,
 skey #VARCHAR#(255) #NULL#,
 svrurl #VARCHAR#(1000) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#
);
-- (HadoopLogAction)
CREATE TABLE igchds (
 iuid #VARCHAR#(36) NOT NULL,
 rid #VARCHAR#(36) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 createddate #VARCHAR#(30) #NULL#,
 updateddate #VARCHAR#(30) #NULL#
);
CREATE TABLE igchdo (
 sid #VARCHAR#(36) NOT NULL,
 lid #VARCHAR#(36) #NULL#,
 mid #VARCHAR#(36) #NULL#,
 jobtype #VARCHAR#(50) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#,
 createddate #VARCHAR#(30) #NULL#
);
CREATE TABLE igchdoc (
 lid #VARCHAR#(36) NOT NULL,
 seq #NUMBER#(8) NOT NULL,
 content #VARCHAR#(4000) #NULL#
);
-- (ContentHandler)
CREATE TABLE igccudlog (
 suid #VARCHAR#(36) NOT NULL,
 nickname #VARCHAR#(100) #NULL#,
 p_status #NUMBER#(4) #NULL#,
 cdate #LONG# #NULL#,
 mdate #LONG# #NULL#
);
CREATE TABLE igccuddata (
 suid #VARCHAR#(36) NOT NULL,
 seq #NUMBER#(8) NOT NULL,
 cdate #LONG# #NULL#,
 s_intent #VARCHAR#(255) #NULL#,
 s_utter #VARCHAR#(4000) #NULL#,
 s_resp #VARCHAR#(4000) #NULL#
);
-- (CloudRegistrationService)
CREATE TABLE amp_cloud_reg (
 iuid #VARCHAR#(36) NOT NULL,
 username #VARCHAR#(100) #NULL#,
 password #VARCHAR#(500) #NULL#,
 usermail #VARCHAR#(255) #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 hostinfo #VARCHAR#(1000) #NULL#,
 pchecked #VARCHAR#(100) #NULL#,
 mdate #LONG# #NULL#,
 is_last_stat #NUMBER#(4) #NULL#,
 product #VARCHAR#(100) #NULL#,
 message #VARCHAR#(1000) #NULL#
);
CREATE TABLE amp_cloud_validate (
 iuid #VARCHAR#(36) NOT NULL,
 secure_key #VARCHAR#(100) #NULL#,
 mdate #LONG# #NULL#,
 vdate #LONG# #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 message #VARCHAR#(1000) #NULL#,
 email #VARCHAR#(255) #NULL#
);
CREATE TABLE amp_forgot_passwd (
 iuid #VARCHAR#(36) NOT NULL,
 secure_key #VARCHAR#(100) #NULL#,
 mdate #LONG# #NULL#,
 vdate #LONG# #NULL#,
 pstatus #NUMBER#(4) #NULL#,
 email #VARCHAR#(255) #NULL#,
 message #VARCHAR#(1000) #NULL#
);
