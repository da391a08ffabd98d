/*
 * Handles cloud sign-up and password-reset requests, chosen by the "action" request parameter. It
 * can register an account and mail a four-digit validation code, resend that code, and validate
 * it, which also creates a tenant and its first user through AuthorizationAdminService. It also
 * runs a three-step forgotten-password flow: request a code, check the code, then set a new
 * password. Progress is kept in amp_cloud_reg, amp_cloud_validate and amp_forgot_passwd rows keyed
 * by a generated iuid, and a rejected step marks its row with pstatus 900 before throwing. The
 * reset steps must run in order, because val_pwd_code leaves the reset row's iuid in the HTTP
 * session and change_password refuses to run without it.
 */
package com.quatalor.external.cloud;

import com.quatalor.authorization.AuthorizationAdminService;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.MailTemplate;
import com.quatalor.model.MailTemplateService;
import com.quatalor.model.SyncUser;
import com.quatalor.rpc.igcServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * registration service
 * 
 */
public class CloudRegistrationService extends RequestHandler {
    private static final Logger log = LoggerFactory.getLogger(CloudRegistrationService.class);
    /**
     * Optional label that getHostInfo appends to hostName; the combined text is logged and stored
     * in the hostinfo column of each registration row.
     */
    private final String instanceLabel;
    private final String hostName;
    /**
     * Base of every link placed in the outgoing mails: the validation page, the forgotten-password
     * page, the login page and the per-tenant shortcut.
     */
    public static final String cloudUrl = "http://cloud.datavista.example";

    public CloudRegistrationService(igcServer server, UserSession userSession, String requestKey, ActionRequest request, boolean scheduled,
            boolean reserved, HttpSession httpSession, boolean flag, String instanceLabel, String hostName) {
        // Only the first eight arguments go to RequestHandler; instanceLabel and hostName are kept
        // here and read only by getHostInfo.
        super(server, userSession, requestKey, request, scheduled, reserved, httpSession, flag);
        this.instanceLabel = instanceLabel;
        this.hostName = hostName;
    }

