/*
 * Serves content requests for one user session: execute maps the option name to a code through the
 * paired actionNames and actionIds tables and runs one private handler per code, all sharing one
 * IGCBASE connection that execute opens and releases. Handlers read requestContext, query or
 * change igcms with its trash, list, mail, log and cache tables, or read and write files under the
 * server's folders, and return data in an ActionResult. Writing handlers set the inherited
 * releaseMode to 2, which execute passes to releaseConnection. downloadFile streams stored files
 * to an HTTP response, and collectFormFields gathers form fields from a DOM tree.
 */
package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.RecordFactory;
import com.quatalor.igc.service.command.ServiceRunner;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ColumnHeader;
import com.quatalor.utility.OSUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.ContainerItem;
import com.quatalor.model.DataTable;
import com.quatalor.model.DictionaryModel;
import com.quatalor.model.FieldLinkRecord;
import com.quatalor.model.LocaleEntry;
import com.quatalor.monitor.ConnectionMonitor;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.igc.meta.ConfigItem;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.DatabaseAccess;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.MailSummary;
import com.quatalor.model.SyncUser;
import org.w3c.dom.Node;
import com.quatalor.utility.DelimitedTokenizer;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.model.DutyRecord;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.ReportStyle;
import com.quatalor.model.ResponseBody;
import com.quatalor.model.SettingData;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import com.quatalor.igc.meta.Handler;
import com.quatalor.model.DbConnectionInfo;
import com.quatalor.model.ReportLog;
import com.quatalor.model.ReportLogDetail;
import com.quatalor.model.ReportTemplateInfo;
import com.quatalor.utility.CommonUtil;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import com.quatalor.model.ClientInfo;
import com.quatalor.model.MailItem;
import com.quatalor.model.TempFileData;

// Reads form fields from a DOM tree and carries out content, mail and folder operations against the database.
public class ContentHandler extends RequestHandler	{

	private static final Logger log=LoggerFactory.getLogger(ContentHandler.class);
	
	// sessions whose requests are blocked
	public static final Map<String,Long> blockedSessions=new HashMap<String,Long>();
	
	// login snooze start time and failed login count, keyed by session id
	public static final Map<String,Long> lockedSessions=new HashMap<String,Long>();
	/**
	 * Keyed by session id like lockedSessions. manageAuditUsers removes a session's entry together
	 * with its lockedSessions entry, both on release_lock and when the listing finds that the
	 * snooze window has passed. Like the other maps here it is a static HashMap, so every handler
	 * instance reads and writes the same entries.
	 */
	public static final Map<String,Integer> failedLogins=new HashMap<String,Integer>();
	
	// request count of the current hour ("<day hour>_<count>"), keyed by session id
	public static final Map<String,String> requestCounters=new HashMap<String,String>();
	
	/**
	 * Looks up the option once and returns straight from its case; only cases 42 and 81 break out
	 * of the switch and end in fillDataTables. The option comes from attrs first and from params
	 * only when attrs has none, so an option attribute overrides a parameter of the same name. No
	 * option or an empty one leaves code 0, and an unknown name gives -1 from getActionCode; both
	 * reach the default branch and error 300.
	 */
	@Override
	public ActionResult execute() {
		ActionResult aresult=null;
		UserSession ucontext=null;
		Connection conn=null;
		Map<String,String> params=null;
		Map<String,String> attrs=null;
		
		try	{
			aresult=new ActionResult();
			// One IGCBASE connection serves every handler of the request; handlers receive it and
			// never release it themselves, because the finally block below does.
			conn=server.connectionManager.getConnection("IGCBASE");
			
			ucontext=userSession;
			
			String option=null;
			params=requestContext.parameters;
			attrs=requestContext.attributes;
			
			if(attrs!=null)	{
				option=attrs.get("option");
			}
			if(option==null && params.containsKey("option"))	{
				option=params.get("option");
			}
			
			int optid=0;
			if(option!=null && !option.isEmpty())	{
				// Lowercased before lookup, so Search and search both resolve to 3; actionNames
				// holds only lowercase names, so a mixed-case name could not match otherwise.
				optid=getActionCode(option.toLowerCase());
			}
			
			switch(optid)	{
				
				case 1:
					// Option recentcontent: for each requested uid, the items stored below that
					// uid's node.
					aresult=getRecentContent(conn,attrs);
					return aresult;
				case 2:
					aresult.success=true;
					return aresult;
				case 3:
					// Option search; attrs carries the type, name, date and start filters that
					// searchObjects reads.
					aresult=searchObjects(conn,ucontext,attrs);
					return aresult;
				case 4:
					// Option translate maps to code 4: meta information for the requested items,
					// creating missing ones when asked to.
					aresult=getMetaInformation(conn,ucontext);
					return aresult;
				case 5:
					// Option nodecontent: one item by address, falling back to uid.
					aresult=getMetaItem(conn,ucontext,params);
					return aresult;
				case 6:
					// Option favorites lists the user's F entries in igcfab.
					aresult=listContent(conn,"F",false,params);
					return aresult;
				case 7:
					// Option recent: the list type defaults to H and a non-empty btype attribute
					// overrides it, so btype B returns the combined list of case 8. With mode
					// register the type no longer matters and listContent returns the container
					// named by the uid parameter instead. Both keys are read from attrs, which
					// must be present for this option.
					String btype="H";
					boolean isRegApp=false;
					if(attrs.containsKey("btype") && !attrs.get("btype").isEmpty())	{
						btype=attrs.get("btype");
					}
					if(attrs.containsKey("mode") && attrs.get("mode").equals("register"))	{
						isRegApp=true;
					}
					aresult=listContent(conn,btype,isRegApp,params);
					return aresult;
				case 8:
					// Option bookmarks: type B, which listContent widens to fatype IN (H, F), so
					// recent and favorite entries come back together.
					aresult=listContent(conn,"B",false,params);
					return aresult;
				case 9:
					// Option addfavorites: records the uid as an F entry of the user and answers
					// with the refreshed favorites list.
					aresult=loadBranch(conn,ucontext,params.get("uid"));
					return aresult;
				case 10:
					// Option trashbin lists trashed items, limited to the user's own unless
					// hasDuty.
					aresult=listTrash(conn);
					return aresult;
				case 11:
					// Option remove_trash permanently deletes each requested uid and its trashed
					// children.
					aresult=purgeUids(conn);
					return aresult;
				case 12:
					// Option multicontent returns each requested item with its content filled in.
					aresult=getItems(conn,ucontext);
					return aresult;
				case 13:
					// Option parentcontent; getParentItem reads its uid and parent types from
					// requestContext.item rather than from params.
					aresult=getParentItem(conn,ucontext,params);
					return aresult;
				case 14:
					// Option loginstatus; a lang attribute also changes the session language.
					aresult=getClientInfo(attrs);
					return aresult;
				case 15:
					aresult=getServerTime();
					return aresult;
				case 16:
					aresult=runHelpDetail(conn,attrs.get("detail"),params.get("uid"),attrs.get("rcs"));
					return aresult;
				case 17:
					// Option move; the target uid comes from attrs and may be / for the top level.
					aresult=moveItems(conn,ucontext,attrs.get("target"),params);
					return aresult;
				case 18:
					// Option copy; the items to copy come from requestContext.items and the target
					// folder from attrs.
					aresult=copyToFolder(conn,ucontext,attrs.get("target"));
					return aresult;
				case 19:
					// Option workspaceitem lists items below the top-level ancestor of refid.
					aresult=listFolderItems(conn,ucontext,params);
					return aresult;
				case 20:
					aresult=getEmailAddressList(conn);
					return aresult;
				case 21:
					aresult=getEmailHistory(conn);
					return aresult;
				case 22:
					aresult=getEmailContent(conn);
					return aresult;
				case 23:
					// Options removetemporary and checktemporary act on the status-3 igcms rows of
					// the uid parameter.
					aresult=deleteTemporaryContent(conn,params.get("uid"));
					return aresult;
				case 24:
					aresult=hasTemporaryContent(conn,params.get("uid"));
					return aresult;
				case 33:
					// Option reportdetail maps to code 33, whose handler loads and returns the
					// content of the listed type-12 items.
					aresult=removeContent(conn,ucontext);
					return aresult;
				case 34:
					// Option dblist returns the configured database drivers.
					aresult=loadDbList(conn);
					return aresult;
				case 38:
					
					// Option aliaslist: names of the .txt files in the helper directory, copied
					// into a fresh list.
					List files=OSUtil.getDirectoryList(server.paths.getHelperDir(),"txt");
					
				
					List rfiles=new ArrayList<String>();
					aresult.data=rfiles;
					int tot=files.size();
					for(int i=0;i<tot;i++)	{
						rfiles.add(files.get(i));
					}
					
					return aresult;
				case 39:
					String dirPath=server.paths.getHelperDir();
					
					// Option aliasnames: filenames is a ;-separated list of helper file names,
					// each read as key,label lines. A request without filenames fails and answers
					// error 900.
					String fileNames=params.get("filenames");
					String moduleNames[]=fileNames.split(";");
					
					tot=moduleNames.length;
					// helperBase is the folder inside which every requested name must resolve.
					File helperBase=new File(dirPath+"/");
					List rlist=new ArrayList<ColumnHeader>();
					
					for(int i=0;i<tot;i++)	{
						File fd=new File(dirPath+"/"+moduleNames[i]);
						// isInsideDir compares canonical paths, so a name such as ../x.txt that
						// climbs out of the helper folder is skipped, just like an unreadable or
						// missing file.
						if(isInsideDir(helperBase,fd) && fd.canRead() && fd.exists())	{
							// data is set only once a file passes the checks; if none does, the
							// result carries no data at all rather than an empty list.
							aresult.data=rlist;
							
							try	(FileInputStream fis=new FileInputStream(fd); InputStreamReader isr=new InputStreamReader(fis,StandardCharsets.UTF_8); BufferedReader br=new BufferedReader(isr); ){
								String line="";
								boolean first=true;
								while((line=br.readLine())!=null)	{
									if(first)	{
										// Strips a UTF-8 byte order mark from the first line so
										// the first key does not start with it.
										line=line.startsWith("\uFEFF") ? line.substring(1) : line;
										first=false;
									}
									// Comment lines starting with #, lines without a comma and
									// empty lines are skipped.
									if(!line.startsWith("#") && line.indexOf(",")>-1 && !line.isEmpty())	{
										// The key ends at the first comma and the label takes the
										// rest, so k, a,b gives key k and label a,b after
										// trimming.
										String key=line.substring(0,line.indexOf(","));
										String label=line.substring(line.indexOf(",")+1);
										key=key.trim();
										label=label.trim();
										// Entries whose key or label is blank after trimming are
										// dropped.
										if(!key.isEmpty() && !label.isEmpty())	{
											ColumnHeader header=new ColumnHeader();
											header.name=key;
											header.setValue(label);
											rlist.add(header);
										}
									}
								}
								
							}	catch(Exception e)	{
								// A read failure stops only the current file; headers already
								// collected, from it and from earlier files, stay in the result.
								log.error("error on helper service request",e);
							}
						}
					}
					
					return aresult;
					
				case 40:
					// Option sysmon: vopt 2 returns the connection monitor tables; any other
					// value, including none, lists the report logs.
					String viewOption=params.get("vopt");
					if("2".equals(viewOption))	{
						return fillDataTables(conn); 
					}
					return loadMonitorList(conn); 
				case 41:
					// Option jobdetail returns the log rows of one jobid.
					return loadMonitorDetail(conn,params);
				case 42:
					// Option resources: the break leaves the switch, so the request answers with
					// fillDataTables below.
					break;
				
				case 43:
					// Option newid: cnt asks for that many new ids, default 1. toInt returning 0,
					// for 0 or unparsable text, is reset to 1, while a negative count runs the
					// loop zero times and returns an empty nuid list.
					int kcount=1;
					String kCountStr=params.get("cnt");
					if(kCountStr!=null && !kCountStr.isEmpty())	{
						kcount=com.quatalor.utility.CommonUtil.toInt(kCountStr);
						if(kcount==0)	{
							kcount=1;
						}
					}
					Map<String,Object> kresult=new HashMap<String,Object>();
					List<String> uids=new ArrayList<String>();
					kresult.put("nuid",uids);
					for(int j=0;j<kcount;j++)	{
						// Each id is split into two longs by parseUid and rebuilt by formatUid, so
						// the returned strings take formatUid's form.
						long blarr[]=MetadataObject.parseUid(com.quatalor.utility.CommonUtil.newUid());
						uids.add(MetadataObject.formatUid(blarr[0],blarr[1]));
					}
					aresult.data=kresult;
					return aresult;
				case 44:
					aresult.success=true;
					return aresult;
				
				case 45:
					// Option jasper lists the .jrxml files of the data folder.
					return loadJasperFiles();
				case 46:
					// Option recover_trash maps to code 46 and restores trashed items through
					// restoreItem.
					return partitionItems(conn);
				case 47:
					// Option timezone maps to code 47 in actionIds, which runs clearQueryCache for
					// the requested uids.
					return clearQueryCache(conn,ucontext);
				case 48:
					// Option plugins; its detail attribute selects the listing.
					return loadPluginInfo(attrs);
					
				case 49:
					// Option relations: isdown T lists children downward, anything else upward.
					// The children are appended to mobj.children, which is created only when there
					// is at least one child.
					String fuids=params.get("uid");
					boolean downward="T".equals(attrs.get("isdown"));
					MetadataObject mobj=findMetadata(conn,ucontext,fuids,false);
					List children=listChildren(conn,ucontext,mobj,downward);
					aresult.data=mobj;
					tot=children.size();
					for(int i=0;i<tot;i++)	{
						if(mobj.children==null)	{
							mobj.children=new ArrayList<MetadataObject>();
						}
						((List)mobj.children).add(children.get(i));
					}
					return aresult;
				case 50:
					// Option trid: act b returns a fresh transaction id, act c clears that id from
					// the mts's igcms rows, and any other act returns an empty result. act must be
					// present.
					String act=attrs.get("act");
					if(act.equals("b"))	{
						Map<String,String> rresult=new HashMap<String,String>();
						aresult.data=rresult;
						String trid=com.quatalor.utility.CommonUtil.newUid();
						rresult.put("trid",trid);
						return aresult;
					}	else	{
						if(act.equals("c"))	{
							String trid=attrs.get("trid");
							return clearTransactionIds(conn,trid,ucontext);
						}
					}
					return aresult;
				case 51:
					// Option reg_rcs stores uploaded temp files as resource items.
					return saveAttachments(conn,ucontext,attrs,params);
				case 52:
					// Option mail_stat maps to code 52, which returns one message's joined content
					// through the four-argument getEmailContent.
					return getEmailContent(conn,params,attrs,ucontext);
				case 53:
					// Option mail_content maps to code 53, which lists message headers through
					// getEmailStatus.
					return getEmailStatus(conn,params,attrs,ucontext);
				case 54:
					// Option sch_res decrypts a shared link into its options.
					return getSharedLinkOptions(conn,params,ucontext);
				case 55:
					// Options ftables, ftable_hist and ftable_rm map to codes 55 to 57 and work on
					// file handles of table items.
					return getContentTableUid(conn,params,ucontext);
				case 56:
					return listFileHandles(conn,params,ucontext);
				case 57:
					return deleteFileHandle(conn,params,ucontext);
				case 58:
					// Option regex tests a sample row against a pattern.
					return matchRowRegex(params,attrs);
				case 59:
					// Option date_format: splits the date attribute and copies the parts into a
					// new list; without a date the result has no data.
					String dtstamp=attrs.get("date");
					if(dtstamp!=null && !dtstamp.isEmpty())	{
						List ladates=com.quatalor.utility.CommonUtil.splitDate(dtstamp);
						List dlist=new ArrayList<Integer>();
						aresult.data=dlist;
						int ln=ladates.size();
						for(int i=0;i<ln;i++)	{
							dlist.add(ladates.get(i));
						}
					}
					return aresult;
				case 60:
					// Option office_files lists Office documents of the data folder.
					return loadOfficeFiles();
				case 61:
					// Option clear_cache maps to code 61, which lists report templates and themes.
					return loadReportTemplates(conn,ucontext);
				case 62:
					// Option downmark; the value attribute goes to RecordFactory.checkValue, whose
					// result is returned as is.
					return RecordFactory.checkValue(attrs.get("value"));
				case 63:
					// Option download_resources writes the locales to a spreadsheet;
					// excel_resources, code 64, reads one back.
					return exportLocales(conn,ucontext,params);
				case 64:
					return importLocales(conn,ucontext,params);
				case 66:
					// Option cube_style_info returns a report theme and optionally a cube's mdset.
					return loadReportStyle(conn,ucontext);
				case 67:
					// Option webservice hands the whole request context to ServiceRunner on the
					// same connection.
					return new ServiceRunner(conn,ucontext).run(requestContext);
				case 70:
					// Options cuddle_log and cuddle_data read igccudlog and igccuddata.
					return listCuddlerLogs(conn,ucontext);
				case 71:
					return loadCuddlerData(conn,ucontext,params.get("suid"));
				case 72:
					// Option rpt_tmpl: the act parameter picks list, create_folder, save or get
					// for templates under the mts config folder.
					return runMtsAction(conn,ucontext,params.get("act"),params);
				case 75:
					// Option audit_user; sub_option in params picks the operation.
					return manageAuditUsers(conn, ucontext, params);
				case 77:
					// Options db_cache_info and db_cache_clear list or remove the cache entries of
					// one data source uid.
					return loadCacheInfo(conn,ucontext,params);
				case 78:
					return deleteCacheEntries(conn,ucontext,params);
				case 79:
					// Option logdinfo reports the host log file's name and readability.
					aresult=getLogFileStatus();
					return aresult;
				case 80:
					// Option logdcnt returns the tail of the host log file.
					aresult=getLogTail();
					return aresult;
				case 81:
					 // Option sysmon_trunc empties igcrptlogs; its result is dropped and the break
					 // sends the monitor tables from fillDataTables.
					 truncateReportLogs(conn);
					break;
				default:
					// Codes without a case, and 0 or -1 from a missing or unknown option, answer
					// error 300.
					aresult=errorResult(300,null,null);
					return aresult;
			}
			
			// Reached only through the break of cases 42 and 81.
			return fillDataTables(conn);
			
			
		}	catch(Exception e)	{
			// Any exception, including a GenericException from a handler such as the AMPERR_308
			// duty check, becomes error 900 with the exception's message.
			log.error("error on help services",e);
			aresult=errorResult(900,e.getMessage(),e);
			// Releases at once with the default mode and nulls conn, so the finally block below
			// receives null on this path.
			server.connectionManager.releaseConnection("IGCBASE", conn);
			conn=null;
		}	finally	{
			// releaseMode is the inherited field that writing handlers set to 2; it is passed on
			// here for every path that did not go through the catch.
			server.connectionManager.releaseConnection("IGCBASE", conn, releaseMode);
			conn=null;
			ucontext=null;
		}	
		
		return aresult;
	}
	
	/**
	 * The "lock" option: no line of the program says what it does; it answers as for an unknown option.
	 */
	private ActionResult runHelpDetail(Connection conn, String detail, String uid, String rcs) {
		return errorResult(300, null, null);
	}

	/**
	 * Adds a trailing separator before the prefix test, so a base of /data/help does not accept
	 * /data/helpers/x.txt, whose path merely begins with the same letters. Both paths are
	 * canonical, so .. segments and links are resolved first.
	 */
	private static boolean isInsideDir(File base, File fd) throws IOException	{
		String basePath=base.getCanonicalPath();
		String filePath=fd.getCanonicalPath();
		if(!basePath.endsWith(File.separator))	{
			basePath=basePath+File.separator;
		}
		return filePath.startsWith(basePath);
	}
	
	/**
	 * Only users with hasDuty may ask; others get GenericException AMPERR_308, which execute turns
	 * into error 900. The name is the log prefix, a dash, the host name and .log, and status is ok
	 * only when that file exists and can be read.
	 */
	private ActionResult getLogFileStatus() throws GenericException	{
		if(!userSession.hasDuty())	{
			throw new GenericException("AMPERR_308");
		}
		ActionResult aresult=new ActionResult();
		String logPrefix=server.paths.getLogPrefix();
		String hostname=OSUtil.getHostName();
		String logName=logPrefix+"-"+hostname+".log";
		
		Map<String,String> rresult=new HashMap<String,String>();
		rresult.put("name",logName);
		
		String logPath=server.paths.getLogDir();
		// getLogTail inserts a / between directory and name, while this line joins them directly.
		File logFile=new File(logPath+logName);
		if(logFile.exists() && logFile.canRead())	{
			rresult.put("status","ok");
		}	else	{
			rresult.put("status","error");
		}
		aresult.data=rresult;
		return aresult;
	}
	/**
	 * Returns the last lines of the host log, oldest first, as one newline-joined string.
	 * logd_lines sets how many lines (500 when absent, zero, negative or unparsable), and
	 * logd_keyword, if given, keeps only lines containing it. Needs hasDuty.
	 */
	private ActionResult getLogTail() throws GenericException	{
		if(!userSession.hasDuty())	{
			throw new GenericException("AMPERR_308");
		}
		ActionResult fresult=null;
		
		String LOG_PATH=server.paths.getLogDir();
		String LOG_PREFIX=server.paths.getLogPrefix();
		String HOSTNAME=OSUtil.getHostName();
		String LOG_FILE=LOG_PATH+"/"+LOG_PREFIX+"-"+HOSTNAME+".log";
		
		File logFile=new File(LOG_FILE);
		String lcntParam=requestContext.attributes.get("logd_lines");
		String lstr=requestContext.attributes.get("logd_keyword");
		
		String keyword=null;
		if(lstr!=null && !lstr.isEmpty())	{
			keyword=lstr;
		}
		
		int lcnt=500;
		if(lcntParam!=null && !lcntParam.isEmpty())	{
			int nlcnt=com.quatalor.utility.CommonUtil.toInt(lcntParam);
			if(nlcnt>0)	{
				lcnt=nlcnt;
			}
		}
		
		if(logFile.exists() && logFile.canRead())	{
			fresult=new ActionResult();
			StringBuilder builder=new StringBuilder();
			
			int i=0;
			
			// ReversedLinesFileReader yields lines from the end of the file backwards, so reading
			// stops after the wanted count without scanning the whole file.
			try(ReversedLinesFileReader freader=new ReversedLinesFileReader(logFile,StandardCharsets.UTF_8))	{
				String line=null;
				while((line=freader.readLine())!=null)	{
					if(i<lcnt)  {
						// Lines without the keyword are skipped and do not count toward lcnt.
						if(keyword!=null && line.indexOf(keyword)<0)	{
						}	else	{
							// Inserting at the front undoes the backward order: with lcnt 2 and a
							// file ending A, B, C the reader yields C then B, and the builder ends
							// as B, newline, C, newline.
							builder.insert(0,line+"\n");
							i++;
						}
						
					}	else  {
						break;
					}
				}
			}	catch(Exception ge)	{
				// A read error keeps the lines gathered so far and still returns them.
				log.error("error on reading file",ge);
			}
			
			fresult.data=builder.toString();
		}	else	{
			// When the file is missing or unreadable nothing is built and the method returns null,
			// not an empty result.
			log.error("log file cannot be accessible! {}",LOG_FILE);
		}
		return fresult;
		
	}
	
