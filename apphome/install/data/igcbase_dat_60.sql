-- First data of the base repository (IGCBASE) for H2 (database type 60), loaded after
-- igcbase_sch_60.sql by install/appInstaller.loadSqlFile. #CURUTCTIME# is the install time
-- in milliseconds (a ? parameter given by db.pool.SqlBuilder.build).
--
-- Schema version and product version: the schema file is the state after the newest patch
-- of dbpatch/ (DbPatch502), so igcServer.applyPatches finds every patch done.
INSERT INTO igcserver (pname, content, mdate) VALUES ('VERSION', '5.02', #CURUTCTIME#);
INSERT INTO igcserver (pname, content, mdate) VALUES ('ProductVersion', '5.02', #CURUTCTIME#);
--
-- The root tenant (the uid the code names for it, e.g. PatchVersionControl, InstallerService).
INSERT INTO igcmts (mtu, mtname, mdate, pstatus, a1, a2) VALUES ('0122483f-0155fb46', 'ROOT', #CURUTCTIME#, '1', NULL, NULL);
--
-- The predefined duties the code names by uid: system administrators (UserSession.SYSTEM_ADMIN_DUTY)
-- and everyone (given to every new user by AuthorizationAdminService).
INSERT INTO igcduty (mts, sid, dname, pstatus, dutytype, mdate, description, node, ssomod, ssodsr) VALUES ('0122483f-0155fb46', '4fce8d2e-6d5144d0', 'Admins', 1, 'A', #CURUTCTIME#, NULL, '', NULL, NULL);
INSERT INTO igcduty (mts, sid, dname, pstatus, dutytype, mdate, description, node, ssomod, ssodsr) VALUES ('0122483f-0155fb46', '0122483f-0155fb4d', 'EveryOne', 1, 'A', #CURUTCTIME#, NULL, '', NULL, NULL);
--
-- The administrator. Its password is set by the installer's last step (appInstaller.updateAdminUser,
-- salted with iuid); "*" is no password hash, so nobody can log in with it before.
INSERT INTO igcusers (mts, iuid, userid, uname, upasswd, email, active, mdate, gid, pid, node) VALUES ('0122483f-0155fb46', '0122483f-0155fb47', 'admin', 'admin', '*', NULL, 1, #CURUTCTIME#, NULL, NULL, NULL);
INSERT INTO igcuserduty (mts, iuid, sid) VALUES ('0122483f-0155fb46', '0122483f-0155fb47', '4fce8d2e-6d5144d0');
INSERT INTO igcuserduty (mts, iuid, sid) VALUES ('0122483f-0155fb46', '0122483f-0155fb47', '0122483f-0155fb4d');
