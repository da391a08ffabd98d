package com.quatalor.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.workflow.ProcessModel;
import com.quatalor.model.workflow.TaskItem;
import com.quatalor.rpc.igcServer;

import java.nio.file.Path;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BPMN on Flowable with the base repository's H2, and the business-day calendar. */
class ProcessEngineServiceTest {

	@TempDir
	Path home;

	@Test
	void activatedProcessWaitsInItsFirstTask() throws Exception {
		igcServer server = TestServer.start(home, "bpmn");
		TestServer.install(server, "Adm1n@Pwd!");
		UserSession session = TestServer.login(server, "Adm1n@Pwd!");
		server.loadServerInit();
		ProcessModel model = new ProcessModel();
		model.name = "approval";
		model.tasks = List.of("Review", "Sign");
		ProcessEngineService service = new ProcessEngineService(session);

		service.deploy(model);
		service.startProcess(null, model);
		List<TaskItem> tasks = service.listTasks();
		assertEquals(2, tasks.size());
		assertEquals("Review", tasks.get(0).name);

		model.name = "unknown";
		assertThrows(GenericException.class, () -> service.startProcess(null, model));
	}

	@Test
	void businessDaysSkipTheWeekend() {
		BusinessCalendar calendar = BusinessCalendar.getInstance();
		LocalDate friday = new LocalDate(2026, 12, 18);
		assertEquals(new LocalDate(2026, 12, 21), calendar.adjustBusinessDate("office", friday, 1));
		assertEquals(new LocalDate(2026, 12, 17), calendar.adjustBusinessDate("office", friday.plusDays(3), -2));
		assertEquals(new LocalDate(2026, 12, 19), calendar.adjustBusinessDate("", friday, 1));
	}
}
