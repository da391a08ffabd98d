package com.quatalor.connector.sync;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.connector.salesforce.SForceThreadPool;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.TableDef;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the objects of a Pardot source on a few threads: their fields (run, for DbMetaHandler's
 * extract_dbmeta) and their rows into tables of a target database, an ObjectSyncTask a table
 * (transfer, for sync_dbmeta).
 */
public class PardotThreadPool {
	private static final int THREADS = 4;

	private final Logger logger;

	public PardotThreadPool(Logger logger) {
		this.logger = logger != null ? logger : LoggerFactory.getLogger(PardotThreadPool.class);
	}

	/**
	 * Adds to items a table for each object of listObjects that lookup (the tables read before) does not hold.
	 */
	public void run(RowLoader connector, List<TableDef> items, Map<String, TableDef> lookup, List<?> listObjects) throws GenericException {
		SForceThreadPool.describeAll(connector::describe, items, lookup, listObjects);
	}

	/**
	 * Copies the rows of each table of items from the source f into a table of the target
	 * database fTarget (named by the table's external name, "PD_" and the object's name by
	 * default) and records the table and its columns as items of the folder dfTarget. Each
	 * table's status tells how it went: STATUS_VALUE_2 copied, STATUS_VALUE_3 failed (its status
	 * message says why).
	 */
	public void transfer(RequestHandler handler, igcServer server, UserSession session, ConfigSource f, ConfigSource fTarget,
			MetadataObject dfTarget, List<TableDef> items, Map<String, String> params) throws GenericException {
		ExecutorService threads = Executors.newFixedThreadPool(THREADS);
		try {
			List<ObjectSyncTask> tasks = new ArrayList<ObjectSyncTask>();
			List<Future<?>> copies = new ArrayList<Future<?>>();
			for (TableDef table : items) {
				table.applyDefaultExternalName("PD");
				ObjectSyncTask task = new ObjectSyncTask(logger, handler, server, session, f, fTarget, dfTarget, table, params);
				tasks.add(task);
				copies.add(threads.submit(task));
			}
			for (int i = 0; i < tasks.size(); i++) {
				copies.get(i).get();
				Throwable failure = tasks.get(i).getFailure();
				items.get(i).status = failure == null ? TableDef.STATUS_VALUE_2 : TableDef.STATUS_VALUE_3;
				if (failure != null) {
					items.get(i).setStatusMessage(failure.getMessage());
				}
				items.get(i).updatedTime = CommonUtil.currentMillis();
			}
		} catch (Exception e) {
			throw new GenericException(e);
		} finally {
			threads.shutdown();
		}
	}
}