    /**
     * Runs the branch named by "action" and returns ret. A branch that rejects input first stores
     * a failure result in ret and then throws, so the catch below keeps that result. Any other
     * exception becomes errorResult(900, message). A missing action makes action.equals throw
     * NullPointerException, which also ends as that generic 900 result.
     */
    @Override
    public ActionResult execute() {
        Connection con = null;
        ActionResult ret = null;
        // params is the request's parameter map; every branch reads its inputs from it by name,
        // and a missing name yields null.
        String action = requestContext.params.get("action");
        try {
            if (action.equals("register")) {
                Map<String, String> parameters = requestContext.params;

                PrivateKey privateKey = null;
                // A key loaded from the keyvar parameter takes precedence; the RSA private key
                // kept in the HTTP session under "__rsaPrivateKey__" is only the fallback when
                // keyvar is absent, empty or loads as null.
                if (parameters.containsKey("keyvar") && parameters.get("keyvar") != null && !parameters.get("keyvar").isEmpty())
                    privateKey = com.quatalor.utility.CommonUtil.loadPrivateKey(parameters.get("keyvar"));
                if (privateKey == null) {
                    privateKey = (PrivateKey) httpSession.getAttribute("__rsaPrivateKey__");
                }

                String username = parameters.get("username");
                String password = parameters.get("password");
                String uemail = parameters.get("email");
                String policy = parameters.get("policy_check");
                String hostnInfo = getHostInfo();

                log.info("*************** cloud registration request ");
                log.info(" username {}", username);
                log.info(" email {}", uemail);
                log.info(" policy_check {}", policy);
                log.info(" hostinfo {}", hostnInfo);

                // Only username and password arrive RSA-encrypted; email, policy_check and product
                // are used as sent, apart from trimming the email.
                String unameStr = com.quatalor.utility.CommonUtil.decryptRsa(privateKey, username);
                String pwdstr = com.quatalor.utility.CommonUtil.decryptRsa(privateKey, password);

                unameStr = unameStr.trim();
                pwdstr = pwdstr.trim();

                password = pwdstr;
                // The stored password is the reversible encryptSecret form of the trimmed plain
                // text, because createTenant later decrypts it with decryptSecret to give the new
                // tenant user the same password; pwdstr keeps the plain text for the password-rule
                // check.
                password = com.quatalor.utility.CommonUtil.encryptSecret(pwdstr);
                uemail = uemail.trim();

                con = server.connectionManager.getConnection("IGCBASE");
                List<Object> params = new ArrayList<Object>();
                // The registration row is inserted before any validation so that every rejected
                // attempt still has a row for recordFailure to mark with pstatus 900 and its
                // message. Its uuid is reused as the iuid of the matching amp_cloud_validate row
                // and later passed to createTenant.
                String sql = "INSERT INTO amp_cloud_reg (iuid, username, password, usermail, pstatus, hostinfo, pchecked, mdate, is_last_stat, product, message) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                String uuid = com.quatalor.utility.CommonUtil.newUuidText();
                params.clear();
                params.add(uuid);
                params.add(unameStr);
                params.add(password);
                params.add(uemail);
                // pstatus 1 marks a live attempt; the val_resend_code branch only matches rows
                // still at 1, so a rejected registration (900) can no longer get a resent code.
                params.add(1);
                params.add(hostnInfo);
                params.add(policy);
                params.add(com.quatalor.utility.CommonUtil.currentMillis());
                params.add(1); // last stat
                params.add(parameters.get("product"));
                params.add("");

                // These fields form the token returned as skey and the query inside the mailed
                // link. buildQuery joins them as key=value pairs with URL-encoded values, in
                // HashMap order, so the pair order is not fixed. A missing product parameter
                // leaves a null value, and URLEncoder then throws.
                Map<String, String> m = new HashMap<String, String>();
                m.put("iuid", uuid);
                m.put("username", unameStr);
                m.put("email", uemail);
                m.put("product", parameters.get("product"));
                String encoded = buildQuery(m);

                try {
                    PreparedStatement stmnt = con.prepareStatement(sql);
                    try {
                        SqlUtil.bindParams(stmnt, params, 0);
                        stmnt.executeUpdate();
                    } finally {
                        stmnt.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                // Every write in this class sets releaseMode to READ_COMMITTED, and this value is
                // handed to releaseConnection when the connection is given back.
                releaseMode = Connection.TRANSACTION_READ_COMMITTED;

                ActionResult result = null;
                String errorCode = null;
                String errorMsg = null;
                // Only the first failing check counts: empty name, then bad email format, then the
                // password rule. Only the password failure throws with a separate code
                // (AMPERR_143); the other two throw with their message as the code. In every case
                // ret already holds the recordFailure result that execute returns.
                if (unameStr.isEmpty()) {
                    errorMsg = "Hmm Name is required!";
                    errorCode = errorMsg;
                } else if (!com.quatalor.utility.CommonUtil.isValidEmail(uemail)) {
                    errorMsg = "WWOPS Email pattern is not allowed!";
                    errorCode = errorMsg;
                } else if (!UserSession.validatePassword(UserSession.getPasswordRule(), pwdstr)) {
                    errorMsg = "OOOPs password pattern is not allowed!";
                    errorCode = "AMPERR_143";
                }
                if (errorMsg != null) {
                    ret = recordFailure(con, "amp_cloud_reg", uuid, "0x0500", errorMsg);
                    throw new GenericException(errorCode);
                }

                String edomain = com.quatalor.utility.CommonUtil.emailDomain(uemail);
                // The domain is matched against do_not_allow_domain.txt in the server home folder,
                // as described at checkDomainFile. If the file cannot be read, checkDomainFile
                // throws, so registration then fails with the generic 900 result rather than
                // passing.
                String edom_not_allow = checkDomainFile(new File(server.paths.getHomeFolder() + "do_not_allow_domain.txt"), edomain);
                if (edom_not_allow != null) {
                    ret = recordFailure(con, "amp_cloud_reg", uuid, "0x0500", edom_not_allow);
                    throw new GenericException("error on processing user registration");
                }

                // checking tenant exists in igcusers?
                String mts = null;
                int suser_active = -1;
                // A matching igcusers row with a non-empty mts means the email already has an
                // account, and registration stops with status code 0x0501; the active flag is read
                // here but only logged.
                sql = "SELECT mts, active FROM igcusers WHERE email=?";
                params.clear();
                params.add(uemail);
                try {
                    PreparedStatement preparedStatement = con.prepareStatement(sql);
                    try {
                        SqlUtil.bindParams(preparedStatement, params, 0);
                        ResultSet rs = preparedStatement.executeQuery();
                        if (rs.next()) {
                            mts = rs.getString("mts");
                            suser_active = rs.getInt("active");
                        }
                        rs.close();
                    } finally {
                        preparedStatement.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                log.debug("cloud register service : {}",suser_active);
                if (mts != null && !mts.isEmpty()) {
                    ret = recordFailure(con, "amp_cloud_reg", uuid, "0x0501", "You already registered");
                    throw new GenericException("User already registered.");
                }

                // check already validated user?
                String refKey = null;
                long mdate = -1;
                int user_status = 0;
                // Only the first row counts. Sorting by pstatus descending puts a verified row
                // (pstatus 2) ahead of pending ones, and then the newest mdate comes first.
                sql = "SELECT iuid, secure_key, mdate, vdate, pstatus FROM amp_cloud_validate  WHERE email=? ORDER BY pstatus DESC, mdate DESC";
                try {
                    PreparedStatement preparedStatement = con.prepareStatement(sql);
                    try {
                        preparedStatement.setString(1, uemail);
                        ResultSet rs = preparedStatement.executeQuery();
                        if (rs.next()) {
                            mdate = rs.getLong("mdate");
                            user_status = rs.getInt("pstatus");
                            refKey = rs.getString("iuid");
                        }
                        rs.close();
                    } finally {
                        preparedStatement.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                // A verified email is refused outright. A pending code whose mdate lies within the
                // last 300000 ms (five minutes) also blocks a new sign-up: with mdate = now-120000
                // the request is refused, and with now-400000 it goes ahead. Wrong-code attempts
                // move mdate back, so they end this window sooner.
                if (user_status > 1) {
                    ret = recordFailure(con, "amp_cloud_reg", uuid, "0x0504", "You are already verified!");
                    throw new GenericException("Already verified " + uemail);
                } else if (refKey != null && mdate >= com.quatalor.utility.CommonUtil.currentMillis() - 5 * 60000) {
                    ret = recordFailure(con, "amp_cloud_reg", uuid, "0x0504", "You are already registered!");
                    throw new GenericException("You are already registered!");
                }

                Random rand = new SecureRandom();
                // SecureRandom gives 0..9999 and %04d pads it to four digits, for example 42
                // becomes "0042"; the code is stored as text and later compared as a string.
                String pcode = String.format("%04d", rand.nextInt(10000));
                // The validation row shares the registration uuid, starts with vdate 0 and pstatus
                // 1, and its mdate starts the five-minute lifetime checked by validateEmailCode.
                sql = "INSERT INTO amp_cloud_validate (iuid, secure_key, mdate, vdate, pstatus, message, email) VALUES (?, ?, ?, ?, ?, ?, ?)";
                params.clear();
                params.add(uuid);
                params.add(pcode);
                params.add(com.quatalor.utility.CommonUtil.currentMillis());
                params.add(0);
                params.add(1);
                params.add("");
                params.add(uemail);
                try {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try {
                        SqlUtil.bindParams(ps, params, 0);
                        ps.executeUpdate();
                        releaseMode = Connection.TRANSACTION_READ_COMMITTED;
                    } finally {
                        ps.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }

                result = new ActionResult();
                result.success = true;
                Map<String, String> skbag = new HashMap<String, String>();
                // skey is encryptSecret of the field query, URL-encoded so it can travel as a
                // request parameter; decodeParams reverses it.
                skbag.put("skey", URLEncoder.encode(com.quatalor.utility.CommonUtil.encryptSecret(encoded), "UTF-8"));
                result.data = skbag;

                // Two mails go out from the same "blank" template and vars map: first a welcome
                // text, then the code mail. The second send overwrites TITLE and MESSAGE but keeps
                // the populated defaults.
                MailTemplateService mailTemplateService = getMailTemplateService();
                MailTemplate template = mailTemplateService.getTemplate("blank");
                Map<String, String> vars = new HashMap<String, String>();
                mailTemplateService.populateDefaults(vars);
                vars.put("TITLE", "[datavista] Thank you for choosing datavista.example");
                StringBuilder sbuf = new StringBuilder();
                sbuf.append("<p>Thank you for choosing datavista.example.</p>");
                sbuf.append("<p>Our team and all our partners appreciated for your interest on us.</p>");
                sbuf.append("<p>We are more than happy to support you and contribute to your business success.</p>");
                vars.put("MESSAGE", sbuf.toString());
                template.send(con, this, null, uemail, vars);

                vars.put("TITLE", "[datavista] Your validate email code");
                // The link token is the same field query with "&vcode=" plus the code appended
                // before encryption, for example "...&vcode=0042", so the link alone carries both
                // the identity and the code.
                String vcode_value = URLEncoder.encode(com.quatalor.utility.CommonUtil.encryptSecret(encoded + "&vcode=" + pcode), "UTF-8");
                // The split literal still yields the parameter name "vkey".
                String url = cloudUrl + "/landing/validate.jsp?v" + "key=" + vcode_value;
                sbuf = new StringBuilder();
                sbuf.append("<p>");
                sbuf.append("Your validation code is : <div style=\"font-size:20px;border:1px solid #efefef;color:#0000ff\">" + pcode + "</div>");
                sbuf.append("</p>");
                sbuf.append("<p>&nbsp;</p>");
                sbuf.append("<p>");
                sbuf.append("Click <a href=\"" + url + "\">here</a> to validate");
                sbuf.append("</p>");
                vars.put("MESSAGE", sbuf.toString());
                template.send(con, this, null, uemail, vars);
                ret = result;
            } else if (action.equals("val_resend_code")) {
                Map<String, String> parameters = requestContext.params;
                String uemail = parameters.get("email");
                String hostnInfo = getHostInfo();

                log.info("*************** cloud resend code request ");
                log.info(" email {}", uemail);
                log.info(" hostinfo {}", hostnInfo);

                // A missing email parameter throws NullPointerException here, which ends as the
                // generic 900 result.
                uemail = uemail.trim();

                con = server.connectionManager.getConnection("IGCBASE");
                String sql = "SELECT iuid, username, password, usermail, pstatus, hostinfo, pchecked, mdate, is_last_stat, product, message FROM amp_cloud_reg WHERE usermail=? AND pstatus=?";
                List<Object> params = new ArrayList<Object>();
                params.clear();
                params.add(uemail);
                params.add(1);
                String uuid = null;
                String product = null;
                try {
                    PreparedStatement stmnt = con.prepareStatement(sql);
                    try {
                        SqlUtil.bindParams(stmnt, params, 0);
                        ResultSet rset = stmnt.executeQuery();
                        // If several pending rows match, only the first one returned is used.
                        if (rset.next()) {
                            uuid = rset.getString("iuid");
                            product = rset.getString("product");
                        }
                        rset.close();
                    } finally {
                        stmnt.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }

                String errorMsg = null;
                // The email format is checked only when a pending row was found; with no row, the
                // failure is recorded against a null iuid.
                if (uuid == null) {
                    errorMsg = "Hmm email does not match with requested!";
                } else if (!com.quatalor.utility.CommonUtil.isValidEmail(uemail)) {
                    errorMsg = "WWOPS Email pattern is not allowed!";
                }
                if (errorMsg != null) {
                    ret = recordFailure(con, "amp_cloud_reg", uuid, "0x0510", errorMsg);
                    throw new GenericException("error on processing user registration");
                }

                Map<String, String> m = new HashMap<String, String>();
                m.put("iuid", uuid);
                m.put("email", uemail);
                m.put("product", product);
                String encoded = buildQuery(m);

                Random rand = new SecureRandom();
                String pcode = String.format("%04d", rand.nextInt(10000));
                // Only the code and mdate change; vdate and pstatus stay as they were, so an
                // already verified row keeps its status.
                sql = "UPDATE amp_cloud_validate SET secure_key=?, mdate=? WHERE iuid=?";
                params.clear();
                params.add(pcode);
                params.add(com.quatalor.utility.CommonUtil.currentMillis());
                params.add(uuid);
                try {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try {
                        SqlUtil.bindParams(ps, params, 0);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }

                // The response has the same form as registration (skey without the code), but the
                // resent mail omits the welcome text.
                releaseMode = Connection.TRANSACTION_READ_COMMITTED;
                ActionResult result = new ActionResult();
                result.success = true;
                Map<String, String> skbag = new HashMap<String, String>();
                skbag.put("skey", URLEncoder.encode(com.quatalor.utility.CommonUtil.encryptSecret(encoded), "UTF-8"));
                result.data = skbag;

                MailTemplateService mailTemplateService = getMailTemplateService();
                MailTemplate template = mailTemplateService.getTemplate("blank");
                Map<String, String> vars = new HashMap<String, String>();
                mailTemplateService.populateDefaults(vars);
                vars.put("TITLE", "[datavista] Your validate email code");
                String vcode_value = URLEncoder.encode(com.quatalor.utility.CommonUtil.encryptSecret(encoded + "&vcode=" + pcode), "UTF-8");
                String url = cloudUrl + "/landing/validate.jsp?v" + "key=" + vcode_value;
                StringBuilder sbuf = new StringBuilder();
                sbuf.append("<p>");
                sbuf.append("Your validation code is : <div style=\"font-size:20px;border:1px solid #efefef;color:#0000ff\">" + pcode + "</div>");
                sbuf.append("</p>");
                sbuf.append("<p>&nbsp;</p>");
                sbuf.append("<p>");
                sbuf.append("Click <a href=\"" + url + "\">here</a> to validate");
                sbuf.append("</p>");
                vars.put("MESSAGE", sbuf.toString());
                template.send(con, this, null, uemail, vars);
                ret = result;

            } else if (action.equals("validate_regcode")) {
                // The map either carries "error" and "errormsg", which are copied into a result
                // stored in ret before the throw so execute returns it, or it becomes the result
                // data on success (possibly just "mts" when the account already exists).
                Map<String, String> result = validateEmailCode();
                ActionResult actionResult = null;
                if (result.containsKey("error")) {
                    actionResult = new ActionResult();
                    actionResult.errorCode = result.get("error");
                    actionResult.errorMessage = result.get("errormsg");
                    ret = actionResult;
                    throw new GenericException("error on validate reg code");
                } else {
                    actionResult = new ActionResult();
                    actionResult.data = result;
                }
                ret = actionResult; // validate successful
            } else if (action.equals("resetpassword")) {
                // forgotKey is the iuid of the new reset row; it is later carried as "uid" in the
                // tokens and finally kept in the session by val_pwd_code.
                String forgotKey = com.quatalor.utility.CommonUtil.newUuidText();
                Random rand = new SecureRandom();
                String pcode = String.format("%04d", rand.nextInt(10000));
                String uemail = requestContext.params.get("email").trim();
                List<Object> params = new ArrayList<Object>();

                con = server.connectionManager.getConnection("IGCBASE");
                // The reset row is written before the checks so that a rejected request can still
                // be marked through recordFailure. It starts with vdate 0 (unused) and pstatus 1,
                // and its mdate starts a five-minute lifetime.
                String sql = "INSERT INTO amp_forgot_passwd (iuid, secure_key, mdate, vdate, pstatus, email, message) VALUES (?, ?, ?, ?, ?,?, ?)";
                params.add(forgotKey);
                params.add(pcode);
                params.add(com.quatalor.utility.CommonUtil.currentMillis());
                params.add(0l);
                params.add(1);
                params.add(uemail);
                params.add(null);
                try {
                    PreparedStatement stmnt = con.prepareStatement(sql);
                    try {
                        SqlUtil.bindParams(stmnt, params, 0);
                        stmnt.executeUpdate();
                    } finally {
                        stmnt.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                releaseMode = Connection.TRANSACTION_READ_COMMITTED;

                ActionResult result = null;
                String errorMsg = null;
                // Only the email format is checked at this stage; whether an account exists is
                // checked next.
                if (!com.quatalor.utility.CommonUtil.isValidEmail(uemail)) {
                    errorMsg = "WWOPS Email pattern is not allowed!";
                }
                if (errorMsg != null) {
                    ret = recordFailure(con, "amp_forgot_passwd", forgotKey, "0x0500", errorMsg);
                    throw new GenericException("error on processing user registration");
                }

                // account should be registered
                String mts = null;
                int suser_active = -1;
                // Here the account is looked up by userid equal to the email, the same key that
                // change_password uses later.
                sql = "SELECT mts, active FROM igcusers WHERE userid=?";
                params.clear();
                params.add(uemail);
                try {
                    PreparedStatement preparedStatement = con.prepareStatement(sql);
                    try {
                        SqlUtil.bindParams(preparedStatement, params, 0);
                        ResultSet rs = preparedStatement.executeQuery();
                        if (rs.next()) {
                            mts = rs.getString("mts");
                            suser_active = rs.getInt("active");
                        }
                    } finally {
                        preparedStatement.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                // The account must exist (non-empty mts) and have active exactly 1. An inactive
                // value or the -1 default gets 0x0502, while a missing account gets 0x0501.
                if (mts == null || mts.isEmpty()) {
                    ret = recordFailure(con, "amp_forgot_passwd", forgotKey, "0x0501", "Your email is not registered user");
                    throw new GenericException("User email not registered.");
                } else if (suser_active != 1) {
                    ret = recordFailure(con, "amp_forgot_passwd", forgotKey, "0x0502", "You are not active user");
                    throw new GenericException("User not active");
                }

                // The token holds uid (the reset row key), the account's mts and the email. The
                // mailed link adds "&vcode=" and the code before encryption, while the vkey
                // returned to the client omits the code; val_pwd_code later decrypts vkey to find
                // the reset row.
                Map<String, String> params1 = new HashMap<String, String>();
                params1.put("uid", forgotKey);
                params1.put("mts", mts);
                params1.put("email", uemail);
                String encoded = buildQuery(params1);
                String vcode_value = URLEncoder.encode(com.quatalor.utility.CommonUtil.encryptSecret(encoded + "&vcode=" + pcode), "UTF-8");

                MailTemplateService mailTemplateService = getMailTemplateService();
                MailTemplate template = mailTemplateService.getTemplate("blank");
                Map<String, String> vars = new HashMap<String, String>();
                vars.put("TITLE", "[datavista] Your password reset validation code");
                String url = cloudUrl + "/landing/forgot_password.jsp?v" + "key=" + vcode_value;
                StringBuilder sbuf = new StringBuilder();
                sbuf.append("<p>");
                sbuf.append("Your validation code is : <div style=\"font-size:20px;border:1px solid #efefef;color:#0000ff\">" + pcode + "</div>");
                sbuf.append("</p>");
                sbuf.append("<p>&nbsp;</p>");
                sbuf.append("<p>");
                sbuf.append("Click <a href=\"" + url + "\">here</a> to change password");
                sbuf.append("</p>");
                vars.put("MESSAGE", sbuf.toString());
                template.send(con, this, null, uemail, vars);
                result = new ActionResult();
                result.success = true;

                Map<String, String> skbag = new HashMap<String, String>();
                skbag.put("vkey", URLEncoder.encode(com.quatalor.utility.CommonUtil.encryptSecret(encoded), "UTF-8"));
                result.data = skbag;

                ret = result;
            } else if (action.equals("val_pwd_code")) {
                String pcode = requestContext.params.get("secure_code");
                String vkey = requestContext.params.get("vkey");
                vkey = com.quatalor.utility.CommonUtil.decryptSecret(vkey);
                // A vkey that fails to decrypt or parse throws, and the client gets the generic
                // 900 result.
                Map<String, String> vkey_params = parseQuery(vkey);
                String uuid = vkey_params.get("uid");

                ActionResult result = null;
                con = server.connectionManager.getConnection("IGCBASE");

                String sql = "SELECT iuid, secure_key, mdate, vdate, pstatus FROM amp_forgot_passwd WHERE iuid=?";
                long mdate = 0;
                long dval_ = 0;
                String _pwd_key_val_ = null;
                int pstatus_ = 0;
                try {
                    PreparedStatement stmt = con.prepareStatement(sql);
                    try {
                        stmt.setString(1, uuid);
                        ResultSet rset = stmt.executeQuery();
                        if (rset.next()) {
                            mdate = rset.getLong("mdate");
                            _pwd_key_val_ = rset.getString("secure_key");
                            pstatus_ = rset.getInt("pstatus");
                            dval_ = rset.getLong("vdate");
                        }
                        log.debug("pwd status : {}", pstatus_);
                        rset.close();
                    } finally {
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                if (dval_ > 0) {
                    ret = recordFailure(con, "amp_forgot_passwd", uuid, "0x0601", "The key old and not reuseable");
                    throw new GenericException("The key is old and not reuseable");
                } else if (mdate < com.quatalor.utility.CommonUtil.currentMillis() - 5 * 60000) {
                    ret = recordFailure(con, "amp_forgot_passwd", uuid, "0x0602", "The key expires after 5 minutes");
                    throw new GenericException("The key expires after 5 minutes");
                } else if (!_pwd_key_val_.equals(pcode)) {
                    // Each wrong code moves mdate back 60000 ms before the failure is recorded.
                    // For a key issued at time T, two wrong guesses make mdate T-120000, so it
                    // expires at T+3 minutes instead of T+5.
                    shortenKeyLife(con, "amp_forgot_passwd", uuid);
                    ret = recordFailure(con, "amp_forgot_passwd", uuid, "0x0603", "Key mismatch");
                    throw new GenericException("Key mismatch");
                }

                // Setting vdate to now and pstatus 2 marks the key as used, so a repeated call
                // fails the vdate > 0 check above.
                sql = "UPDATE amp_forgot_passwd SET vdate=?, pstatus=? WHERE iuid=?";
                try {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try {
                        ps.setLong(1, com.quatalor.utility.CommonUtil.currentMillis());
                        ps.setInt(2, 2);
                        ps.setString(3, uuid);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                releaseMode = Connection.TRANSACTION_READ_COMMITTED;

                // change_password accepts only a session that holds this attribute, so the new
                // password must be sent in the same HTTP session that passed the code check.
                httpSession.setAttribute("__pwd_change_", uuid);
                String vcode = com.quatalor.utility.CommonUtil.encryptSecret(uuid);
                Map<String, String> params = new HashMap<String, String>();
                params.put("vcode", vcode);
                result = new ActionResult();
                result.data = params;
                ret = result;
            } else if (action.equals("change_password")) {
                String pwdstr = requestContext.params.get("password");
                PrivateKey privateKey = (PrivateKey) httpSession.getAttribute("__rsaPrivateKey__");

                pwdstr = com.quatalor.utility.CommonUtil.decryptRsa(privateKey, pwdstr);
                pwdstr = pwdstr.trim();

                if (!UserSession.validatePassword(UserSession.getPasswordRule(), pwdstr)) {
                    ActionResult result = new ActionResult();
                    result.success = false;
                    result.errorCode = "0x601";
                    result.errorMessage = "Password pattern is not allowed.";
                    ret = result;
                    throw new GenericException("Password pattern is not allowed");
                }

                ActionResult result = null;
                String uuid = null;
                // toString is applied to whatever object the attribute holds; val_pwd_code stores
                // the uuid string.
                if (httpSession.getAttribute("__pwd_change_") != null) {
                    uuid = httpSession.getAttribute("__pwd_change_").toString();
                }

                if (uuid == null) {
                    result = new ActionResult();
                    result.success = false;
                    result.errorCode = "0x602";
                    result.errorMessage = "Your access is disallowed.";
                    ret = result;
                    throw new GenericException("Your access is disallowed.");
                }

                con = server.connectionManager.getConnection("IGCBASE");

                String sql = "SELECT vdate, email FROM amp_forgot_passwd WHERE iuid=?";
                long dval_ = 0;
                String email = null;
                try {
                    PreparedStatement stmt = con.prepareStatement(sql);
                    try {
                        stmt.setString(1, uuid);
                        ResultSet rset = stmt.executeQuery();
                        if (rset.next()) {
                            dval_ = rset.getLong("vdate");
                            email = rset.getString("email");
                        }
                        rset.close();
                    } finally {
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                // vdate 0 means the code was never confirmed through val_pwd_code, and a missing
                // row also leaves it 0 with email null.
                if (dval_ == 0 || email == null) {
                    result = new ActionResult();
                    result.success = false;
                    result.errorCode = "0x603";
                    result.errorMessage = "Your access is disallowed.";
                    ret = result;
                    throw new GenericException("Your access is disallowed.");
                }

                sql = "SELECT mts, iuid, userid, uname, email, active FROM igcusers WHERE userid=?";
                int u_active = -1;
                String uid = null;
                String mtu = null;
                try {
                    PreparedStatement stmt = con.prepareStatement(sql);
                    try {
                        stmt.setString(1, email);
                        ResultSet rset = stmt.executeQuery();
                        if (rset.next()) {
                            u_active = rset.getInt("active");
                            uid = rset.getString("iuid");
                            mtu = rset.getString("mts");
                        }
                        rset.close();
                    } finally {
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }

                // The account is found by userid equal to the reset email and must have active
                // exactly 1; a missing account leaves uid null and is refused with the same
                // "locked" result.
                if (u_active != 1 || uid == null) {
                    result = new ActionResult();
                    result.success = false;
                    result.errorCode = "0x604";
                    result.errorMessage = "Your account is locked.";
                    ret = result;
                    throw new GenericException("Your account is locked.");
                }

                log.info("*****  user password request processing : {}", email);

                // The hash is salted with the account's iuid, and the update is restricted to that
                // iuid within the mts read above.
                pwdstr = com.quatalor.utility.CommonUtil.saltedSha2(pwdstr, uid);
                sql = "UPDATE igcusers SET upasswd=? WHERE iuid=? AND mts=?";
                try {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try {
                        ps.setString(1, pwdstr);
                        ps.setString(2, uid);
                        ps.setString(3, mtu);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                releaseMode = Connection.TRANSACTION_READ_COMMITTED;

                // Removing the attribute allows one password change per confirmed code; a further
                // change needs a new reset request.
                httpSession.removeAttribute("__pwd_change_");

                MailTemplateService mailTemplateService = getMailTemplateService();
                MailTemplate template = mailTemplateService.getTemplate("blank");
                Map<String, String> vars = new HashMap<String, String>();
                vars.put("TITLE", "[datavista] Your password is reset by request!");
                StringBuilder sbuf = new StringBuilder();
                sbuf.append("<p>");
                sbuf.append("Your password reset by forgot password request.");
                sbuf.append("</p>");
                sbuf.append("<p>&nbsp;</p>");
                sbuf.append("<p>");
                sbuf.append("Click <a href=\"" + cloudUrl + "/landing/login.jsp\">here</a> to login.");
                sbuf.append("</p>");
                vars.put("MESSAGE", sbuf.toString());
                template.send(con, this, null, email, vars);
                result = new ActionResult();
                result.success = true;
                ret = result;
            } else {
                throw new GenericException("not allowed action");
            }
        } catch (Exception ex) {
            log.error("error on cloud register services", ex);
            // The connection is released here with the current releaseMode and con set to null, so
            // the finally block then passes null instead of the same connection.
            server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
            con = null;
            // A result built by the failing branch (through recordFailure or an explicit error
            // result) takes precedence over the generic 900 result.
            if (ret == null) {
                ActionResult result = errorResult(900, ex.getMessage(), ex);
                ret = result;
            }
        } finally {
            server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
            con = null;
        }
        return ret;
    }

    /**
     * Confirms a registration code for the "email" and "vcode" parameters. If an active account
     * already exists, it returns just its mts and skips validation. Otherwise it checks the newest
     * validation row, marks it verified, mails a confirmation and creates the tenant. Expected
     * rejections leave "error" and "errormsg" in the returned map instead of throwing, while other
     * failures are rethrown wrapped in GenericException.
     */
    public Map<String, String> validateEmailCode() throws GenericException {
        Connection con = null;
        Map<String, String> result = new HashMap<String, String>();
        try {
            Map<String, String> parameters = requestContext.params;
            String pcode = (String) parameters.get("vcode");
            String uemail = (String) parameters.get("email");
            con = server.connectionManager.getConnection("IGCBASE");
            List<Object> params = null;

            String hostnInfo = getHostInfo();

            log.info("*************** cloud email validation request {}", hostnInfo);

            // check already account exists
            String mts = null;
            int suser_active = -1;
            String sql = "SELECT mts, active FROM igcusers WHERE email=?";
            params = new ArrayList<Object>();
            params.clear();
            params.add(uemail);

            try {
                PreparedStatement preparedStatement = con.prepareStatement(sql);
                try {
                    SqlUtil.bindParams(preparedStatement, params, 0);
                    ResultSet rs = preparedStatement.executeQuery();
                    if (rs.next()) {
                        mts = rs.getString("mts");
                        suser_active = rs.getInt("active");
                    }
                    rs.close();
                } finally {
                    preparedStatement.close();
                }
            } catch (SQLException ex) {
                throw ex;
            }

            // An existing but inactive account yields 0x0503; an active one only puts "mts" in the
            // map, which skips the validation block below.
            if (mts != null && !mts.isEmpty()) {
                if (suser_active != 1) {
                    result.put("error", "0x0503");
                    result.put("errormsg", "Your account is inactive. Please contact administrator!");
                    throw new GenericException("Account is inactive");
                }
                result.put("mts", mts);
            }

            if (!result.containsKey("mts")) {
                String refKey = null;
                String rowKey = null;
                long mdate = -1;
                int user_status = 0;
                // The same ordering as in registration applies, so only the verified or newest row
                // is compared with the code.
                sql = "SELECT iuid, secure_key, mdate, vdate, pstatus FROM amp_cloud_validate  WHERE email=? ORDER BY pstatus DESC, mdate DESC";
                try {
                    PreparedStatement preparedStatement = con.prepareStatement(sql);
                    try {
                        preparedStatement.setString(1, uemail);
                        ResultSet rs = preparedStatement.executeQuery();
                        if (rs.next()) {
                            String key = rs.getString("secure_key");
                            rowKey = rs.getString("iuid");
                            mdate = rs.getLong("mdate");
                            user_status = rs.getInt("pstatus");
                            // rowKey is kept even on a mismatch so a wrong guess can shorten that
                            // row's lifetime; a null or empty vcode never matches, so refKey stays
                            // null.
                            if (pcode != null && !pcode.isEmpty()) {
                                if (key.equals(pcode))
                                    refKey = rs.getString("iuid");
                            }
                        }
                        rs.close();
                    } finally {
                        preparedStatement.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                // The order of the checks decides the error: a verified row gives 0x0504, a wrong
                // code gives 0x0505 and ages the key a minute, and only a correct code on a row
                // older than five minutes gives 0x0506.
                if (user_status > 1) {
                    result.put("error", "0x0504");
                    result.put("errormsg", "You are already verified!");
                    throw new GenericException("Already verified " + uemail);
                } else if (refKey == null) {
                    if (rowKey != null) {
                        shortenKeyLife(con, "amp_cloud_validate", rowKey);
                    }
                    result.put("error", "0x0505");
                    result.put("errormsg", "The key is not matching");
                    throw new GenericException("Key is not matching");
                } else if (mdate < com.quatalor.utility.CommonUtil.currentMillis() - 5 * 60000) {
                    result.put("error", "0x0506");
                    result.put("errormsg", "The key is expired. try to register again!");
                    throw new GenericException("Key is expired");
                }

                // pstatus 2 with vdate set marks the email verified; a later registration for it
                // is then refused as already verified.
                sql = "UPDATE amp_cloud_validate SET vdate=?, pstatus=? WHERE iuid=?";
                try {
                    PreparedStatement ps = con.prepareStatement(sql);
                    try {
                        ps.setLong(1, com.quatalor.utility.CommonUtil.currentMillis());
                        ps.setInt(2, 2);
                        ps.setString(3, refKey);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                releaseMode = Connection.TRANSACTION_READ_COMMITTED;

                MailTemplateService mailTemplateService = getMailTemplateService();
                MailTemplate template = mailTemplateService.getTemplate("blank");
                Map<String, String> vars = new HashMap<String, String>();
                mailTemplateService.populateDefaults(vars);
                vars.put("TITLE", "[datavista] Thank you for validate your account datavista.example");
                StringBuilder sbuf = new StringBuilder();
                sbuf.append("<p>Thank you for choosing datavista.example.</p>");
                sbuf.append("<p>Your email is validated and will send you link for your tenant soon.</p>");
                sbuf.append("<p>Our team and all our partners appreciated for your interest on us.</p>");
                sbuf.append("<p>We are more than happy to support you and contribute to your business success.</p>");
                vars.put("MESSAGE", sbuf.toString());
                template.send(con, this, null, uemail, vars);
                // refKey is the validation row's iuid, which equals the registration uuid, so
                // createTenant can load the stored name and password from amp_cloud_reg.
                createTenant(uemail, refKey);
            }
        } catch (Exception ex) {
            log.error("error on cloud register services", ex);
            server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
            con = null;
            // A map that already carries an error is returned normally so the caller can report
            // it; any other exception, including a createTenant failure, is rethrown wrapped.
            if (!result.containsKey("error"))
                throw new GenericException(ex);
        } finally {
            server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
            con = null;
        }
        return result;
    }

    /**
     * Creates a tenant named after the email domain and then a user in it, using two calls to the
     * same AuthorizationAdminService over a privileged session on the ROOT tenant. The first call
     * creates the tenant and returns its mtu and name. The second call reuses the request to add a
     * user built from the registration row, with selected duties and the tenant's top department.
     * The account owner is then mailed login and shortcut links.
     */
    private void createTenant(String uemail, String iuid) throws GenericException {
        String tName = uemail.substring(uemail.lastIndexOf("@") + 1);
        tName = tName.toLowerCase();
        tName = tName.substring(0, tName.indexOf("."));
        Connection con = null;
        String sql = null;
        try {

            con = server.connectionManager.getConnection("IGCBASE");
            sql = "SELECT mtu, mtname FROM igcmts";
            Set<String> mts = new HashSet<String>();
            String rootMtu = null;
            try {
                PreparedStatement preparedStatement = con.prepareStatement(sql);
                try {
                    ResultSet rs = preparedStatement.executeQuery();
                    // All existing tenant names are collected to avoid a clash, and the mtu of the
                    // tenant named "ROOT" is kept for the privileged session.
                    while (rs.next()) {
                        String name = rs.getString("mtname");
                        mts.add(name);
                        if (name.equals("ROOT"))
                            rootMtu = rs.getString("mtu");
                    }
                    rs.close();
                } finally {
                    preparedStatement.close();
                }
            } catch (SQLException ex) {
                throw ex;
            }
            // append a numeric suffix until the tenant name is unused
            String mtName = tName;
            int val_ = 0;
            // With "mail" and "mail_1" already taken, the loop tries "mail_1" and then "mail_2",
            // and stops at the first unused name.
            while (mts.contains(mtName)) {
                val_++;
                mtName = tName + "_" + val_;
            }

            ActionRequest mtsRequest = new ActionRequest();
            // Type 28 with action "create" at "/tenants/<name>" is the request the admin service
            // runs; the email becomes the tenant description.
            mtsRequest.type = 28;
            mtsRequest.options = new HashMap<String, String>();
            mtsRequest.params = new HashMap<String, String>();
            mtsRequest.params.put("address", "/tenants/" + mtName);
            mtsRequest.params.put("action", "create");
            mtsRequest.params.put("description", uemail);
            // The session is bound to ROOT's mtu and marked privileged so the admin service
            // accepts the tenant creation; setAccessContext below attaches it with level 10.
            UserSession userSession = new UserSession(server, null, null, mtsRequest, httpSession, false);
            userSession.setMtsCode(rootMtu);
            userSession.loadMtsByName(con, "ROOT", true);
            DutyRecord duty = new DutyRecord();
            duty.dutyType = "A";
            duty.sid = "4fce8d2e-6d5144d0";
            duty.name = "Admins";
            duty.dutyMts = "0122483f-0155fb46";
            userSession.markPrivileged();

            AuthorizationAdminService adminService = new AuthorizationAdminService(server, null, null, mtsRequest, false, httpSession, false);
            adminService.userSession = userSession;
            adminService.setAccessContext(userSession, 10);

            ActionResult actionResult = adminService.execute();

            // A non-null errorCode stops here, so no user is created for a tenant that failed to
            // be created.
            if (actionResult.errorCode != null) {
                throw new GenericException("Creating tenant failed (" + actionResult.errorMessage + ")");
            }
            @SuppressWarnings("unchecked")
            Map<String, String> mtsDetail = (Map<String, String>) actionResult.data;
            // The name returned by the admin service, not the locally chosen one, is used for the
            // addresses and the shortcut link below.
            String mtuStr = mtsDetail.get("mtu");
            String mtName1 = mtsDetail.get("mtname");

            userSession.setMtsCode(mtuStr);
            // Fresh option and parameter maps stop values from the tenant call from carrying into
            // the user call; the address set here is replaced before that call.
            mtsRequest.options = new HashMap<String, String>();
            mtsRequest.params = new HashMap<String, String>();
            mtsRequest.params.put("address", "/tenants/" + mtName1);
            mtsRequest.params.put("action", "create");
            mtsRequest.params.put("description", uemail);

            SyncUser tenantUser = new SyncUser();
            sql = "SELECT iuid, username, password, usermail, product FROM amp_cloud_reg WHERE iuid=?";
            try {
                PreparedStatement preparedStatement = con.prepareStatement(sql);
                try {
                    preparedStatement.setString(1, iuid);
                    ResultSet rs = preparedStatement.executeQuery();
                    // If the registration row is missing, tenantUser keeps its default fields, but
                    // the user call still runs.
                    if (rs.next()) {
                        tenantUser.email = uemail;
                        tenantUser.userId = uemail;
                        tenantUser.name = rs.getString("username");
                        tenantUser.password = com.quatalor.utility.CommonUtil.decryptSecret(rs.getString("password"));
                        tenantUser.active = 1;
                    }
                    rs.close();
                } finally {
                    preparedStatement.close();
                }
            } catch (SQLException ex) {
                throw ex;
            }

            tenantUser.duties = new ArrayList<DutyRecord>();
            sql = "SELECT mts, sid, dname, pstatus, dutytype FROM igcduty";
            try {
                PreparedStatement preparedStatement = con.prepareStatement(sql);
                try {
                    ResultSet rs = preparedStatement.executeQuery();
                    while (rs.next()) {
                        String dname = rs.getString("dname");
                        String dutyType = rs.getString("dutytype");
                        String sid = rs.getString("sid");
                        // Only duties of type "A" whose sid is one of the two fixed values are
                        // copied, together with their status; all other duties are skipped.
                        if (dutyType.equals("A") && (sid.equals("0122483f-0155fb4d") || sid.equals("0125a1a8-01d413a0"))) {
                            DutyRecord userDuty = new DutyRecord();
                            userDuty.sid = rs.getString("sid");
                            userDuty.dutyType = dutyType;
                            userDuty.name = dname;
                            userDuty.status = rs.getString("pstatus");
                            tenantUser.duties.add(userDuty);
                        }
                    }
                    rs.close();
                } finally {
                    preparedStatement.close();
                }
            } catch (SQLException ex) {
                throw ex;
            }

            sql = "SELECT mts, gid, dname, active FROM igcdepts WHERE mts=? AND pid IS NULL";
            try {
                PreparedStatement ps = con.prepareStatement(sql);
                try {
                    ps.setString(1, mtuStr);
                    ResultSet rs = ps.executeQuery();
                    // The first department in the new tenant with no parent becomes the user's
                    // group; if none exists, the group stays unset and only an error is logged.
                    if (rs.next()) {
                        tenantUser.groupId = rs.getString("gid");
                        log.info("user gid set to {}", tenantUser.groupId);
                    } else {
                        log.error("user gid not found...");
                    }
                    rs.close();
                } finally {
                    ps.close();
                }
            } catch (SQLException ex) {
                throw ex;
            }
            // The second admin call uses the same request object, now with the user payload,
            // address "/user/<email>", updatemode "change" and mtu set to the new tenant.
            mtsRequest.payload = tenantUser;
            mtsRequest.params.put("address", "/user/" + tenantUser.userId);
            mtsRequest.params.put("updatemode", "change");
            mtsRequest.mtu = mtuStr;
            actionResult = adminService.execute();
            if (actionResult.errorCode != null) {
                throw new GenericException("Creating user failed (" + actionResult.errorMessage + ")");
            }

            MailTemplateService mailTemplateService = getMailTemplateService();
            MailTemplate template = mailTemplateService.getTemplate("blank");
            Map<String, String> vars = new HashMap<String, String>();
            mailTemplateService.populateDefaults(vars);
            vars.put("TITLE", "[datavista] Your instance is ready!");
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("<p>Thank you for choosing datavista.example.</p>");
            sbuf.append("<p>Your instance is ready.</p>");
            sbuf.append("<p>Our team and all our partners appreciated for your interest on us.</p>");
            sbuf.append("<p>We are more than happy to support you and contribute to your business success.</p>");
            sbuf.append("<p>You can login <a href=\"" + CloudRegistrationService.cloudUrl + "/landing/login.jsp\">here</a></p>");
            // The shortcut link is cloudUrl plus "/go/" plus the tenant name returned by the admin
            // service.
            sbuf.append("<p>Your domain shortcut is <a href=\"" + CloudRegistrationService.cloudUrl + "/go/" + mtName1 + "\">here.</a> (" + CloudRegistrationService.cloudUrl + "/go/" + mtName1
                    + "</p>");
            vars.put("MESSAGE", sbuf.toString());
            template.send(con, this, null, uemail, vars);
        } catch (Exception ex) {
            log.error("error on creating tenant", ex);
            // This release passes no releaseMode, unlike the finally block, and nulling con means
            // the finally block passes null.
            server.connectionManager.releaseConnection("IGCBASE", con);
            con = null;
            throw new GenericException(ex);
        } finally {
            server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
            con = null;
        }
    }

    /**
     * builds a URL-encoded query string
     * 
     * @param params
     *            parameters
     * @return query string with encoded values
     * @throws UnsupportedEncodingException
     *             if encoding fails
     */
    private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        // A map such as {"email": "a b@x"} becomes "email=a+b%40x". Keys are added unencoded,
        // pairs are joined with '&' in the map's iteration order, and a null value makes
        // URLEncoder.encode throw NullPointerException.
        StringBuilder sb = new StringBuilder();
        boolean firstParam = true;
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (!firstParam)
                sb.append("&");
            sb.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
            firstParam = false;
        }
        return sb.toString();
    }

    /**
     * for decode
     * 
     * @param encoded
     *            encoded value
     * @return map of decoded parameters
     * @throws GenericException
     *             if error
     */
    public static Map<String, String> decodeParams(String encoded) throws GenericException {
        log.debug("decoding request parameters");
        // This reverses the skey and vkey tokens: decryptSecret restores the query text, and
        // parseQuery splits it into a map.
        return parseQuery(com.quatalor.utility.CommonUtil.decryptSecret(encoded));
    }

    /**
     * parse query
     * 
     * @param query
     *            input query
     * @return map with decoded query
     * @throws GenericException
     *             ex
     */
    private static Map<String, String> parseQuery(String query) throws GenericException {
        try {
            Map<String, String> queryParams = new HashMap<String, String>();
            // "uid=7&x&=y&vcode=0042" gives {uid=7, vcode=0042}. A part without '=' or with '='
            // first is dropped, only the first '=' splits key from value, values are URL-decoded
            // but keys are not, and a repeated key keeps its last value.
            String[] params = query.split("&");
            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                if (param.indexOf("=") > 0) {
                    queryParams.put(param.substring(0, param.indexOf("=")), URLDecoder.decode(param.substring(param.indexOf("=") + 1), "UTF-8"));
                }
            }
            return queryParams;
        } catch (Exception ex) {
            // Any failure, including a null query or a bad escape in a value, is rethrown as
            // GenericException.
            throw new GenericException(ex);
        }
    }

    /**
     * record failure
     * 
     * @param connection
     *            db connection
     * @param table
     *            table name
     * @param iuid
     *            iuid
     * @param errorCode
     *            error code
     * @param errorMsg
     *            error message
     * @return action result
     * @throws GenericException
     *             ex
     */
    private ActionResult recordFailure(Connection connection, String table, String iuid, String errorCode, String errorMsg) throws GenericException {
        ActionResult actionResult = new ActionResult();
        actionResult.success = false;
        actionResult.errorCode = errorCode;
        actionResult.errorMessage = errorMsg;
        // The table name is concatenated into the SQL text; every call in this class passes one of
        // the fixed tracking table names, and the row is marked with pstatus 900.
        String sql = "UPDATE " + table + " SET pstatus=?, message=? WHERE iuid=?";
        List<Object> params = new ArrayList<Object>();
        params.add(900);
        params.add(errorMsg);
        params.add(iuid);
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                SqlUtil.bindParams(ps, params, 0);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException ex) {
            // A failed update replaces the rejection the caller was about to raise with a
            // GenericException, so the caller never receives this result.
            throw new GenericException(ex);
        }
        releaseMode = Connection.TRANSACTION_READ_COMMITTED;
        return actionResult;
    }

    /**
     * moves the issue time of a key back one minute, so a key expires after five wrong codes
     */
    private void shortenKeyLife(Connection connection, String table, String iuid) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("UPDATE " + table + " SET mdate=mdate-? WHERE iuid=?");
        try {
            // With the five-minute checks, a key issued at T expires at T+5 minutes minus one
            // minute per wrong guess; for example, after three guesses the key expires at T+2
            // minutes.
            ps.setLong(1, 60000);
            ps.setString(2, iuid);
            // An SQLException is thrown unwrapped to the caller.
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        releaseMode = Connection.TRANSACTION_READ_COMMITTED;
    }

    /**
     * get host info
     * 
     * @return host info
     */
    private String getHostInfo() {
        String label = instanceLabel;
        // With hostName "node1" and label "blue" the result is "node1 (blue)"; a null or empty
        // label leaves just hostName.
        return hostName + ((label != null && !label.isEmpty()) ? " (" + label + ")" : "");
    }

    /**
     * check domain allowed via file
     * 
     * @param file
     *            file
     * @param email
     *            email domain
     * @return null if not fail condition.,otherwise error message
     * @throws GenericException
     *             if error
     */
    private String checkDomainFile(File file, String email) throws GenericException {
        String result = null;
        try {
            FileReader f = new FileReader(file);
            try {
                BufferedReader reader = new BufferedReader(f);
                try {
                    String line = reader.readLine();
                    // Only the text before the first dot of the given domain is compared, for
                    // example "mailhost.example" gives "mailhost"; an argument without a dot makes
                    // substring throw, which the catch wraps.
                    String edom = email.substring(0, email.indexOf("."));
                    while (line != null) {
                        // Lines are trimmed and blank lines skipped; matching is exact and
                        // case-sensitive, and the first match ends the scan.
                        String line2 = line.trim();
                        if (!line2.isEmpty()) {
                            if (edom.equals(line2)) {
                                result = edom + " not allowed. Use business email only!";
                                break;
                            }
                        }
                        line = reader.readLine();
                    }
                } finally {
                    reader.close();
                }
            } finally {
                f.close();
            }

        } catch (Exception ex) {
            log.error("error on check domain", ex);
            // A missing or unreadable file ends here with GenericException rather than returning
            // null, so the registration is stopped.
            throw new GenericException(ex);
        }
        return result;
    }
}
