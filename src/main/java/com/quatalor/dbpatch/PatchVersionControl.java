/*
 * Decides whether a versioned schema patch must run and records it when done, using name/content
 * rows in the igcserver table. checkVersion reads the VERSION, ProductVersion, MIGRATE and FIX
 * rows and picks skip, run or forced run. saveFixAndVersion, or its updatedate variant, then
 * writes a FIX row, drops the matching MIGRATE row and raises ProductVersion. Subclasses run their
 * DDL through the schema helpers. The metadata helpers build one privileged internal session and
 * RequestHandler on first use and share them across later calls on the same instance. Version text
 * is cut to a major.minor double by parseVersion, and most comparisons allow a 0.001 tolerance.
 */
package com.quatalor.dbpatch;

import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.XmlDocument;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class PatchVersionControl
{
	private static final Logger LOG = LoggerFactory.getLogger(PatchVersionControl.class);
	
	private RequestHandler recordManager = null;
	private UserSession requestContext = null;
	private igcServer server = null;

	/**
	 * Set to true once any write in saveFixAndVersion, saveFixAndVersionUpdateDate or
	 * saveOptionChunks succeeds, and never reset here, so it stays true even if a later step of
	 * the same call fails.
	 */
	protected boolean fixApplied = false;

	public PatchVersionControl(igcServer server)
	{
		this.server = server;
	}

	/*
	 * returns 0 for not needed returns 1 to be run returns 2 if force fix
	 */
	public int checkVersion(Connection conn, double fixBaseVersion, double fixVersion)
	{
		int result = 0;
		List<VersionRecord> versionRecords = new ArrayList<VersionRecord>();

		VersionRecord versionRecord = null;
		VersionRecord productVersion = null;
		int foundMigrate = 0;
		int foundError = 0;
		
		int sqlMode = 1;

		// Rows arrive in mdate order, so when several VERSION or ProductVersion rows exist, the
		// last one read (the newest) is the one kept.
		String sql = "SELECT pname, content, mdate FROM igcserver ORDER BY mdate";
		try (PreparedStatement settingsStmt = conn.prepareStatement(sql)) 
		{
			ResultSet resultSet = settingsStmt.executeQuery();

			while (resultSet.next())
			{
				String pname = resultSet.getString("pname");
				String content = resultSet.getString("content");
				String updateDate = null;
				
				if(sqlMode == 0)
					 updateDate = resultSet.getString("updatedate");
				else 
					updateDate = CommonUtil.formatDate("yyyyMMddHHmmss", resultSet.getLong("mdate"));

				
				// A content without a dot parses to NaN, so that row never matches fixVersion; a
				// null content throws inside parseVersion, and the catch below turns that into
				// foundError.
				VersionRecord record = new VersionRecord(pname, content, updateDate);
				if (record.name.equals("VERSION"))
					versionRecord = record;
				else if (record.name.equals("ProductVersion"))
					productVersion = record;
				else if (record.name.equals("MIGRATE") && record.version == fixVersion)
				{
					// MIGRATE is matched by exact equality, unlike the FIX search below, which
					// allows a 0.001 difference.
					foundMigrate = 1;
				}

				versionRecords.add(record);
			}

			resultSet.close();
		}
		catch (Exception e)
		{
			LOG.error("error on fix content", e);
			// Any failure, including a missing column, makes the method return 0 and only log an
			// error, so the patch is not run.
			foundError = 1;
		}

		// With neither row present the system counts as 1.2; with both, the higher wins, e.g.
		// VERSION 4.21 and ProductVersion 4.23 give 4.23. A NaN from either row makes the base
		// test below false.
		double currentVersion = Double.NaN;
		if (versionRecord == null && productVersion == null)
		{
			// system has no version info
			currentVersion = 1.2d;
		}
		else if (versionRecord != null && productVersion != null)
		{
			currentVersion = Math.max(productVersion.version, versionRecord.version);
		}
		else if (versionRecord != null)
		{
			currentVersion = versionRecord.version;
		}
		else if (productVersion != null)
		{
			currentVersion = productVersion.version;
		}

		
		// Example: installed 4.22 and fixBaseVersion 4.24 differ by 0.02, which is more than
		// 0.001, so the result is 1 unless a FIX row for fixVersion exists; installed 4.24 gives 0
		// and the fix is skipped.
		if (((fixBaseVersion - currentVersion) > 0.001) && (foundMigrate == 0 && foundError == 0))
		{
			LOG.info(" app version {} is less then fix base version {}", currentVersion, fixBaseVersion);
			boolean found = false;
			int sz = versionRecords.size();
			// Scans every row for a FIX whose version lies within 0.001 of fixVersion; a hit means
			// the patch is already recorded, and the result stays 0.
			for (int i = 0; i < sz; i++)
			{
				if (versionRecords.get(i).name.equals("FIX"))
				{
					double fv = fixVersion - versionRecords.get(i).version;
					if (-0.001 < fv && fv < 0.001)
					{
						found = true;
						break;
					}
				}
			}

			if (found == false) // fix not applied yet
			{
				result = 1;
				LOG.info(" fix version is less then current fix {}", fixVersion);
			}
			else
			{
				LOG.info(" fix version {} is already patched on system", fixVersion);
			}
		}
		else if (foundMigrate == 1)
		{
			// A MIGRATE row forces the run even when the installed version is already at or past
			// the base; saveFixAndVersion deletes that row, so it forces only once.
			result = 2;
			LOG.info(" force run base version {} : {}", fixVersion, currentVersion);
		}
		else if (foundError == 1)
		{
			LOG.error(" error on base version {} : {}", fixVersion, currentVersion);
		}
		else
		{
			LOG.info(" skip fix base version {} : {}", fixVersion, currentVersion);
		}

		return result;
	}

	/**
	 * Same three steps as saveFixAndVersion, but the timestamp goes into the updatedate column as
	 * yyyyMMddHHmmss text instead of a long in mdate.
	 */
	public void saveFixAndVersionUpdateDate(Connection conn, double fixVersion)
	{
		// Each wrapped SQLException jumps to the outer catch, which only logs, so later steps are
		// skipped while earlier inserts stay; no exception reaches the caller.
		try
		{
			// Add FIX entry
			String sql = "INSERT INTO igcserver(pname, content, updatedate) VALUES (?, ?, ?)";
			try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
			{
				settingsStmt.setString(1, "FIX");
				settingsStmt.setString(2, Double.toString(fixVersion));
				settingsStmt.setString(3, CommonUtil.formatCurrentDate("yyyyMMddHHmmss"));

				settingsStmt.executeUpdate();
			}
			catch (SQLException e)
			{
				throw new GenericException(e);
			}
			
			fixApplied = true;

			// Delete MIGRATE entry
			sql = "DELETE FROM igcserver WHERE pname='MIGRATE' AND content=?";
			try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
			{
				settingsStmt.setString(1, Double.toString(fixVersion));
				settingsStmt.executeUpdate();
			}
			catch (SQLException e)
			{
				throw new GenericException(e);
			}

			// Update ProductVersion version
			double şuccVersion = 9.999999E07;
			boolean isExistName = false;
			sql = "SELECT pname, content, updatedate FROM igcserver WHERE pname=?";
			try (PreparedStatement settingsStmt = conn.prepareStatement(sql)) 
			{
				settingsStmt.setString(1, "ProductVersion");
				ResultSet resultSet = settingsStmt.executeQuery();

				if (resultSet.next())
				{
					String content = resultSet.getString("content");
					şuccVersion = parseVersion(content);

					isExistName = true;
				}

				resultSet.close();
			}
			catch (SQLException e)
			{
				throw new GenericException(e);
			}

			// An existing ProductVersion is replaced only when it parses below fixVersion, and a
			// missing one is inserted; a NaN parse compares false and leaves the row unchanged.
			if (isExistName == true && şuccVersion < fixVersion)
			{
				sql = "UPDATE igcserver SET content=? WHERE pname=?";
				try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
				{
					settingsStmt.setString(1, Double.toString(fixVersion));
					settingsStmt.setString(2, "ProductVersion");
					settingsStmt.executeUpdate();
				}
				catch (SQLException e)
				{
					throw new GenericException(e);
				}
			}
			else if (isExistName == false)
			{
				sql = "INSERT INTO igcserver(pname, content, updatedate) VALUES (?, ?, ?)";
				try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
				{
					settingsStmt.setString(1, "ProductVersion");
					settingsStmt.setString(2, Double.toString(fixVersion));
					settingsStmt.setString(3, CommonUtil.formatCurrentDate("yyyyMMddHHmmss"));
					
					settingsStmt.executeUpdate();
				}
				catch (SQLException e)
				{
					throw new GenericException(e);
				}

			}
		}
		catch (Exception e)
		{
			LOG.error("error on fix content", e);
		}
	}
	
	
	/**
	 * Subclasses call this after their DDL so that checkVersion later finds the FIX row and
	 * returns 0; it also removes the MIGRATE row that could force the patch and lifts
	 * ProductVersion.
	 */
	public void saveFixAndVersion(Connection conn, double fixVersion)
	{
		try
		{
			// Add FIX entry
			String sql = "INSERT INTO igcserver(pname, content, mdate) VALUES (?, ?, ?)";
			try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
			{
				settingsStmt.setString(1, "FIX");
				settingsStmt.setString(2, Double.toString(fixVersion));
				settingsStmt.setLong(3, CommonUtil.currentTime());

				settingsStmt.executeUpdate();
			}
			catch (SQLException e)
			{
				throw new GenericException(e);
			}
			
			fixApplied = true;

			// Delete MIGRATE entry
			sql = "DELETE FROM igcserver WHERE pname=? AND content=?";
			try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
			{
				settingsStmt.setString(1, "MIGRATE");
				settingsStmt.setString(2, Double.toString(fixVersion));
				settingsStmt.executeUpdate();
			}
			catch (SQLException e)
			{
				throw new GenericException(e);
			}

			// Update ProductVersion version
			double şuccVersion = 1_000_000.0d/1.0d;
			boolean isExistName = false;
			sql = "SELECT pname, content, mdate FROM igcserver WHERE pname=?";
			try (PreparedStatement settingsStmt = conn.prepareStatement(sql)) 
			{
				settingsStmt.setString(1, "ProductVersion");
				ResultSet resultSet = settingsStmt.executeQuery();

				// Only the first ProductVersion row returned is read.
				if (resultSet.next())
				{
					String content = resultSet.getString("content");
					şuccVersion = parseVersion(content);

					isExistName = true;
				}

				resultSet.close();
			}
			catch (SQLException e)
			{
				throw new GenericException(e);
			}

			// Example: stored 4.22 and fix 4.24 update the row to "4.24"; stored 4.30 leaves it as
			// it is.
			if (isExistName == true && şuccVersion < fixVersion)
			{
				sql = "UPDATE igcserver SET content=? WHERE pname=?";
				try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
				{
					settingsStmt.setString(1, Double.toString(fixVersion));
					settingsStmt.setString(2, "ProductVersion");
					settingsStmt.executeUpdate();
				}
				catch (SQLException e)
				{
					throw new GenericException(e);
				}
			}
			else if (isExistName == false)
			{
				sql = "INSERT INTO igcserver(pname, content, mdate) VALUES (?, ?, ?)";
				try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
				{
					settingsStmt.setString(1, "ProductVersion");
					settingsStmt.setString(2, Double.toString(fixVersion));
					settingsStmt.setLong(3, CommonUtil.currentTime());
					settingsStmt.executeUpdate();
				}
				catch (SQLException e)
				{
					throw new GenericException(e);
				}

			}
		}
		catch (Exception e)
		{
			LOG.error("error on fix content", e);
		}
	}

	/**
	 * Records a version-control step, which brings no schema change of its own (igcServer runs
	 * it for 3.6, 4.01, 4.2, 4.21 and 5.01 between the numbered patches): the FIX row and the
	 * raised ProductVersion make checkVersion skip the step from then on.
	 */
	public void applyVersion(Connection conn, double version)
	{
		saveFixAndVersion(conn, version);
	}

	/**
	 * Failures are logged with the statement and swallowed, so the caller goes on to its next
	 * statement.
	 */
	protected void executeSchemaQuietly(Connection conn, String sqlSchema)
	{
		try
		{
			executeStatement(conn, sqlSchema);
		}
		catch (Exception e)
		{
			LOG.error(sqlSchema);
			LOG.error(">> error while add schema : ", e);
			LOG.error(">> manual fix is needed");
			e.printStackTrace();
		}

	}

	/**
	 * Logs the same way, but rethrows so the caller can stop.
	 */
	protected void executeSchemaOrThrow(Connection conn, String sqlSchema) throws GenericException
	{
		try
		{
			executeStatement(conn, sqlSchema);
		}
		catch (Exception e)
		{
			LOG.error(sqlSchema);
			LOG.error(">> error while add schema : ", e);
			LOG.error(">> manual fix is needed");
			throw new GenericException(e);
		}

	}

	/**
	 * Runs the whole string as a single statement, closes it through try-with-resources and wraps
	 * any SQLException in GenericException.
	 */
	protected void executeStatement(Connection conn, String sqlSchema) throws GenericException
	{
		try
		{
			try (PreparedStatement settingsStmt = conn.prepareStatement(sqlSchema)) 
			{
				settingsStmt.execute();
			}
		}
		catch (SQLException e)
		{
			throw new GenericException(e);
		}
	}

	/**
	 * Keeps only the first two dot-separated parts: "4.2.4" becomes 4.2 and "4.24" stays 4.24.
	 * Text without a dot gives NaN, non-numeric parts throw NumberFormatException, and null
	 * content throws NullPointerException.
	 */
	public static double parseVersion(String content)
	{
		double succVersion = Double.NaN;
		String[] cs = content.split("\\.");
		if (cs.length > 1)
		{
			String p = cs[0] + "." + cs[1];
			succVersion = Double.parseDouble(p);
		}

		return succVersion;
	}

	/**
	 * Runs once per instance: it builds a privileged UserSession under a generated lower-cased id,
	 * registers it in server.userSessions and binds a RequestHandler to it; later calls reuse both
	 * because recordManager is then non-null.
	 */
	private void initContext() throws GenericException
	{
		if (recordManager == null)
		{
			ActionRequest actionRequest = new ActionRequest("", null);
			actionRequest.type = 0;

			UserSession userSession = new UserSession(server, null, "", actionRequest, null, false);

			String userId = CommonUtil.generateId().toLowerCase();
			userSession.internalId = userId;
			userSession.userName = userId;
			userSession.loginDate = new Date();
			userSession.markPrivileged();
			userSession.setMtsCode("0122483f-0155fb46");

			userSession.mtsMode = true;
			server.userSessions.put(userId.toLowerCase(), userSession);

			this.requestContext = userSession;

			ActionRequest actionRequestLogon = new ActionRequest("", null);
			actionRequestLogon.type = 0;

			this.recordManager = new RequestHandler(server, userSession, userId, actionRequestLogon, false, false, userSession.httpSession, false);
		}
	}

	protected MetadataObject findRecord(Connection conn, String classId) throws GenericException
	{
		return findRecordInContext(conn, classId, (String)null);
	}

	/**
	 * mtsOverride is set on the shared session only around findMetadata and cleared afterwards;
	 * findRecord passes null, which leaves no override.
	 */
	protected MetadataObject findRecordInContext(Connection conn, String classId, String mtsCode) throws GenericException
	{
		initContext();
		UserSession userSession = recordManager.userSession;
		userSession.mtsOverride = mtsCode;
		MetadataObject p = recordManager.findMetadata(conn, requestContext, classId, -1);
		userSession.mtsOverride = null;
		return p;
	}

	/**
	 * Copies the record's fields into saveMetadata and returns true whenever that call returns
	 * normally.
	 */
	protected boolean storeRecord(Connection conn, MetadataObject uiMetadataRecord, ConnectionSettings par, int strategy) throws GenericException
	{
		initContext();

		recordManager.saveContent(conn, requestContext, uiMetadataRecord.itemUid, uiMetadataRecord.projectId, uiMetadataRecord.metaType, uiMetadataRecord.name, uiMetadataRecord.description, par, uiMetadataRecord.memo,
				strategy, false, uiMetadataRecord.securityId, uiMetadataRecord.metadataId, false, uiMetadataRecord.sortSeq);
		return true;
	}
	
	protected boolean storeRecordByName(Connection conn, String metaType, ConnectionSettings par) throws GenericException
	{
		initContext();
		// metaType is the path of the record: its item takes par as a new revision of its content
		MetadataObject record = recordManager.findMetadata(conn, requestContext, metaType, -1);
		if (record == null)
			throw new GenericException(metaType + " not found!");
		recordManager.saveContent(conn, requestContext, record.itemUid, record.projectId, record.metaType, record.name, record.description, par, record.memo,
				0, true, record.securityId, record.metadataId, record.isSub, record.sortSeq);
		return true;
	}

	protected ConnectionSettings loadRecord(Connection conn, MetadataObject record) throws GenericException
	{
		initContext();
		return recordManager.loadObject(conn, requestContext, record, 3);
	}
	
	protected ConnectionSettings loadRecordByName(Connection conn, String metaType) throws GenericException
	{
		initContext();
		return recordManager.loadContent(conn, requestContext.getMtsCode(), metaType, true, false);
	}
	
	/**
	 * Reads the option record through RequestHandler.loadRecord; like the other helpers it calls initContext first.
	 */
	protected ActionResult loadModel(Connection conn, String metaType, String mtsCode, boolean loadSignatures) throws GenericException
	{
		initContext();
		ActionResult result = new ActionResult();
		if (loadSignatures)
			result = RequestHandler.loadRecord(conn, server, metaType, mtsCode);
		else
			result = RequestHandler.loadRecord(conn, server, metaType, mtsCode);

		return result;
	}
	
	/**
	 * Like findRecordInContext, it sets the override only for the listChildren call.
	 */
	protected List<MetadataObject> listChildRecords(Connection conn, MetadataObject parent, String mtsCode) throws GenericException
	{
		initContext();
		recordManager.userSession.mtsOverride = mtsCode;
		List<MetadataObject> p = recordManager.listChildren(conn, recordManager.userSession, parent, true);
		recordManager.userSession.mtsOverride = null;

		return p;
	}

	/**
	 * Stores an option document for applyOptName and mtsCode as numbered chunks in igcappoption:
	 * the encoded text is inserted in 1000-character pieces with pstatus 1 and seq counting from
	 * 0.
	 */
	protected void saveOptionChunks(Connection conn, String plain, String applyOptName, String mtsCode)
	{
		try
		{
			// When the document has a /smsg/item node, only that node is stored; otherwise the
			// input text is stored unchanged.
			XmlDocument xmlReader = new XmlDocument(plain);
			Node msgNode = xmlReader.selectNode("/smsg/item");

			String fcontent = "";
			if (msgNode != null)
				fcontent = XmlDocument.nodeToString(msgNode);
			else
				fcontent = plain;

			String optionContent = RequestHandler.encodeContent(fcontent);

			// Write as chunks
			String sql = "UPDATE igcappoption SET pstatus=pstatus+1 WHERE optype=? AND mts=?";
			// Existing rows for this optype and mts get their pstatus raised by one before the new
			// chunks are inserted.
			try (PreparedStatement settingsStmt = conn.prepareStatement(sql)) 
			{
				settingsStmt.setString(1, applyOptName);
				settingsStmt.setString(2, mtsCode);
				settingsStmt.executeUpdate();
			}
			catch (SQLException e)
			{
				throw new GenericException(e);
			}
			fixApplied = true;

			int chunkSize = 1000;

			int offset = 0;
			int seq = 0;
			int remaining = optionContent.length();

			// Example: 2500 encoded characters give seq 0 (0-999), seq 1 (1000-1999) and seq 2
			// (2000-2499). remaining goes 2500, 1500, 500, then 0 in the last branch. Empty
			// content inserts nothing, though the pstatus update has already run.
			while (remaining > 0)
			{
				String revised = null;
				if (remaining > chunkSize)
				{
					revised = optionContent.substring(0 + seq * chunkSize, chunkSize + seq * chunkSize);
				}
				else
				{
					revised = optionContent.substring(0 + seq * chunkSize, optionContent.length());
					remaining = 0;
				}

				int i_seq=seq;
				sql = "INSERT INTO igcappoption (optype, pstatus, seq, content, mdate, mts) " + " VALUES (?, 1, ?, ?, ?, ?) ";

				try (PreparedStatement settingsStmt = conn.prepareStatement(sql)) 
				{
					settingsStmt.setString(1, applyOptName);
					settingsStmt.setInt(2, i_seq);
					settingsStmt.setString(3, revised);
					settingsStmt.setLong(4, CommonUtil.currentTime());
					settingsStmt.setString(5, mtsCode);

					settingsStmt.executeUpdate();
				}
				catch (SQLException e)
				{
					throw new GenericException(e);
				}
				fixApplied = true;

				offset = offset + chunkSize;
				remaining = remaining - chunkSize;
				seq++;
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; chunks inserted before a failure remain, and fixApplied may
			// already be true.
			LOG.error("error on fix content", e);
		}
	}

	/**
	 * Reads back what saveOptionChunks stored: the chunks of pstatus 1 for applyOptName and
	 * mtsCode in seq order, decoded to the option document; empty text when there are none.
	 */
	protected String loadOptionText(Connection conn, String applyOptName, String mtsCode) throws GenericException
	{
		StringBuilder stored = new StringBuilder();
		String sql = "SELECT content FROM igcappoption WHERE optype=? AND mts=? AND pstatus=1 ORDER BY seq";
		try (PreparedStatement settingsStmt = conn.prepareStatement(sql))
		{
			settingsStmt.setString(1, applyOptName);
			settingsStmt.setString(2, mtsCode);
			ResultSet resultSet = settingsStmt.executeQuery();

			while (resultSet.next())
			{
				String chunk = resultSet.getString("content");
				if (chunk != null)
					stored.append(chunk);
			}

			resultSet.close();
		}
		catch (SQLException e)
		{
			throw new GenericException(e);
		}

		return stored.length() > 0 ? RequestHandler.decodeContent(stored.toString()) : "";
	}

	/**
	 * One igcserver row, with its content parsed by parseVersion when it is built; content that
	 * fails to parse makes the constructor throw.
	 */
	public class VersionRecord
	{
		public String name;
		public double version;
		public String updateDate;

		public VersionRecord(String name, String content, String updateDate)
		{
			this.name = name;
			this.version = parseVersion(content);
			this.updateDate = updateDate;
		}
	}

	/**
	 * Returns rename DDL for dbType 1 and 53 (ALTER TABLE ... RENAME COLUMN), 12 (an sp_rename
	 * call), and 5 and 74 (ALTER TABLE ... CHANGE with columnProps appended after the new name);
	 * any other code returns null.
	 */
	public static String buildColumnRenameSql(int dbType, String tableName, String oldColumnName, String newColumnName, String columnProps)
	{
		String sqlFix = null;

		switch (dbType)
		{
			case 1:
			case 53:
			{
				sqlFix = "ALTER TABLE " + tableName + " RENAME COLUMN " + oldColumnName + " TO " + newColumnName;
				break;
			}
			case 12:
			{
				sqlFix = "sp_rename '" + tableName + "." + oldColumnName + "', '" + newColumnName + "', 'COLUMN'";
				break;
			}
			case 5:
			case 74:
			{
				sqlFix = "ALTER TABLE " + tableName + " CHANGE " + oldColumnName + " " + newColumnName + " " + columnProps;
				break;
			}
		}

		return sqlFix;
	}
}
