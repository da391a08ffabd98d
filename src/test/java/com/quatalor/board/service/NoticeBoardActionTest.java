/*
 * Exercises the notice action 86 through a fresh NoticeBoardAction for each call, reusing the
 * server and session fields set at the start of the test. One notice spans the present time and
 * one lies in the past. "list" must return both, while "list_all" must return only the current
 * one, with its 1500-character text rebuilt whole. The notice is read by its nuid and deleted,
 * leaving one.
 */
package com.quatalor.board.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.notice.Notice;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The notices (action 86): saved with their text in chunks, listed while they are shown, deleted. */
class NoticeBoardActionTest {

	@TempDir
	Path home;

	private igcServer server;
	private UserSession session;

	private ActionResult run(String option, String uid, Notice payload) throws Exception {
		ActionRequest request = new ActionRequest();
		request.action = 86;
		// The option and uid are passed through request.values, and uid is null for options that
		// need none.
		request.values = new HashMap<>();
		request.values.put("option", option);
		request.values.put("uid", uid);
		request.payload = payload;
		return new NoticeBoardAction(server, session, "127.0.0.1", request, false, null, false).execute();
	}

	@Test
	@SuppressWarnings("unchecked")
	void savesListsShowsAndDeletesNotices() throws Exception {
		server = TestServer.installed(home, "notice");
		session = TestServer.login(server, "Adm1n@Pwd!");
		// Times are compared as yyyyMMddHHmm numbers. For example, 202403151230 minus 10000 is
		// 202403141230, one day earlier, and plus 10000 is one day later.
		long now = Long.parseLong(CommonUtil.formatNow("yyyyMMddHHmm"));
		Notice shown = new Notice();
		shown.title = "Maintenance";
		shown.setFromDate(Long.toString(now - 10000));
		shown.setToDate(Long.toString(now + 10000));
		shown.setContent("y".repeat(1500));
		run("save", null, shown);
		Notice past = new Notice();
		past.title = "Old";
		// This notice lies wholly in the past, so it must be saved and listed but not shown as
		// current.
		past.setFromDate("200001010000");
		past.setToDate("200001020000");
		past.setContent("old");
		run("save", null, past);

		assertEquals(2, ((List<Notice>) run("list", null, null).data).size());
		// "list_all" must return only the notice whose window holds the present time.
		List<Notice> current = (List<Notice>) run("list_all", null, null).data;
		assertEquals(1, current.size());
		assertEquals(1500, current.get(0).getContent().length());
		String uid = current.get(0).nuid;
		assertEquals("Maintenance", ((Notice) run("get", uid, null).data).title);
		run("delete", uid, null);
		// After the delete, "list" must still hold the past notice.
		assertEquals(1, ((List<Notice>) run("list", null, null).data).size());
	}
}