	/**
	 * Requires hasDuty. sub_option release_lock clears a session's snooze and marks its log rows
	 * to be ignored; get_audit_user_detail returns the igcacclaud trail of one tuid; any other
	 * value lists igcacclog entries with flags for blocked and snoozed sessions. Every failure,
	 * the duty check included, comes out wrapped in GenericException.
	 */
	private ActionResult manageAuditUsers(Connection conn, UserSession ucontext,Map<String,String> params) throws GenericException {
		
		try	{
			
			ActionResult aresult=new ActionResult();
 
			boolean allowed=ucontext.hasDuty();
			if (!allowed)	{
				throw new GenericException("AMPERR_308");
			}
			String sub_option=params.get("sub_option");
			
			List<Map<String,Object>> rlist=new ArrayList<Map<String,Object>>();
			// sub_option is required; a request without it fails with the wrapped exception.
			if(sub_option.equals("release_lock"))	{
				String sessid=params.get("sessid");
				String tuid=params.get("tuid");
				// Dropping both map entries ends the in-memory snooze of that session at once,
				// whatever its start time.
				lockedSessions.remove(sessid);
				failedLogins.remove(sessid);
				// Marking the tuid's igcacclog rows with ignore_err T takes them out of the
				// failure count of the listing, whose query skips such rows, so the same failures
				// no longer snooze the host.
				String sql = "UPDATE igcacclog SET ignore_err=? WHERE tuid=?";
				try (PreparedStatement ps=conn.prepareStatement(sql) ) {
					ps.setString(1, "T");
					ps.setString(2,tuid);				
					ps.executeUpdate();
				}	catch (SQLException e) {
					throw new GenericException(e);
				}
			}	else	{
				if(sub_option.equals("get_audit_user_detail"))	{
					String sql = "SELECT cdate, lstat, tuid, userid, muid, description, lhostip FROM igcacclaud WHERE tuid=? ORDER BY cdate";
					
					try (PreparedStatement ps=conn.prepareStatement(sql) ) {
						// The tuid check runs after the statement is prepared but before anything
						// is bound or executed.
						if(params.get("tuid")==null)	{
							throw new GenericException("parameter error!");
						}
						ps.setString(1, params.get("tuid"));	
						try (ResultSet rs=ps.executeQuery())	{
							while(rs.next())	{
								Map<String,Object> rmap=new HashMap<String,Object>();
								long cdate=rs.getLong("cdate");
								rmap.put("cdate", Long.toString(cdate));
								rmap.put("cdate_user",com.quatalor.utility.CommonUtil.formatUserDate(ucontext,cdate));
								String rstat=rs.getString("lstat");
								rmap.put("status", rstat);
								// Status letters map to message keys: M read, O logout, E delete,
								// W write, U update, S security; a null or any other letter gives
								// S_NA.
								String statdesc="S_NA";
								if(rstat!=null)	{
									if(rstat.equals("M"))	{
										statdesc="S_READ";
									}	else	if(rstat.equals("O"))	{
										statdesc="S_LOGOUT";
									}	else	if(rstat.equals("E"))	{
										statdesc="S_DELETE";
									}	else	if(rstat.equals("W"))	{
										statdesc="S_WRITE";
									}	else	if(rstat.equals("U"))	{
										statdesc="S_UPDATE";
									}	else	if(rstat.equals("S"))	{
										statdesc="S_SECURITY";
									}
								}
								rmap.put("status_desc",statdesc);
								rmap.put("tuid",rs.getString("tuid"));
								rmap.put("userid",rs.getString("userid"));	
								rmap.put("muid",rs.getString("muid"));
								rmap.put("description",rs.getString("description"));
								rmap.put("hostip",rs.getString("lhostip"));
								rlist.add(rmap);
								
							}
						}
					}	catch (SQLException e) {
						throw new GenericException(e);
					}		
				}	else	{
					
					// Default branch: the full listing, newest first, with snooze and blocked
					// flags worked out per row.
					long curtst=com.quatalor.utility.CommonUtil.currentTime();
					int snoozeDuration=5;
					String wrongPassAction=server.environment.getValue("security", "wrong_passwd_action");
					// The security setting wrong_passwd_action may read snooze, a number and m to
					// change the window from its default of 5 minutes; snooze10m gives 10. A unit
					// other than m, or a number not above zero, keeps 5.
					if(wrongPassAction!=null && wrongPassAction.startsWith("snooze"))	{
						String snooz=wrongPassAction.substring("snooze".length());
						// ptrn is the last character, the unit, and the digits before it are the
						// count.
						String ptrn=snooz.substring(snooz.length()-1);
						int sno=com.quatalor.utility.CommonUtil.toInt(snooz.substring(0, snooz.length()-1));
						if(sno>0 && ptrn!=null && ptrn.equals("m"))	{
							snoozeDuration=sno;
						}
					}
					
					// Start of the window in milliseconds; with 10 minutes it lies 600000 ms
					// before now.
					long cutOffTime=curtst-(snoozeDuration*60*1000);
					
					// count failed logins per host within the snooze window; a successful login clears the count
					
					int wrongPasswd=com.quatalor.utility.CommonUtil.toInt(server.environment.getValue("security","wrong_passwd"));
					Map<String,Integer> awfails=new HashMap<String,Integer>();
					// A wrong_passwd threshold of zero or less, or a missing one, skips the host
					// count, so no row is flagged from it.
					if(wrongPasswd>0)	{
						
						// Ascending date order matters: a success (S) clears the host's count, so
						// only failures after the last success in the window remain. E, E, S, E
						// gives 1.
						String sql3="SELECT lhostip, lstat, lchannel, cdate, lerrcode, userid FROM igcacclog WHERE cdate >= ? AND ignore_err <> 'T' ORDER BY cdate ASC";
						
						try (PreparedStatement ps=conn.prepareStatement(sql3) ) {
							ps.setLong(1, cutOffTime);
							try (ResultSet rs=ps.executeQuery())	{
								while(rs.next())	{
									String iip=rs.getString("lhostip");
									String logStat=rs.getString("lstat");
		
									if(logStat.equals("E"))	{
										if(awfails.containsKey(iip))	{
											awfails.put(iip,awfails.get(iip)+1);
										}	else	{
											awfails.put(iip, 1);
										}
									}	
									else	if(logStat.equals("S"))	{
										if(awfails.containsKey(iip))	{
											awfails.remove(iip);
										}
									}
								}
								
							}
						}	catch (SQLException e) {
							throw new GenericException(e);
						}		
					}
				
					// Joins igcusers to show user name and email beside each log entry; entries
					// without a matching user keep null columns, shown as - below.
					String collumns="SELECT igcacclog.cdate, igcacclog.lstat, igcacclog.userid, igcacclog.mts_name, igcacclog.lhost, igcacclog.lhostip, igcacclog.lloc,"+
							" igcacclog.lerrcode, igcacclog.lchannel, igcacclog.tuid, igcacclog.sessid ";
					collumns=collumns+" , igcusers.uname, igcusers.email ";
					
					String sql="";
					
					sql=collumns+"FROM igcacclog ";
					
					sql+=" LEFT OUTER JOIN igcusers ON igcusers.userid=igcacclog.userid ";
					
					sql+=" WHERE 1=1 ";
					List params1=new ArrayList();
					// Each optional filter appends its placeholder and its value together, so
					// params1 keeps the order of the SQL.
					if(params.containsKey("status") && !params.get("status").isEmpty())	{
						sql+=" AND igcacclog.lstat=?";
						params1.add(params.get("status"));
					}
					if(params.containsKey("userid") && !params.get("userid").isEmpty())	{
						String fphrs=params.get("userid");
						// A userid filter without % is wrapped as %text%, a substring search; one
						// that already holds % is used as written.
						if(fphrs.indexOf("%")<0)	{
							fphrs="%"+fphrs+"%";
						}
						sql+=" AND igcacclog.userid like ?";
						params1.add(fphrs);
					}
					
					sql+=" ORDER BY igcacclog.cdate DESC";
					
					try (PreparedStatement ps=conn.prepareStatement(sql) ) {
						int tot=params1.size();
						for(int i=0;i<tot;i++)	{
							ps.setObject(i+1, params1.get(i) );
						}
						try (ResultSet rs=ps.executeQuery())	{
							while(rs.next())	{
								Map<String,Object> rmap=new HashMap<String,Object>();
								long cdate=rs.getLong("cdate");
								rmap.put("cdate", Long.toString(cdate));
								rmap.put("cdate_user",com.quatalor.utility.CommonUtil.formatUserDate(ucontext,cdate));
								rmap.put("status", rs.getString("lstat"));
								if(rs.getString("userid")!=null)	{
									rmap.put("userid",rs.getString("userid"));
								}	else	{
									rmap.put("userid","-");
								}
								if(rs.getString("uname")!=null)	{
									rmap.put("uname",rs.getString("uname"));
								}	else	{
									rmap.put("uname","-");
								}
								if(rs.getString("email")!=null)	{
									rmap.put("email",rs.getString("email"));
								}	else	{
									rmap.put("email","-");
								}
								rmap.put("mts_name",rs.getString("mts_name"));
								rmap.put("lhost",rs.getString("lhost"));
								String iip=rs.getString("lhostip");
								rmap.put("lhostip",iip);
								rmap.put("loc",rs.getString("lloc"));
								rmap.put("errcode",rs.getString("lerrcode"));
								rmap.put("channel",rs.getString("lchannel"));
								rmap.put("tuid",rs.getString("tuid"));
								String sessid=rs.getString("sessid");
								rmap.put("sessid",sessid);
								// A session present in blockedSessions is flagged whatever its
								// stored value; the value is not consulted here.
								if(sessid!=null && !sessid.isEmpty())	{
									if(blockedSessions.containsKey(sessid))	{
										rmap.put("requst_blocked","T");
									}
								}
								if(sessid!=null && !sessid.isEmpty())	{
									if(lockedSessions.containsKey(sessid))	{
										long et=curtst;
										// lockedSessions holds the snooze start: inside the window
										// the row is flagged; once the window has passed, listing
										// removes the session from both maps, so this read also
										// expires stale entries.
										if(et<(lockedSessions.get(sessid)+(snoozeDuration*60*1000)))	{
											rmap.put("login_snooze","T");
										}	else	{
											lockedSessions.remove(sessid);
											failedLogins.remove(sessid);
										}
									}
								}
								if(iip!=null && !iip.isEmpty())	{
									if(awfails.containsKey(iip))	{
										int ifails=awfails.get(iip);
										// Apart from the session maps, a host whose failures in
										// the window reach wrong_passwd is flagged too; with
										// threshold 3, a host at 3 is flagged and one at 2 is not.
										if(ifails>=wrongPasswd)	{
											rmap.put("login_snooze","T");
										}
									}
								}
								rlist.add(rmap);
								
							}
						}
					}	catch (SQLException e) {
						throw new GenericException(e);
					}
				}
			}
			
			aresult.data=rlist;
			return aresult;
		
		}	catch (Exception e) {
			// Every failure is logged here and rethrown wrapped, including GenericExceptions
			// thrown above, which get wrapped a second time.
			log.error("Error on audit user!",e);
			throw new GenericException(e);	
		}
		
	}	



    /**
     * Manages JSON templates in a template folder under the session's mts config folder. list
     * walks the tree, create_folder makes nested folders, save writes the request payload as
     * name.json and get reads one back as a blank item. A missing mts name fails at once, an
     * unknown action answers error 300, and every exception comes out wrapped in GenericException.
     */
    private ActionResult runMtsAction(Connection connection, UserSession user, String action, Map<String, String> map)
            throws GenericException {
        try {
            ActionResult result = null;
            if (user.getMtsName() == null
                    || (user.getMtsName() != null && user.getMtsName().isEmpty())) {
                throw new GenericException("mts not configured!");
            }

            /* mts name */
            com.quatalor.utility.CommonUtil.sanitizePath(user.getMtsName());

            // The mts name is joined directly to the config folder path, so that path is expected
            // to end with a separator.
            String strRootPath = server.paths.getSysConfigFolder()
                    + user.getMtsName();

            File rootFile = new File(strRootPath);

            // list needs the mts folder to exist and be writable, and creates its template
            // subfolder on first use so an empty tree can be listed.
            if (action.equals("list")) {
                if (!rootFile.exists() || (rootFile.exists() && !rootFile.canWrite())) {
                    throw new GenericException("mts sysconfig cannot write!"
                            + user.getMtsName());
                }

                File smtsFile = new File(rootFile, "template");

                if (!smtsFile.exists()) {
                    smtsFile.mkdir();
                }

                List<MetadataObject> children = listTemplates(smtsFile);
                result = new ActionResult();
                result.data = children;
            } else if (action.equals("create_folder")) {
                // The name is a /-separated path; each part is trimmed and a blank part, as in
                // a//b or a trailing /, fails the whole request before any folder is made.
                String folder = map.get("name");
                folder = com.quatalor.utility.CommonUtil.sanitizePath(folder);
                String subfolders[] = folder.split("/");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    if (subfolders[i].trim().isEmpty()) {
                        throw new GenericException("folder name error!");
                    }

                    subfolders[i] = subfolders[i].trim();
                }

                File smtsFile = new File(rootFile, "template");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    smtsFile = new File(smtsFile, subfolders[i]);

                    // Parts are created one level at a time, parents first, so mkdir reaches every
                    // level; an existing level is reused.
                    if (!smtsFile.exists()) {
                        smtsFile.mkdir();
                    }
                }

                result = new ActionResult();
            } else if (action.equals("save")) {
                /* find folder */
                String folder = map.get("folder");
                folder = com.quatalor.utility.CommonUtil.sanitizePath(folder);
                String subfolders[] = folder.split("/");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    if (subfolders[i].trim().isEmpty()) {
                        throw new GenericException("folder name error!");
                    }

                    subfolders[i] = subfolders[i].trim();
                }

                // save needs every level of the folder path to exist already; it creates none.
                File smtsFile = new File(rootFile, "template");
                for (int i = 0, len = subfolders.length; i < len; i++) {
                    smtsFile = new File(smtsFile, subfolders[i]);

                    if (!smtsFile.exists()) {
                        throw new GenericException("folder does not exists!");
                    }
                }

                String strTemplateName = map.get("name");

                // A template name with / or . is refused, so the file stays directly in the chosen
                // folder with a single .json suffix.
                if (strTemplateName.indexOf("/") > -1
                        || strTemplateName.indexOf(".") > -1) {
                    throw new GenericException("File name has wrong characters!");
                }

                // The payload must be a ContainerItem; it is stripped by clearTemplateData before
                // writing, and a file of the same name is overwritten.
                ContainerItem item = (ContainerItem) requestContext.payload;
                clearTemplateData(item);
                File templateFile = new File(smtsFile, strTemplateName + ".json");

                igcServer.objectMapper.writerWithDefaultPrettyPrinter()
                        .writeValue(templateFile, item);

