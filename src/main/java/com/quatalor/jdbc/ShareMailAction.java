/*
 * Handles item sharing: it creates, lists and expires share links stored in igcshare, and emails a
 * link to the listed recipients. Mail is delivered in two stages. saveMail fills the subject and
 * body templates, stores the body in igcsm as 255-character rows under one sid with status "A",
 * then calls scheduleSend to queue a Quartz SendmailJobQuartz job for that sid. sendMail delivers
 * the message through JavaMail and writes the resulting status back to every row with that sid.
 * execute chooses the branch from the request variable "mtype" and releases the IGCBASE connection
 * on every path.
 */
package com.quatalor.jdbc;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.PasswordAuthenticator;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.scheduler.SendmailJobQuartz;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareMailAction extends RequestHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ShareMailAction.class);
	
	public ShareMailAction(igcServer server, UserSession userSession,
			String requestKey, ActionRequest request, boolean scheduled,
			HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
	}

	/**
	 * The first pass replaces each "{key}" with its value, and a null value becomes empty text.
	 * The key is regex-quoted, so keys with special characters still match literally. For example,
	 * "Hi {USERNAME}" with USERNAME=ann gives "Hi ann".
	 */
	public static String applyTemplate(String t, Map <String, String> formData){
		String tl=t;
		final String r_open="\\{"; final String r_close="\\}";
		final String m_open="$";
		Iterator<String> it=formData.keySet().iterator();
		while(it.hasNext()){
			String key=it.next();
			String val=formData.get(key);
			if(val==null) val="";
			tl=CommonUtil.regexReplace(tl, r_open+CommonUtil.quoteRegex(key)+r_close, val);
			}
		// Conditional sections $key$...$key$: markers are removed if the key is present, the whole section otherwise
		int p=0;
		// A '$' starts a candidate key that ends at the next '$', and the section ends at the next
		// "$key$". For example, "A$MSG$ text $MSG$B" gives "A text B" when MSG is a key and "AB"
		// when it is not. Presence is decided by containsKey, so a key mapped to null or "" still
		// keeps its section.
		while(tl.indexOf(m_open, p)>=p&&p<tl.length()){
			int start_pos=tl.indexOf(m_open, p);
			int end_pos=tl.indexOf(m_open, start_pos+1);
			// Requiring at least one character between the two '$' skips "$$", so the scan moves
			// on by one character.
			if(end_pos>start_pos+1){
				String key=tl.substring(start_pos+1, end_pos);
				if(!key.isEmpty()){
					String eval_marker=m_open+key+m_open;
					int next_p = end_pos;
					int x1=tl.indexOf(eval_marker, next_p);
					if(x1>=next_p){
						int marker_size=eval_marker.length();
						x1=tl.indexOf(eval_marker, next_p);
						if(!formData.containsKey(key)){
							tl=tl.substring(0, start_pos)+
									tl.substring(x1+marker_size);
							// The text has shifted, so scanning resumes at start_pos to catch a
							// section that now begins there.
							p=start_pos;
							}
						else{
							String tll=tl.substring(0, x1)+
									tl.substring(x1+marker_size);
							tl=tll.substring(0, start_pos)+
									tll.substring(start_pos+marker_size);
							p=start_pos;
							}
						}
					else p=start_pos+1;
					}
				else p=start_pos+1;
				}
			else p=start_pos+1;
			}
		return tl;
		}
	public static int saveMail(Connection c, igcServer server, UserSession s,
			String sender, String t_to, String subject, String content,
			String msgType, Map <String, String> formValues) throws GenericException{
		int err=-1;
		// A null or empty msgType falls back to "text".
		String mtype=msgType!=null&&(msgType==null||!msgType.isEmpty())?msgType:"text";
		String sid=null;
		try{
			String serverAddr=server.environment.getValue("security", "server_address");
			// server_address may hold several ';'-separated addresses, and only the first is used.
			// It is put into the caller's map as URL, so templates can use {URL}.
			if(serverAddr!=null&&!serverAddr.isEmpty()&&serverAddr.indexOf(";")>-1) serverAddr=serverAddr.substring(0, serverAddr.indexOf(";"));
			if(formValues!=null) formValues.put("URL", serverAddr);
			if(formValues!=null){
				content=applyTemplate(content, formValues);
				subject=applyTemplate(subject, formValues);
				}
			// The sid ties all chunk rows of one message together and is the key later passed to
			// scheduleSend and used by sendMail.
			sid=CommonUtil.newUuidText();
			if(c!=null){
				String now=CommonUtil.formatNow("yyyyMMddHHmmss");
				String t_ins="INSERT INTO igcsm (iuid, sid, snder, sndem, email, seq, cnts, cdate, mdate, mstat, subj, msgtype) " +
						"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				try(PreparedStatement ps_ins=c.prepareStatement(t_ins);){
					// content is stored in chunks of 255 characters, one row per chunk
					String text_to_send = encodeContent(content);
					int len=text_to_send.length();
					int cnt_sub=0;
					int start_pos=0;
					int end_pos=255;
					// Worked case: 600 encoded characters give rows with seq 0, 1 and 2 holding
					// characters 0–254, 255–509 and 510–599, while len goes 600, 345, 90, -165.
					// Empty content inserts no rows.
					while(len>0){
						String substr=null;
						if(len>end_pos){
							substr = text_to_send.substring(start_pos+cnt_sub*end_pos, end_pos+cnt_sub*end_pos);
						}
						else{
							substr = text_to_send.substring(start_pos+cnt_sub*end_pos, text_to_send.length());
						}
						int c_index=cnt_sub;
						ps_ins.setString(1, s!=null?s.internalId:null);
						ps_ins.setString(2, sid);
						ps_ins.setString(3, sender);
						ps_ins.setString(4, sender);
						ps_ins.setString(5, t_to);
						ps_ins.setInt(6, c_index);
						ps_ins.setString(7, substr);
						ps_ins.setString(8, now);
						ps_ins.setString(9, now);
						ps_ins.setString(10, "A");
						ps_ins.setString(11, subject);
						ps_ins.setString(12, mtype);
						ps_ins.executeUpdate();
						cnt_sub+=1;
						len-=end_pos;
						}
				} 
				catch (Exception e) {
					throw e;
					} 
				}
			}
		catch(Exception e){
			logger.error("error on sendmail, save mail", e);
			throw new GenericException(e);
			}
		//Kick off sendmail scheduler
		if(sid!=null) scheduleSend(server, sid);
		return err;
		}
	/**
	 * Each call builds a one-off job and trigger named by a fresh UUID in group AMP_SCH_GRP_01,
	 * with the server and sid passed in the JobDataMap. The trigger starts now and has no repeat
	 * schedule, so the job fires once.
	 */
	public static void scheduleSend(igcServer server, String sid) throws GenericException{
		try{
			DateTime dt=DateTime.now();
			String uid=CommonUtil.newUuidText();
			JobDetail job=JobBuilder.newJob(SendmailJobQuartz.class).withIdentity(uid, "AMP_SCH_GRP_01").build();
			JobDataMap jm=job.getJobDataMap();
			jm.put("igcserver", server);
			jm.put("sid", sid);
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity(uid, "AMP_SCH_GRP_01")
		        	.startAt(dt.toDate()).build();
			SchedulerFactory sf = new StdSchedulerFactory();
			Scheduler sc=sf.getScheduler();
			sc.scheduleJob(job, trigger);
			sc.start();
			}
		catch(Exception e){
			logger.error("error on sendmail event registration", e);
			throw new GenericException(e);
			}
		}
	/**
	 * Returns "S" when the mail is sent, "I" when the config is null or disabled, and "E" on any
	 * exception. In every case the status is written to igcsm before a failure is rethrown.
	 */
	public static String sendMail(final Connection c, final igcServer server, MailServerConfig mp, String sid, 
			String sender, String t_to, String subject, String text, final String mime) throws GenericException{
		String mstat;
		GenericException failure=null;
		try{
			if(mp!=null&&(mp==null||mp.isEnabled())){
				if(mp.hostName==null) throw new GenericException("host name not defined!");
				// The recipient string is split on ';' and empty tokens are dropped, so "a@x;;b@y"
				// gives two addresses.
				if(t_to==null||(t_to!=null&&t_to.isEmpty())) throw new GenericException("no recepient defined!");
				StringTokenizer st=null;
				st=new StringTokenizer(t_to, ";");
				ArrayList<String> l_t=new ArrayList<String>();
				while(st.hasMoreTokens()){
					String t=st.nextToken();
					if(t!=null&&!t.isEmpty()) l_t.add(t);
				}
				String[] recipients=l_t.toArray(new String[] {});
				Properties properties = new Properties();
				
				// Setup mail server
				properties.put("mail.smtp.host", mp.hostName);
				properties.put("mail.smtp.port", ""+mp.portNumber);
				properties.put("mail.protocol.port", ""+mp.portNumber);
				properties.put("mail.smtp.timeout", 20000);
				if(mp.startTls){
					 properties.put("mail.smtp.starttls.enable", "true");
				     properties.put("mail.smtp.ssl.trust", mp.hostName);
					}
				// With encryption "ssl", the SSL socket factory is used through Transport.send.
				// With "ssl/tls" plus auth, an explicit smtps transport connects with the
				// credentials. Every other combination goes through Transport.send.
				if("ssl".equals(mp.encryption)){
					properties.put("mail.smtp.socketFactory.port", ""+mp.portNumber); //SSL Port
		            properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory"); //SSL Factory Class
					}
				Session session = null;
				if(mp.useAuth) {
					properties.put("mail.smtp.auth", "true");
					session = Session.getInstance(properties,
					new PasswordAuthenticator(mp.getAuthUser(), mp.getPlainPassword()));
					}
				else{
					session = Session.getInstance(properties);
					}
				session.setDebug(false);
				MimeMessage message = new MimeMessage(session);
				// The From address comes from the config's auth user, not from the sender
				// argument.
				message.setFrom(new InternetAddress(mp.getAuthUser()));
				javax.mail.internet.InternetAddress[] internetAddresses = new javax.mail.internet.InternetAddress[recipients.length];
				for(int i=0;i<recipients.length;i++) internetAddresses[i] = new InternetAddress(recipients[i]);
				message.setRecipients(Message.RecipientType.TO, internetAddresses);
				message.setSubject(subject);
				// Any value other than "html" sends text/plain. A null mime throws here, and the
				// generic catch records it as "E".
				if(mime.equals("html")){
					message.setContent(text, "text/html; charset=UTF-8");
					}
				else message.setContent(text, "text/plain");
				if("ssl/tls".equals(mp.encryption)&&mp.useAuth){
					javax.mail.Transport tr=session.getTransport("smtps");
					try{
						tr.connect(mp.hostName, CommonUtil.parseIntOrMinusOne(mp.portNumber), mp.getAuthUser(), mp.getPlainPassword());
						tr.sendMessage(message, message.getAllRecipients());
						}
					finally{
						// The finally block closes the transport even if connect or send fails.
						tr.close();
						}
					}
				else Transport.send(message);
				mstat="S";
				}
			else mstat="I";
			}
		catch(MessagingException e){
			mstat="E";
			logger.error("error on sendmail, execute", e);
			failure=new GenericException(e);
			}
		catch(Exception e){
			mstat="E";
			logger.error("error on sendmail, execute", e);
			failure=new GenericException(e);
			}
		// The status update runs whether or not the send failed. Its own errors are only logged,
		// so they cannot replace the send result or failure.
		try{
			if(sid!=null&&!sid.isEmpty()){
				String t_upd="UPDATE igcsm SET mdate=?, mstat=? WHERE sid=?";
				String now=CommonUtil.formatNow("yyyyMMddHHmmss");
				try(PreparedStatement ps_upd=c.prepareStatement(t_upd);){
					ps_upd.setString(1, now);
					ps_upd.setString(2, mstat);
					ps_upd.setString(3, sid);
					ps_upd.executeUpdate();
					}
				catch(Exception e){throw e;}
				}
			}
		catch(Exception e){
			logger.error("error on update email status", e);
			}
		// Rethrowing only after the update keeps the stored status in step with what the caller
		// sees.
		if(failure!=null) throw failure;
		return mstat;
		}
	@Override
	public ActionResult execute() {
		ActionResult ret=null;
		Connection c=null;
		try{
			c=server.connectionManager.getConnection("IGCBASE");
			UserSession s=userSession;
			Map <String, Object> m=requestContext.variables;
			String uid=(String)m.get("uid");
			String mtype=(String)m.get("mtype");
			// A missing mtype throws here and becomes error result 900. An unknown mtype returns
			// null.
			if(mtype.equals("share_link")){
				// The is_public parameter must be present; only "T" makes the link public.
				String lurl=createShareLink(c, uid, 
						requestContext.parameters.get("is_public").equals("T"));
				ret=new ActionResult();
				ret.data=new HashMap<String, Object>();
				((Map<String, Object>)ret.data).put("lurl", lurl);
				}
			else if(mtype.equals("get_share_link")){
				ret=new ActionResult();
				ret.data=getShareLink(c, uid);
				}
			else if(mtype.equals("remove_share_link")){
				// The share is expired only when its suid belongs to this uid.
				markShareExpired(c, (String)m.get("suid"), uid);
				ret=new ActionResult();
				}
			else if(mtype.equals("share_item")){
				String lurl=requestContext.parameters.get("linkurl");
				String suid=null;
				String recipient=requestContext.parameters.get("recipient");
				// All addresses are checked before any link is created or mail sent, so one bad
				// address fails the whole request. Empty entries between ';' are ignored.
				if(recipient!=null&&!recipient.isEmpty()){
					String[] r=recipient.split(";");
					for(int i=0; i<r.length; i++){
						if(!r[i].isEmpty()&&!CommonUtil.isValidEmail(r[i])){
							throw new GenericException("Email address "+r[i]+" does not proper format of email!");
							}
						}
					}
				// This reuses an existing link. The obj_key value runs up to the next '&', is
				// URL-Base64 decoded, then decrypted back into "suid=..&mts=.." pairs, the format
				// createShareLink writes.
				if(lurl!=null&&!lurl.isEmpty()&&lurl.indexOf("obj_key=")>0){
					String p=lurl.substring(lurl.indexOf("obj_key=")+"obj_key=".length());
					Map <String, String> params=new HashMap<String, String>();
					if(p.indexOf("&")>-1) p=p.substring(0, p.indexOf("&"));
					// When the token has no '=', indexOf gives -1, so the substring keeps the
					// whole token.
					p=p.substring(p.indexOf("=")+1);
					String token=p;
					p=CommonUtil.decryptSecret(CommonUtil.decodeUrlBase64(p));
					String [] pchunks=p.split("&");
					for(int i=0;i<pchunks.length;i++){
						if(pchunks[i].indexOf("=")>0){
							String key=pchunks[i].substring(0, pchunks[i].indexOf("="));
							String val=pchunks[i].substring(pchunks[i].indexOf("=")+1);
							params.put(key, val);
							}
						}
					if(params.containsKey("suid")){
						suid=params.get("suid");
						String serverAddr=server.environment.getValue("security", "server_address");
						if(serverAddr==null) serverAddr="";
						if(serverAddr.indexOf(";")>-1) serverAddr=serverAddr.substring(0, serverAddr.indexOf(";"));
						// The link is rebuilt from the current first server address and the same
						// token, so an address change is reflected.
						lurl=serverAddr+"?obj_key="+token;
						}
					}
				// Without a decoded suid, a new igcshare row and link are created.
				if(suid==null) lurl=createShareLink(c, uid, 
						requestContext.parameters.get("is_public").equals("T"));
				if(recipient!=null&&!recipient.isEmpty()){
					String[] r=recipient.split(";");
					// These values fill the share_item mail. The same map is passed in each call,
					// one call per valid address.
					Map <String, String> mailValues=new HashMap<String, String>();
					mailValues.put("USERNAME", userSession.userName);
					mailValues.put("LINK_URL", lurl);
					mailValues.put("MESSAGE", requestContext.parameters.get("message")==null?"":requestContext.parameters.get("message"));
					for(int i=0; i<r.length; i++){
						String addr=r[i];
						if(!addr.isEmpty()&&CommonUtil.isValidEmail(addr)){
							sendMail(c, userSession, "share_item", addr, mailValues);
							}
						}
					}
				ret=new ActionResult();
				ret.data=new HashMap<String, Object>();
				((Map<String, Object>)ret.data).put("lurl", lurl);
				}
			}
		catch(Exception e){
			logger.error("error on sendmail process", e);
			server.connectionManager.releaseConnection("IGCBASE", c, 2);
			// c is nulled after release, so the finally block passes null instead of releasing the
			// same connection again.
			c=null;
			ret=errorResult(900, "Error while processing request!", e);
			}
		finally{
			server.connectionManager.releaseConnection("IGCBASE", c, 2);
			c=null;
			}
		return ret;
		}
	/**
	 * Records a new share of the item (igcshare, current: p_status C) and gives its link: the server
	 * address with obj_key, the encrypted "suid=..&mts=..&uid=..&public=T|F" that get_share_key and
	 * get_share_sec read back.
	 */
	private String createShareLink(Connection c, String uid, boolean isPublic) throws GenericException{
		String suid=CommonUtil.newUuidText();
		String mts=userSession.getMtsCode();
		String serverAddr=server.environment.getValue("security", "server_address");
		if(serverAddr==null) serverAddr="";
		if(serverAddr.indexOf(";")>-1) serverAddr=serverAddr.substring(0, serverAddr.indexOf(";"));
		// For example, "suid=U&mts=M&uid=I&public=T" is encrypted, turned into UTF-8 bytes and
		// URL-safe Base64 without padding; execute reverses these steps for share_item.
		String key="suid="+suid+"&mts="+mts+"&uid="+uid+"&public="+(isPublic?"T":"F");
		String lurl=serverAddr+"?obj_key="+Base64.getUrlEncoder().withoutPadding().encodeToString(
				CommonUtil.encryptSecret(key).getBytes(StandardCharsets.UTF_8));
		String t_ins="INSERT INTO igcshare (suid, mtu, muid, p_status, b_public, acc_count, cdate, mdate, ldate, p_url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		try(PreparedStatement ps_ins=c.prepareStatement(t_ins);){
			// igcshare dates are epoch milliseconds, unlike the yyyyMMddHHmmss strings used in
			// igcsm.
			long now=CommonUtil.currentMillis();
			ps_ins.setString(1, suid);
			ps_ins.setString(2, mts);
			ps_ins.setString(3, uid);
			ps_ins.setString(4, "C");
			ps_ins.setString(5, isPublic?"T":"F");
			ps_ins.setInt(6, 0);
			ps_ins.setLong(7, now);
			ps_ins.setLong(8, now);
			ps_ins.setLong(9, now);
			ps_ins.setString(10, lurl);
			ps_ins.executeUpdate();
			releaseMode=2;
			}
		catch (Exception e) {
			logger.error("Error on create shared link!", e);
			throw new GenericException(e);
			}
		return lurl;
		}
	/** the current shares of the item: suid, lurl, public (T/F), count (times opened), cdate, ldate (last opened) */
	private List<Map<String, Object>> getShareLink(Connection c, String uid) throws GenericException{
		List<Map<String, Object>> links=new ArrayList<Map<String, Object>>();
		// Rows are limited to the session's mts code and status C, newest first.
		String t_sel="SELECT suid, b_public, acc_count, cdate, ldate, p_url FROM igcshare WHERE mtu=? AND muid=? AND p_status=? ORDER BY cdate DESC";
		try(PreparedStatement ps_sel=c.prepareStatement(t_sel);){
			ps_sel.setString(1, userSession.getMtsCode());
			ps_sel.setString(2, uid);
			ps_sel.setString(3, "C");
			try(ResultSet rs=ps_sel.executeQuery();){
				while(rs.next()){
					Map<String, Object> link=new HashMap<String, Object>();
					link.put("suid", rs.getString("suid"));
					link.put("lurl", rs.getString("p_url"));
					link.put("public", rs.getString("b_public"));
					link.put("count", rs.getInt("acc_count"));
					link.put("cdate", rs.getLong("cdate"));
					link.put("ldate", rs.getLong("ldate"));
					links.add(link);
					}
				}
			}
		catch (Exception e) {
			logger.error("Error on get shared link!", e);
			throw new GenericException(e);
			}
		return links;
		}
	/**
	 * Marks the share "E" rather than deleting the row, so getShareLink, which reads only "C",
	 * stops listing it. A suid and uid that don't match any row update nothing and raise no error.
	 */
	private void markShareExpired(Connection c, String suid, String uid) throws GenericException{
		String t_update="UPDATE igcshare SET p_status=? WHERE suid=? AND muid=?";
		try(PreparedStatement ps_upd=c.prepareStatement(t_update);){
			ps_upd.setString(1, "E");
			ps_upd.setString(2, suid);
			ps_upd.setString(3, uid);
			ps_upd.executeUpdate();
			releaseMode=2;
			} 
		catch (Exception e) {
			logger.error("Error on delete shared link!", e);
			throw new GenericException(e);
			} 
		}

	}
