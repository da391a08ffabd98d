package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.RecordFactory;
import com.quatalor.igc.service.command.ServiceRunner;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ColumnHeader;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.SheetFileLoader;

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

public class ContentHandler extends RequestHandler	{

	private static final Logger log=LoggerFactory.getLogger(ContentHandler.class);
	
	// sessions whose requests are blocked
	public static final Map<String,Long> blockedSessions=new HashMap<String,Long>();
	
	// login snooze start time and failed login count, keyed by session id
	public static final Map<String,Long> longCountsByKey=new HashMap<String,Long>();
	public static final Map<String,Integer> failedLoginCounts=new HashMap<String,Integer>();
	
	@Override
	public ActionResult execute() {
		ActionResult aresult=null;
		UserContext ucontext=null;
		Connection conn=null;
		Map<String,String> params=null;
		Map<String,String> attrs=null;
		
		try	{
			aresult=new ActionResult();
			conn=AppConfig.dbPool.getConnection("IGCBASE");
			
			ucontext=sessionUtil;
			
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
				optid=lookupActionCode(option.toLowerCase());
			}
			
			switch(optid)	{
				
				case 1:
					aresult=getRecentContent(conn,attrs);
					return aresult;
				case 2:
					aresult.success=true;
					return aresult;
				case 3:
					aresult=searchObjects(conn,ucontext,attrs);
					return aresult;
				case 4:
					aresult=getMetaInformation(conn,ucontext);
					return aresult;
				case 5:
					aresult=getMetaItem(conn,ucontext,params);
					return aresult;
				case 6:
					aresult=listContent(conn,"F",false,params);
					return aresult;
				case 7:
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
					aresult=listContent(conn,"B",false,params);
					return aresult;
				case 9:
					aresult=loadBranch(conn,ucontext,params.get("uid"));
					return aresult;
				case 10:
					aresult=listTrash(conn);
					return aresult;
				case 11:
					aresult=purgeUids(conn);
					return aresult;
				case 12:
					aresult=getItems(conn,ucontext);
					return aresult;
				case 13:
					aresult=getParentItem(conn,ucontext,params);
					return aresult;
				case 14:
					aresult=getClientInfo(attrs);
					return aresult;
				case 15:
					aresult=getServerTime();
					return aresult;
				case 16:
					aresult=runHelpDetail(conn,attrs.get("detail"),params.get("uid"),attrs.get("rcs"));
					return aresult;
				case 17:
					aresult=moveItems(conn,ucontext,attrs.get("target"),params);
					return aresult;
				case 18:
					aresult=copyToFolder(conn,ucontext,attrs.get("target"));
					return aresult;
				case 19:
					aresult=listFolderItems(conn,ucontext,params);
					return aresult;
				case 20:
					aresult=getEmailAddressList(conn);
					return aresult;
				case 21:
					aresult=getEmailHistory(conn);
					return aresult;
				case 22:
					aresult=getEmailContentByConnection(conn);
					return aresult;
				case 23:
					aresult=deleteTemporaryContent(conn,params.get("uid"));
					return aresult;
				case 24:
					aresult=hasTemporaryContent(conn,params.get("uid"));
					return aresult;
				case 33:
					aresult=removeContent(conn,ucontext);
					return aresult;
				case 34:
					aresult=loadDbList(conn);
					return aresult;
				case 38:
					
					List files=OSUtil.getDirectoryList(AppConfig.paths.getHelperDir(),"txt");
					
				
					List rfiles=new ArrayList<String>();
					aresult.data=rfiles;
					int tot=files.size();
					for(int i=0;i<tot;i++)	{
						rfiles.add(files.get(i));
					}
					
					return aresult;
				case 39:
					String dirPath=AppConfig.paths.getHelperDir();
					
					String fileNames=params.get("filenames");
					String moduleNames[]=fileNames.split(";");
					
					tot=moduleNames.length;
					File helperBase=new File(dirPath+"/");
					
					for(int i=0;i<tot;i++)	{
						File fd=new File(dirPath+"/"+moduleNames[i]);
						if(isInsideDir(helperBase,fd) && fd.canRead() && fd.exists())	{
							List rlist=new ArrayList<ColumnHeader>();
							aresult.data=rlist;
							
							try	(FileInputStream fis=new FileInputStream(fd); InputStreamReader isr=new InputStreamReader(fis,StandardCharsets.UTF_8); BufferedReader br=new BufferedReader(isr); ){
								String line="";
								boolean first=true;
								while((line=br.readLine())!=null)	{
									if(first)	{
										line=SheetFileLoader.stripBom(line);
										first=false;
									}
									if(!line.startsWith("#") && line.indexOf(",")>-1 && !line.isEmpty())	{
										String key=line.substring(0,line.indexOf(","));
										String label=line.substring(line.indexOf(",")+1);
										key=key.trim();
										label=label.trim();
										if(!key.isEmpty() && !label.isEmpty())	{
											ColumnHeader header=new ColumnHeader();
											header.key=key;
											header.setLabel(label);
											rlist.add(header);
										}
									}
								}
								
							}	catch(Exception e)	{
								log.error("error on helper service request",e);
							}
						}
					}
					
					return aresult;
					
				case 40:
					String gsem=(String)params.get("vopt");
					if("2".equals(gsem))	{
						return loadMonitorListDetailed(conn); 
					}
					return loadMonitorList(conn); 
				case 41:
					return loadMonitorDetail(conn,params);
				case 42:
					break;
				
				case 43:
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
						long blarr[]=MetadataObject.parseUid(com.quatalor.utility.CommonUtil.newUid());
						uids.add(MetadataObject.formatUid(blarr[0],blarr[1]));
					}
					aresult.data=kresult;
					return aresult;
				case 44:
					aresult.success=true;
					return aresult;
				
				case 45:
					return loadJasperFiles();
				case 46:
					return loadDbListEntries(conn);
				case 47:
					return clearQueryCache(conn,ucontext);
				case 48:
					return getClientInfo2(attrs);
					
				case 49:
					String fuids=params.get("uid");
					boolean downward="T".equals(attrs.get("isdown"));
					MetadataObject mobj=loadMetadataObject(conn,ucontext,fuids,false);
					List children=loadChildren(conn,ucontext,mobj,downward);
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
					String ootion=attrs.get("act");
					if(ootion.equals("b"))	{
						Map<String,String> rresult=new HashMap<String,String>();
						aresult.data=rresult;
						String trid=com.quatalor.utility.CommonUtil.newUid();
						rresult.put("trid",trid);
						return aresult;
					}	else	{
						if(ootion.equals("c"))	{
							String trid=attrs.get("trid");
							return clearTransactionIds(conn,trid,ucontext);
						}
					}
					return aresult;
				case 51:
					return runMtsRequest(conn,ucontext,attrs,params);
				case 52:
					return getEmailContent(conn,params,attrs,ucontext);
				case 53:
					return getEmailStatus(conn,params,attrs,ucontext);
				case 54:
					return getSharedLinkOptions(conn,params,ucontext);
				case 55:
					return getContentTableUid(conn,params,ucontext);
				case 56:
					return listFileHandles(conn,params,ucontext);
				case 57:
					return deleteFileHandle(conn,params,ucontext);
				case 58:
					return matchRowRegex(params,attrs);
				case 59:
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
					return loadOfficeFiles();
				case 61:
					return loadReportTemplates(conn,ucontext);
				case 62:
					return RecordFactory.checkValue(attrs.get("value"));
				case 63:
					return exportLocales(conn,ucontext,params);
				case 64:
					return importLocales(conn,ucontext,params);
				case 66:
					return loadReportStyle(conn,ucontext);
				case 67:
					return new ServiceRunner(conn,ucontext).run(requestContext);
				case 70:
					return listCuddlerLogs(conn,ucontext);
				case 71:
					return loadCuddlerData(conn,ucontext,params.get("suid"));
				case 72:
					return runMtsAction(conn,ucontext,params.get("act"),params);
				case 75:
					return manageAuditUsers(conn, ucontext, params);
				case 77:
					return loadCacheInfo(conn,ucontext,params);
				case 78:
					return deleteCacheEntries(conn,ucontext,params);
				case 79:
					aresult=getLogFileStatus();
					return aresult;
				case 80:
					aresult=getLogTail();
					return aresult;
				case 81:
					 truncateReportLogs(conn);
					break;
				default:
					aresult=errorResult(300,null,null);
					return aresult;
			}
			