                result = new ActionResult();
            } else if (action.equals("get")) {
                // nodepath is folders plus template name; the last part gets .json appended, so
                // a/b/t reads template/a/b/t.json.
                String strNodePath = map.get("nodepath");
                strNodePath = com.quatalor.utility.CommonUtil.sanitizePath(strNodePath);
                String subfoldersWithTemplateFile[] = strNodePath.split("/");
                for (int i = 0, len = subfoldersWithTemplateFile.length; i < len; i++) {
                    if (subfoldersWithTemplateFile[i].trim().isEmpty()) {
                        throw new GenericException("folder name error!");
                    }

                    subfoldersWithTemplateFile[i] = subfoldersWithTemplateFile[i].trim();
                    if (i == subfoldersWithTemplateFile.length - 1) {
                        subfoldersWithTemplateFile[i] = subfoldersWithTemplateFile[i]
                                + ".json";
                    }
                }

                // Each level, the file included, must exist or the request fails with file does
                // not exists!.
                File smtsFile = new File(rootFile, "template");
                for (int i = 0, len = subfoldersWithTemplateFile.length; i < len; i++) {
                    smtsFile = new File(smtsFile, subfoldersWithTemplateFile[i]);
                    if (!smtsFile.exists()) {
                        throw new GenericException("file does not exists!");
                    }
                }

                if (smtsFile.exists() && smtsFile.isFile()) {
                    ObjectMapper mapper = igcServer.objectMapper;
                    JsonNode node = mapper.readTree(smtsFile);
                    // The concrete class comes from the meta_type field of the stored JSON through
                    // ActionRequest.getContentType, so a template file must carry meta_type.
                    ContainerItem item = (ContainerItem) mapper.treeToValue(node,
                            ActionRequest.getContentType(node.get("meta_type").asText()));

                    // Identity, name, template link, content, children and project are cleared so
                    // the returned item can seed a new object without pointing at an existing one.
                    item.uid = null;
                    item.name = null;
                    item.templateUid = null;
                    item.content = null;
                    item.children = null;
                    item.projectId = null;

                    result = new ActionResult();
                    result.data = item;
                }
            } else {
                result = errorResult(300, null, null);
            }

            return result;
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Empties each plan's grid filter, columns, rows, analysis options and measures, and drops its
     * sort option and cube link, so a saved template keeps the plans' other settings but none of
     * these selections. getPlans must return a list here.
     */
    private void clearTemplateData(ContainerItem tmp) {
        List<AnalysisPlan> plans = tmp.getPlans();
        for (int i = 0, len = plans.size(); i < len; i++) {
            AnalysisPlan plan = plans.get(i);
            if (plan.getGridFilter() != null) {
                plan.getGridFilter().clear();
            }
            if (plan.getCols() != null) {
                plan.getCols().clear();
            }
            if (plan.getSortOption() != null) {
                plan.setSortOption(null);
            }
            if (plan.getRows() != null) {
                plan.getRows().clear();
            }
            if (plan.getAnalOptions() != null) {
                plan.getAnalOptions().clear();
            }

            if (plan.getMeasures() != null) {
                plan.getMeasures().clear();
            }
            if (plan.getCubeObject() != null) {
                plan.setCubeObject((FieldLinkRecord) null);
            }
        }
    }

    /**
     * Builds a tree of MetadataObjects from a folder: subfolders become type-1 nodes holding their
     * own recursive listing, .json files become type-12 leaves named without the extension, and
     * all other files are left out.
     */
    private List<MetadataObject> listTemplates(File folderFile) {
        File items[] = folderFile.listFiles();
        List<MetadataObject> folderItems = new ArrayList<MetadataObject>();

        ObjectMapper mapper = igcServer.objectMapper;

        for (int i = 0, len = items.length; i < len; i++) {
            File file = items[i];
            if (file.isDirectory()) {
                MetadataObject item = new MetadataObject();
                item.name = file.getName();
                item.children = listTemplates(file);
                item.metaType = 1;
                folderItems.add(item);
            } else {
                String filename = file.getName();
                if (filename.endsWith(".json")) {
                    MetadataObject item = new MetadataObject();
                    item.name = filename.substring(0,
                            filename.length() - ".json".length());
                    item.metaType = 12;
                    item.attributes = new HashMap<String, String>();
                    /* read related attributes */
                    ContainerItem ti = null;
                    // A file that does not parse as ContainerItem is logged and still listed, only
                    // without attrb1.
                    try {
                        ti = mapper.readValue(file, ContainerItem.class);
                    } catch (Exception ex) {
                        log.error("error on parsing template : (" + item.name + ") "
                                + ex.getMessage());
                    }

                    if (ti != null) {
                        List<FieldLinkRecord> if1 = ti.getAttributeLinks();
                        if (if1 != null) {
                            // attrb1 holds the names of the template's attribute links, each
                            // followed by ;, for example a;b; for two links.
                            String strattr = "";
                            for (int t1 = 0; t1 < if1.size(); t1++) {
                                strattr += if1.get(t1).name + ";";
                            }
                            item.attributes.put("attrb1", strattr);
                        }
                    }

                    folderItems.add(item);
                }
            }
        }

        return folderItems;
    }

    /**
     * Exports every locale or dictionary JSON of the mts to one xlsx sheet in the session folder
     * and registers it in igclexp so downloadFile can serve it. en_US fixes the key column and row
     * order; every other locale adds a column holding only values whose keys en_US also has.
     */
    private ActionResult exportLocales(Connection connection, UserSession user, Map<String, String> map)
            throws GenericException {
        ActionResult result = null;

        /* find path */
        String strPath = map.get("uid").endsWith("dictionary") ? "dictionary"
                : "locale";
        // A uid ending in dictionary selects the dictionary folder, any other the locale folder,
        // under the mts config folder; importLocales makes the same choice.
        String strTempMain = server.paths.getSysConfigFolder()
                + user.getMtsName() + "/" + strPath + "/";

        File filex = new File(strTempMain);
        // If that folder is missing or unreadable the method returns null, which execute passes
        // back as the result.
        if (filex.exists() && filex.canRead()) {
            List<String> names = new ArrayList<String>();
            File arrs[] = filex.listFiles();
            for (int i = 0, len = arrs.length; i < len; i++) {
                File file = arrs[i];
                if (!file.isDirectory()) {
                    String strname = file.getName();
                    if (strname.endsWith(".json")) {
                        names.add(strname.substring(0, strname.lastIndexOf(".")));
                    }
                }
            }

            /* now get locale entries for each locales */
            List<DictionaryModel> mentries = new ArrayList<DictionaryModel>();
            DictionaryModel letter = null;
            for (int i = 0, len = names.size(); i < len; i++) {
                String key = map.get("uid") + "/" + names.get(i);

                // Each locale is loaded through loadContent by the key uid/locale rather than by
                // reading the JSON file; the folder listing only supplies the names.
                DictionaryModel model = (DictionaryModel) loadContent(
                        connection, user.getMtsCode(), key, true, false);

                // en_US becomes the reference model and column B; all others become later columns
                // in listing order.
                if (names.get(i).equals("en_US")) {
                    /* power read */
                    letter = model;
                } else {
                    mentries.add(model);
                }
            }

            /* report log */
            String strMid = null;
            // One generated id serves as mid, luid and file name, and is what the client gets back
            // as downloadurl.
            String strLnameId = strMid = com.quatalor.utility.CommonUtil.generateUid();
            String strFname = strLnameId;
            String strReportTemp = server.paths.getSessionPath();
            // The file has no extension; downloadFile finds it by this luid and takes xlsx from
            // fext.
            File filez = new File(strReportTemp + "/" + strFname);
            try (XSSFWorkbook book = new XSSFWorkbook();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    FileOutputStream fos = new FileOutputStream(filez);) {
                Sheet sheet = book.createSheet("locales");

                /* set header */
                Row headerRow = sheet.getRow(0);
                if (headerRow == null) {
                    headerRow = sheet.createRow(0);
                }

                Cell cellKey = null;
                Cell cellValue = null;

                cellKey = headerRow.createCell(0);
                cellKey.setCellValue("locale");
                cellKey = headerRow.createCell(1);
                cellKey.setCellValue(letter.locale);

                /* create cache */
                Map<String, Integer> cacher = new HashMap<>();

                // default letter locale
                for (int t1 = 0, leng = letter.entries.size(); t1 < leng; t1++) {
                    // cacher maps each en_US key to its row, its position plus one because row 0
                    // is the header. With en_US keys a, b and a second locale holding b and c, b
                    // lands in row 2, column C, and c is not written.
                    cacher.put(letter.entries.get(t1).key, t1 + 1);

                    Row row = sheet.createRow(t1 + 1);
                    cellKey = row.createCell(0);
                    cellKey.setCellValue(letter.entries.get(t1).key);

                    cellValue = row.createCell(1);
                    cellValue.setCellValue(letter.entries.get(t1).value);
                }

                /* iterate other entries */
                DictionaryModel model = null;
                for (int t1 = 0, leng = mentries.size(); t1 < leng; t1++) {
                    model = mentries.get(t1);

                    cellKey = headerRow.createCell(t1 + 2);
                    cellKey.setCellValue(model.locale);

                    /* iterate entries */
                    for (int g1 = 0, g1leng = model.entries.size(); g1 < g1leng; g1++) {
                        String key = model.entries.get(g1).key;

                        int rindex = -1;
                        if (cacher.containsKey(key)) {
                            rindex = cacher.get(key);
                        }

                        // Keys that en_US lacks have no row and are left out without notice.
                        if (rindex > -1) {
                            Row row = sheet.getRow(rindex);
                            cellValue = row.createCell(t1 + 2);
                            cellValue.setCellValue(model.entries.get(g1).value);
                        }
                    }
                }

                // The workbook is serialised into memory first and the bytes then written to the
                // file in one call.
                book.write(bos);
                fos.write(bos.toByteArray());
                bos.flush();
                fos.flush();
            } catch (Exception ex) {
                throw new GenericException(ex);
            }

            // pstatus 0 and fext xlsx are stored with the row; the owner iuid is the user's
            // internalId, which downloadFile matches before serving.
            String strQuery = "INSERT INTO igclexp (iuid, mid, mdate, luid, lname, pstatus, fext) VALUES (";
            strQuery += "?, ?,";
            strQuery += "?,";
            strQuery += "?,";
            strQuery += "?,";
            strQuery += "?, ?)";

            try (PreparedStatement pselectstm = connection.prepareStatement(strQuery)) {
                pselectstm.setString(1, user.internalId);
                pselectstm.setString(2, strMid);
                pselectstm.setLong(3, com.quatalor.utility.CommonUtil.currentTime());
                pselectstm.setString(4, strLnameId);
                pselectstm.setString(5, strFname);
                pselectstm.setInt(6, 0);
                pselectstm.setString(7, "xlsx");
                pselectstm.executeUpdate();
            } catch (Exception ex) {
                throw new GenericException(ex);
            }

            // Set to 2 after the insert, as every writing handler here does.
            releaseMode = 2;

            Map<String, String> response = new HashMap<>();
            result = new ActionResult();
            result.data = response;

            response.put("status", "complete");
            response.put("downloadurl", strFname);
        }

        return result;
    }

    /**
     * Reads an uploaded xlsx from the session folder and saves one locale or dictionary model per
     * header column. Row 0 names the locales from column B on; every later row holds a key in
     * column A and its value under each locale. Only string cells are read.
     */
    private ActionResult importLocales(Connection connection, UserSession user, Map<String, String> map)
            throws GenericException {
        String fileuid = map.get("fileuid");
        // A fileuid containing a dot is refused, which rules out .. and any extension in the name
        // joined onto the session path.
        if (fileuid.indexOf(".") > -1) {
            throw new GenericException("security exception");
        }

        File logsFile = new File(server.paths.getSessionPath()
                + fileuid);

        String strlname = null;
        /* select template file name */
        String strQuery = "SELECT lname, fext FROM igclimp WHERE luid=?";
        try (PreparedStatement pstatement = connection.prepareStatement(strQuery)) {
            pstatement.setString(1, fileuid);
            ResultSet set = pstatement.executeQuery();
            if (set.next()) {
                strlname = set.getString("lname");
                // Names stored with the {ENC} prefix are decoded from the rest of the string into
                // UTF-8 text.
                if (strlname.startsWith("{ENC}")) {
                    strlname = strlname
                            .substring("{ENC}".length());

                    byte[] decdatas = com.quatalor.utility.CommonUtil
                            .decodeBytes(strlname);
                    strlname = new String(decdatas,
                            StandardCharsets.UTF_8);
                }
            }
        } catch (Exception ex) {
            log.error("Error while get file information({})", strlname, ex);
            throw new GenericException(ex);
        }

        try {
            List<DictionaryModel> models = null;
            if (logsFile.exists() && logsFile.isFile() && logsFile.canRead()) {
                log.info(">> file reading start");
                try (FileInputStream fis = new FileInputStream(logsFile);
                        XSSFWorkbook workbook = new XSSFWorkbook(fis);) {
                    log.debug("Workbook has {} Sheets : ", workbook.getNumberOfSheets());

                    Sheet sheet = workbook.getSheetAt(0);
                    log.debug("=> {}", sheet.getSheetName());

                    Iterator<Row> rIterator = sheet.rowIterator();

                    Row row = null;
                    Cell cell = null;

                    Object[] rValues = null;
                    // lc is fixed from the first row read, so every row is read to that width;
                    // cells beyond it are ignored and missing cells stay null.
                    short lc = 0;
                    models = new ArrayList<>();
                    Map<Integer, DictionaryModel> columnMappers = new HashMap<>();
                    while (rIterator.hasNext()) {
                        row = rIterator.next();
                        int rnum = row.getRowNum();

                        if (lc == 0) {
                            lc = row.getLastCellNum();
                        }
                        rValues = new Object[lc];

                        for (int i = 0; i < lc; i++) {
                            /* only string cells are read, others stay empty */
                            cell = row.getCell(i);
                            Object o = null;
                            if (cell != null) {
                                // Numeric, formula and other cell types stay null and are treated
                                // like empty cells below.
                                switch (cell.getCellType()) {
                                    case STRING:
                                        o = cell.getRichStringCellValue().getString();
                                        break;

                                    default:
                                        break;
                                }
                            }

                            rValues[i] = o;
                        }

                        if (rnum == 0) {
                            /* read headers */
                            for (int t1 = 1; t1 < rValues.length; t1++) {
                                if (rValues[t1] != null) {
                                    String strLocale = (String) rValues[t1];
                                    // Locale names become path parts in saveConfig, so names
                                    // holding / or a backslash, or equal to . or .., are rejected
                                    // and the whole import fails.
                                    if (strLocale.indexOf('/') > -1
                                            || strLocale.indexOf('\\') > -1
                                            || strLocale.equals(".")
                                            || strLocale.equals("..")) {
                                        throw new GenericException("Locale name has wrong characters!");
                                    }

                                    DictionaryModel model = new DictionaryModel();
                                    model.locale = strLocale;
                                    model.type = MetadataObject.TYPE_CODE_MAP;
                                    models.add(model);

                                    // columnMappers ties a column index to its locale model;
                                    // columns with no header name get no model.
                                    columnMappers.put(t1, model);
                                }
                            }

                        } else {
                            /* read data */
                            String strEntryKey = null;
                            for (int i = 0; i < rValues.length; i++) {
                                if (i == 0) {
                                    // The key is column A trimmed; a missing or blank cell gives a
                                    // null key, and the row's values are still added under that
                                    // null key.
                                    strEntryKey = (String) (rValues[0] == null
                                            ? rValues[0]
                                            : (((rValues[0] == null)
                                                    || (!((String) rValues[0]).trim().isEmpty())
                                                            ? ((String) rValues[0]).trim()
                                                            : null)));
                                } else {
                                    /* check string values */
                                    if (rValues[i] == null
                                            || (rValues[i] != null
                                                    && ((String) rValues[i])
                                                            .trim()
                                                            .isEmpty())
                                            || !columnMappers.containsKey(i)) {
                                        // Empty or blank values, and columns without a header
                                        // locale, are skipped; a kept value is stored untrimmed.
                                        continue;
                                    }

                                    DictionaryModel model = columnMappers
                                            .get(i);

                                    LocaleEntry entry = new LocaleEntry();
                                    entry.key = strEntryKey;
                                    entry.value = (String) rValues[i];
                                    model.entries.add(entry);
                                }
                            }
                        }
                    }
                }
            } else {
                // A missing or unreadable upload answers error 900 as a normal result rather than
                // throwing.
                return ErrorResponses.create(900, server,
                        "File cannot be readable or not exists on server",
                        locale, null);
            }

            if (models != null) {
                /* generate models */
                String strPath = map.get("uid").endsWith("dictionary") ? "dictionary"
                        : "locale";
                for (int i = 0, len = models.size(); i < len; i++) {
                    DictionaryModel model = models.get(i);
                    // Saved under /SYS_Config/, the dictionary or locale folder, and the locale
                    // name; the folder follows the same uid suffix rule as exportLocales.
                    saveConfig(connection, user,
                            "/SYS_Config/" + strPath + "/" + model.locale, model);
                }
            }

            ActionResult result = new ActionResult();
            result.success = true;
            return result;
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * match regex row with testing regex
     */
    private ActionResult matchRowRegex(Map<String, String> headers, Map<String, String> inputMap) {
        // headers here is the parameter map and inputMap the attribute map, as execute passes
        // them. Only mrtype regex does anything; otherwise an empty list is returned.
        ActionResult result = new ActionResult();
        List<String> musers = new ArrayList<String>();

        Map<String, String> msgs = inputMap;
        String mrtype = headers.get("mrtype");
        if ("regex".equals(mrtype)) {
            if (msgs.containsKey("rowregex") && msgs.containsKey("rowsample")) {
                // Compiled case-insensitive and applied with matches(), so the whole sample must
                // match. An invalid pattern throws, which execute turns into error 900.
                Pattern p = Pattern.compile(msgs.get("rowregex"),
                        Pattern.CASE_INSENSITIVE);
                Matcher matcher = p.matcher(msgs.get("rowsample"));
                if (matcher.matches()) {
                    /* add optional groups into list */
                    int gcount = matcher.groupCount();
                    // Groups that took part are returned in order and non-participating ones left
                    // out: (\d+)-(\w+)? on 12- gives just 12.
                    if (gcount > 0) {
                        for (int i = 0; i < gcount; i++) {
                            if (matcher.group(i + 1) != null) {
                                musers.add(matcher.group(i + 1).toString());
                            }
                        }
                    }
                }
            }
        }

        result.data = musers;
        return result;
    }

    /**
     * Used by option trid with act c: detaches every igcms row of this mts from the transaction
     * id. Errors are logged and returned as error 900 instead of thrown.
     */
    private ActionResult clearTransactionIds(Connection connection, String strTrid, UserSession user) {
        ActionResult result = new ActionResult();
        /* delete transaction id */
        String strQuery = "UPDATE igcms SET trid=NULL WHERE trid=? AND igcms.mts=?";
        try (PreparedStatement pstatement = connection.prepareStatement(strQuery)) {
            pstatement.setString(1, strTrid);
            pstatement.setString(2, user.getMtsCode());
            int affectedRows = pstatement.executeUpdate();
            releaseMode = 2;
            log.info(">> update {} contents...", affectedRows);
        } catch (Exception ex) {
            log.error("error on commit transactions", ex);
            result = errorResult(900, ex.getMessage(), ex);
        }

        return result;
    }

    /**
     * Fills one DataTable from the connection monitor: query analysis rows go into columns in
     * reverse order, last row first, and data source performance rows go into rows in their own
     * order. Each cell is turned to text with toString; a null result from either source leaves
     * that part empty.
     */
    private ActionResult fillDataTables(Connection connection) {
        ActionResult result = new ActionResult();
        Object results[][] = null;
        DataTable table = new DataTable();
        result.data = table;

        /* query analysis */
        results = ConnectionMonitor.getQueryAnalysis();
        if (results != null) {
            for (int i = results.length - 1; i >= 0; i--) {
                List<String> data = new ArrayList<>();
                for (int t1 = 0; t1 < results[i].length; t1++) {
                    data.add(results[i][t1].toString());
                }
                table.columns.add(data);
            }
        }

        /* datasource performance */
        results = ConnectionMonitor.getDatasourcePerformance();
        if (results != null) {
            for (int i = 0; i < results.length; i++) {
                List<String> data = new ArrayList<>();
                for (int t1 = 0; t1 < results[i].length; t1++) {
                    data.add(results[i][t1].toString());
                }
                table.rows.add(data);
            }
        }

        return result;
    }

    /**
     * Empties igcrptlogs for all mts values at once, since TRUNCATE takes no filter. Needs
     * hasDuty, else AMPERR_308.
     */
    private ActionResult truncateReportLogs(Connection connection) throws GenericException {
        if (!userSession.hasDuty()) {
            throw new GenericException("AMPERR_308");
        }
        ActionResult result = new ActionResult();

        try (PreparedStatement pstatement = connection
                .prepareStatement("TRUNCATE TABLE igcrptlogs");) {
            pstatement.execute();
            pstatement.close();
        } catch (Exception ex) {
            log.error("error while truncate report logs");
            throw new GenericException(ex);
        }

        return result;
    }


	// Last checkbox field seen; a following span supplies its caption.
	private DatabaseAccess database = null;

	/**
	 * Walks the DOM depth first. A label with a for attribute is stored in labels under that id, a
	 * later label for the same id replacing the earlier one. input, select, textarea, iframe and
	 * script elements are added to fields and not descended into; noscript subtrees are skipped
	 * whole; every other element, spans included, is searched recursively.
	 */
	public void collectFormFields(Node node, List<DatabaseAccess> fields, Map<String, ConfigItem> labels)
	{
		if (node == null)
			return;
		List<Node> children = com.quatalor.utility.NodeUtil.childNodes(node);
		int size = children.size();
		for (int i = 0; i < size; i++)
		{
			String tagName = com.quatalor.utility.NodeUtil.nodeName(children.get(i));
			if (tagName.equals("label")) {
				String forId = com.quatalor.utility.NodeUtil.attributeValue(children.get(i), "for");
				if (forId != null && forId.isEmpty() == false) {
					ConfigItem item = new ConfigItem();
					item.name = forId;
					item.value = com.quatalor.utility.NodeUtil.getTextContent(children.get(i));
					labels.put(item.name, item);
				}
			}
			// A span caption goes to the last checkbox seen. The database field outlives the
			// recursion, so in a checkbox followed by a div holding a span, the span inside the
			// div still labels the checkbox; any other field element in between resets it.
			if (tagName.equals("span") && database != null)
				database.label = com.quatalor.utility.NodeUtil.getTextContent(children.get(i));
			if (tagName.equals("input") || tagName.equals("select") || tagName.equals("textarea") || tagName.equals("iframe") || tagName.equals("script")) {
				DatabaseAccess info = new DatabaseAccess(children.get(i));
				fields.add(info);
				// Only checkboxes wait for a caption; any other field clears the pending one.
				if (info.inputType != null && info.inputType.equals("checkbox"))
					database = info;
				else
					database = null;
			} else if (!tagName.equals("noscript"))
				collectFormFields(children.get(i), fields, labels);
		}
	}

	/**
	 * For each requested uid, loads the content of the item when its type is 12 and returns those
	 * contents; uids that are missing or of another type are skipped.
	 */
	private ActionResult removeContent(Connection connection, UserSession userSession) throws GenericException
	{
		ActionResult result = new ActionResult();
		try {
			List<ContainerItem> list = new ArrayList<ContainerItem>();
			result.data = list;
			int param_size = requestContext.items.size();
			for (int j = 0; j < param_size; j++) {
				Map<String, String> props = requestContext.items.get(j);
				if (props.containsKey("uid")) {
					MetadataObject mo = findMetadata(connection, userSession, props.get("uid"), false);
					if (mo == null)
						continue;
					if (mo.metaType == 12) {
						ContainerItem data = (ContainerItem) loadObject(connection, userSession, mo, 0);
						list.add(data);
					}
				}
			}
		} catch (Exception e) {
			log.error("Error while remove content {}", e.getMessage(), e);
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Reports whether the mts holds igcms rows of this iuid in status 3. With none, data stays
	 * null; with any, data holds havetemporary T and the uid.
	 */
	private ActionResult hasTemporaryContent(Connection connection, String matchString) throws GenericException
	{
		ActionResult result = new ActionResult();
		String Q = "SELECT COUNT(*) FROM igcms WHERE iuid=? AND pstatus=3 AND mts=?";
		try(PreparedStatement ps = connection.prepareStatement(Q)) {
			ps.setString(1, matchString);
			ps.setString(2, userSession.getMtsCode());
			ResultSet rs = ps.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				Map<String, String> value = new HashMap<String, String>();
				result.data = value;
				value.put("havetemporary", "T");
				value.put("uid", matchString);
			}
		} catch (Exception e) {
			log.error("error on check temporary content", e);
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Removes every status-3 row of the iuid in this mts; rows in other statuses are left alone.
	 */
	private ActionResult deleteTemporaryContent(Connection connection, String matchString) throws GenericException
	{
		ActionResult result = new ActionResult();
		String Q = "DELETE FROM igcms WHERE iuid=? AND pstatus=? AND mts=?";
		try(PreparedStatement ps = connection.prepareStatement(Q)) {
			ps.setString(1, matchString);
			ps.setInt(2, 3);
			ps.setString(3, userSession.getMtsCode());
			ps.executeUpdate();
			releaseMode = 2;
		} catch (Exception e) {
			log.error("error on remove temporary content", e);
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Joins the content of all igcdlog parts of a mail (pstatus 1, userseq 0) in seq order and
	 * wraps it with title, message and recipients in an smsg XML string. Header fields come from
	 * the first part only. With no parts the CDATA sections hold the text null and ItemInfo holds
	 * the decoded empty content.
	 */
	private ActionResult getEmailContent(Connection connection) throws GenericException
	{
		ActionResult result = new ActionResult();
		String uid = requestContext.params.get("uid");
		StringBuilder xml = new StringBuilder();
		String Q = "SELECT allrcpt, title, message, mdate, content FROM igcdlog WHERE eid=? AND pstatus=1 AND userseq=0 AND mts=? ORDER BY seq ASC";
		try (PreparedStatement ps = connection.prepareStatement(Q)){
			ps.setString(1, uid);
			ps.setString(2, userSession.getMtsCode());
			ResultSet rs = ps.executeQuery();
			StringBuilder cnt = new StringBuilder();
			String recipients = null;
			String title = null;
			String message = null;
			int j = 0;
			while (rs.next()) {
				if (j == 0) {
					recipients = rs.getString("allrcpt");
					title = rs.getString("title");
					message = rs.getString("message");
				}
				cnt.append(rs.getString("content"));
				j++;
			}
			// The parts are decoded once, after joining, so a part boundary may fall anywhere
			// inside the encoded text.
			String itemInfo = decodeContent(cnt.toString());
			xml.append("<smsg>");
			xml.append("<EmailInfo>");
			xml.append("<Title><![CDATA[" + title + "]]></Title>");
			xml.append("<Message><![CDATA[" + message + "]]></Message>");
			xml.append("<Recipient><![CDATA[" + recipients + "]]></Recipient>");
			xml.append("</EmailInfo>");
			xml.append("<ItemInfo>");
			xml.append(itemInfo);
			xml.append("</ItemInfo>");
			if (rs != null)
				rs.close();

			xml.append("</smsg>");
			result.data = xml.toString();
		} catch (Exception e) {
			log.error("error on get email content", e);
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Builds inbox and sent lists for the user in this mts. Inbox: first parts (seq 0) addressed
	 * to the user's email. Sent: first parts with userseq 0 whose iuid is the user. DISTINCT
	 * applies to all selected columns, so rows differing in any of them appear more than once.
	 */
	private ActionResult getEmailHistory(Connection connection) throws GenericException
	{
		ActionResult result = new ActionResult();
		UserSession user = userSession;
		Map<String, List<MailSummary>> mails = new HashMap<String, List<MailSummary>>();
		result.data = mails;
		List<MailSummary> input = new ArrayList<MailSummary>();
		List<MailSummary> output = new ArrayList<MailSummary>();
		mails.put("inbox", input);
		mails.put("sent", output);

		try {
			String Q = "SELECT DISTINCT eid, title, orig_title, orig_message, mdate FROM igcdlog WHERE pstatus=1 AND seq=0 AND rcpt=? AND igcdlog.mts=? ORDER BY mdate DESC";
			try (PreparedStatement ps = connection.prepareStatement(Q)){
				ps.setString(1, user.email);
				ps.setString(2, userSession.getMtsCode());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String msg = CommonUtil.nullToEmpty(rs.getString("orig_title"));
					// The subject is the original title cut to 15 characters; a 20-character title
					// keeps its first 15 and a null one becomes empty.
					if (msg.length() > 15)
						msg = msg.substring(0, 15);

					String eid = rs.getString("eid");
					MailSummary summary = new MailSummary();
					summary.subject = msg;
					summary.id = eid;
					summary.title = rs.getString("title");
					input.add(summary);
				}
				rs.close();
			}
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		try {
			String Q = "SELECT DISTINCT eid, title, orig_title, orig_message, mdate FROM igcdlog WHERE userseq=0 AND pstatus=1 AND seq=0 AND iuid=? AND igcdlog.mts=? ORDER BY mdate DESC";
			try (PreparedStatement ps = connection.prepareStatement(Q)){
				ps.setString(1, user.internalId);
				ps.setString(2, userSession.getMtsCode());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String msg = CommonUtil.nullToEmpty(rs.getString("orig_title"));
					if (msg.length() > 15)
						msg = msg.substring(0, 15);

					String eid = rs.getString("eid");
					MailSummary summary = new MailSummary();
					summary.subject = msg;
					summary.id = eid;
					summary.title = rs.getString("title");
					output.add(summary);
				}
				rs.close();
			}
		} catch (Exception e) {
			log.error("error on get email history", e);
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Lists name and email of active users in this mts. The EMAIL label resolves to the email
	 * column because JDBC matches column labels case-insensitively.
	 */
	private ActionResult getEmailAddressList(Connection connection) throws GenericException
	{
		ActionResult result = new ActionResult();
		String Q = "SELECT uname, email FROM igcusers WHERE active=1 AND igcusers.mts=?";
		try(PreparedStatement ps = connection.prepareStatement(Q);) {
			ps.setString(1, userSession.getMtsCode());
			ResultSet rs = ps.executeQuery();
			List<SyncUser> data = new ArrayList<SyncUser>();
			result.data = data;
			while (rs.next()) {
				SyncUser obj = new SyncUser();
				data.add(obj);
				obj.name = rs.getString("uname");
				obj.email = rs.getString("EMAIL");
			}
		} catch (Exception e) {
			log.error("error on get email address list", e);
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Lists items below the top-level ancestor of the item named by refid. refid must exist, else
	 * error 321; if the ancestor is gone the list is empty. type restricts the item type, and the
	 * branches set visibility: hasDuty sees everything, the fixed duty id adds grants through
	 * duties under the user's node, all others see only items granted to their own duties.
	 */
	private ActionResult listFolderItems(Connection connection, UserSession userSession, Map<String, String> params) throws GenericException
	{
		ActionResult result = new ActionResult();
		MetadataObject refMto = findMetadata(connection, userSession, params.get("refid"), true);
		if (refMto == null) {
			result = errorResult(321, null, null);
			return result;
		}
		// node is an @-separated path; element 1 is the first uid after the leading part, so for
		// X@u1@u2 the target is u1.
		MetadataObject targetMto = findMetadata(connection, userSession, refMto.node.split("@")[1], true);
		List<MetadataObject> folders = new ArrayList<MetadataObject>();
		result.data = folders;
		if (targetMto == null) {
			return result;
		}

		String typeFilter = params.get("type");
		// The type code is written into the SQL text as the number getTypeCode returns, not bound
		// as a value.
		typeFilter = " AND igcms.mctype IN (" + MetadataObject.getTypeCode(typeFilter) + ") ";
		String Q = null;
		List<Object> queryParams = new ArrayList<Object>();
		// Status-1 items under the target node, every one marked writable and manageable.
		if (userSession.hasDuty()) {
			Q = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , 'T' AS writable, 'T' AS c_manage "
					+ " FROM igcms "
					+ " WHERE pstatus=? AND igcms.mts=? " + typeFilter;

			Q+=" AND igcms.node LIKE ?";

			Q+= "ORDER BY igcms.mdate DESC";

			queryParams.add(1);
			queryParams.add(userSession.getMtsCode());
			queryParams.add(targetMto.node + "%");
		} else if (userSession.hasDutyId("0125a1a8-01d413a0"))
		{
			// Inner part: items granted to the user's own duties; the UNION adds items granted to
			// duties whose node starts with the user's nodeName. The outer query groups the grants
			// per item and reports writable or c_manage T when any grant has it.
			Q = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage "
					+ " FROM (SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END) AS c_manage FROM "
					+ " (SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage "
					+ " FROM igcms "
					+ " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
					+ " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
					+ " WHERE  igcms.pstatus=? AND igcms.mts=? AND "
					+ " igcuserduty.iuid=?";

			queryParams.add(1);
			queryParams.add(userSession.getMtsCode());
			queryParams.add(userSession.internalId);

			Q+=typeFilter;

			Q+=" AND igcms.node LIKE ? ";
			queryParams.add(targetMto.node + "%");

			Q+=" UNION "
			+ "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage "
			+ " FROM igcms "
			+ " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
			+ " INNER JOIN igcduty ON igcduty.sid=igcobjectauth.sid "
			+ " WHERE igcms.pstatus=? AND igcms.mts=? AND igcduty.node LIKE ?";

			queryParams.add(1);
			queryParams.add(userSession.getMtsCode());
			queryParams.add(userSession.nodeName + "%");

			Q+=typeFilter;

			Q+=" AND igcms.node LIKE ? ";
			queryParams.add(targetMto.node + "%");
			// Bound to 1 at the end, so type-1 items are left out of this branch's result.
			Q+=") TB1 WHERE MCTYPE != ? "
					+ " GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq "
					+ ") TB2 "
					+ " ORDER BY mdate DESC";

			queryParams.add(1);
		}else {
			// Other users: only grants to their own duties, summed per item the same way.
			Q = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END as c_manage"
					+ " FROM ("
					+ "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage "
					+ " FROM igcms "
					+ " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
					+ " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
					+ " WHERE igcms.pstatus=? AND igcms.mts=?"
					+ " AND igcuserduty.iuid=?";
			queryParams.add(1);
			queryParams.add(userSession.getMtsCode());
			queryParams.add(userSession.internalId);

			Q+=typeFilter;

			Q+=" AND igcms.node LIKE ? ";
			queryParams.add(targetMto.node + "%");

			Q+=" GROUP BY igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq  ";

			Q+=") TB1 ";

			Q+= "ORDER BY mdate DESC";
		}

		// queryParams were added in the placeholder order of the chosen branch; a new filter needs
		// its value added at the same point.
		try (PreparedStatement ps = connection.prepareStatement(Q)){
			SqlUtil.bindParams(ps, queryParams, 0);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				folders.add(new MetadataObject(connection, this, userSession, userSession.getMtsCode(), rs));

			rs.close();
		} catch (SQLException e) {
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Copies each requested item, with everything below it, into the target folder. A missing
	 * target, or one of a type other than 1, is only logged, and the result is still an empty
	 * success.
	 */
	private ActionResult copyToFolder(Connection connection, UserSession userSession, String matchString) throws GenericException
	{
		ActionResult result = new ActionResult();
		MetadataObject targetObj = findMetadata(connection, userSession, matchString, true);
		if (targetObj == null)
			log.error("Target address not found");
		else if (targetObj.metaType != 1)
			log.error("Target must be folder");
		else {
			int param_size = requestContext.items.size();
			for (int i = 0; i < param_size; i++) {
				Map<String, String> props = requestContext.items.get(i);
				// Items whose uid cannot be found are skipped.
				MetadataObject original = findMetadata(connection, userSession, props.get("uid"), false);
				if (original != null)
					copyItem(connection, userSession, original, targetObj, true);
			}
		}
		return result;
	}
	/**
	 * Saves a copy of original under a new id with the target as parent, keeping type, name,
	 * description, memo and security id, then repeats for each child under the new copy, so the
	 * whole subtree is duplicated depth first.
	 */
	private void copyItem(Connection connection, UserSession userSession, MetadataObject original, MetadataObject targetObj, boolean copyContent) throws GenericException {
		ConnectionSettings data = loadObject(connection, userSession, original, 3);
		String uid = CommonUtil.newId();
		saveContent(connection, userSession, uid, targetObj.itemUid, original.metaType, original.name, original.description, data, original.memo, 0, true, original.securityId, null, false, 0);
		if (copyContent == true) {
			List<MetadataObject> children = listChildren(connection, userSession, original, true);
			if (children != null && children.isEmpty() == false)
			{
				// The fresh copy is looked up again so its MetadataObject can serve as parent of
				// the children.
				MetadataObject mto = findMetadata(connection, userSession, uid, false);
				if (mto != null) {
					int sz = children.size();
					for (int i = 0; i < sz; i++)
						copyItem(connection, userSession, children.get(i), mto, copyContent);

				}
			}
		}
	}

    /**
     * Searches igcms for items the user may see. The type filter starts as folders, cubes, reports
     * and dashboards and may be replaced by typemode 1 (typelist holds type names), by group names
     * in typelist, or by metatypes, which wins over both. Name, date, type and start-node filters
     * follow; each placeholder's value is added to eparams1 at the same point.
     */
    private ActionResult searchObjects(Connection con, UserSession session, Map<String, String> paramInfo) throws GenericException {
        String str;
        ActionResult ret = new ActionResult();
        String typeMode = paramInfo.get("typelist");
        String typelist = (typeMode == null || typeMode.isEmpty()) ? null : typeMode;
        List<Object> eparams2 = new ArrayList<>();
        // Default filter: folders, cubes, reports and dashboards
        String dtypelist = " AND igcms.mctype IN (?, ?, ?, ?, ?, ?, ?) ";
        // Values 1, 2, 3, 12, 14, 15 and 7 fill the seven default placeholders in order.
        eparams2.add(1);
        eparams2.add(2);
        eparams2.add(3);
        eparams2.add(12);
        eparams2.add(14);
        eparams2.add(15);
        eparams2.add(7);
        String typeMode2 = paramInfo.get("typemode");
        // typemode 1 turns each ;-separated typelist token into a type code through getTypeCode.
        if (typeMode2 != null && typeMode2.equals("1")) {
            DelimitedTokenizer dtoknz = new DelimitedTokenizer(typelist, ";");
            String dtypelist2 = " AND igcms.mctype IN (";
            eparams2.clear();
            boolean bFlag = true;
            while (dtoknz.hasMoreTokens()) {
                dtypelist2 = (bFlag ? dtypelist2 + "?" : dtypelist2 + ", ?") + "";
                bFlag = false;
                eparams2.add(Integer.valueOf(MetadataObject.getTypeCode(dtoknz.nextToken())));
            }
            dtypelist = dtypelist2 + ") ";
        } else if (typelist != null) {
            // Named type groups map to one or more type codes
            DelimitedTokenizer dtoknz2 = new DelimitedTokenizer(typelist, ";");
            // Group names expand to several codes: typelist Cube;Report gives IN (?,?,?, ?) bound
            // to 7, 15, 3 and 12. Unknown names add nothing.
            String dfragment = " AND igcms.mctype IN (";
            eparams2.clear();
            boolean bFlag2 = true;
            while (dtoknz2.hasMoreTokens()) {
                String dtoken = dtoknz2.nextToken();
                String dpiece = null;
                if (dtoken.equals("Folder")) {
                    dpiece = "?";
                    eparams2.add(1);
                } else if (dtoken.equals("Cube")) {
                    dpiece = "?,?,?";
                    eparams2.add(7);
                    eparams2.add(15);
                    eparams2.add(3);
                } else if (dtoken.equals("Report")) {
                    dpiece = "?";
                    eparams2.add(12);
                } else if (dtoken.equals("Dashboard")) {
                    dpiece = "?";
                    eparams2.add(14);
                } else if (dtoken.equals("Dimension")) {
                    dpiece = "?,?";
                    eparams2.add(11);
                    eparams2.add(22);
                } else if (dtoken.equals("Measure")) {
                    dpiece = "?,?";
                    eparams2.add(17);
                    eparams2.add(23);
                }
                if (dpiece != null) {
                    dfragment = bFlag2 ? dfragment + dpiece : dfragment + ", " + dpiece;
                    bFlag2 = false;
                }
            }
            dtypelist = dfragment + ") ";
        }
        String metatypes = paramInfo.get("metatypes");
        String metatypeList = (metatypes == null || metatypes.isEmpty()) ? null : metatypes;
        // metatypes clears any earlier type values and keeps only tokens whose code is above zero.
        if (metatypeList != null) {
            DelimitedTokenizer dtoknz2 = new DelimitedTokenizer(metatypeList, ";");
            String dtypelist2 = " AND igcms.mctype IN (";
            eparams2.clear();
            boolean bFlag3 = true;
            while (dtoknz2.hasMoreTokens()) {
                int dmetatype = MetadataObject.getTypeCode(dtoknz2.nextToken());
                if (dmetatype > 0) {
                    dtypelist2 = bFlag3 ? dtypelist2 + "?" : dtypelist2 + ", ?";
                    bFlag3 = false;
                    eparams2.add(Integer.valueOf(dmetatype));
                }
            }
            dtypelist = dtypelist2 + ") ";
        }
        List<Object> eparams1 = new ArrayList<>();
        String sqlStr = null;
        String objectName = paramInfo.get("name");
        String start = paramInfo.get("pid");
        MetadataObject startNode = null;
        // A pid that resolves limits the search to that item's subtree; otherwise the roots from
        // listRootNodes are excluded.
        if (start != null && !start.isEmpty()) {
            startNode = findMetadata(con, session, start, true);
        }
        // Duty holders: status-1 items, plus status-5 items whose iuid is the user's internalId
        // and status-6 items whose iuid is the user's groupId.
        if (session.hasDuty()) {
            sqlStr = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , 'T' AS writable, 'T' AS c_manage  FROM igcms  WHERE (pstatus=? OR (pstatus=5 AND igcms.iuid=?) OR (pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? " + dtypelist;
            eparams1.add(1);
            eparams1.add(session.internalId);
            eparams1.add(session.groupId);
            eparams1.add(userSession.getMtsCode());
            eparams1.addAll(eparams2);
            if (objectName != null) {
                // The name filter is case-insensitive through UPPER and matches anywhere in name
                // or description.
                str = sqlStr + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr;
            }
            sqlStr = str;
            // Both dates must be given for the range to apply; they are bound as the strings
            // received.
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node LIKE ? ";
                eparams1.add(startNode.node + "%");
            } else {
                // Without a start node, each root from listRootNodes adds a NOT LIKE on its node
                // prefix, joined by AND, so those subtrees are left out.
                List<String> ibnodes = listRootNodes(con, session);
                if (!ibnodes.isEmpty()) {
                    String sqlStr2 = sqlStr + " AND (";
                    int ibnlen = ibnodes.size();
                    for (int ibn = 0; ibn < ibnlen; ibn++) {
                        sqlStr2 = sqlStr2 + (ibn > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes.get(ibn) + "%");
                    }
                    sqlStr = sqlStr2 + ")";
                }
            }
            sqlStr = sqlStr + "ORDER BY igcms.mdate DESC";
        } else if (session.hasDutyId("0125a1a8-01d413a0")) {
            // Fixed duty id: this half joins the user's own duty grants and the UNION half below
            // adds grants through duties whose node starts with the user's nodeName. Each half
            // repeats the same filters with their own values, which is why every filter block
            // appears twice.
            sqlStr = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage  FROM (SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END) AS c_manage FROM  (SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage  FROM igcms  INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid  INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid  WHERE  (igcms.pstatus=? OR (igcms.pstatus=5 AND igcms.iuid=?) OR (igcms.pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? AND  igcuserduty.iuid=?" + dtypelist;
            eparams1.add(1);
            eparams1.add(session.internalId);
            eparams1.add(session.groupId);
            eparams1.add(userSession.getMtsCode());
            eparams1.add(session.internalId);
            eparams1.addAll(eparams2);
            if (objectName != null) {
                str = sqlStr + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr;
            }
            sqlStr = str;
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node like ? ";
                eparams1.add(startNode.node + "%");
            } else {
                List<String> ibnodes2 = listRootNodes(con, session);
                if (!ibnodes2.isEmpty()) {
                    String sqlStr3 = sqlStr + " AND (";
                    int ibnlen2 = ibnodes2.size();
                    for (int ibn2 = 0; ibn2 < ibnlen2; ibn2++) {
                        sqlStr3 = sqlStr3 + (ibn2 > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes2.get(ibn2) + "%");
                    }
                    sqlStr = sqlStr3 + ")";
                }
            }
            String sqlStr4 = sqlStr + " UNION " + "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage  FROM igcms  INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid  INNER JOIN igcduty ON igcduty.sid=igcobjectauth.sid  WHERE (igcms.pstatus=? OR (igcms.pstatus=5 AND igcms.iuid=?) OR (igcms.pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? AND igcduty.node LIKE ?" + dtypelist;
            eparams1.add(1);
            eparams1.add(userSession.internalId);
            eparams1.add(userSession.groupId);
            eparams1.add(userSession.getMtsCode());
            eparams1.add(session.nodeName + "%");
            eparams1.addAll(eparams2);
            if (objectName != null) {
                str = sqlStr4 + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr4;
            }
            sqlStr = str;
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node like ? ";
                eparams1.add(startNode.node + "%");
            } else {
                List<String> ibnodes3 = listRootNodes(con, session);
                if (!ibnodes3.isEmpty()) {
                    String sqlStr5 = sqlStr + " AND (";
                    int ibnlen3 = ibnodes3.size();
                    for (int ibn3 = 0; ibn3 < ibnlen3; ibn3++) {
                        sqlStr5 = sqlStr5 + (ibn3 > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes3.get(ibn3) + "%");
                    }
                    sqlStr = sqlStr5 + ")";
                }
            }
            // The closing part groups per item, excludes type 1 through the trailing value 1, and
            // turns the summed grants into T or F.
            sqlStr = sqlStr + ") TB1 WHERE mctype != ? " + " GROUP BY iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq ) TB02 " + " ORDER BY mdate DESC";
            eparams1.add(1);
        } else {
            // All others: only the user's own duty grants, grouped so several grants of one item
            // give a single row.
            String sqlStr6 = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage  FROM igcms  INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid  INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid  WHERE (igcms.pstatus=? OR (igcms.pstatus=5 AND igcms.iuid=?) OR (igcms.pstatus=6 AND igcms.iuid=?)) AND igcms.mts=? AND igcuserduty.iuid=?" + dtypelist;
            eparams1.add(1);
            eparams1.add(userSession.internalId);
            eparams1.add(userSession.groupId);
            eparams1.add(userSession.getMtsCode());
            eparams1.add(session.internalId);
            eparams1.addAll(eparams2);
            if (objectName != null) {
                str = sqlStr6 + " AND (UPPER(igcms.cname) LIKE ? OR UPPER(igcms.description) LIKE ?) ";
                eparams1.add("%" + objectName.toUpperCase() + "%");
                eparams1.add("%" + objectName.toUpperCase() + "%");
            } else {
                str = sqlStr6;
            }
            sqlStr = str;
            if (paramInfo.get("fromdate") != null && paramInfo.get("todate") != null) {
                sqlStr = sqlStr + " AND (igcms.mdate >= ? AND igcms.mdate <=?) ";
                eparams1.add(paramInfo.get("fromdate"));
                eparams1.add(paramInfo.get("todate"));
            }
            if (paramInfo.get("type") != null) {
                sqlStr = sqlStr + " AND igcms.mctype=? ";
                eparams1.add(Integer.valueOf(MetadataObject.getTypeCode(paramInfo.get("type"))));
            }
            if (startNode != null) {
                sqlStr = sqlStr + " AND igcms.node like ? ";
                eparams1.add(startNode.node + "%");
            } else {
                List<String> ibnodes4 = listRootNodes(con, session);
                if (!ibnodes4.isEmpty()) {
                    String sqlStr7 = sqlStr + " AND (";
                    int ibnlen4 = ibnodes4.size();
                    for (int ibn4 = 0; ibn4 < ibnlen4; ibn4++) {
                        sqlStr7 = sqlStr7 + (ibn4 > 0 ? " AND " : "") + "igcms.node NOT LIKE ?";
                        eparams1.add(ibnodes4.get(ibn4) + "%");
                    }
                    sqlStr = sqlStr7 + ")";
                }
            }
            String sqlStr8 = sqlStr + " GROUP BY igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq ";
            sqlStr = sqlStr8 + "ORDER BY mdate DESC";
        }
        try (PreparedStatement pStmt = con.prepareStatement(sqlStr)) {
            SqlUtil.bindParams(pStmt, eparams1, 0);
            ResultSet rs = pStmt.executeQuery();
            // The results are returned as children of one unsaved MetadataObject named after the
            // search phrase.
            MetadataObject search_results = new MetadataObject();
            search_results.name = objectName;
            search_results.children = new ArrayList<>();
            ret.data = search_results;
            while (rs.next()) {
                MetadataObject sub = new MetadataObject(con, this, session, userSession.getMtsCode(), rs);
                search_results.children.add(sub);
            }
            rs.close();
            return ret;
        } catch (SQLException e) {
            throw new GenericException(e);
        }
    }

    private List<String> listRootNodes(Connection con, UserSession session) throws GenericException {
        List<Object> eparams = new ArrayList<>();
        // Returns the node paths of top-level folders (iuid equal to pid, or no pid) in this mts
        // that are in status 5 with an iuid other than the user's internalId, or in status 6 with
        // an iuid other than the user's groupId. searchObjects excludes these subtrees when no
        // start node is given.
        String sqlStr = "SELECT node FROM igcms WHERE (iuid=pid OR pid IS NULL) AND pstatus <> ? AND mctype=? AND mts=?" + " AND ((pstatus=5 AND iuid <> ?) OR (pstatus=6 AND iuid <> ?))";
        eparams.add(1);
        eparams.add(1);
        eparams.add(userSession.getMtsCode());
        eparams.add(session.internalId);
        eparams.add(session.groupId);
        List<String> result = new ArrayList<>();
        try (PreparedStatement pStmt = con.prepareStatement(sqlStr)) {
            SqlUtil.bindParams(pStmt, eparams, 0);
            ResultSet rs = pStmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getString("node"));
            }
            rs.close();
            return result;
        } catch (SQLException e) {
            throw new GenericException(e);
        }
    }

    /**
     * Adds an item to the user's list of a kind (igcfab: F favorites, H recent, B bookmarks), replacing the entry it had.
     */
    private void applyBranch(Connection con, MetadataObject item, String faType) throws GenericException {
        // A null item, from a uid findMetadata could not resolve, ends the request with item not
        // found!.
        if (item == null) {
            throw new GenericException("item not found!");
        }
        try (PreparedStatement del = con.prepareStatement("DELETE FROM igcfab WHERE iuid=? AND pid=? AND fatype=? AND mts=?");
                PreparedStatement ins = con.prepareStatement("INSERT INTO igcfab (mts, iuid, pid, mdate, fatype, kuid) VALUES (?, ?, ?, ?, ?, ?)")) {
            // Deleting first leaves at most one entry per user, item and list type, and re-adding
            // refreshes its mdate so it moves to the top of lists ordered by that date.
            SqlUtil.bindParams(del, java.util.Arrays.<Object>asList(userSession.internalId, item.itemUid, faType, userSession.getMtsCode()), 0);
            del.executeUpdate();
            SqlUtil.bindParams(ins, java.util.Arrays.<Object>asList(userSession.getMtsCode(), userSession.internalId, item.itemUid, CommonUtil.currentMillis(), faType, CommonUtil.newUid()), 0);
            ins.executeUpdate();
            releaseMode = 2;
        } catch (SQLException e) {
            throw new GenericException(e);
        }
    }

    /**
     * Marks the item as a favorite (F) and returns the user's whole favorites list.
     */
    private ActionResult loadBranch(Connection con, UserSession session, String mid2) throws GenericException {
        ActionResult ret = new ActionResult();
        MetadataObject branch_root = findMetadata(con, session, mid2, true);
        applyBranch(con, branch_root, "F");
        return listContent(con, "F", false, null);
    }

    /**
     * Restores each requested uid from the trash bin. restoreItem either returns true or throws,
     * so erroritems stays empty and the first failure ends the request with error 900, leaving
     * earlier restores in place.
     */
    private ActionResult partitionItems(Connection con) throws GenericException {
        ActionResult ret = new ActionResult();
        UserSession session = this.userSession;
        Map<String, List<String>> result = new HashMap<>();
        ret.data = result;
        List<String> successitems = new ArrayList<>();
        List<String> erroritems = new ArrayList<>();
        result.put("successitems", successitems);
        result.put("erroritems", erroritems);
        int nitems = this.requestContext.items.size();
        for (int index = 0; index < nitems; index++) {
            Map<String, String> item = this.requestContext.items.get(index);
            String mid2 = item.get("uid");
            boolean accessible = restoreItem(con, session, mid2);
            if (accessible) {
                successitems.add(mid2);
            } else {
                erroritems.add(mid2);
            }
        }
        return ret;
    }


	
	/**
	 * Moves an item back from igctrashbin to igcms under its old iuid, refusing when igcms already
	 * holds that iuid. Users without hasDuty may restore only trash rows whose sid is their
	 * internalId. The restored row gets the current time as mdate and the restoring user as mid,
	 * and its trash row is deleted afterwards.
	 */
	private boolean restoreItem(final Connection connection, final UserSession ctx, final String uid) throws GenericException
	{
		String sqlMain;
		List<Object> params = new ArrayList<>();

		sqlMain = "SELECT iuid FROM igcms WHERE iuid=? AND mts=?";
		params.clear();
		params.add(uid);
		params.add(userSession.getMtsCode());

		boolean itemExists = false;
		
		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);

			try (ResultSet rs = pStatement.executeQuery())
			{
				if (rs.next())
				{
					itemExists = true;
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}
		
		if (itemExists)
		{
			log.error("Recovery command failed for the existing item!");
			throw new GenericException("Item already existing on content folder!");
		}

		// Look for item on trash bin
		sqlMain = "SELECT pid AS pid, iuid AS iuid,  mctype AS mctype, is_sub, pstatus,  " +
				"cname,  mdate AS mdate, 'T' AS writable, 'T' AS c_manage,  node AS node, " +
				"memo AS memo, description AS description, sid AS sid, mid AS mid, " +
				"revise AS revise, mrevise AS mrevise, objinfo AS objinfo,  attrb1, attrb2, attrb3, attrb4, attrb5, sortseq " +
				"FROM igctrashbin  WHERE mts=? ";

		if (!userSession.hasDuty())
		{
			// Non super users only see their own deleted items
			sqlMain += "AND sid=? ";
		}

		sqlMain += "AND iuid=? ORDER BY mdate DESC";

		params.clear();
		params.add(userSession.getMtsCode());

		if (!userSession.hasDuty())
		{
			params.add(ctx.internalId);
		}

		params.add(uid);

		MetadataObject mo = null;
		
		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);

			try (ResultSet rs = pStatement.executeQuery())
			{
				// Only the newest trash row of the iuid is used.
				if (rs.next())
				{
					mo = new MetadataObject(connection, this, ctx, userSession.getMtsCode(), rs);
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		// Revert item

		params.clear();

		// Status, node, parent, type and attributes are copied from the trash row; trid and qdes
		// start empty.
		sqlMain = "INSERT INTO igcms (mts, iuid, pid, mctype, cname," +
			"mdate, pstatus, node, description, memo," +
			"sid, mid, objinfo, revise, mrevise," +
			"trid, qdes, attrb1, attrb2, attrb3," +
			"attrb4, attrb5, is_sub) VALUES (?, ?, ?, ?, ?," +
			"?, ?, ?, ?, ?," +
			"?, ?, ?, ?, ?," +
			"?, ?, ?, ?, ?," +
			"?, ?, ?)";

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			params.add(userSession.getMtsCode());
			params.add(mo.itemUid);  // Important same iuid as in trash
			params.add(mo.projectId);
			params.add(mo.metaType);
			params.add(mo.name);
			params.add(CommonUtil.currentMillis());  // New date!
			params.add(mo.getPStatus());
			params.add(mo.node);
			params.add(mo.description);
			params.add(mo.memo);
			params.add(mo.securityId);
			params.add(userSession.internalId);
			params.add(mo.objInfo);
			params.add(mo.revision);
			params.add(mo.mRevision);
			params.add(null); // trid
			params.add(null); // qdes
			params.add(mo.attributes.get("attrb1"));
			params.add(mo.attributes.get("attrb2"));
			params.add(mo.attributes.get("attrb3"));
			params.add(mo.attributes.get("attrb4"));
			params.add(mo.attributes.get("attrb5"));
			params.add(mo.isSub ? 1 : 0);
			SqlUtil.bindParams(pStatement, params, 0);
			pStatement.executeUpdate();
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		params.clear();

		// The trash row is removed only after the insert succeeded, so a failed insert leaves the
		// item in the trash.
		sqlMain = "DELETE FROM igctrashbin WHERE iuid=? AND mts=?";

		params.add(uid);
		params.add(userSession.getMtsCode());

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);
			pStatement.executeUpdate();
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		// Set to 2 so execute releases the connection as after a write.
		releaseMode = 2;

		return true;
	}


	/**
	 * Purges each requested uid; an item no longer in the trash, or for users without hasDuty not
	 * theirs, goes to erroritems.
	 */
	private ActionResult purgeUids(final Connection connection) throws GenericException
	{
		ActionResult pr = new ActionResult();
		final UserSession ctx = userSession;
		final Map<String, Object> h = new HashMap<>();
		pr.data = h;

		final List<String> successUids = new ArrayList<>();
		final List<String> errorUids = new ArrayList<>();

		h.put("successitems", successUids);
		h.put("erroritems", errorUids);
		final int recordCount = requestContext.items.size();
		for (int i = 0; i < recordCount; i++)
		{
			final Map<String, String> rowData = requestContext.items.get(i);
			final String uid = rowData.get("uid");
			if (purgeUid(connection, ctx, uid))
			{
				successUids.add(uid);
			}
			else
			{
				errorUids.add(uid);
			}
		}

		return pr;
	}

	/**
	 * Purge action.
	 *
	 * @param uid
	 *            Item iuid
	 * @return false if the item is no longer on the trash bin, else the result of purging it
	 */
	private boolean purgeUid(final Connection connection, final UserSession ctx, final String uid) throws GenericException
	{
		// Entry is reused as a record: name holds iuid, alias pid, label node and index mctype.
		String sqlMain;
		List<Object> params = new ArrayList<>();

		// Look for item on trash bin
		sqlMain = "SELECT iuid, pid, node, mctype FROM igctrashbin WHERE iuid=? AND mts=?";

		// Users without hasDuty may purge only rows whose sid is their internalId.
		if (!ctx.hasDuty())
			sqlMain += " AND sid=?";

		params.add(uid);
		params.add(userSession.getMtsCode());

		if (!ctx.hasDuty())
			params.add(userSession.internalId);

		final List<Entry> entries = new ArrayList<>();

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain) )
		{
			SqlUtil.bindParams(pStatement, params, 0);

			try (ResultSet rs = pStatement.executeQuery())
			{
				if (rs.next())
				{
					entries.add(new Entry(rs.getString("iuid"), rs.getString("pid"), rs.getString("node"), rs.getInt("mctype")));
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}
		
		if (entries.isEmpty())
		{
			log.debug("item already purged!");
			return false;
		}

		// purgeEntries returns true whenever it does not throw, so a found item counts as success.
		boolean hasError = purgeEntries(connection, ctx, entries);

		return hasError;
	}

	/**
	 * For each entry: finds its children in the trash (rows whose pid is the entry's iuid),
	 * deletes the entry's trash row, its igcmcc rows and its igcobjectauth grants, and its join
	 * rows when its type is 15, then recurses into the children. Children are read before the
	 * parent row goes, and for users without hasDuty they are filtered by sid as well.
	 */
	private boolean purgeEntries(final Connection connection, final UserSession ctx, final List<Entry> entries) throws GenericException
	{
		final List<Object> params = new ArrayList<>();
		// Never changed, so the method returns true unless an exception escapes.
		final boolean hasError = false;
		String sql = "";

		for (int k = 0, size = entries.size(); k < size; k++)
		{
			final Entry entry = entries.get(k);
			final List<Entry> children = new ArrayList<>();

			params.clear();
			sql = "SELECT iuid, pid, node, mctype FROM igctrashbin WHERE pid=? AND mts=?";

			if (!ctx.hasDuty())
				sql += " AND sid=?";

			params.add(entry.name);
			params.add(userSession.getMtsCode());

			if (!ctx.hasDuty())
				params.add(userSession.internalId);

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				SqlUtil.bindParams(pStatement, params, 0);
				try (ResultSet rs = pStatement.executeQuery())
				{
					while (rs.next())
					{
						children.add(new Entry(rs.getString("iuid"), rs.getString("pid"), rs.getString("node"), rs.getInt("mctype")));
					}
				}
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			sql = "DELETE FROM igctrashbin WHERE iuid=? AND mts=?";

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				// Parameter indexes may be set in any order; index 1 is the iuid and 2 the mts.
				pStatement.setString(2, userSession.getMtsCode());
				pStatement.setString(1, entry.name);
				pStatement.executeUpdate();
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			releaseMode = 2;

			sql = "DELETE FROM igcmcc WHERE iuid=? AND mts=?";

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				pStatement.setString(2, userSession.getMtsCode());
				pStatement.setString(1, entry.name);
				pStatement.executeUpdate();
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			releaseMode = 2;

			// Remove authorization
			sql = "DELETE FROM igcobjectauth WHERE iuid=? AND mts=?";

			try (PreparedStatement pStatement = connection.prepareStatement(sql))
			{
				pStatement.setString(2, userSession.getMtsCode());
				pStatement.setString(1, entry.name);
				pStatement.executeUpdate();
			}
			catch (SQLException sql1)
			{
				throw new GenericException(sql1);
			}

			releaseMode = 2;

			// If deleting data model also delete its joins
			if (entry.index == 15)
			{
				// Removes joins in which the model appears on either side, matched by model id
				// alone without an mts condition.
				sql = "DELETE FROM igcjoins WHERE fr_model=? OR to_model=?";

				try (PreparedStatement pStatement = connection.prepareStatement(sql))
				{
					pStatement.setString(1, entry.name);
					pStatement.setString(2, entry.name);
					pStatement.executeUpdate();
				}
				catch (SQLException sql1)
				{
					throw new GenericException(sql1);
				}

				sql = "DELETE FROM igctablejoin WHERE model_id=?";

				try (PreparedStatement pStatement = connection.prepareStatement(sql))
				{
					pStatement.setString(1, entry.name);
					pStatement.executeUpdate();
				}
				catch (SQLException sql1)
				{
					throw new GenericException(sql1);
				}

				releaseMode = 2;
			}

			// Process child items
			if (!children.isEmpty())
			{
				// The recursive call passes userSession rather than ctx; both refer to the same
				// session when called from purgeUids.
				purgeEntries(connection, userSession, children);
			}
		}

		return !hasError;
	}

	/**
	 * Loads trash bin items.
	 */
	private ActionResult listTrash(final Connection connection) throws GenericException
	{
		// Lists trash rows of the mts, newest first; users without hasDuty see only rows whose sid
		// is their internalId. The SQL marks every row writable and manageable.
		ActionResult pr = new ActionResult();

		final UserSession ctx = userSession;
		final List<MetadataObject> result = new ArrayList<>();
		pr.data = result;
		String sqlMain = "";
		List<Object> params = new ArrayList<>();

		sqlMain = "SELECT pid AS pid, iuid AS iuid,  mctype AS mctype, is_sub, pstatus,  " +
			"cname,  mdate AS mdate, 'T' AS writable, 'T' AS c_manage,  node AS node, " +
			"memo AS memo, description AS description, sid AS sid, mid AS mid, " +
			"revise AS revise, mrevise AS mrevise, objinfo AS objinfo,  attrb1, attrb2, attrb3, attrb4, attrb5, sortseq " +
			" FROM igctrashbin  WHERE mts=? ";

		if (!userSession.hasDuty())
		{
			// Non super users only see their own deleted items
			sqlMain += "AND sid=? ";
		}

		sqlMain += "ORDER BY mdate DESC";

		params.add(userSession.getMtsCode());

		if (!userSession.hasDuty())
		{
			params.add(ctx.internalId);
		}

		try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
		{
			SqlUtil.bindParams(pStatement, params, 0);
			try (ResultSet rs1 = pStatement.executeQuery())
			{
				while (rs1.next())
				{
					result.add(new MetadataObject(connection, this, ctx, userSession.getMtsCode(), rs1));
				}
			}
		}
		catch (SQLException sql)
		{
			throw new GenericException(sql);
		}

		return pr;
	}

	/**
	 * Lists content items.
	 *
	 * @param faType
	 *            Use to filter the type of results
	 * @param includeContainer
	 *            Loads the container given by the "uid" entry of models instead
	 */
	private ActionResult listContent(final Connection connection, final String faType, final boolean includeContainer, final Map<String, String> models) throws GenericException
	{
		// Either loads one container, or lists the user's igcfab entries of type faType joined
		// with the items they point to, each item in status 1 and of a container type from
		// MetadataObject.
		ActionResult pr = new ActionResult();

		final UserSession ctx = userSession;
		String sqlMain = "";
		List<Object> params = new ArrayList<>();

		// With includeContainer, a missing uid or one that cannot be found leaves data null.
		if (includeContainer)
		{
			final String containerUid = models.get("uid");
			if ((containerUid != null) && !containerUid.isEmpty())
			{
				// Load actual container
				final MetadataObject container = findMetadata(connection, ctx, containerUid, true);
				if (container != null)
				{
					container.loadAccess(connection, server, ctx);
					pr.data = container;
				}
			}
		}
		else
		{
			// Standard content query
			String faTypePlaceholder = "igcfab.fatype=?";
			// Type B is not stored itself; it stands for the H and F lists together.
			if (faType.equals("B"))
			{
				faTypePlaceholder = "igcfab.fatype IN (?, ?)";
			}

			if (ctx.hasDuty() || ctx.hasDutyId("0125a1a8-01d413a0")) // System Administrator or Site Administrator
			{
				// An item with an igcsubscript row from its own mts into the list's mts is marked
				// writable and c_manage F; any other item gets T.
				sqlMain = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcfab.fatype, igcfab.mdate AS fab_mdate, CASE WHEN igcsubscript.scid IS NOT NULL THEN 'F' ELSE 'T' END AS writable, CASE WHEN igcsubscript.scid IS NOT NULL THEN 'F' ELSE 'T' END AS c_manage " +
								   " FROM igcms " +
								   " INNER JOIN igcfab ON igcms.iuid=igcfab.pid " +
								   " LEFT OUTER JOIN igcsubscript ON igcsubscript.iuid=igcms.iuid AND igcsubscript.from_mts=igcms.mts AND igcsubscript.to_mts=igcfab.mts" +
								   " WHERE igcfab.iuid=? AND igcfab.mts=? " +
								   " AND igcms.pstatus=? " +
								   " AND " + faTypePlaceholder + " AND igcms.mctype IN (";

				// getSqlPlaceholders and addContainerTypes must give the same number of entries,
				// since the placeholders are bound from params.
				sqlMain += MetadataObject.getSqlPlaceholders();
				sqlMain += ")";
				sqlMain += " ORDER BY igcfab.mdate DESC";

				// Binding order follows this branch's SQL: user, mts, status 1, list type or
				// types, then container types.
				params.add(ctx.internalId); // User UID
				params.add(userSession.getMtsCode());
				params.add(1);
				if (faType.equals("B"))
				{
					params.add("H");
					params.add("F");
				}
				else
				{
					params.add(faType);
				}

				MetadataObject.addContainerTypes(params);
			} else
			{
				// Other users only see items they are authorized for
				sqlMain = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq , fatype, fab_mdate, CASE WHEN SUM(writable) > 0 THEN 'T' ELSE 'F' END AS writable , CASE WHEN SUM(c_manage) > 0 THEN 'T' ELSE 'F' END AS c_manage  FROM (SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , igcfab.fatype, igcfab.mdate AS fab_mdate, CASE WHEN igcobjectauth.writable = 'T' THEN 1 ELSE 0 END AS writable, CASE WHEN igcobjectauth.c_manage = 'T' THEN 1 ELSE 0 END AS c_manage" +
					" FROM igcms INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +
					" INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid " +
					" INNER JOIN igcfab ON igcms.iuid=igcfab.pid " +
					" LEFT OUTER JOIN igcsubscript ON igcsubscript.iuid=igcms.iuid AND igcsubscript.from_mts=igcms.mts AND igcsubscript.to_mts=igcfab.mts " +
					" WHERE  igcfab.iuid=? AND igcfab.mts=? AND " + faTypePlaceholder +
					"  AND igcms.pstatus=? " +
					" AND igcuserduty.iuid=? " +
					" AND igcms.mctype IN (";
				sqlMain += MetadataObject.getSqlPlaceholders();
				sqlMain += ") ) TB01 ";
				sqlMain += " GROUP BY ";
				sqlMain += "iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, is_sub, sortseq ";
				sqlMain += ", fatype, fab_mdate ";
				sqlMain += "  ORDER BY mdate DESC";

				// This branch's SQL orders its placeholders differently: user, mts, list type or
				// types, status 1, the user again for igcuserduty, then container types.
				params.add(ctx.internalId); // User UID
				params.add(userSession.getMtsCode());
				if (faType.equals("B"))
				{
					params.add("H");
					params.add("F");
				}
				else
				{
					params.add(faType);
				}
				params.add(1);
				params.add(ctx.internalId);

				MetadataObject.addContainerTypes(params);
			}

			try (PreparedStatement pStatement = connection.prepareStatement(sqlMain))
			{
				SqlUtil.bindParams(pStatement, params, 0);
				final ResultSet rs = pStatement.executeQuery();

				final List<MetadataObject> supportingContainers = new ArrayList<>();
				pr.data = supportingContainers;
				final long now = CommonUtil.currentMillis();
				while (rs.next())
				{
					final MetadataObject mo = new MetadataObject(connection, this, ctx, userSession.getMtsCode(), rs);
					final long fabMdate = rs.getLong("fab_mdate");
					final String fabMdateFmt = CommonUtil.formatWithConfig(ctx, fabMdate);
					mo.setModDate(fabMdate);
					mo.setFabMdateFmt(fabMdateFmt);
					mo.setFaType(rs.getString("fatype"));
					// fab_mdate replaces the item's own date, so each item shows when it entered
					// the list; the age is in whole seconds, 90 for an entry listed 90000 ms ago.
					mo.setFabMdatePrd((now - fabMdate) / 1000);
					supportingContainers.add(mo);
				}
				rs.close();
			}
			catch (SQLException sql)
			{
				throw new GenericException(sql);
			}
		}
		return pr;
	}


    /**
     * Finds the node of uid in this mts, then returns the status-1 items under that node except
     * the item itself and types 1, 11, 17, 20, 22, 23 and 60, newest first. Administrators
     * (hasDuty or the fixed duty id) see all such items; others only items granted to their
     * duties. Any error is logged and the items read so far are returned.
     */
    private List<MetadataObject> listRecentContent(Connection connection, String uid) {
        List<MetadataObject> resultList = new ArrayList<>();
        try {
            String sql = null;
            String nodePath = null;

            List<Object> params = new ArrayList<>();
            sql = "SELECT cname, node, mctype FROM igcms WHERE iuid=?"
                    + " AND igcms.mts=?";
            params.add(uid);
            params.add(userSession.getMtsCode());
            try (PreparedStatement command = connection.prepareStatement(sql)) {
                SqlUtil.bindParams(command, params, 0);

                ResultSet rs = command.executeQuery();
                // When uid matches nothing, sql and params are left as they were, so the lookup
                // query runs again below and finds nothing; the list comes back empty.
                if (rs.next()) {
                    nodePath = rs.getString("node");
                    String contentpath = nodePath;
                    log.debug("contentpath : {}", contentpath);
                    rs.close();
                    rs = null;
                    params.clear();

                    // administrators see every item below the node, others only the items their duties grant
                    if (userSession.hasDuty() || userSession.hasDutyId("0125a1a8-01d413a0")) {
                        sql = "SELECT igcms.iuid AS iuid, igcms.pid AS pid, "
                                + "igcms.mctype AS mctype, igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, "
                                + "igcms.memo AS memo, igcms.description AS description, igcms.sid AS sid, "
                                + "igcms.mid AS mid, igcms.revise AS revise, igcms.mrevise as mrevise, "
                                + "igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, "
                                + "igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , "
                                + "'T' AS writable, 'T' AS c_manage "
                                + " FROM igcms "
                                + " WHERE  igcms.node LIKE ?"
                                + " AND pstatus=?"
                                + " AND igcms.mts=?"
                                + " AND  igcms.mctype != ?"
                                + " AND igcms.mctype != ?"
                                + " AND igcms.mctype NOT IN (? , ? , ? , ? , ?)"
                                + " ORDER BY igcms.mdate DESC";

                        params.add(nodePath + "%");
                        params.add(1); //status
                        params.add(userSession.getMtsCode());
                        // This value excludes type 1; the next six fill the second != with 11 and
                        // the NOT IN list with 17, 20, 23, 22 and 60, in that order.
                        params.add(1);
                        params.add(11);
                        params.add(17);
                        params.add(20);
                        params.add(23);
                        params.add(22);
                        params.add(60);
                    } else {
                        sql = "SELECT iuid, pid, mctype, cname, mdate, node, memo, description, sid, mid, "
                                + "revise, mrevise, pstatus, objinfo, attrb1, attrb2, attrb3, attrb4, attrb5, "
                                + "is_sub, sortseq , CASE WHEN writable > 0 THEN 'T' ELSE 'F' END AS writable, "
                                + "CASE WHEN c_manage > 0 THEN 'T' ELSE 'F' END AS c_manage "
                                + "FROM (SELECT igcms.iuid AS iuid, igcms.pid AS pid, igcms.mctype AS mctype, "
                                + "igcms.cname cname, igcms.mdate AS mdate, igcms.node AS node, igcms.memo AS memo, "
                                + "igcms.description AS description, igcms.sid AS sid, igcms.mid AS mid, igcms.revise AS revise, "
                                + "igcms.mrevise as mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, igcms.attrb3, "
                                + "igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq , "
                                + "SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END) AS writable, "
                                + "SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END) AS c_manage "
                                + " FROM igcms "
                                + " INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid "
                                + " INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid "
                                + " WHERE igcms.node LIKE ?"
                                + " AND igcms.mts=?"
                                + " AND igcms.pstatus=?"
                                + " AND igcuserduty.iuid=?"
                                + " AND igcms.mctype != ?"
                                + " AND igcms.mctype != ?"
                                + " AND igcms.mctype NOT IN (? , ? , ? , ? , ?)"
                                + " GROUP BY igcms.iuid, igcms.pid, igcms.mctype, igcms.cname, igcms.mdate, "
                                + "igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, "
                                + "igcms.mrevise, igcms.pstatus, igcms.objinfo, igcms.attrb1, igcms.attrb2, "
                                + "igcms.attrb3, igcms.attrb4, igcms.attrb5, igcms.is_sub, igcms.sortseq "
                                + ") TB01  "
                                + " ORDER BY mdate DESC";

                        params.add(nodePath + "%");
                        params.add(userSession.getMtsCode());
                        params.add(1); //status
                        params.add(userSession.internalId);
                        params.add(1);
                        params.add(11);
                        params.add(17);
                        params.add(20);
                        params.add(23);
                        params.add(22);
                        params.add(60);
                    }
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                throw new GenericException(e);
            }

            try (PreparedStatement command = connection.prepareStatement(sql)) {
                SqlUtil.bindParams(command, params, 0);
                ResultSet resultSet = command.executeQuery();
                while (resultSet.next()) {
                    MetadataObject mo = new MetadataObject(connection, this, userSession, userSession.getMtsCode(), resultSet);
                    // The LIKE prefix also matches the item's own node, which is dropped here.
                    if (!mo.node.equals(nodePath)) {
                        resultList.add(mo);
                    }
                }
                resultSet.close();
            } catch (SQLException e) {
                throw new GenericException(e);
            }

        } catch (Exception e) {
            log.error("error on get recent content", e);
        }

        return resultList;
    }

    /** the theme of a report style by name, else its first theme */
    private static ReportStyle.Theme findTheme(ReportStyle style, String themeId) {
        if (style == null || style.entries == null || style.entries.isEmpty()) {
            return null;
        }
        for (ReportStyle.Theme theme : style.entries) {
            if (theme.name != null && theme.name.equals(themeId)) {
                return theme;
            }
        }
        // With no name match, including a null themeId, the first theme is the fallback.
        return style.entries.get(0);
    }

    /**
     * Returns the mts report style theme chosen by theme_id and, when cubeuid is given, the mdset
     * of that cube's settings.
     */
    private ActionResult loadReportStyle(Connection connection, UserSession userCtx) throws GenericException {
        ReportStyle style = null;
        String cubeUid = requestContext.values.get("cubeuid");
        String themeId = requestContext.values.get("theme_id");
        ActionResult ar = null;

        ResponseBody mdResult = new ResponseBody();
        // The style record is loaded whole for the mts; findTheme then picks one theme from it.
        ar = loadRecord(connection, server, "ReportStyle", userSession.getMtsCode());
        style = (ReportStyle) ar.data;
        mdResult.theme = findTheme(style, themeId);
        if (cubeUid != null && !cubeUid.isEmpty()) {
            MetadataObject cubeContent = findMetadata(connection, userCtx, cubeUid, false);
            SettingData settingData = (SettingData) loadObject(connection, userCtx, cubeContent, 0);
            mdResult.mdset = settingData.mdset;
        }

        ActionResult result = new ActionResult();
        result.data = mdResult;
        return result;
    }

    /**
     * Lists every igccudlog row, newest creation first, with no mts filter. Only mdate is passed
     * on, both raw and formatted for the user; cdate serves the ordering.
     */
    private ActionResult listCuddlerLogs(Connection connection, UserSession userCtx) throws GenericException {
        ResultSet rs = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> kvp = null;

        String sql = "SELECT suid, nickname, p_status, cdate, mdate FROM igccudlog ORDER BY cdate desc";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            rs = cmd.executeQuery();
            while (rs.next()) {
                kvp = new HashMap<>();
                kvp.put("suid", rs.getString("suid"));
                kvp.put("nickname", rs.getString("nickname"));
                kvp.put("p_status", Integer.toString(rs.getInt("p_status")));
                kvp.put("updatedate", Long.toString(rs.getLong("mdate")));
                kvp.put("updatedate_fm", CommonUtil.formatUserDate(userCtx, rs.getLong("mdate")));

                resultList.add(kvp);
            }
            rs.close();
            rs = null;

            ActionResult result = new ActionResult();
            result.data = resultList;
            return result;
        } catch (Exception e) {
            log.error("error on cuddler lists", e);
            throw new GenericException(e);
        }
    }

    private ActionResult loadCuddlerData(Connection connection, UserSession userCtx, String uid) throws GenericException {
        ResultSet rs = null;
        List<Map<String, Object>> resultList = new ArrayList<>();
        Map<String, Object> kvp = null;

        // Returns the rows of one suid in seq order as intent, utterance and response.
        String sql = "SELECT suid, seq, cdate, s_intent, s_utter, s_resp FROM igccuddata WHERE suid=? ORDER BY seq";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, uid);
            rs = cmd.executeQuery();
            while (rs.next()) {
                kvp = new HashMap<>();
                kvp.put("suid", rs.getString("suid"));
                kvp.put("seq", Integer.toString(rs.getInt("seq")));
                kvp.put("intent", rs.getString("s_intent"));
                kvp.put("utterance", rs.getString("s_utter"));
                kvp.put("response", rs.getString("s_resp"));
                resultList.add(kvp);
            }
            rs.close();
            rs = null;

            ActionResult result = new ActionResult();
            result.data = resultList;
            return result;
        } catch (Exception e) {
            log.error("error on cuddler data", e);
            throw new GenericException(e);
        }
    }

    /**
     * Builds a standalone UserSession for mts with no HTTP session, marks it privileged and loads
     * that mts into it.
     */
    public static UserSession createSecurityPath(igcServer engine, Connection connection, String mts) throws GenericException {
        log.info("--------------------- trying to create security path -------------------");

        ActionRequest actionRequest = new ActionRequest();
        UserSession uctx = new UserSession(engine, null, null, actionRequest, null, false);
        DutyRecord duty = new DutyRecord();
        duty.dutyType = "A";
        duty.name = "Admins";
        duty.sid = UserSession.SYSTEM_ADMIN_DUTY;
        duty.dutyMts = mts;
        // markPrivileged runs before loadMtsById, so the mts is loaded with the privileged flag
        // already set.
        uctx.markPrivileged();
        uctx.loadMtsById(connection, mts, true);
        return uctx;
    }

    /**
     * Resolves uid to its item and returns its itemUid as table_uid; any exception, an unresolved
     * uid included, becomes error 900.
     */
    private ActionResult getContentTableUid(Connection connection, Map<String, String> queryParams, UserSession userCtx) {
        MetadataObject tableContent = null;
        ActionResult ar = null;

        try {
            String uid = queryParams.get("uid");
            ar = new ActionResult();
            tableContent = findMetadata(connection, userCtx, uid, true);

            Map<String, String> x = new HashMap<>();
            ar.data = x;
            x.put("table_uid", tableContent.itemUid);
        } catch (Exception e) {
            log.error("Error while decrypt content {}", e.getMessage(), e);
            ar = errorResult(900, e.getMessage(), e);
        }

        return ar;
    }

    /** the connection pool of the data source (dbpool) of a table item */
    private ConnectionPool getConnectionPool(Connection connection, UserSession uctx, MetadataObject table) throws GenericException {
        // The table's stored definition names its data source item through getDbPool; that item's
        // configuration supplies the pool. A missing definition or source gives null.
        IndexInfo info = loadObject(connection, uctx, table, 3);
        MetadataObject source = info != null ? findMetadata(connection, uctx, info.getDbPool(), false) : null;
        if (source == null) {
            return null;
        }
        ConfigSource config = loadObject(connection, uctx, source, 3);
        return config.getConnectionPool(connection, this, uctx, server);
    }

    /**
     * Deletes a file handle: reads tuid and uname from its igcfh row, deletes the matching row
     * from the external table of item tuid through that table's own pool, then deletes the igcfh
     * row. Without a pool it fails with Database connection information is empty!.
     */
    private ActionResult deleteFileHandle(Connection connection, Map<String, String> queryParams, UserSession uctx) throws GenericException {
        String uid = queryParams.get("uid");
        String tuid = null;
        String uname = null;
        String keyColumn = null;

        String sql = "SELECT igcfh.iuid, igcfh.cname, igcfh.fname, igcfh.uname, igcfh.tuid, igcfh.cdate, "
                + "igcfh.mdate "
                + " FROM igcfh "
                + " WHERE igcfh.mts=? AND igcfh.iuid=?";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, uctx.getMtsCode());
            cmd.setString(2, uid);
            ResultSet rs = cmd.executeQuery();
            if (rs.next()) {
                tuid = rs.getString("tuid");
                uname = rs.getString("uname");
            }
            rs.close();
            rs = null;
        } catch (SQLException e) {
            throw new GenericException(e);
        }

        MetadataObject content = findMetadata(connection, uctx, tuid, false);
        IndexInfo tableObjectInfo = (IndexInfo) loadObject(connection, uctx, content, 3);
        // fileField of the table definition is the key column compared with the stored uname.
        keyColumn = tableObjectInfo.fileField;
        ConnectionPool pool = null;
        if (content != null) {
            pool = getConnectionPool(connection, uctx, content);
        }

        if (pool != null) {

        } else {
            throw new GenericException("Database connection information is empty!");
        }

        String schemaName = null;
        schemaName = tableObjectInfo.getSchemaName();
        // A schema name from the definition is prefixed as schema.table; table and column names go
        // into the SQL text while the uname is bound.
        String tableName = content.name;
        if (schemaName != null && !schemaName.isEmpty()) {
            tableName = schemaName + "." + tableName;
        }

        try (Connection poolConnection = pool.getConnection(null)) {
            sql = "DELETE FROM " + tableName + " WHERE " + keyColumn + "=?";
            try (PreparedStatement cmd = poolConnection.prepareStatement(sql)) {
                cmd.setString(1, uname);
                cmd.executeUpdate();
            } catch (SQLException e) {
                throw new GenericException(e);
            }
            if (pool != null) {
                // The pooled connection is handed back with mode 2 after the delete; the try block
                // then closes it as well.
                server.connectionManager.releaseConnection(pool.poolName, poolConnection, 2); //return connection back to pool
            }
        } catch (Exception e) {
            throw new GenericException(e);
        }

        // The igcfh row is deleted only after the external delete succeeded.
        sql = "DELETE FROM igcfh WHERE igcfh.mts=? AND igcfh.iuid=?";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, uctx.getMtsCode());
            cmd.setString(2, uid);
            cmd.executeUpdate();
        } catch (Exception e) {
            throw new GenericException(e);
        }

        ActionResult ar = new ActionResult();
        return ar;
    }

    /**
     * Lists status-1 file handles of the mts, optionally only those of table uid, newest first,
     * with the owner's userid and name from igcusers when present. Errors are logged and returned
     * as error 900.
     */
    private ActionResult listFileHandles(Connection connection, Map<String, String> queryParams, UserSession userCtx) {
        ResultSet rs = null;
        ActionResult ar = null;
        String sql = null;
        List<Map<String, String>> resultList = null;
        Map<String, String> kvp = null;
        String cdateUser = null;
        String mdateUser = null;
        String uid = queryParams.get("uid");
        sql = "SELECT igcfh.iuid, igcfh.cname, igcfh.fname, igcfh.uname, igcfh.tuid, "
                + "igcms.cname, igcusers.userid, igcusers.uname, igcfh.cdate, igcfh.mdate, igcfh.nrows "
                + " FROM igcfh "
                + " INNER JOIN igcms ON igcfh.tuid=igcms.iuid AND igcfh.mts=igcms.mts "
                + " LEFT OUTER JOIN igcusers ON igcusers.iuid=igcfh.umid"
                + " WHERE igcfh.mts=?";
        // The tuid placeholder is added only with a uid, and bound at index 2 under the same
        // condition.
        if (uid != null && !uid.isEmpty()) {
            sql = sql + " AND igcfh.tuid=? ";
        }
        sql = sql + " AND igcfh.pstatus=1 ";
        sql = sql + " ORDER BY igcfh.mdate DESC";
        try (PreparedStatement cmd = connection.prepareStatement(sql)) {
            cmd.setString(1, userCtx.getMtsCode());
            if (uid != null && !uid.isEmpty()) {
                cmd.setString(2, uid);
            }
            rs = cmd.executeQuery();
            resultList = new ArrayList<>();
            ar = new ActionResult();
            ar.data = resultList;
            while (rs.next()) {
                kvp = new HashMap<>();
                resultList.add(kvp);

                kvp.put("uid", rs.getString("iuid"));
                kvp.put("tuid", rs.getString("tuid"));
                kvp.put("userid", rs.getString("userid"));
                kvp.put("cdate", rs.getString("cdate"));
                kvp.put("mdate", rs.getString("mdate"));
                cdateUser = CommonUtil.formatWithConfig(userCtx, rs.getLong("cdate"));
                mdateUser = CommonUtil.formatWithConfig(userCtx, rs.getLong("mdate"));
                kvp.put("cname", rs.getString("cname"));
                kvp.put("uname", rs.getString("uname"));
                kvp.put("fname", rs.getString("fname"));
                kvp.put("cdate_user", cdateUser);
                kvp.put("mdate_user", mdateUser);
                kvp.put("nrows", Long.toString(rs.getLong("nrows")));
            } //while

        } catch (Exception e) {
            log.error("Error while decrypt content {}", e.getMessage(), e);
            ar = errorResult(900, e.getMessage(), e);
        }
        return ar;
    }

    /**
     * Plain immutable record; the purge code stores iuid in name, pid in alias, node in label and
     * mctype in index.
     */
    public class Entry {
        public final String name;
        public final String alias;
        public final String label;
        public final int index;

        public Entry(String name, String alias, String label, int index) {
            this.name = name;
            this.alias = alias;
            this.label = label;
            this.index = index;
        }
    }

    /**
     * Numeric action codes; execute's switch uses the same numbers as literals and actionIds
     * repeats them.
     */
    private static final int ACTION_RECENT_CONTENT = 1;
    private static final int ACTION_WAKE = 2;
    private static final int ACTION_SEARCH = 3;
    private static final int ACTION_TRANSLATE = 4;
    private static final int ACTION_NODE_CONTENT = 5;
    private static final int ACTION_FAVORITES = 6;
    private static final int ACTION_RECENT = 7;
    private static final int ACTION_BOOKMARKS = 8;
    private static final int ACTION_ADD_FAVORITES = 9;
    private static final int ACTION_TRASH_BIN = 10;
    private static final int ACTION_REMOVE_TRASH = 11;
    private static final int ACTION_MULTI_CONTENT = 12;
    private static final int ACTION_PARENT_CONTENT = 13;
    private static final int ACTION_LOGIN_STATUS = 14;
    private static final int ACTION_SERVER_TIME = 15;
    private static final int ACTION_LOCK = 16;
    private static final int ACTION_MOVE = 17;
    private static final int ACTION_COPY = 18;
    private static final int ACTION_WORKSPACE_ITEM = 19;
    private static final int ACTION_RECIPIENT_LIST = 20;
    private static final int ACTION_EMAIL_HISTORY = 21;
    private static final int ACTION_EMAIL_CONTENT = 22;
    private static final int ACTION_REMOVE_TEMPORARY = 23;
    private static final int ACTION_CHECK_TEMPORARY = 24;
    private static final int ACTION_REPORT_DETAIL = 33;
    private static final int ACTION_DB_LIST = 34;
    private static final int ACTION_ALIAS_LIST = 38;
    private static final int ACTION_ALIAS_NAMES = 39;
    private static final int ACTION_SYSMON = 40;
    private static final int ACTION_JOB_DETAIL = 41;
    private static final int ACTION_RESOURCES = 42;
    private static final int ACTION_NEW_ID = 43;
    private static final int ACTION_PING = 44;
    private static final int ACTION_JASPER = 45;
    private static final int ACTION_RECOVER_TRASH = 46;
    private static final int ACTION_TIMEZONE = 47;
    private static final int ACTION_PLUGINS = 48;
    private static final int ACTION_RELATIONS = 49;
    private static final int ACTION_TRID = 50;
    private static final int ACTION_REG_RCS = 51;
    private static final int ACTION_MAIL_STAT = 52;
    private static final int ACTION_MAIL_CONTENT = 53;
    private static final int ACTION_SCH_RES = 54;
    private static final int ACTION_FTABLES = 55;
    private static final int ACTION_FTABLE_HIST = 56;
    private static final int ACTION_FTABLE_RM = 57;
    private static final int ACTION_REGEX = 58;
    private static final int ACTION_DATE_FORMAT = 59;
    private static final int ACTION_OFFICE_FILES = 60;
    private static final int ACTION_CLEAR_CACHE = 61;
    private static final int ACTION_DOWNMARK = 62;
    private static final int ACTION_DOWNLOAD_RESOURCES = 63;
    private static final int ACTION_EXCEL_RESOURCES = 64;
    private static final int ACTION_CUBE_STYLE_INFO = 66;
    private static final int ACTION_WEBSERVICE = 67;
    private static final int ACTION_CUDDLE_LOG = 70;
    private static final int ACTION_CUDDLE_DATA = 71;
    private static final int ACTION_RPT_TMPL = 72;
    private static final int ACTION_AUDIT_USER = 75;
    private static final int ACTION_DB_CACHE_INFO = 77;
    private static final int ACTION_DB_CACHE_CLEAR = 78;
    private static final int ACTION_LOGD_INFO = 79;
    private static final int ACTION_LOGD_COUNT = 80;
    private static final int ACTION_SYSMON_TRUNC = 81;
    /**
     * Cache from option name to code, static so every instance shares it.
     */
    private static Map<String, Integer> actionCodes = new HashMap<>();
    // Action names; each entry pairs with the code at the same index in actionIds
    private static final String[] actionNames = {"recentcontent", "wake", "search", "translate", "nodecontent", "favorites",
            "recent", "bookmarks", "addfavorites", "trashbin", "remove_trash", "recover_trash", "multicontent",
            "parentcontent", "loginstatus", "servertime", "lock", "move", "copy", "workspaceitem", "recepient_list",
            "emailhistory", "emailcontent", "removetemporary", "checktemporary", "reportdetail", "dblist", "aliaslist",
            "aliasnames", "sysmon", "jobdetail", "resources", "newid", "ping", "jasper", "timezone", "plugins",
            "relations", "trid", "reg_rcs", "mail_stat", "mail_content", "sch_res", "ftables", "ftable_hist",
            "ftable_rm", "regex", "date_format", "office_files", "clear_cache", "downmark", "download_resources",
            "excel_resources", "cube_style_info", "webservice", "cuddle_log", "cuddle_data", "rpt_tmpl", "audit_user",
            "db_cache_info", "db_cache_clear", "logdinfo", "logdcnt", "sysmon_trunc"};
    /**
     * Paired by index with actionNames, so both arrays must keep the same length and order: index
     * 11, recover_trash, maps to 46, and index 35, timezone, maps to 47.
     */
    private static final int[] actionIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 46, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
            23, 24, 33, 34, 38, 39, 40, 41, 42, 43, 44, 45, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
            62, 63, 64, 66, 67, 70, 71, 72, 75, 77, 78, 79, 80, 81};

    public ContentHandler(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
            boolean scheduled, HttpSession httpSession, boolean flag) {
        super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
        // Fills the shared name-to-code cache if it is still empty.
        initActionCodes();
    }

    /**
     * Streams an exported, imported or resource file to the client as an attachment.
     */
    public boolean downloadFile(HttpServletRequest request, HttpServletResponse response) {
        Connection connection = null;
        // the dispatcher hands on the client's token, not its session
        UserSession context = userSession != null ? userSession : getUserSession(server, requestKey, httpSession);
        try {
            try {
                // fileId is read from requestContext.params and fileName from
                // requestContext.parameters, both under value.
                String fileId = requestContext.params.get("value");
                String type = requestContext.parameters.containsKey("mtype") ? requestContext.parameters.get("mtype") : null;
                String extension = null;
                String baseName = null;
                String fileName = requestContext.parameters.get("value");
                String charset = "; charset=UTF-8";
                // The trimmed, sanitised id is the name on disk; the raw fileId is used for the
                // database lookups.
                String storageName = CommonUtil.sanitizeFilename(fileId.trim());
                String table = "igclexp";
                String path;
                // mtype resource serves the resource path, the id and .brcs, with name and
                // extension from the value parameter; mtype import reads igclimp and anything else
                // igclexp.
                if (type != null && type.equals("resource")) {
                    baseName = fileName;
                    if (baseName != null && baseName.indexOf(".") > -1) {
                        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
                        baseName = fileName.substring(0, fileName.lastIndexOf("."));
                        extension = suffix.toLowerCase();
                    }
                    igcServer server = igcServer.getInstance();
                    path = server.paths.getResourcePath() + storageName + ".brcs";
                } else {
                    if (type != null && type.equals("import")) {
                        table = "igclimp";
                    }
                    connection = server.connectionManager.getConnection("IGCBASE");
                    // The row must belong to the caller (iuid equal to internalId) and match the
                    // luid; otherwise the method returns false without writing a response.
                    String sql = "SELECT lname, fext FROM " + table + " WHERE iuid=? AND luid=?";
                    String storedExtension = null;
                    boolean found = false;
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, context.internalId);
                        statement.setString(2, fileId);
                        ResultSet set = statement.executeQuery();
                        if (set.next()) {
                            found = true;
                            String name = set.getString("lname");
                            storedExtension = set.getString("fext");
                            log.info("{}: {}", name, storedExtension);
                        }
                        set.close();
                    } catch (SQLException e) {
                        throw new GenericException(e);
                    }
                    if (!found) {
                        log.error("No file {} found for user {}", fileId, context.internalId);
                        return false;
                    }
                    // Name and extension come from the requested file name; xls and xlsx are
                    // replaced by the stored fext, so an export registered as xlsx downloads as
                    // xlsx even if asked for as xls.
                    if (fileName.indexOf(".") > -1) {
                        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
                        baseName = fileName.substring(0, fileName.lastIndexOf("."));
                        extension = suffix.toLowerCase();
                        // spreadsheets take the extension stored with the file
                        if (extension.equals("xls") || extension.equals("xlsx")) {
                            extension = storedExtension.toLowerCase();
                        }
                    }
                    igcServer server = igcServer.getInstance();
                    path = server.paths.getSessionPath() + storageName;
                }
                // The content type follows the extension; unknown ones fall back to
                // application/octet-stream.
                if (extension.equals("pdf")) {
                    response.setContentType("application/pdf" + charset);
                } else if (extension.equals("xls")) {
                    response.setContentType("application/xls" + charset);
                } else if (extension.equals("xlsx")) {
                    response.setContentType("application/xlsx" + charset);
                } else if (extension.equals("odt")) {
                    response.setContentType("application/vnd.oasis.opendocument.text" + charset);
                } else if (extension.equals("ods")) {
                    response.setContentType("application/vnd.oasis.opendocument.spreadsheet" + charset);
                } else if (extension.equals("odp")) {
                    response.setContentType("application/vnd.oasis.opendocument.presentation" + charset);
                } else if (extension.equals("csv")) {
                    response.setContentType("text/csv" + charset);
                } else {
                    response.setContentType("application/octet-stream" + charset);
                }
                response.setCharacterEncoding("UTF-8");
                File file = new File(path);
                if (!file.exists()) {
                    // restore the file from the database copy
                    String sql = "SELECT file_bin FROM " + table + " WHERE luid=?";
                    // A file missing from disk is rewritten from the file_bin column of the same
                    // table before sending; with no row an empty file is created.
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setString(1, fileId);
                        ResultSet set = statement.executeQuery();
                        FileOutputStream stream = new FileOutputStream(file);
                        if (set.next()) {
                            InputStream binaryStream = set.getBinaryStream("file_bin");
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = binaryStream.read(buffer)) > 0) {
                                stream.write(buffer, 0, count);
                            }
                            binaryStream.close();
                        }
                        stream.close();
                        file = new File(file.getAbsolutePath());
                        set.close();
                    } catch (SQLException e) {
                        throw new GenericException(e);
                    }
                }
                try {
                    try (FileInputStream stream = new FileInputStream(file);
                            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                            DataOutputStream dataStream = new DataOutputStream(byteStream)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = stream.read(buffer)) > 0) {
                            dataStream.write(buffer, 0, read);
                        }
                        // The whole file is buffered before sending so Content-Length can be set.
                        // The download name, base name and extension, is URL-encoded, which turns
                        // spaces into +.
                        String encodedName = URLEncoder.encode(baseName + "." + extension, "UTF-8");
                        byte[] content = byteStream.toByteArray();
                        response.setContentLength(content.length);
                        String header = request.getHeader("User-Agent");
                        // Firefox gets the filename* form with an explicit UTF-8 charset; other
                        // agents get a quoted filename.
                        if ((header != null ? header.toLowerCase() : "").contains("firefox")) {
                            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedName + "");
                        } else {
                            response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedName + "\"");
                        }
                        ServletOutputStream outputStream = response.getOutputStream();
                        outputStream.write(content);
                        outputStream.flush();
                        outputStream.close();
                        stream.close();
                    }
                    return true;
                } catch (Exception e) {
                    throw e;
                }
            } catch (Exception e) {
                log.error("Error while download processing of the file", e);
                return false;
            }
        } finally {
            // Releases the IGCBASE connection with mode 1; for resource downloads it was never
            // taken and is null.
            server.connectionManager.releaseConnection("IGCBASE", connection, 1);
        }
    }

    /**
     * Runs on each construction but fills the map only while it is empty.
     */
    private static void initActionCodes() {
        if (actionCodes.isEmpty()) {
            for (int i = 0; i < actionNames.length; i++) {
                actionCodes.put(actionNames[i], actionIds[i]);
            }
        }
    }

    /**
     * Looks the name up in the cache; on a miss it scans actionNames, caches a match and returns
     * its code, or returns -1 for an unknown name.
     */
    private static int getActionCode(String name) {
        int code = -1;
        if (!actionCodes.containsKey(name)) {
            for (int i = 0; i < actionNames.length; i++) {
                if (actionNames[i].equals(name)) {
                    actionCodes.put(actionNames[i], actionIds[i]);
                    return actionIds[i];
                }
            }
            return code;
        }
        code = actionCodes.get(name).intValue();
        return code;
    }


	/**
	 * Lists the mts report logs newest first. status filters by the code Handler.getStatusCode
	 * gives, ignored when it is below 0; ellapsetime keeps logs whose pellapsed is at least that
	 * value; rptname matches item names by prefix.
	 */
	private ActionResult loadMonitorList(Connection dbc) throws GenericException {
		ActionResult res = new ActionResult();
		String status = requestContext.params.get("status");
		String tempEls = requestContext.params.get("ellapsetime");
		String objName = requestContext.params.get("rptname");
		int duration = CommonUtil.toInt(tempEls);
		// An empty status counts as none.
		if (status != null && status.isEmpty()) {
			status = null;
		}

		List binds = new ArrayList();
		String sql = "SELECT  igcrptlogs.luid, igcrptlogs.jobid, igcrptlogs.userid, igcrptlogs.hostaddr, igcrptlogs.hostname, igcrptlogs.objpath, "
				+ " igcms.cname AS objname, igcms.iuid, igcrptlogs.pstatus, igcrptlogs.crttime, igcrptlogs.pellapsed, "
				+ " igcrptlogs.updtime, igcrptlogs.lmsg " + " FROM igcrptlogs "
				+ " INNER JOIN igcms ON igcms.iuid=igcrptlogs.iuid " + " WHERE "
				+ " igcrptlogs.mts=? ";
		binds.add(userSession.getMtsCode());
		if (status != null) {
			int statusCode = Handler.getStatusCode(status);
			if (statusCode > -1) {
				sql += " AND igcrptlogs.pstatus=? ";
				binds.add(statusCode);
			}
		}
		// toInt gives 0 for a missing value, so the duration filter applies only to positive
		// numbers.
		if (duration > 0) {
			int newDuration = duration * 1;
			sql += " AND igcrptlogs.pellapsed >= ? ";
			binds.add(newDuration);
		}
		if (objName != null && !(objName.isEmpty())) {
			sql += " AND igcms.cname LIKE ? ";
			// A name without % becomes a prefix pattern: sales matches sales_q1 but not my_sales.
			if (objName.indexOf("%") < 0) {
				objName = objName + "%";
			}
			binds.add(objName);
		}
		sql += " ORDER BY igcrptlogs.crttime DESC, igcrptlogs.iuid, igcrptlogs.luid";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			SqlUtil.bindParams(stmt, binds, 0);
			ResultSet rs = stmt.executeQuery();
			List<ReportLog> logs = new ArrayList<ReportLog>();
			res.data = logs;
			while (rs.next()) {
				boolean req = false;
				long ellapse = 0;
				String dbStartTime = rs.getString("crttime");
				String dbEndTime = rs.getString("updtime");
				long startTime = CommonUtil.toMillis(dbStartTime);
				long endTime = CommonUtil.toMillis(dbEndTime);
				ellapse = (endTime - startTime);
				String objId = rs.getString("iuid");
				int statusCodeL = rs.getInt("pstatus");

				String statusL = Handler.getStatusName(statusCodeL);
				ReportLog glog = new ReportLog();
				glog.logId = rs.getString("luid");
				glog.jobId = rs.getString("jobid");
				glog.userId = rs.getString("userid");
				glog.status = statusL;
				glog.statusCode = rs.getString("pstatus");
				// elapsed is taken from the stored pellapsed column.
				glog.elapsed = rs.getLong("pellapsed");
				glog.required = req;
				glog.objectId = rs.getString("iuid");
				glog.objectName = rs.getString("objname");
				glog.objectPath = rs.getString("objpath");
				glog.createTime = rs.getString("crttime");
				glog.updateTime = rs.getString("updtime");
				glog.message = rs.getString("lmsg");
				logs.add(glog);
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on monitoring list", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	/**
	 * Returns the log rows of one job in update order as a single ReportLog whose details list
	 * each row's status and elapsed time. With no rows the list is empty.
	 */
	private ActionResult loadMonitorDetail(Connection dbc, Map<String, String> urlParams) throws GenericException {
		String jobid = urlParams.get("jobid");
		ActionResult res = new ActionResult();
		String sql = "SELECT  igcrptlogs.luid, igcrptlogs.jobid, igcrptlogs.userid, igcrptlogs.hostaddr, igcrptlogs.hostname, igcrptlogs.objpath, "
				+ " igcrptlogs.objname, igcrptlogs.iuid, igcrptlogs.pstatus, igcrptlogs.crttime, "
				+ " igcrptlogs.updtime, igcrptlogs.lmsg " + " FROM igcrptlogs " + " WHERE 1=1 "
				+ " AND igcrptlogs.jobid=? AND igcrptlogs.mts=? ORDER BY igcrptlogs.updtime ASC";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, jobid);
			stmt.setString(2, userSession.getMtsCode());
			ResultSet rs = stmt.executeQuery();
			int i = 0;
			List<ReportLog> logs = new ArrayList<ReportLog>();
			res.data = logs;
			ReportLog glog = new ReportLog();
			// the first row fills the summary entry; every row adds a detail step to it
			while (rs.next()) {
				int statusCodeL = rs.getInt("pstatus");
				String statusL = Handler.getStatusName(statusCodeL);
				String dbStartTime = rs.getString("crttime");
				String dbEndTime = rs.getString("updtime");
				long startTime = CommonUtil.toMillis(dbStartTime);
				long endTime = CommonUtil.toMillis(dbEndTime);
				// Elapsed is updtime minus crttime in milliseconds after toMillis parses both.
				long ellapse = (endTime - startTime);
				if (i == 0) {
					boolean req = false;
					glog.logId = rs.getString("luid");
					glog.jobId = rs.getString("jobid");
					glog.userId = rs.getString("userid");
					glog.status = statusL;
					glog.statusCode = rs.getString("pstatus");
					glog.elapsed = ellapse;
					glog.required = req;
					glog.objectId = rs.getString("iuid");
					glog.objectName = rs.getString("objname");
					glog.objectPath = rs.getString("objpath");
					glog.createTime = rs.getString("crttime");
					glog.updateTime = rs.getString("updtime");
					glog.message = rs.getString("lmsg");
					glog.details = new ArrayList<>();
					logs.add(glog);
				}
				// The first row adds a detail too, so a job with three rows has three details.
				ReportLogDetail glogD = new ReportLogDetail();
				glog.details.add(glogD);
				glogD.status = statusL;
				glogD.statusCode = rs.getInt("pstatus");
				glogD.elapsed = ellapse;
				i++;
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on monitoring detail information", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	/**
	 * detail pl lists the jar files of the plugin folder; p2 lists what OSUtil.loadJarInterface
	 * reports for the jar named by pname; p3 loads class jcname from that jar, creates it with its
	 * no-argument constructor and returns the list its getMethodLists gives. Any other detail
	 * leaves data null.
	 */
	private ActionResult loadPluginInfo(Map<String, String> urlParams) throws GenericException {
		String detail = urlParams.get("detail");
		ActionResult res = new ActionResult();
		try {
			List list = null;
			if (detail.equals("pl")) {
				list = OSUtil.getDirectoryList(server.paths.getPluginPath(), "jar");
				List jars = new ArrayList();
				res.data = jars;
				int i = 0, max = list.size();
				for (i = 0; i < max; i++) {
					jars.add(list.get(i));
				}
			} else if (detail.equals("p2")) {
				// The plugin name is checked against the plugin folder before use.
				String plugName = urlParams.get("pname");
				plugName = resolvePluginFile(plugName);
				list = OSUtil.loadJarInterface(plugName);
				List jars = new ArrayList();
				res.data = jars;
				int i = 0, max = list.size();
				for (i = 0; i < max; i++) {
					jars.add(list.get(i));
				}
			} else if (detail.equals("p3")) {
				String plugName = urlParams.get("pname");
				plugName = resolvePluginFile(plugName);
				String pname = urlParams.get("jcname");
				Class pClass = OSUtil.loadJavaClasses(igcServer.pluginLoader, plugName, pname);
				Method m1 = pClass.getMethod("getMethodLists");
				m1.setAccessible(true);
				// newInstance runs the plugin class's constructor, and invoke then runs its
				// getMethodLists, inside this server.
				Object racersObj = pClass.newInstance();
				list = (List) m1.invoke(racersObj);
				ArrayList methods = new ArrayList();
				res.data = methods;
				int i = 0, max = list.size();
				for (i = 0; i < max; i++) {
					methods.add(list.get(i));
				}
			}
		} catch (Exception ex) {
			log.error("error on process plugin", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	/**
	 * Accepts only names whose canonical path lies strictly inside the plugin folder.
	 * Path.startsWith compares whole path elements, so plugins2/x.jar is not inside plugins, and
	 * the folder itself is refused. An empty base is taken as the working directory. The returned
	 * path is the joined one, not the canonical one.
	 */
	private String resolvePluginFile(String plugName) throws IOException {
		String base = server.paths.getPluginPath();
		String fullName = base + plugName;
		File baseDir = new File(base.isEmpty() ? "." : base).getCanonicalFile();
		File target = new File(fullName).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath()) || target.equals(baseDir)) {
			throw new IOException("plugin file is outside the plugin folder: " + plugName);
		}
		return fullName;
	}

	/**
	 * Returns the configured default template, the names of readable .json files in the templates
	 * folder under the home folder, and the theme names of the mts ReportStyle record.
	 */
	private ActionResult loadReportTemplates(Connection dbc, UserSession us) throws GenericException {
		ActionResult res = new ActionResult();
		ReportTemplateInfo docTemplate = new ReportTemplateInfo();
		res.data = docTemplate;
		docTemplate.defaultTemplate = server.environment.getValue("report", "default_template");
		List<ColumnHeader> tempList = new ArrayList<ColumnHeader>();
		String templatePath = server.paths.getHomeFolder() + "templates";
		File templateRoot = new File(templatePath);
		if (templateRoot.canRead() == true && templateRoot.exists() == true && templateRoot.isDirectory() == true) {
			File[] templates = templateRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.canRead() == true && file.isFile() == true && file.getName().endsWith(".json")) {
						return true;
					}
					return false;
				}
			});
			for (int i = 0; i < templates.length; i++) {
				File template = templates[i];
				String name = template.getName();
				// Names lose their last extension, so a.b.json is listed as a.b.
				if (name.indexOf(".") > -1) {
					name = name.substring(0, name.lastIndexOf("."));
				}
				ColumnHeader chrd = new ColumnHeader();
				chrd.name = name;
				chrd.setValue(name);
				tempList.add(chrd);
			}
		}
		docTemplate.templates = tempList;
		ReportStyle rpTheme = (ReportStyle) loadRecord(dbc, server, "ReportStyle", us.getMtsCode()).data;
		List<ColumnHeader> tempThemeList = new ArrayList<ColumnHeader>();
		if (rpTheme != null) {
			int i = 0, max = rpTheme.entries.size();
			while (i < max) {
				String themeName = rpTheme.entries.get(i).name;
				ColumnHeader chrd = new ColumnHeader();
				// Each theme entry has the fixed name theme, with the theme's name as its value.
				chrd.name = "theme";
				chrd.setValue(themeName);
				tempThemeList.add(chrd);
				i++;
			}
		}
		docTemplate.themes = tempThemeList;
		return res;
	}

	/**
	 * Lists readable Office files (xls, xlsx, doc, docx, ppt, pptx, in any case) of the office
	 * folder under the data folder, each with its full name and its extension as type. Without the
	 * folder, data is null.
	 */
	private ActionResult loadOfficeFiles() {
		ActionResult res = new ActionResult();
		String xlsPath = server.paths.getDataFolder() + "office";
		File xlsRoot = new File(xlsPath);
		if (xlsRoot.canRead() == true && xlsRoot.exists() == true && xlsRoot.isDirectory() == true) {
			File[] xlsList = xlsRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.canRead() == true && file.isFile() == true) {
						String flname = file.getName();
						int pt = flname.lastIndexOf(".");
						// pt must be above 0, so a dot-file such as .xlsx has no extension here
						// and is not listed.
						if (pt > 0) {
							String ext = flname.substring(pt + 1).toLowerCase();
							if (ext.equals("xls") == true || ext.equals("xlsx") == true || ext.equals("doc") == true
									|| ext.equals("docx") == true || ext.equals("ppt") == true
									|| ext.equals("pptx") == true) {
								return true;
							}
						}
					}
					return false;
				}
			});
			List<ColumnHeader> tempList = new ArrayList<ColumnHeader>();
			res.data = tempList;
			for (int i = 0; i < xlsList.length; i++) {
				File xlFile = xlsList[i];
				String name = xlFile.getName();
				int pt = name.lastIndexOf(".");
				if (pt > 0) {
					String oldXl = name;
					name = name.substring(pt + 1);
					ColumnHeader chrd = new ColumnHeader();
					chrd.name = oldXl;
					chrd.type = name;
					tempList.add(chrd);
				}
			}
		}
		return res;
	}

	/**
	 * Lists readable .jrxml files of the jasper folder under the data folder by name without
	 * extension, each typed jasper. The suffix test is case-sensitive; without the folder, data is
	 * null.
	 */
	private ActionResult loadJasperFiles() {
		ActionResult res = new ActionResult();
		String jasperPath = server.paths.getDataFolder() + "jasper";
		File jasperRoot = new File(jasperPath);
		if (jasperRoot.canRead() == true && jasperRoot.exists() == true && jasperRoot.isDirectory() == true) {
			File[] jasperList = jasperRoot.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.canRead() == true && file.isFile() == true && file.getName().endsWith(".jrxml") == true) {
						return true;
					}
					return false;
				}
			});
			List<ColumnHeader> tempList = new ArrayList<ColumnHeader>();
			res.data = tempList;
			for (int i = 0; i < jasperList.length; i++) {
				File jasFile = jasperList[i];
				String name = jasFile.getName();
				if (name.indexOf(".") > -1) {
					name = name.substring(0, name.lastIndexOf("."));
				}
				ColumnHeader chrd = new ColumnHeader();
				chrd.name = name;
				chrd.type = "jasper";
				tempList.add(chrd);
			}
		}
		return res;
	}

	/**
	 * Groups igclc rows by lc_type into a map of lists, each entry named lc_name with lc_desc as
	 * value.
	 */
	private ActionResult loadResourceFiles(Connection dbc) throws GenericException {
		ActionResult res = new ActionResult();
		String sql = "SELECT lc_type, lc_name, lc_desc FROM igclc ORDER BY lc_type";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			ResultSet rs = stmt.executeQuery();
			String typeName = null;
			List lct = null;
			Map lcs = new HashMap();
			res.data = lcs;
			while (rs.next()) {
				typeName = rs.getString("lc_type");
				lct = null;
				if (lcs.containsKey(typeName) == false) {
					lct = new ArrayList();
					lcs.put(typeName, lct);
				} else {
					lct = (List) lcs.get(typeName);
				}
				ColumnHeader chrd = new ColumnHeader();
				chrd.name = rs.getString("lc_name");
				chrd.setValue(rs.getString("lc_desc"));
				lct.add(chrd);
			}
		} catch (Exception ex) {
			log.error("error on load resource file", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	/**
	 * Lists active drivers of active groups in igcdbh order, with their group. Entries of the one
	 * reserved type id checked below are kept only for a user with hasDuty in the ROOT mts.
	 */
	private ActionResult loadDbList(Connection dbc) throws GenericException {
		ActionResult res = new ActionResult();
		Map out = new HashMap();
		res.data = out;
		List dbHdrs = new ArrayList();
		out.put("items", dbHdrs);
		String sql = "SELECT n10.tid, n10.drvcls, n10.drvname, n10.surl, n10.mstat, n11.seq, n11.tname FROM igcdbh n10 INNER JOIN igcdbhgrp n11 ON n10.gid=n11.seq WHERE n10.mstat=1 AND n11.mstat=1 ORDER BY n10.seq";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				DbConnectionInfo dbh = new DbConnectionInfo();
				dbh.typeId = rs.getString("tid");
				dbh.driverName = rs.getString("drvname");
				dbh.driverClass = rs.getString("drvcls");
				dbh.url = rs.getString("surl");
				dbh.groupId = rs.getInt("seq");
				dbh.groupName = rs.getString("tname");
				if (dbh.typeId.equals("quatalor") == true) {
					if (userSession.getMtsName().equals("ROOT") == true && userSession.hasDuty() == true) {
						// ok
					} else {
						// don't add
						continue;
					}
				}
				dbHdrs.add(dbh);
			}
			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on get db list info", ex);
			throw new GenericException(ex);
		}
		return res;
	}

	/**
	 * Lists cache entries of one data source uid in this mts, newest first, with the cached item's
	 * name. file_size is added only when the cache file exists and is writable.
	 */
	private ActionResult loadCacheInfo(Connection dbc, UserSession us, Map<String, String> urlParams)
			throws GenericException {
		ActionResult res = new ActionResult();
		String sourceID = urlParams.get("uid");
		String sql = "SELECT igccache.fid, igccache.sid, " + "igccache.duid, " + "igccache.mts, "
				+ "igccache.checksum, " + "igccache.pstatus, " + "igccache.udate, " + "igcms.cname "
				+ "FROM igccache " + "INNER JOIN igcms ON igccache.sid=igcms.iuid "
				+ "WHERE igccache.duid=? AND igccache.mts=? " + "ORDER BY igccache.udate DESC";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, sourceID);
			stmt.setString(2, us.getMtsCode());
			ResultSet rs = stmt.executeQuery();
			String cachePath = server.paths.tempPathForCache();
			List ls = new ArrayList();
			while (rs.next()) {
				Map ent = new HashMap();
				String fileName = rs.getString("fid");
				ent.put("fid", fileName);
				ent.put("sid", rs.getString("sid"));
				ent.put("checksum", rs.getString("checksum"));
				ent.put("pstatus", Integer.toString(rs.getInt("pstatus")));
				ent.put("name", rs.getString("cname"));
				File fl = new File(cachePath + fileName);
				if (fl.exists() == true && fl.canWrite() == true) {
					long fileSize = fl.length();
					ent.put("file_size", Long.toString(fileSize));
				}
				long dateU = rs.getLong("udate");
				ent.put("udate", Long.toString(dateU));
				ent.put("udate_fm", CommonUtil.formatDate(us, dateU));
				ls.add(ent);
			}
			res.data = ls;
			if (rs != null) {
				rs.close();
			}
			rs = null;

		} catch (Exception ex) {
			log.error("error on getting cache info", ex);
			throw new GenericException(ex);
		}

		return res;
	}

	/**
	 * Clears all cache entries of one data source uid: the file ids are read first because the
	 * rows that name them are deleted next, then each file is removed if it exists and is
	 * writable.
	 */
	private ActionResult deleteCacheEntries(Connection dbc, UserSession us, Map<String, String> urlParams)
			throws GenericException {
		ActionResult res = new ActionResult();
		String sourceID = urlParams.get("uid");
		String sql = "SELECT igccache.fid, igccache.sid, " + "igccache.duid, " + "igccache.mts, "
				+ "igccache.checksum, " + "igccache.pstatus, " + "igccache.udate " + "FROM igccache "
				+ "WHERE igccache.duid=? AND igccache.mts=?";
		List allReports = new ArrayList();
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, sourceID);
			stmt.setString(2, us.getMtsCode());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String fileName = rs.getString("fid");
				allReports.add(fileName);
			}
			rs.close();
			rs = null;

		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		sql = "DELETE FROM igccache " + "WHERE duid=? AND mts=?";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			stmt.setString(1, sourceID);
			stmt.setString(2, us.getMtsCode());
			stmt.executeUpdate();
			releaseMode = 2;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		// delete physical file
		String cacheD = server.paths.tempPathForCache();
		int i = 0, max = allReports.size();
		while (i < max) {
			String fidX = (String) allReports.get(i);
			File fileO = new File(cacheD + fidX);
			if (fileO.exists() == true && fileO.canWrite() == true) {
				fileO.delete();
			}
			i++;
		}
		return res;
	}

	/**
	 * Invalidates the status-1 cache entries of the requested items: each entry is set to status 2
	 * and its file deleted. Reached through option timezone.
	 */
	private ActionResult clearQueryCache(Connection dbc, UserSession us) throws GenericException {
		ActionResult ares = new ActionResult();
		List binds = new ArrayList();
		String fxSql = "SELECT fid, checksum FROM igccache WHERE pstatus=? AND mts=? AND sid IN (";
		binds.add(1);
		binds.add(us.getMtsCode());
		Set ks = new HashSet();
		int s = 0;
		int i = 0, max = requestContext.items.size();
		while (i < max) {
			Map<String, String> q = requestContext.items.get(i);
			String sid = q.get("uid");
			// Duplicate uids get one placeholder: u1, u2, u1 gives sid IN (?,?) bound to u1 and
			// u2.
			if (ks.contains(sid) == false) {
				if (s > 0) {
					fxSql += ",";
				}
				fxSql += "?";
				ks.add(sid);
				binds.add(sid);
				s++;
			}
			i++;
		}
		fxSql += ")";
		List cfids = new ArrayList();
		try (PreparedStatement stmt = dbc.prepareStatement(fxSql);) {
			SqlUtil.bindParams(stmt, binds, 0);
			ResultSet rs1 = stmt.executeQuery();
			while (rs1.next()) {
				String fid = rs1.getString("fid");
				cfids.add(fid);
			}
			rs1.close();
			rs1 = null;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		String cachePath = server.paths.tempPathForCache();
		String sql = "UPDATE igccache SET pstatus=? WHERE fid=?";
		try (PreparedStatement stmt = dbc.prepareStatement(sql);) {
			i = 0;
			max = cfids.size();
			while (i < max) {
				String fid = (String) cfids.get(i);
				// Status 2 is written and the file deleted one entry at a time, so a failure
				// part-way leaves earlier entries already invalidated.
				stmt.setInt(1, 2);
				stmt.setString(2, fid);
				stmt.executeUpdate();
				releaseMode = 2;
				File fxL = new File(cachePath + fid);
				if (fxL.exists() == true && fxL.canWrite() == true) {
					fxL.delete();
				}
				i++;
			}
		} catch (Exception ex) {
			log.error("error on clear query cache", ex);
			throw new GenericException(ex);
		}
		return ares;
	}


	/**
	 * Moves each requested item, with everything below it, under the target. / means the top
	 * level; otherwise the target must exist and have type 1 or 3. An invalid target returns error
	 * 900 and moves nothing.
	 */
	private ActionResult moveItems(Connection conn, UserSession e, String targetUid, Map<String, String> queryParams) throws GenericException {
		ActionResult r = new ActionResult();
		String errMsg = null;

		// look up the target item
		MetadataObject tmto = findMetadata(conn, e, targetUid, true);
		// if not exist send error to client
		if (tmto == null && !targetUid.equals("/")) {
			errMsg = "Target address not found";
		} else if (tmto != null && tmto.metaType != 1 && !targetUid.equals("/")) {
			// if exist but type not FOLDER send error to client
			if (tmto == null || tmto.metaType != 3) {
				// The inner test lets type 3 through, so a type-3 target is accepted besides
				// folders.
				errMsg = "Target must be folder";
			}
		}

		if (errMsg == null) {
			ResultSet rs=null;
			// At the top level, nodes are rebuilt from the NODE@ prefix.
			String targetKey = "NODE@";

			if (tmto != null) {
				targetKey = tmto.node + "@";
			}

			String qryu = "UPDATE igcms SET pid=?, node=? WHERE iuid=? AND mts=?";
			String qrys = "SELECT iuid, pid, node FROM igcms WHERE node LIKE ? AND mts=? ORDER BY node";
			try (
					PreparedStatement psu = conn.prepareStatement(qryu);
					PreparedStatement psa = conn.prepareStatement(qrys);
					) {
				psu.setString(4, userSession.getMtsCode());
				psa.setString(2, userSession.getMtsCode());
				int sz1 = requestContext.items.size();
				for (int l = 0; l < sz1; l++) {
					Map<String, String> w_q = requestContext.items.get(l);
					String uid = w_q.get("uid");
					MetadataObject tmt_m = findMetadata(conn, e, uid, false);
					if (tmt_m != null) {
						String key = tmt_m.itemUid;
						// sqpoint is the offset just past the moved uid and its @ in the item's
						// node. For node NODE@f1@x it is 10, so a descendant NODE@f1@x@y@z keeps
						// y@z and under target NODE@f2 becomes NODE@f2@x@y@z.
						int sqpoint = tmt_m.node.indexOf(key) + key.length() + 1;

						psa.setString(1, tmt_m.node+"%");

						rs = psa.executeQuery();
						while (rs.next()) {
							String _pid = rs.getString("pid");
							String _iuid = rs.getString("iuid");
							String node = rs.getString("node");

							String valNode = null;
							// Only the moved item itself changes parent: to the target's uid, or
							// to its own iuid at the top level, matching the iuid=pid test
							// listRootNodes uses for roots. Descendants keep their pid and get
							// only a new node.
							if (node.equals(tmt_m.node)) {
								_pid = tmto != null ? tmto.itemUid : _iuid;
								valNode = targetKey + uid;
							} else {
								String ss1 = node.substring(sqpoint);
								valNode = targetKey + uid + "@" + ss1;
							}

							// upd db
							if (valNode != null) {
								psu.setString(1, _pid);
								psu.setString(2, valNode);
								psu.setString(3, _iuid);
								psu.executeUpdate();
								releaseMode = 2;
							}
						}
						rs.close();
						rs = null;
					}
				}
			} catch (Exception ex) {
				throw new GenericException(ex);
			}
		}

		if (errMsg != null) {
			r = errorResult(900, errMsg, null);
		}

		return r;
	}
	/**
	 * Get information about the user from this session and return to client.
	 *
	 * @param qprms
	 *            Request parameters; "lang" changes the session language
	 * @return a new {@link ActionResult}
	 */
	private ActionResult getClientInfo(Map<String, String> qprms) {
		UserSession e = userSession;
		ActionResult r = new ActionResult();

		if (e != null) {

			// A non-empty lang changes the session's language before it is echoed back.
			if (qprms.containsKey("lang") && qprms.get("lang") != null && !qprms.get("lang").isEmpty()) {
				e.language = qprms.get("lang");
			}

			ClientInfo ci = new ClientInfo();
			r.data = ci;
			ci.userName = e.userName;
			ci.userId = e.internalId;
			ci.mtsName = e.getMtsName();
			ci.serverName = OSUtil.getHostName();
			ci.language = e.language;
			ci.sessionLabel = e.getSessionKey() != null ? e.getSessionKey() : "";
			ci.remoteAddr = e.remoteAddr != null ? e.remoteAddr : "";
			ci.remoteHost = e.localHost != null ? e.localHost : "";
			ci.lastLoginTime = e.lastLoginTime != null ? e.lastLoginTime : "";
			ci.lastHost = e.lastHost != null ? e.lastHost : "";
			ci.lastIp = e.lastIp != null ? e.lastIp : "";

			// Build stamp and version are fixed strings in this class, not read at run time.
			ci.buildDate = "202407070701";
			ci.version = "3406-ver5.01-280-gab4163b5";

		} else {
			r = errorResult(123, null, null);
		}

		return r;
	}
	/**
	 * Return the server date time to client.
	 *
	 * @return a new {@link ActionResult}
	 */
	private ActionResult getServerTime() {
		ActionResult r = new ActionResult();

		Map<String, String> map = new HashMap<>();
		// yyyyMMddHHmmss gives a 14-digit stamp, year first, so the values sort as text.
		map.put("servertime", CommonUtil.formatNow("yyyyMMddHHmmss"));

		r.data = map;

		return r;
	}
	/**
	 * Return the nearest ancestor of the requested item whose type is one of the requested parent types.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getParentItem(Connection conn, UserSession e, Map<String, String> qprms) throws GenericException {
		ActionResult r = new ActionResult();

		// uid, parenttype and read all come from requestContext.item.
		MetadataObject mt = findMetadata(conn, e, requestContext.item.get("uid"), true);
		String parentTypes = requestContext.item.get("parenttype");
		// parenttype is a ;-separated list of type names; parMap keys them by code.
		String[] parList = parentTypes.split(";");
		int rd = 1;

		// read F returns the ancestor without loading its content.
		if (requestContext.item.get("read") != null && requestContext.item.get("read").equals("F")) {
			rd = 0;
		}

		Map<Integer, String> parMap = new HashMap<>();
		for (int i = 0; i < parList.length; i++) {
			int itype = MetadataObject.getTypeCode(parList[i]);
			parMap.put(itype, parList[i]);
		}

		if (mt != null && mt.node != null) {
			List<MetadataObject> mts = new ArrayList<>();
			r.data = mts;

			String[] mtsn = mt.node.split("@");
			// Walks node elements from last to index 1, so the nearest ancestor is checked first
			// and element 0, the leading part, is never looked up. For X@a@b@c it tries c, b, then
			// a and stops at the first whose type was asked for; the last element may be the
			// item's own uid.
			for (int i = mtsn.length - 1; i > 0; i--) {
				String node = mtsn[i];
				if (node != null && !node.isEmpty()) {
					MetadataObject imt = findMetadata(conn, e, node, true);

					if (imt != null && parMap.containsKey(imt.metaType)) {
						mts.add(imt);

						// ------------Received Parameters------------
						if (rd == 1) {
							imt.fillContent(conn, e, this, loadObject(conn, e, imt, 0));
						}
						// -------------------------------------------

						break;
					}
				}
			}
		}

		return r;
	}
	/**
	 * Get the requested items and return them to client.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getItems(Connection conn, UserSession e) throws GenericException {
		ActionResult r = new ActionResult();

		List<Map<String, String>> listItems = requestContext.items;

		List<MetadataObject> mts = new ArrayList<>();
		r.data = mts;

		if (listItems != null) {
			int sz1 = listItems.size();

			for (int l = 0; l < sz1; l++) {
				Map<String, String> w_q = listItems.get(l);
				// Uids that do not resolve are left out; each found item gets its content filled
				// in.
				MetadataObject tmt = findMetadata(conn, e, w_q.get("uid"), true);
				if (tmt != null) {
					// ------------Received Parameters------------
					tmt.fillContent(conn, e, this, loadObject(conn, e, tmt, 0));
					// -------------------------------------------
					mts.add(tmt);
				}
			}
		}

		return r;
	}
	/**
	 * Get a item from client and return item detail to client.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 */
	private ActionResult getMetaItem(Connection conn, UserSession e, Map<String, String> qprms) throws GenericException {
		// address wins over uid; a missing item gives error 900.
		String address = qprms.get("address");
		if (address == null) {
			address = qprms.get("uid");
		}

		ActionResult r = new ActionResult();

		MetadataObject tmt = findMetadata(conn, e, address, true);
		if (tmt != null) {
			r.data = tmt;
		} else {
			r = errorResult(900, "MetaItem is not exist on server", null);
		}
		return r;
	}
	/**
	 * Returns the meta information of the requested items, creating a missing item when asked to.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getMetaInformation(Connection conn, UserSession e) throws GenericException {
		// Handles requestContext.items, or the single requestContext.item when there is no list.
		// Each entry is looked up by address or uid, by eid when neither exists, or with a type
		// code when type is given. A missing entry with post create is created; one still missing
		// ends the request with error 900, discarding entries already found.
		ActionResult r = new ActionResult();
		MetadataObject tmt;

		List<MetadataObject> mts = new ArrayList<>();
		r.data = mts;

		boolean isNotRet = false;

		List<Map<String, String>> listItems = null;

		if (requestContext.items != null) {
			listItems = requestContext.items;
		} else if (requestContext.item != null) {
			listItems = new ArrayList<Map<String, String>>();
			listItems.add(requestContext.item);
		}
		int swSz = listItems.size();
		for (int l = 0; l < swSz; l++) {
			Map<String, String> w_q = listItems.get(l);
			String address = w_q.get("address");
			if (address == null) {
				address = w_q.get("uid");
			}
			String itp = w_q.get("type");

			// In mts mode the address must be in the allowed list, checked before any lookup.
			if(e.mtsMode && !e.allowedMts.contains(address)) {
				throw new GenericException("Security error! You are not authorized for the request!");
			}

			try {
				if(address == null && w_q.get("eid") != null) {
					tmt = findMetadata(conn, e, w_q.get("eid"), true);
				} else {
					if (itp == null) {
						tmt = findMetadata(conn, e, address, true);
					} else {
						tmt = findMetadata(conn, e, address, MetadataObject.getTypeCode(itp));
					}
				}

				if (tmt != null) {
					tmt.loadAccess(conn, server, e);
					mts.add(tmt);

				} else {
					if ("create".equals(w_q.get("post"))) {
						String duty = w_q.get("duty");
						String itemuid = CommonUtil.generateUid();
						int itemmode = 0;
						String parentuid = w_q.get("pid");

						if ("s".equals(w_q.get("mode"))) {
							itemmode = 2;
						}

						// Created under pid with the given name and type, owned by the caller,
						// with mode 2 when mode is s and 0 otherwise.
						saveContent(conn, e, itemuid, parentuid, MetadataObject.getTypeCode(itp), w_q.get("name"), null, new ConnectionSettings(), null, itemmode, false, e.internalId, e.internalId, false, 0);

						tmt = findMetadata(conn, e, itemuid, true);

						// duty everyone grants the new item to a fixed duty id, with both grant
						// flags true.
						if ("everyone".equals(duty)) {
							String egduid = "0122483f-0155fb4d";
							if (egduid != null) {
								grantAccess(conn, e, tmt.itemUid, egduid, true, true);
							}
						}
						if (tmt != null) {
							tmt.loadAccess(conn, server, e);
							mts.add(tmt);
						}
					}

					if (tmt == null) {
						isNotRet = true;
						r = errorResult(900, "MetaItem is not exist on server", null);
						break;
					}
				}
			} catch (Exception ex) {
				log.error("error on get meta information", ex);
				throw new GenericException(ex);
			} finally {
			}
		}

		return r;
	}
	/**
	 * Return the email status that is sent by server to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param headers
	 *            Http headers from connected client
	 * @param qprms
	 *            Http parameter from client
	 * @param e
	 *            User's session information
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getEmailStatus(Connection conn, Map<String, String> headers, Map<String, String> qprms, UserSession e) throws GenericException {
		// Lists first parts (seq 0) of sent mails, newest first, filtered by stat when given.
		// Users without hasDuty see only mails whose iuid is theirs or that are addressed to their
		// email. headers here is the parameter map execute passes.
		ActionResult r = new ActionResult();

		List<Object> params = new ArrayList<>();
		String query = "SELECT iuid, sid, snder, sndem, email, cdate, mdate, mstat, subj, msgtype FROM igcsm WHERE seq=?";
		params.add(0);

		String prm1 = headers.get("stat");
		if (prm1 != null && !prm1.isEmpty()) {
			query += " AND mstat=?";
			params.add(prm1);
		}

		if(!e.hasDuty()) {
			query += " AND (iuid=? OR email=?)";
			params.add(e.internalId);
			params.add(e.email);
		}

		query += " ORDER BY cdate DESC";

		try (PreparedStatement ps = conn.prepareStatement(query)) {
			SqlUtil.bindParams(ps, params, 0);

			ResultSet rs = ps.executeQuery();
			List<MailItem> mls = new ArrayList<>();
			r.data = mls;
			while (rs.next()) {
				MailItem ml = new MailItem();
				mls.add(ml);
				ml.sid = rs.getString("sid");
				ml.iuid = rs.getString("iuid");
				ml.sender = rs.getString("snder");
				ml.email = rs.getString("email");
				ml.createDate = rs.getString("cdate");
				ml.modDate = rs.getLong("mdate");
				ml.status = rs.getString("mstat");
				ml.msgType = rs.getString("msgtype");
				ml.subject = rs.getString("subj");
			}

			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on get email status", ex);
			throw new GenericException(ex);
		}

		return r;
	}
	/**
	 * Reads the sequential parts of a sent email from the igcsm table and joins their content
	 * to return it to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param headers
	 *            Http headers from connected client
	 * @param qprms
	 *            Http parameter from client
	 * @param e
	 *            User's session information
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getEmailContent(Connection conn, Map<String, String> headers, Map<String, String> qprms, UserSession e) throws GenericException {
		ActionResult r = new ActionResult();
		List<Object> params = new ArrayList<>();
		String query = "SELECT iuid, sid, seq, snder, sndem, email, cdate, mdate, mstat, subj, msgtype, cnts FROM igcsm WHERE sid=? ";
		// Joins all parts of message sid in seq order; users without hasDuty get only parts that
		// are theirs or addressed to them. The seq-0 part supplies the header fields, and without
		// it data stays null even if other parts exist.
		params.add(headers.get("sid"));

		if(!e.hasDuty()) {
			query += " AND (iuid=? OR email=?)";
			params.add(e.internalId);
			params.add(e.email);
		}

		query += " ORDER BY seq ASC";

		try (PreparedStatement ps = conn.prepareStatement(query)) {
			SqlUtil.bindParams(ps, params, 0);
			ResultSet rs = ps.executeQuery();
			StringBuilder bsf = new StringBuilder();
			boolean iscep = true;
			MailSummary ml = null;
			while (rs.next()) {
				int iseq = rs.getInt("seq");
				if (iseq == 0) {
					ml = new MailSummary();
					r.data = ml;
					ml.sid = rs.getString("sid");
					ml.iuid = rs.getString("iuid");
					ml.sender = rs.getString("snder");
					ml.email = rs.getString("email");
					ml.createDate = rs.getString("cdate");
					ml.modDate = rs.getLong("mdate");
					ml.status = rs.getString("mstat");
					ml.msgType = rs.getString("msgtype");
					ml.subject = rs.getString("subj");
				}
				bsf.append(rs.getString("cnts"));
				iscep = false;
			}

			// Content is decoded once, after all parts are joined.
			if (ml != null && !iscep) {
				ml.content = decodeContent(bsf.toString());
			}

			rs.close();
			rs = null;
		} catch (Exception ex) {
			log.error("error on get email content", ex);
			throw new GenericException(ex);
		}

		return r;
	}
	/**
	 * Decrypts the shared link and returns its options to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param qprms
	 *            Request parameters sent from client
	 * @param e
	 *            User session credentials
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getSharedLinkOptions(Connection conn, Map<String, String> qprms, UserSession e) throws GenericException {

		// slink is decrypted and split on |; each piece becomes opt_ and its index, so a|b gives
		// opt_0 a and opt_1 b. split drops trailing empty pieces, so a|b|| gives the same two.
		// Without slink, data is null.
		String enclink = requestContext.item.get("slink");
		ActionResult r = new ActionResult();

		if (enclink != null && !enclink.isEmpty()) {
			try {
				String par = CommonUtil.decrypt(enclink);
				String[] op = par.split("\\|");
				Map<String, String> map = new HashMap<>();
				r.data = map;
				for (int i = 0; i < op.length; i++) {
					map.put("opt_" + i, op[i]);
				}
			} catch (Exception ex) {
				log.error("Error while decrypt content {}", ex.getMessage(), ex);
				throw new GenericException(ex);
			}
		}

		return r;
	}
	/**
	 * Associate a file into the certain item and move it into resource storage.
	 *
	 * @param conn
	 *            Database connection
	 * @param e
	 *            User session credentials
	 * @param headers
	 *            Request parameter from the client
	 * @param qparams
	 *            Query parameter from the client
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult saveAttachments(Connection conn, UserSession e, Map<String, String> headers, Map<String, String> qparams) throws GenericException {
		// Moves uploaded temp files into resource storage as type-86 items under parent buid. The
		// first failing item stops the loop; items already stored stay stored, but data and
		// success are set only when every item succeeded.
		ActionResult r = new ActionResult();
		boolean bfal = false;
		String buid = headers.get("buid");

		List<MetadataObject> mllp = new ArrayList<>();

		int xs = requestContext.items.size();
		for (int i = 0; i < xs; i++) {
			Map<String, String> li = requestContext.items.get(i);

			String luid = li.get("uid");
			String fname = li.get("name");
			String rfuid = li.get("ouid");
			String tmpPath = server.paths.getSessionPath();
			String rdbName = tmpPath + luid;

			File fbrdb = new File(rdbName);
			String rpath = server.paths.getResourcePath();
			String ldname = null;

			// The upload's original name is read from igclimp, decoded when stored with {ENC}, and
			// becomes the new item's description and memo.
			String qry = "SELECT lname, fext FROM igclimp WHERE luid=?";
			try (PreparedStatement ps = conn.prepareStatement(qry)) {
				ps.setString(1, luid);
				ResultSet res = ps.executeQuery();
				if (res.next()) {
					ldname = res.getString("lname");
					if (ldname.startsWith("{ENC}")) {
						ldname = ldname.substring("{ENC}".length());
						byte[] bs = CommonUtil.decodeBytes(ldname);
						ldname = new String(bs, StandardCharsets.UTF_8);
					}
				}
				res.close();
				res = null;
			} catch (Exception ex) {
				bfal = true;
				log.error("Error while get file information({})", ldname, ex);
				r = errorResult(900, ex.getMessage(), ex);
			}

			// The temp path must resolve inside the temp folder, so a uid such as ../x is rejected
			// before any read.
			if (isInTempFolder(tmpPath, fbrdb) && fbrdb.exists() && fbrdb.isFile() && fbrdb.canRead()) {
				log.info(">> file reading start");
				String _uidf = null;

				if (rfuid != null && !rfuid.isEmpty()) {
					MetadataObject rf_mt = findMetadata(conn, e, rfuid, false);
					if (rf_mt != null) {
						_uidf = rf_mt.itemUid;
					}
				}

				// An ouid that resolves reuses that item's uid, so the file of that uid with .brcs
				// is replaced; otherwise a new uid is made.
				if (_uidf == null) {
					_uidf = CommonUtil.generateUid();
				}

				File pfd = new File(rpath);
				// mkdir creates only the last level; the check below reports when the folder still
				// does not exist.
				if (!pfd.exists()) {
					pfd.mkdir();
				}

				if (!pfd.exists()) {
					String errMsg = "Failed to make resource folder.";
					r = errorResult(900, errMsg, null);
					bfal = true;
				} else {
					String fname_s = _uidf + ".brcs";

					File ft = new File(rpath + "/" + fname_s);
					try (FileInputStream fin = new FileInputStream(fbrdb); FileOutputStream fot = new FileOutputStream(ft);) {
						byte[] buffer = new byte[1024];

						int lsz = 0;
						while ((lsz = fin.read(buffer)) > 0) {
							fot.write(buffer, 0, lsz);
						}
					} catch (Exception ed) {
						throw new GenericException(ed);
					}

					TempFileData ld = new TempFileData();
					ld.fileName = fname_s;

					saveContent(conn, e, _uidf, buid, 86, fname, ldname, ld, ldname, 0, true, e.internalId, e.internalId, false, 0);

					MetadataObject tmt = findMetadata(conn, e, _uidf, false);
					mllp.add(tmt);

					// The temp file is deleted only after the copy and the item are saved.
					OSUtil.deleteFile(rdbName);
				}
			} else {
				String errMsg = "File cannot be readable or not exists on server";
				r = errorResult(900, errMsg, null);
				bfal = true;
			}

			// A database error earlier in the same iteration sets bfal, yet the file is still
			// processed before this stop.
			if (bfal) {
				break;
			}
		}

		if (!bfal) {
			r.data = mllp;
			r.success = true;
		}

		return r;
	}
	/**
	 * Checks that a file named relative to the temp path lies inside the temp folder.
	 */
	private static boolean isInTempFolder(String tempPath, File file) {
		try {
			// The folder is the parent of tempPath plus _, which works whether or not tempPath
			// ends in a separator: /tmp/s/ gives /tmp/s and /tmp/s gives /tmp, the folder holding
			// files named tempPath plus uid.
			File base = new File(tempPath + "_").getAbsoluteFile().getParentFile();
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			// Canonical paths resolve .. and links, and the trailing separator keeps /tmp/s from
			// accepting /tmp/s2.
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}
	/**
	 * Returns the recent items of every requested uid to the client.
	 *
	 * @param conn
	 *            Database connection
	 * @param qprms
	 *            Query parameter from the client
	 * @return a new {@link ActionResult}
	 * @throws GenericException
	 *             an exception with error detail
	 */
	private ActionResult getRecentContent(Connection conn, Map<String, String> qprms) throws GenericException {
		// Concatenates the recent lists of all requested uids in request order; an item found
		// under two uids appears twice.
		ActionResult r = new ActionResult();
		try {
			List<MetadataObject> lr = new ArrayList<>();
			r.data = lr;
			int sz = requestContext.items.size();
			for (int sx = 0; sx < sz; sx++) {
				Map<String, String> w_qs = requestContext.items.get(sx);
				String qu = w_qs.get("uid");
				List<MetadataObject> ar = listRecentContent(conn, qu);

				int lsz1 = ar.size();
				for (int i = 0; i < lsz1; i++) {
					lr.add(ar.get(i));
				}
			}

		} catch (Exception ex) {
			log.error("error on get recent content", ex);
			throw ex;
		} finally {
		}

		return r;
	}

}
