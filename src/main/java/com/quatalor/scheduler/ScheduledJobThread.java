/*
 * Decides when a stored schedule should next run and then queues that run. resolveNextExecution
 * reads the schedule type and its spec and works out a run time. It then looks in the igcsj
 * history table for a row with the same schedule id, execute id and status "Q". When a time is
 * chosen, it stores jobId, executeId and nextRunTime on the instance. Later, run calls
 * scheduleExecution on a pooled connection, which uses those three fields to insert the history
 * row, rebuild the job message from igcscp, register it with JobRegistrar, create a trigger and
 * write the trigger's job key back to the row. resolveNextExecution must therefore succeed before
 * the thread starts, or nothing is queued.
 */
package com.quatalor.scheduler;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.JobDescriptor;
import com.quatalor.rpc.JobSkipHandler;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.DelimitedTokenizer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance carries the settings of one schedule; run performs the queuing on its own thread,
 * using state left by an earlier resolveNextExecution call.
 */
public class ScheduledJobThread extends Thread
{
	private static final Logger logger = LoggerFactory.getLogger(ScheduledJobThread.class);
	
	private igcServer server = null;

	private String scheduleId 	= null;
	private String messageId    = null;
	private String sourceId     = null;
	private String endpoint     = null;
	private String jobName 		= null;
	private String scheduleType = null;
	private String scheduleSpec = null;
	private String startTime 	= null;
	
	public String note 			= null;
	
	/**
	 * catchUp, options, label and context are not read here; scheduleExecution passes them
	 * unchanged to JobRegistrar.register.
	 */
	private boolean catchUp 	= false;
private String options 		= null;
private String label 		= null;
private String context 		= null;
	/**
	 * Names one occurrence of the schedule; together with scheduleId it is the key used to find
	 * and update rows in igcsj.
	 */
	private String executeId 	= null;
	
	/**
	 * Either reused from an existing queued history row or freshly generated; scheduleExecution
	 * does nothing while this is null.
	 */
	private String jobId      	= null;

	/**
	 * Set only when resolveNextExecution picks a time; run passes it to scheduleExecution as the
	 * fire time.
	 */
	private DateTime nextRunTime = null;

	public ScheduledJobThread( igcServer server,
							   String scheduleId,      
							   String messageId,       
							   String sourceId,        
							   String endpoint,        
							   String jobName,         
							   String scheduleType,    
							   String scheduleSpec,    
							   String startTime,
							   boolean catchUp,
							   String options, 
							   String label,
							   String context
	)
	{
		super();
	
		this.server       	= server;
		this.scheduleId   	= scheduleId;
		this.messageId    	= messageId;
		this.sourceId     	= sourceId;
		this.endpoint     	= endpoint;
		this.jobName      	= jobName;
		this.scheduleType 	= scheduleType;
		this.scheduleSpec 	= scheduleSpec;
		// startTime is trimmed here, so a null startTime throws NullPointerException at
		// construction; types C1 and C3 later parse it as yyyyMMddHHmmss.
		this.startTime    	= startTime.trim();
		this.catchUp      	= catchUp;
		this.options      	= options;
		this.label      	= label;
		this.context      	= context;
	}

