/*
 * Exercises the board action 85 through a fresh BoardService for each call, reusing the server and
 * session fields set at the start of the test. A category is added, and a second one with the same
 * name is refused with "900". A 2500-character post is saved and read back whole, along with its
 * reply. A category that still holds a post cannot be deleted, and deleting the post leaves the
 * full list empty.
 */
package com.quatalor.board.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.board.Category;
import com.quatalor.model.board.Post;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The board (action 85): categories, posts with their text in chunks, replies. */
class BoardServiceTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession session;

	private ActionResult run(String option, Object payload, String... values) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = 85;
		request.parameters = new HashMap<>();
		request.parameters.put("option", option);
		// The values are name-value pairs, so an odd count would throw
		// ArrayIndexOutOfBoundsException on values[i + 1].
		for (int i = 0; i < values.length; i += 2)
			request.parameters.put(values[i], values[i + 1]);
		// Attributes and parameters are the same map, so the service sees every value under either
		// one.
		request.attributes = request.parameters;
		request.payload = payload;
		return new BoardService(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void categoriesPostsAndReplies() throws Exception {
		server = TestServer.installed(home, "board");
		session = TestServer.login(server, "Adm1n@Pwd!");

		run("add_categ", null, "name", "news", "title", "News");
		assertEquals("900", run("add_categ", null, "name", "news", "title", "Again").errorCode);
		String cuid = ((List<Category>) run("list_category", null).data).get(0).id;
		Post post = new Post();
		post.categoryId = cuid;
		post.title = "Release";
		// The 2500-character text is long enough to test the chunked storage, and the read below
		// must rebuild it to full length.
		post.setContent("x".repeat(2500));
		run("save", post);
		List<Post> posts = (List<Post>) run("list", null, "categ", "news").data;
		assertEquals(1, posts.size());
		String uid = posts.get(0).id;
		run("save_reply", null, "uid", uid, "title", "Thanks");

		Post read = (Post) run("get", null, "uid", uid).data;
		assertEquals(2500, read.getContent().length());
		assertEquals("Thanks", read.getReplies().get(0).title);
		// Only a non-null error code is required here, not a particular value.
		assertTrue(run("del_categ", null, "cuid", cuid).errorCode != null, "a category with posts stays");
		run("delete", null, "uid", uid);
		// "list" without a "categ" parameter lists posts from every category, and none must
		// remain.
		assertEquals(0, ((List<Post>) run("list", null).data).size());
	}
}
