package com.quatalor.connector.ebs;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A statement of an Oracle E-Business Suite connection. Before it runs, the EBS session is set
 * to the user and responsibility the query runs for (fnd_global.apps_initialize), so that the
 * views secured by responsibility return that user's rows.
 */
public interface EbsStatement extends PreparedStatement {

    /**
     * The EBS user (fnd_user.user_name) and responsibility (fnd_responsibility.responsibility_id)
     * a statement runs for.
     */
    class Context {
        public String userName;
        public String respId;
    }

    void setRespId(String userName, String respId);

    Context getContext();

    /**
     * Initialises the EBS session of the connection for the context; a context without a
     * responsibility leaves the session as it is.
     */
    static void applyContext(Connection connection, Context context) throws SQLException {
        if (context == null || context.userName == null || context.respId == null || context.respId.isEmpty())
            return;
        String block = "DECLARE l_user_id NUMBER; l_appl_id NUMBER; BEGIN"
                + " SELECT user_id INTO l_user_id FROM fnd_user WHERE user_name = UPPER(?);"
                + " SELECT application_id INTO l_appl_id FROM fnd_responsibility WHERE responsibility_id = TO_NUMBER(?);"
                + " fnd_global.apps_initialize(l_user_id, TO_NUMBER(?), l_appl_id);"
                + " END;";
        try (CallableStatement call = connection.prepareCall(block)) {
            call.setString(1, context.userName);
            call.setString(2, context.respId);
            call.setString(3, context.respId);
            call.execute();
        }
    }
}