			return fillDataTables(conn);
			
			
		}	catch(Exception e)	{
			log.error("error on help services",e);
			aresult=errorResult(900,e.getMessage(),e);
			AppConfig.dbPool.discardConnection("IGCBASE", conn);
			conn=null;
		}	finally	{
			AppConfig.dbPool.releaseConnection("IGCBASE", conn, commitOnRelease);
			conn=null;
			ucontext=null;
		}	
		
		return aresult;
	}
	
	private static boolean isInsideDir(File base, File fd) throws IOException	{
		String basePath=base.getCanonicalPath();
		String filePath=fd.getCanonicalPath();
		if(!basePath.endsWith(File.separator))	{
			basePath=basePath+File.separator;
		}
		return filePath.startsWith(basePath);
	}
	
	private ActionResult getLogFileStatus() throws GenericException	{
		if(!sessionUtil.isAdmin())	{
			throw new GenericException("AMPERR_308");
		}
		ActionResult aresult=new ActionResult();
		String logPrefix=AppConfig.paths.getLogPrefix();
		String hostname=OSUtil.getHostName();
		String logName=logPrefix+"-"+hostname+".log";
		
		Map<String,String> rresult=new HashMap<String,String>();
		rresult.put("name",logName);
		
		String logPath=AppConfig.paths.getLogDir();
		File logFile=new File(logPath+logName);
		if(logFile.exists() && logFile.canRead())	{
			rresult.put("status","ok");
		}	else	{
			rresult.put("status","error");
		}
		aresult.data=rresult;
		return aresult;
	}
	private ActionResult getLogTail() throws GenericException	{
		if(!sessionUtil.isAdmin())	{
			throw new GenericException("AMPERR_308");
		}
		ActionResult fresult=null;
		
		String LOG_PATH=AppConfig.paths.getLogDir();
		String LOG_PREFIX=AppConfig.paths.getLogPrefix();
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
			
			try(ReversedLinesFileReader freader=new ReversedLinesFileReader(logFile,StandardCharsets.UTF_8))	{
				String line=null;
				while((line=freader.readLine())!=null)	{
					if(i<lcnt)  {
						if(keyword!=null && line.indexOf(keyword)<0)	{
						}	else	{
							builder.insert(0,line+"\n");
							i++;
						}
						
					}	else  {
						break;
					}
				}
			}	catch(Exception ge)	{
				log.error("error on reading file",ge);
			}
			
			fresult.data=builder.toString();
		}	else	{
			log.error("log file cannot be accessible! {}",LOG_FILE);
		}
		return fresult;
		
	}
	
	private ActionResult manageAuditUsers(Connection conn, UserContext ucontext,Map<String,String> params) throws GenericException {
		
		try	{
			
			ActionResult aresult=new ActionResult();
 
			boolean allowed=ucontext.checkAuthority(conn,this, "ig_audit_user");
			if (!allowed)	{
				throw new GenericException("AMPERR_308");
			}
			String sub_option=params.get("sub_option");
			
			List<Map<String,Object>> rlist=new ArrayList<Map<String,Object>>();
			if(sub_option.equals("release_lock"))	{
				String sessid=params.get("sessid");
				String tuid=params.get("tuid");
				longCountsByKey.remove(sessid);
				failedLoginCounts.remove(sessid);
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
					
					long curtst=com.quatalor.utility.CommonUtil.currentTime();
					int snoozeDuration=5;
					String wrongPassAction=AppConfig.settings.getSetting("security", "wrong_passwd_action");
					if(wrongPassAction!=null && wrongPassAction.startsWith("snooze"))	{
						String snooz=wrongPassAction.substring("snooze".length());
						String ptrn=snooz.substring(snooz.length()-1);
						int sno=com.quatalor.utility.CommonUtil.toInt(snooz.substring(0, snooz.length()-1));
						if(sno>0 && ptrn!=null && ptrn.equals("m"))	{
							snoozeDuration=sno;
						}
					}
					
					long cutOffTime=curtst-(snoozeDuration*60*1000);
					
					// count failed logins per host within the snooze window; a successful login clears the count
					
					int wrongPasswd=com.quatalor.utility.CommonUtil.toInt(AppConfig.settings.getSetting("security","wrong_passwd"));
					Map<String,Integer> awfails=new HashMap<String,Integer>();
					if(wrongPasswd>0)	{
						
						String sql3="SELECT lhostip, lstat, lchannel, cdate, lerrcode, userid FROM igcacclog WHERE cdate >= ? AND ignore_err <> 'T' ORDER BY cdate DESC";
						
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
				
					String collumns="SELECT igcacclog.cdate, igcacclog.lstat, igcacclog.userid, igcacclog.mts_name, igcacclog.lhost, igcacclog.lhostip, igcacclog.lloc,"+
							" igcacclog.lerrcode, igcacclog.lchannel, igcacclog.tuid, igcacclog.sessid ";
					collumns=collumns+" , igcusers.uname, igcusers.email ";
					
					String sql="";
					
					sql=collumns+"FROM igcacclog ";
					
					sql+=" LEFT OUTER JOIN igcusers ON igcusers.userid=igcacclog.userid ";
					
					sql+=" WHERE 1=1 ";
					List params1=new ArrayList();
					if(params.containsKey("status") && !((String)params.get("status")).isEmpty())	{
						sql+=" AND igcacclog.lstat=?";
						params1.add(params.get("status"));
					}
					if(params.containsKey("userid") && !((String)params.get("userid")).isEmpty())	{
						String fphrs=params.get("userid");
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
								if(sessid!=null && !sessid.isEmpty())	{
									if(blockedSessions.containsKey(sessid))	{
										rmap.put("requst_blocked","T");
									}
								}
								if(sessid!=null && !sessid.isEmpty())	{
									if(longCountsByKey.containsKey(sessid))	{
										long et=curtst;
										if(et<(longCountsByKey.get(sessid)+(snoozeDuration*60*1000)))	{
											rmap.put("login_snooze","T");
										}	else	{
											longCountsByKey.remove(sessid);
											failedLoginCounts.remove(sessid);
										}
									}
								}
								if(iip!=null && !iip.isEmpty())	{
									if(awfails.containsKey(iip))	{
										int ifails=awfails.get(iip);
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
			log.error("Error on audit user!",e);
			throw new GenericException(e);	
		}
		
	}	
}