	/**
	 * Works out the next execution time of this schedule and remembers the job and execute ids.
	 * Returns null when the schedule should not run.
	 */
	public DateTime resolveNextExecution( Connection jdbcConn,
										  boolean 	force )
	throws GenericException
	{
		// Stays null unless a branch picks a time; a null here leaves the instance fields
		// untouched and makes the method return null.
		DateTime nextExecuteTime = null;

		try 
		{
			String _jobId = null;
			
			String _executeId = null;
			
			String  scheduleId 		= this.scheduleId;		
			String  timestampFmt 	= "yyyyMMddHHmmss";
			String  dateFmt 		= "yyyyMMdd";
					
			// The clock is read once, so every comparison in this call uses the same instant.
			DateTime currentTime    = DateTime.now();
			long     currentTimeL   = currentTime.getMillis();

			if ( "C1".equals( this.scheduleType ) )
			{
				// The raw start timestamp is the execute id, so repeated calls for a one-time
				// schedule always look up the same history key.
				_executeId = startTime;
				
				// One-Time Schedule
				DateTime specifiedTime 	= CommonUtil.parseDateTime(timestampFmt, startTime, true);
				
				// The spec is an HH:mm:ss offset added to the start time; for example, a start at
				// 08:00:00 with spec "01:30:00" targets 09:30:00. A spec with fewer than three
				// fields throws an index error, which is wrapped in a GenericException.
				String[]       t1_1  = this.scheduleSpec.split(":");

				int t_hour   		= Integer.parseInt(t1_1[0]);
				int t_minute 		= Integer.parseInt(t1_1[1]);
				int t_second 		= Integer.parseInt(t1_1[2]);	
				
				long t_specifiedTimeL 	= specifiedTime.plusHours(t_hour).plusMinutes(t_minute).plusSeconds(t_second).getMillis();
	
				// Once the target has passed, the schedule runs at once unless a queued row
				// already exists for it.
				if (currentTimeL > t_specifiedTimeL)
				{
					// check the execution history.
					
					String  q1 = "SELECT  "		        		+ 
								 "jid, "				    		+ 
								 "sid, "				     		+ 
								 "crtdate, "				    	+ 
								 "upddate, "				    	+
								 "executeid, "  				    + 
								 "message, "						+ 
								 "pstatus  "	    				+ 
								 
								 "FROM igcsj  "						+ 
								 "WHERE sid=? AND executeid=? AND pstatus IN (?)" 
								 ;	

					try (PreparedStatement jdbcStatement = jdbcConn.prepareStatement(q1))
					{
						jdbcStatement.setString(1, scheduleId);	
						jdbcStatement.setString(2, _executeId);	

						jdbcStatement.setString(3, "Q");

						ResultSet jdbcResultSet = jdbcStatement.executeQuery();
						
						// When a queued row is found, its jid is reused but nextExecuteTime stays
						// null, so the occurrence is not queued a second time and null is
						// returned.
						if (jdbcResultSet.next())
						{						
							_jobId = jdbcResultSet.getString("jid").trim();
						}
						else
						{
							_jobId = CommonUtil.generateId();
							
							nextExecuteTime = DateTime.now();
						}
						
						jdbcResultSet.close();
					} 
					catch (SQLException e) 
					{
						throw(e);
					}
				}
				else
				{
					// A target still in the future is only scheduled when force is set; otherwise
					// the skip handler is told and null comes back.
					if (force)
					{
						_jobId = CommonUtil.generateId();

						nextExecuteTime =  new DateTime().withMillis(t_specifiedTimeL);
					}
					else 
					{
						JobSkipHandler.skip(this.scheduleId);	
					}
				}
			}
			else
			if ("C2".equals(this.scheduleType) && this.scheduleSpec != null)	
			{
				// The spec is split on "|" into these fields: begin date, end date, time of day,
				// then optional weekdays, month days, months, a "T" flag, interval, interval unit,
				// window begin and window end. Fewer than three fields makes the schedule invalid.
				DelimitedTokenizer dt = new DelimitedTokenizer(this.scheduleSpec, "|");
				
				List<String> timeSpecList = new ArrayList<String>();
				
				while (dt.hasMoreTokens())
				{
					timeSpecList.add(dt.nextToken());
				}
					
				boolean isValid = true;
				
				if (timeSpecList.size() > 2)
				{
					// Recurring Schedule
					String beginEffDate = timeSpecList.get(0); // yyyyMMdd
					String endEffDate   = timeSpecList.get(1); // yyyyMMdd
					String timeRange    = timeSpecList.get(2); // HH:mm:ss
					
					String daysOfWeek   = (timeSpecList.size() > 3) ? timeSpecList.get(3) : null; // SU;MO;TU;WE;TH;FR;SA
					String daysOfMonth  = (timeSpecList.size() > 4) ? timeSpecList.get(4) : null; // 0;1;2;...;lday 
					String monthsOfYear = (timeSpecList.size() > 5) ? timeSpecList.get(5) : null; // 1;2;3;..;12
					
					// Interval mode is enabled only by the exact token "T" in the seventh field.
					boolean bIsTimeInterval = (timeSpecList.size() > 6) ? (timeSpecList.get(6).equals("T") ? true : false) : false; 
																	   // T - time interval  
					
					DateTime beginingDate      = CommonUtil.parseDateTime(dateFmt, beginEffDate, true);		
					DateTime endingDate 	   = CommonUtil.parseDateTime(dateFmt, endEffDate, true);		
					
					// In interval mode this stays 0, so the lower-bound check before the history
					// lookup always passes there.
					long     specifiedTimeL    = 0L;
					String   executeTimeString      = null;
					

					if (bIsTimeInterval)
					{
						// Time should be in range (0 -> 24 hours)

						int interval       = (timeSpecList.size() > 7) ? 
								  				 CommonUtil.toInt( timeSpecList.get(7) ) : (-1);  		   
						String intervalOn  = (timeSpecList.size() > 8) ? 
												 timeSpecList.get(8) : null;   
						
						String beginTimeSpec = (timeSpecList.size() > 9) ? 
											   	  timeSpecList.get( 9) : null;   
						String endTimeSpec   = (timeSpecList.size() > 10) ? 
											   	  timeSpecList.get(10) : null;   
					
						// All four interval settings must be present and the interval must be
						// positive; otherwise the schedule is skipped.
						if ( (interval > 0) && 
						 	 (intervalOn != null) &&
						 	 (beginTimeSpec != null) &&
						 	 (endTimeSpec != null)
						   ) 
						{
							String[]       t1_1 = beginTimeSpec.split(":");  
							String[]       t1_2 = endTimeSpec.split(":");  
			
							int t1_1_hour   	= Integer.parseInt(t1_1[0]);
							int t1_1_minute 	= Integer.parseInt(t1_1[1]);
							int t1_1_second 	= Integer.parseInt(t1_1[2]);
				
							int t1_2_hour   	= Integer.parseInt(t1_2[0]);
							int t1_2_minute 	= Integer.parseInt(t1_2[1]);
							int t1_2_second 	= Integer.parseInt(t1_2[2]);

							long beginDateMs    = beginingDate.getMillis();

							long currentTimeMs  = currentTime.getMillis();
							
							// Before the begin date, only force keeps the schedule valid, and the
							// begin date stays the base day. From the begin date on, the current
							// instant becomes the base day.
							if (currentTimeMs < beginDateMs)
							{
								// (the current date is lesser than specified date)
								isValid = (force) ? true : false;
							}
							else 
							{
								// (the current date is greater than specified date)
								beginingDate = new DateTime().withMillis(currentTimeMs);
								
								// 23:60:60 stands for the end of the day
								if ((t1_2_hour == 23) && (t1_2_minute == 60) && (t1_2_second == 60))
								{
									// The end-of-day marker becomes 240000, which compares above
									// any real clock time, including 235959.
									t1_2_hour = 24;
									t1_2_minute = 0;
									t1_2_second = 0;
								}
							}
							
							if (isValid)
							{
								// (the current time is in valid interval)
								
								int current_hour = currentTime.getHourOfDay();
								int current_minute = currentTime.getMinuteOfHour();
								int current_second = currentTime.getSecondOfMinute();
								
								// Times are turned into zero-padded HHmmss numbers so that numeric
								// order matches clock order. For example, a window of
								// 08:00:00–17:30:00 gives 80000–173000, and 09:15:42 gives 91542,
								// which lies inside.
								String start = "" + ((t1_1_hour < 10) ? ("0" + t1_1_hour) : t1_1_hour) +
													((t1_1_minute < 10) ? ("0" + t1_1_minute) : t1_1_minute) +
													((t1_1_second < 10) ? ("0" + t1_1_second) : t1_1_second);
								
								String end   = "" + ((t1_2_hour < 10) ? ("0" + t1_2_hour) : t1_2_hour) +
													((t1_2_minute < 10) ? ("0" + t1_2_minute) : t1_2_minute) +
													((t1_2_second < 10) ? ("0" + t1_2_second) : t1_2_second);
								
								String curr = "" + ((current_hour < 10) ? ("0" + current_hour) : current_hour) +
													((current_minute < 10) ? ("0" + current_minute) : current_minute) +
													((current_second < 10) ? ("0" + current_second) : current_second);
								
								int t_start   = CommonUtil.toInt( start );
								int t_end     = CommonUtil.toInt( end );
								int t_current = CommonUtil.toInt( curr );
								
								isValid = (t_start <= t_current) && (t_current <= t_end);

								if (isValid)
								{
									// Rounds the hour down to the last multiple of the interval at
									// or below the current hour. With interval 3 at hour 10, i=4
									// gives 12>10, so the hour becomes 9. If no multiple below 24
									// exceeds the hour, the hour is left as it is.
									if (intervalOn.equals("H"))
									{
										for (int i = 0; i < 24; i++)
	 									{
											if ((i*interval) > current_hour)
											{
												current_hour = (i-1)*interval;
												
												break;
											}
	 									}
										
										current_minute = 0;
									}
									else
									if (intervalOn.equals("M"))
									{
										// Minutes are rounded the same way. With interval 15 at
										// minute 40, i=3 gives 45>40, so the minute becomes 30;
										// the hour keeps its current value.
										for (int i = 0; i < 60; i++)
	 									{
											if ((i*interval) > current_minute)
											{
												current_minute = (i-1)*interval;
												
												break;
											}
	 									}
									}
									
									// Zeroing the seconds means every call within one slot yields
									// the same time and the same execute id, so the history lookup
									// recognises a slot that is already queued.
									current_second = 0;
									
									// The date part comes from beginingDate: today when the begin
									// date has passed, or the begin date itself when force runs
									// ahead of it.
									DateTime adjustedTime = beginingDate.withTime(current_hour, current_minute, current_second, 0);
									
									nextExecuteTime = new DateTime().withMillis(adjustedTime.getMillis());
									
									executeTimeString = (current_hour < 10 ? "0" + current_hour : current_hour+"") + 
												 (current_minute < 10 ? "0" + current_minute : current_minute + "" ) + 
												 (current_second < 10 ? "0" + current_second : current_second + "" );
								}
							}
						}
						else
						{
							isValid = false;
						}
					}
					else
					{
						// Without interval mode, the run uses the single time of day given in the
						// third field.
						String[]       t1 = timeRange.split(":");  

						int t_hour   	= Integer.parseInt(t1[0]);
						int t_minute 	= Integer.parseInt(t1[1]);
						int t_second 	= Integer.parseInt(t1[2]);
			
						long beginDateMs    = beginingDate.getMillis();

						long currentTimeMs  = currentTime.getMillis();
						
						if (currentTimeMs < beginDateMs)
						{
							// (the current date is lesser than specified date)
							isValid = (force) ? true : false;

							// With force before the begin date, the computation starts on the
							// begin date rather than today.
							currentTimeMs = beginDateMs;
						}

						if (isValid)
						{
							// (the later of the current date and the specified date)
							
							DateTime specified = new DateTime().withMillis(currentTimeMs).withTime( t_hour, t_minute, t_second, 0 );
							
							specifiedTimeL = specified.getMillis();
							
							// If the time has already passed on the base day, the run moves to the
							// next day. For example, a 06:00:00 time checked at 07:00 becomes
							// tomorrow at 06:00. specifiedTimeL keeps the base-day value.
							if (currentTimeMs > specifiedTimeL)
							{
								specified = specified.plusDays(1);
							}

							// Without force, no time is chosen here; the history check below sets
							// one only when no queued row exists.
							if (force)
							{
								nextExecuteTime =  new DateTime().withMillis(specified.getMillis());
							}
						
							// The end date takes the same time of day, and adjusted times must
							// fall strictly before that instant.
							endingDate = endingDate.withTime(t_hour, t_minute, t_second, 0);
						
							String hh = (t_hour < 10) ? (t_hour < 10 ? "0" + t_hour : t_hour +"" ) : t_hour + "" ;
							String mm = hh + ((t_minute < 10) ? (t_minute < 10 ? "0" + t_minute : t_minute +"" ) : t_minute + "");
							String ss = mm + ((t_second < 10) ? (t_second < 10 ? "0" + t_second : t_second +"" ) : t_second + "");
							
							executeTimeString = ss;
						}
					}

					
					long t_endingDateL  = endingDate.getMillis();
					
					// The calendar filters start from the chosen time when one exists, otherwise
					// from now.
					DateTime adjustedDate = new DateTime();
					
					if (nextExecuteTime != null)
					{
						adjustedDate = adjustedDate.withMillis(nextExecuteTime.getMillis());
					}
					else
					{
						adjustedDate = adjustedDate.withMillis(currentTime.getMillis());
					}
					
					DateTime checkedDate;
					// With force, the filters keep moving the date forward until a full pass
					// changes nothing or the date reaches the end cutoff. A month jump back to the
					// 1st may need the day filters applied again. Without force, the filters only
					// test the date and the loop runs once.
					do
					{
					checkedDate = adjustedDate;

					// adjust according to "months of year"
					if ( isValid && 
						(monthsOfYear != null) && (!monthsOfYear.isEmpty())
					   )
					{
						// Months are compared as plain decimal strings, so "3" matches March but
						// "03" matches nothing.
						String[] tokens = monthsOfYear.split(";");
						
						while (true)
						{
							int toc = adjustedDate.getMonthOfYear();
							
							boolean bFlag = false;
							
							for (int i1 = 0; i1 < tokens.length; i1++)
							{
								String t3 = tokens[i1];
								
								if (t3.equals(toc + ""))
								{
									bFlag = true;
									
									break;
								}
							}
							
							// Without force, a mismatch just marks the schedule invalid. With
							// force, the date advances to the first of the following month,
							// keeping its time of day, until a listed month is reached.
							if (!force)
							{
								isValid = bFlag;

								break;
							}
							else
							{
								if (bFlag)
								{
									break;
								}
								
								adjustedDate = adjustedDate.plusMonths(1).withDayOfMonth(1);
							}
						}
					}
					

					// adjust according to "days of month"
					if ( isValid && 
						(daysOfMonth != null) && (!daysOfMonth.isEmpty())
					   )
					{
						String[] tokens = daysOfMonth.split(";");
						
						while (true)
						{
							int toc = adjustedDate.getDayOfMonth();
							
							boolean bFlag = false;
							
							for (int i1 = 0; i1 < tokens.length; i1++)
							{
								String t3 = tokens[i1];
								
								// Day tokens are compared with the day of the month minus one, so
								// "0" matches the 1st and "14" matches the 15th. "lday" matches
								// the last day of the month.
								if (t3.equals((toc-1) + ""))
								{
									bFlag = true;
									
									break;
								}
								else 
								if (t3.equals("lday"))
								{
									if (adjustedDate.dayOfMonth().withMaximumValue().getDayOfMonth() == toc)
									{
										bFlag = true;
										
										break;
									}
								}
							}
							
							if (!force)
							{
								isValid = bFlag;

								break;
							}
							else
							{
								if (bFlag)
								{
									break;
								}

								adjustedDate = adjustedDate.plusDays(1);
							}
						}
					}		

					// adjust according to "days of week"
					if ( isValid && 
						 (daysOfWeek != null) && (!daysOfWeek.isEmpty())
					   )
					{
						String[] tokens = daysOfWeek.split(";");
						
						String[] weekDays = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA" };
																
						while (true)
						{
							int toc = adjustedDate.getDayOfWeek();
						
							// Joda counts Monday as 1 and Sunday as 7
							String dateStr = weekDays[toc % 7];
							
							boolean bFlag = false;
							
							for (int i1 = 0; i1 < tokens.length; i1++)
							{
								String t3 = tokens[i1];
								
								if (t3.equals(dateStr))
								{
									bFlag = true;
									
									break;
								}
							}
							
							if (!force)
							{
								isValid = bFlag;

								break;
							}
							else
							{
								if (bFlag)
								{
									break;
								}
								
								// With force, the date steps forward one day at a time until its
								// weekday is listed.
								adjustedDate = adjustedDate.plusDays(1);
							}
						}
					}		
										
											
					}
					while (force && isValid && !adjustedDate.equals(checkedDate) && adjustedDate.getMillis() < t_endingDateL);

					if (isValid)
					{
						long adjustedTimeMs = new DateTime().withMillis(adjustedDate.getMillis()).getMillis();
						
						// The execute id is yyyyMMdd followed by HHmmss, for example a date plus
						// "083000". With force, the date comes from the adjusted date; without
						// force, it is today's date.
						_executeId = ((force) ? CommonUtil.formatDateTime(dateFmt, new DateTime().withMillis(adjustedTimeMs)) : CommonUtil.currentTimeString(dateFmt)) + executeTimeString;										
						
						
						// The run must not be earlier than the fixed time on the base day and must
						// be before the end cutoff. Without force in fixed-time mode,
						// adjustedTimeMs is now, so today's time must already have passed.
						if ( ( (specifiedTimeL <= adjustedTimeMs) &&  
							   ( adjustedTimeMs < t_endingDateL)
							 ) &&
							 isValid
						   )
						{
							String  q1 = "SELECT  "		        		+ 
										 "jid, "				    		+ 
										 "sid, "				     		+ 
										 "crtdate, "				    	+ 
										 "upddate, "				    	+ 
										 "executeid, "  				    + 
										 "message, "						+ 
										 "pstatus  "	    				+ 
										 
										 "FROM igcsj  "						+ 
										 "WHERE sid=? AND executeid=? AND pstatus IN (?)" 
										 ;	

							try (PreparedStatement jdbcStatement = jdbcConn.prepareStatement(q1))
							{
								jdbcStatement.setString(1, scheduleId);	
								jdbcStatement.setString(2, _executeId);	

								jdbcStatement.setString(3, "Q");
		
								ResultSet jdbcResultSet = jdbcStatement.executeQuery();
								
								// An existing queued row supplies the jid. nextExecuteTime is set
								// here only when no row exists, so whether a time is returned
								// depends on whether an earlier step already set one, as interval
								// mode and force both do.
								if (jdbcResultSet.next())
								{
									_jobId = jdbcResultSet.getString("jid").trim();
								}
								else
								{
									_jobId = CommonUtil.generateId();

									nextExecuteTime =  new DateTime().withMillis(adjustedTimeMs);
								}
								
								jdbcResultSet.close();
							} 
							catch (SQLException e) 
							{
								throw(e);
							}
						}
						else
						{
							isValid = false;
						}
					}
				}
				else
				{
					isValid = false;
				}

				// An invalid schedule discards any time chosen earlier and notifies the skip
				// handler.
				if (!isValid)
				{
					nextExecuteTime = null;
					
					JobSkipHandler.skip(this.scheduleId);	
				}
			}
			else
			if ( "C3".equals( this.scheduleType ) )
			{
				_executeId = startTime;
				
				// Daily Schedule
				DateTime specified1Time 	= CommonUtil.parseDateTime(timestampFmt, startTime, true);
				DateTime specified2Time 	= CommonUtil.parseDateTime(timestampFmt, startTime, true);
				DateTime specified3Time 	= CommonUtil.parseDateTime(timestampFmt, startTime, true);
				
				String[]       t1_1  = this.scheduleSpec.split(":");

				int t_hour   		= Integer.parseInt(t1_1[0]);
				int t_minute 		= Integer.parseInt(t1_1[1]);
				
				// Three instants on the start timestamp's day: midnight, the configured HH:mm, and
				// 02:00.
				specified1Time = specified1Time.withTime(0, 0, 0, 0);
				specified2Time = specified2Time.withTime(t_hour, t_minute, 0, 0);
				specified3Time = specified3Time.withTime(2, 0, 0, 0);
				
				long t_specified1TimeL 	= specified1Time.getMillis(); // day 1
				long t_specified2TimeL 	= specified2Time.getMillis(); // day 1
				long t_specified3TimeL 	= specified3Time.getMillis(); // day 1
	
				boolean bCheckFlag = false;
				
				// With force, the run is at the configured time, moved one day later if that time
				// has already passed.
				if (force)
				{
					if (currentTimeL > t_specified2TimeL)
					{
						t_specified2TimeL = specified2Time.plusDays(1).getMillis(); // day 2
					}
				}
				
				// Without force, the current time must fall after the configured time and before
				// 02:00 on the start day. For example, a spec of "01:15" checked at 01:40
				// qualifies, while at 03:00 the schedule is skipped.
				if ( (force && 
					 (t_specified2TimeL > currentTimeL)) ||
					 (!force && 
					 (currentTimeL > t_specified2TimeL) && 
					 (currentTimeL > t_specified1TimeL) &&
					 (currentTimeL < t_specified3TimeL))
				   )
				{
					DateTime currentTimeX1 = new DateTime().withMillis(t_specified2TimeL);
					
					// The execute id is the run's date (force) or today's date, followed by HHmm
					// and "00".
					String currentTimeX2 = force ? CommonUtil.formatDateTime(dateFmt, currentTimeX1) : 
												   CommonUtil.formatDateTime(dateFmt, new DateTime().withMillis(currentTimeL));

					currentTimeX2 += (((t_hour < 10) ? "0" : "") + t_hour);							
					currentTimeX2 += (((t_minute < 10) ? "0" : "") + t_minute);							
					currentTimeX2 += "00";
					
					_executeId = currentTimeX2;								
						
					// 1. check the availability of entry in execution history

					String  q1 = "SELECT  "		        		+ 
								 "jid, "				    		+ 
								 "sid, "				     		+ 
								 "crtdate, "				    	+ 
								 "upddate, "				    	+ 
								 "executeid, "  				    + 
								 "message, "						+ 
								 "pstatus, "						+								

								 "jobkeyname "						+								
								 
								 "FROM igcsj  "						+ 
								 "WHERE sid=? AND executeid=? AND pstatus IN (?)" 
								 ;	

					String _jobKeyName = null;
					try (PreparedStatement jdbcStatement = jdbcConn.prepareStatement(q1))
					{
						jdbcStatement.setString(1, scheduleId);	
						jdbcStatement.setString(2, _executeId);	

						jdbcStatement.setString(3, "Q");

						ResultSet jdbcResultSet = jdbcStatement.executeQuery();
						
						if (jdbcResultSet.next())
						{						
							// A queued row is only trusted if its job key is still known to
							// JobRegistrar; if the key is gone, the same jid is queued again.
							bCheckFlag  = true;
							
							_jobId = jdbcResultSet.getString("jid");
							
							_jobKeyName = jdbcResultSet.getString("jobkeyname");							
						}
						else
						{
							_jobId = CommonUtil.generateId();

							nextExecuteTime =  new DateTime().withMillis(force ? 
																		 t_specified2TimeL : 
																		 currentTimeL);
						}
						
						jdbcResultSet.close();
					} 
					catch (SQLException e) 
					{
						throw(e);
					}
					
					if (bCheckFlag)
					{
						// 2. check that the job is still registered with the scheduler
						
						Object registeredJob = JobRegistrar.findJob(_jobKeyName);								
						
						bCheckFlag = (registeredJob == null) ? false : true; 
								
						if (!bCheckFlag)
						{
							nextExecuteTime =  new DateTime().withMillis(force ? 
																		 t_specified2TimeL : 
																		 currentTimeL);
						}
					}

					if (bCheckFlag)
					{
						// A queued row whose job is still registered ends the call with this
						// error, which the catch below logs and wraps in another GenericException.
						throw new GenericException("AMPERR_219");
					}								
				}
				else
				{
					JobSkipHandler.skip(this.scheduleId);	
				}
			}
			else
			{
				// Unknown types, and C2 with a null spec, are all passed to the skip handler.
				JobSkipHandler.skip(this.scheduleId);	
			}
			
			// The fields change only when a time was chosen; otherwise they keep the values from
			// any earlier call.
			if (nextExecuteTime != null)
			{
				this.jobId       = _jobId;
				
				this.executeId   = _executeId;
				
				this.nextRunTime = nextExecuteTime;
			}
		}
		catch (Exception ex)
		{
			logger.error("check execution flag", ex);
			
			throw new GenericException(ex);
		}

		// Whenever nextExecuteTime is non-null, jobId was just set from a non-null _jobId, so this
		// returns the chosen time or null.
		return ((this.jobId != null) ? nextExecuteTime : null);
	}
	

