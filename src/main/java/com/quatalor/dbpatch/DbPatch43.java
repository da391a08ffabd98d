/*
 * Migrates stored passwords in igcusers to a wrapped form after widening upasswd to 256
 * characters. updatePasswordHashes first reads every user id and password and keeps only values
 * not yet converted. It then rewrites each kept row as a 10-character prefix, the old value and a
 * 10-character suffix joined by colons. The prefix and suffix come from uppercase hex SHA-1
 * digests of the user id parts before and after its first hyphen. applyPatch saves version 4.3 only
 * if the migration returns normally; failures are logged, not rethrown.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patch version 4.3.0 - Converts stored passwords not yet in the new format
 * by wrapping them with digest prefixes derived from the user id.
 */
public class DbPatch43 extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatch43.class);

    /** The version number this patch supports */
    public static final double version = 4.3;

    /** The target version this patch upgrades to */
    public static final double targetVersion = 4.3;

    /** Description of this patch */
    public static final String description = "** Apply patch for fixing 4.3.0 on password algorithm enhancement";

    /**
     * Constructor for DbPatch43.
     *
     * @param server the igcServer instance
     */
    public DbPatch43(igcServer server) {
        super(server);
    }

    /**
     * Applies the fix for 4.3.0: widens the password column and converts stored passwords.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     */
    public void applyPatch(Connection connection, int dbType, String schema) {
        logger.info(description);
        try {
            updatePasswordHashes(connection, dbType, schema);
            this.saveFixAndVersion(connection, version);
        } catch (Exception ex) {
            // Any exception, including runtime ones from the string handling below, is only
            // logged, and version 4.3 is then not saved.
            logger.error("error on fix content", ex);
        }
    }

    /**
     * Converts passwords that neither start with "{" nor contain ":" into the
     * form prefix:password:suffix, where prefix and suffix are the first 10
     * characters of the digests of the user id parts before and after the first "-".
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during password migration
     */
    private void updatePasswordHashes(Connection connection, int dbType, String schema) throws GenericException {
        // The wrapped value is 22 characters longer than the original (two 10-character digest
        // parts plus two colons), so the column is widened before any row is rewritten.
        String query = SqlBuilder.create(dbType,"ALTER TABLE igcusers MODIFY upasswd #VARCHAR#(256) #NULL#").build();
        this.executeSchemaQuietly(connection, query);

        query     = "SELECT iuid, upasswd FROM igcusers";
        // Rows to convert are collected first, so the SELECT result set is closed before any
        // UPDATE runs on the same table.
        List<Map<String, String>> pws = new ArrayList<>();
        try (PreparedStatement pstm = connection.prepareStatement(query)) {
            ResultSet res = pstm.executeQuery();
            while (res.next()) {
                String passwd = res.getString("upasswd");
                String uid    = res.getString("iuid");
                // A converted value always contains ":", so it is skipped if the patch runs again;
                // values starting with "{" are left as they are too.
                if (!(passwd.startsWith("{") || passwd.indexOf(":") >= 0)) {
                    Map<String, String> data = new HashMap<>();
                    data.put("uid", uid);
                    data.put("passwd", passwd);
                    pws.add(data);
                }
            }
            res.close();
        } catch (SQLException ex) {
            throw new GenericException(ex);
        }

        // When nothing needs converting, no UPDATE statement is prepared and only the column
        // change has happened.
        if (!pws.isEmpty()) {
            logger.info("     -- update password logic for security");
            query     = "UPDATE igcusers SET upasswd=? WHERE iuid=?";
            try (PreparedStatement pstm = connection.prepareStatement(query)) {
                int size  = pws.size();
                for (int inx = 0; inx < size; inx++) {
                    String uid         = pws.get(inx).get("uid");
                    String passwd      = pws.get(inx).get("passwd");
                    // The split uses the first hyphen only; e.g. uid "ab-cd-ef" gives first "ab"
                    // and rest "cd-ef". Every collected uid must contain a hyphen, since indexOf
                    // returning -1 makes substring throw.
                    String first       = uid.substring(0, uid.indexOf("-"));
                    String rest        = uid.substring(uid.indexOf("-") + 1);
                    // Each digest is rendered as uppercase hex and cut to its first 10 characters.
                    // The stored form is first_hash:password:rest_hash.
                    String first_hash  = CommonUtil.bytesToHexUpper(CommonUtil.sha1Bytes(first)).toUpperCase().substring(0, 10);
                    String rest_hash   = CommonUtil.bytesToHexUpper(CommonUtil.sha1Bytes(rest)).toUpperCase().substring(0, 10);
                    String stored_pass = first_hash + ":" + passwd + ":" + rest_hash;
                    pstm.setString(1, stored_pass);
                    pstm.setString(2, uid);
                    // Each row is updated on its own with executeUpdate, keyed by its iuid.
                    pstm.executeUpdate();
                }
            } catch (SQLException ex) {
                throw new GenericException(ex);
            }
            logger.info("     --- update password logic successfully!");
        }

    }

}
