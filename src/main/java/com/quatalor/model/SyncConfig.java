/*
 * The user synchronization settings of a tenant (/SYS_Config/syncuser, type SyncUser): the
 * outside database and the queries that read its groups, users and roles.
 */
package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncConfig {

	/** the connection pool of the outside database, or the name of its item in /Connections */
	public String connectionName;

	/** query of the groups: dept_id, name, parent dept_id and at least one more column */
	public Query groupSync = new Query();

	/** query of the users: userid, password, fullname, email, dept_id and further columns kept as attributes */
	public Query userSync = new Query();

	/** query of the roles: userid, role_name */
	public Query roleSync = new Query();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Query {
		public String query;

		/** the users already in the repository are updated too */
		public boolean updateExisting;
	}
}