	/**
	 * Does work only when jobId and nextRunTime are both set. actualFireTime must then be
	 * non-null, because its millis are stored in the insert. The steps run in this order: insert
	 * the history row, commit, read and decode the message, register the job, create the trigger,
	 * then record the trigger's job key on the row.
	 */
	public void scheduleExecution( Connection jdbcConn,
								   DateTime   actualFireTime )
	throws GenericException
	{
		try 
		{			
			String scheduleId = this.scheduleId;
			
			String messageId  = this.messageId;
			
			String sourceId   = this.sourceId;

			if ( ( this.jobId != null ) && 
				( this.nextRunTime != null ) 
			   )
			{				
				// History timestamps are stored as yyyyMMddHHmmss strings. The log line shows the
				// fire time when given, otherwise the current time.
				String curTimeString = CommonUtil.currentTimeString("yyyyMMddHHmmss");
				
				String executionTime = null;
				
				if (actualFireTime != null)
				{
					executionTime = CommonUtil.formatDateTime("yyyyMMddHHmmss", actualFireTime);
				}
				
				logger.info(">> Execute schedule job : {} at ({})", this.jobName, 
																	(executionTime != null ? 
																	 executionTime :
																	 curTimeString));
				
				// nexec_time receives the fire time in epoch millis, and pickdate receives the
				// same instant as a formatted string.
				String  q1 = "INSERT INTO igcsj ("		        	+ 
							 "jid, "				    			+ 
							 "sid, "				    			+ 
							 "crtdate, "				    		+ 
							 "upddate, "				    		+ 
							 "executeid, "  				    	+ 
							  
							 "message, "				    		+ 
							 "pstatus, "				    		+ 
							 
							 "nexec_time, "				    		+ 
							 "pickdate"				    		+ 
							 
					 		 ") VALUES (?,?,?,?,?,?,?,?,?)" 
							 ;	

				
				try (PreparedStatement jdbcStatement = jdbcConn.prepareStatement(q1))
				{
					int colIndex = 0;
					
					jdbcStatement.setString(++colIndex, this.jobId);	
					jdbcStatement.setString(++colIndex, scheduleId);						
					jdbcStatement.setString(++colIndex, curTimeString);						
					jdbcStatement.setString(++colIndex, curTimeString);						
					jdbcStatement.setString(++colIndex, this.executeId);							
					// "I" goes into the message column and "Q" into pstatus, which is the status
					// the history lookups in resolveNextExecution search for.
					jdbcStatement.setString(++colIndex, "I");						
					jdbcStatement.setString(++colIndex, "Q");
					
					jdbcStatement.setLong  (++colIndex, actualFireTime.getMillis());						

					jdbcStatement.setString(++colIndex, executionTime);						
				
					jdbcStatement.executeUpdate();
				} 
				catch (SQLException e) 
				{
					throw(e);
				}
				// the run updates its row, so the row is committed before the scheduler can fire the run
				if (!jdbcConn.getAutoCommit())
					jdbcConn.commit();

				// read the message from repository

				String requestId = CommonUtil.generateId();
				
				// The message is stored in chunks ordered by seq and joined before decoding; if no
				// rows are found, the result is an empty string.
				q1 = "SELECT "			 	+ 
					 "seq, "				+ 
					 "content  "			+ 
					 "FROM igcscp " +
					 "WHERE sid=? AND mid=? ORDER BY seq"
				 ;	
					
				StringBuilder m_messageBuffer = new StringBuilder();
				
				try (PreparedStatement jdbcStatement = jdbcConn.prepareStatement(q1))
				{
					jdbcStatement.setString(1, scheduleId);	
					jdbcStatement.setString(2, messageId);	

					ResultSet jdbcResultSet = jdbcStatement.executeQuery();
					
					while (jdbcResultSet.next())
					{
						String _m_message = jdbcResultSet.getString("content");
						
						m_messageBuffer.append(_m_message);
					}
					
					jdbcResultSet.close();
				} 
				catch (SQLException e) 
				{
					throw(e);
				}
			
				// The decoded text is parsed as JSON with the server's shared ObjectMapper and
				// mapped into a JobDescriptor.
				String m_message = com.quatalor.action.authorization.RequestHandler.decodeContent(m_messageBuffer.toString());				
								
				ObjectMapper mapper = igcServer.objectMapper;
				
				JsonNode root = mapper.readTree(m_message);
				
				JobDescriptor jobDescriptor = mapper.treeToValue(root, JobDescriptor.class);
				
				// register the job and get the trigger
				
				com.quatalor.action.authorization.RequestHandler authorization = new com.quatalor.action.authorization.RequestHandler(server, null, requestId, null, false, false, null, false);
				
				JobRegistrar registrar = new JobRegistrar(server, authorization, server.getAppHome());							
				
				// The schedule, job and execute ids are passed along with the descriptor, linking
				// the registered job to this history row.
				registrar.register( jobDescriptor, 
									   requestId,
									   sourceId,
									   endpoint,
									   executeId,
										
									   jobId,				
									   
									   scheduleId,
									   m_message,
									   this.catchUp,
									   this.options,
									   this.label,
									   this.context, 
									   this.scheduleType
										
					   			);

				// The trigger's job key name is what resolveNextExecution later passes to
				// JobRegistrar.findJob for C3 schedules.
				Trigger trigger = registrar.createTrigger(actualFireTime, jobId);
				
				String jobKeyName = trigger.getJobKey().getName();

				logger.info("** schedule trigger registered {}, {} ", 
															trigger.getNextFireTime(),
															jobKeyName);

				// 3. update the schedule history 
				
				q1 = "UPDATE igcsj SET "		        		+ 

					 "jobkeyname=?, "				     		+ 
					 "pstatus=? "				 		    	+ 
						 
					 "WHERE jid=? AND sid=? AND executeid=?" 							 
					 ;	

				// The job key is written to the row matched by jid, sid and executeid, the same
				// key used in the insert.
				try (PreparedStatement jdbcStatement = jdbcConn.prepareStatement(q1))
				{
					int colIndex = 0;
					
					jdbcStatement.setString(++colIndex, jobKeyName);	
					jdbcStatement.setString(++colIndex, "Q");						

					jdbcStatement.setString(++colIndex, this.jobId);					
					jdbcStatement.setString(++colIndex, scheduleId);	
					jdbcStatement.setString(++colIndex, this.executeId);							
			
					jdbcStatement.executeUpdate();
				} 
				catch (SQLException e) 
				{
					throw(e);
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("run schedule job", ex);
			
			throw new GenericException(ex);
		}
	}
	
	/**
	 * Errors are logged and not rethrown, so a failed run ends the thread quietly. The finally
	 * block also runs when getConnection throws, in which case jdbcConn is still null.
	 */
	@Override
	public void run()
	{
		Connection jdbcConn = null;
		try 
		{
			jdbcConn = server.connectionManager.getConnection("IGCBASE");
			// nextRunTime serves as the fire time, so it must have been set by
			// resolveNextExecution first.
			scheduleExecution( jdbcConn, this.nextRunTime );
		} 
		catch (Exception e) 
		{
			logger.error("run schedule job" , e);			
		}		
		finally
		{
			server.connectionManager.releaseConnection("IGCBASE", jdbcConn, 2);
		}
	}
}
