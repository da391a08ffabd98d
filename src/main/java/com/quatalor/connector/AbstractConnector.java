package com.quatalor.connector;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.DataSourceSpec;

import java.util.List;
import java.util.Properties;

/**
 * Base of the connectors to sources that are not reached through a JDBC pool (MongoDB,
 * Elasticsearch). A connector is made, connected with connect, asked with query and closed.
 * The properties given to connect and testConnection hold the address of the source under
 * "connection_string".
 */
public abstract class AbstractConnector {

    /**
     * Connects with the given credentials and closes again; throws when the source can't be
     * reached.
     */
    public abstract void testConnection(String user, String password, Properties properties) throws GenericException;

    public abstract void connect(String user, String password, Properties properties) throws GenericException;

    public abstract void close();

    /**
     * Runs the query the spec describes: one list of cell texts a row, in the order of
     * spec.columns.
     */
    public abstract List<List<String>> executeSql(DataSourceSpec spec) throws GenericException;

    public abstract List<ColumnInfo2> listColumns(String dbName, String tableName) throws GenericException;

    public abstract List<String> listTables(String dbName) throws GenericException;

    public abstract List<String> getConnectorTypes() throws GenericException;

    /**
     * The rows of the spec's query on a connected source.
     */
    public List<List<String>> query(DataSourceSpec spec) throws GenericException {
        return executeSql(spec);
    }
}
