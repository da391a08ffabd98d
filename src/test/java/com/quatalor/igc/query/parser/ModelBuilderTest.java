/*
 * Checks that ModelBuilder resolves a model's table items against saved content. Two table items
 * are stored through RequestHandler.saveContent. A model then lists them by ref only, plus one ref
 * that was never saved, along with two relations, one of which points at an unlisted uid. The
 * builder is created on the same open connection, so it sees the items saved before it. Its map by
 * ref, its aliases and its relation endpoints are then read.
 */
package com.quatalor.igc.query.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.ModelTable;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A data model built from its table items: aliases, and the relations tied to the loaded tables. */
class ModelBuilderTest {

	@TempDir
	Path home;

	/**
	 * The model's columns set only the ref, so any name the builder reports for them comes from
	 * the saved item.
	 */
	private static IndexInfo table(String name, String ref) {
		IndexInfo table = new IndexInfo();
		table.name = name;
		table.ref = ref;
		return table;
	}

	/**
	 * Source and target are item uids, not table names; the join type is always inner here.
	 */
	private static ModelRelation relation(String source, String target) {
		ModelRelation relation = new ModelRelation();
		relation.source = source;
		relation.target = target;
		relation.joinType = "inner";
		return relation;
	}

	@Test
	void buildsTheTablesAndRelationsOfAModel() throws Exception {
		igcServer server = TestServer.installed(home, "modelbuilder");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		RequestHandler handler = new RequestHandler(server, session, "127.0.0.1", null, false, null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// Saved as type 5 under the uid that the model's first column refers to; the name
			// orders is what the builder must find.
			handler.saveContent(conn, session, "0a0a0a0a-00000005", null, 5, "orders", null, table("orders", null),
					null, 0, false, null, null, false, 0);
			handler.saveContent(conn, session, "0b0b0b0b-00000005", null, 5, "customers", null, table("customers", null),
					null, 0, false, null, null, false, 0);
			ModelTable model = new ModelTable();
			// The third column names a ref that no saveContent call stored.
			model.columns = new ArrayList<>(List.of(table(null, "0a0a0a0a-00000005"), table(null, "0b0b0b0b-00000005"),
					table("lost", "0c0c0c0c-00000005")));
			// The second relation's target 0d0d0d0d-00000005 is not among the model's columns.
			model.relations = List.of(relation("0a0a0a0a-00000005", "0b0b0b0b-00000005"),
					relation("0a0a0a0a-00000005", "0d0d0d0d-00000005"));

			ModelBuilder built = new ModelBuilder(conn, session, handler, model, null, 0);

			// The map is keyed by ref uid, and the entry carries the saved item's name rather than
			// the column's null name.
			assertEquals("orders", built.getColumnsByName().get("0a0a0a0a-00000005").name);
			// Aliases are read in column order: orders, customers and lost give n11, n10 and n12.
			assertEquals(List.of("n11", "n10", "n12"), built.getColumns().stream().map(t -> t.alias).toList());
			assertEquals("orders", built.getRelations().get(0).sourceTable.name);
			assertEquals("customers", built.getRelations().get(0).targetTable.name);
			// a relation to a table the model does not list has no target
			assertNull(built.getRelations().get(1).targetTable);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
	}
}
