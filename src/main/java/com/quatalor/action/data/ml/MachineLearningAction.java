/*
 * Action 79 (ml): learns a Bayesian network with LearningTask from a case file of the session
 * folder (where uploads are stored), named with the other settings by the LearningConfig of the
 * request's payload, and answers the network and the result its LearningWriter receives.
 * Option "learn" runs the task; a stepwise task (learn_mode other than "automatic") answers the
 * proposed edits and is kept for the session until option "finish" completes it.
 */
package com.quatalor.action.data.ml;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.analytics.bayes.learning.LearningWriter;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.learning.config.LearningConfig;
import com.quatalor.learning.config.LearningTask;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class MachineLearningAction extends RequestHandler {
	/** the stepwise tasks waiting for "finish", with their writers, by session */
	private static final Map<UserSession, SimpleEntry<LearningTask, LearningWriter>> stepwiseTasks = new ConcurrentHashMap<>();

	public MachineLearningAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	@Override
	public ActionResult execute() throws GenericException {
		String option = requestContext.params.get("option");
		LearningWriter writer = new LearningWriter();
		try {
			if ("learn".equals(option)) {
				LearningConfig config = igcServer.objectMapper.convertValue(requestContext.payload, LearningConfig.class);
				String fileName = config.pFile == null ? "" : new File(config.pFile).getName();
				String dataPath = fileName.isEmpty() ? "" : server.paths.getSessionPath() + fileName;
				LearningTask task = new LearningTask(writer, dataPath, fileName.substring(fileName.lastIndexOf('.') + 1), config);
				task.run();
				if (task.getEditCollector() != null) {
					stepwiseTasks.put(userSession, new SimpleEntry<>(task, writer));
				}
			} else if ("finish".equals(option)) {
				SimpleEntry<LearningTask, LearningWriter> stepwise = stepwiseTasks.remove(userSession);
				if (stepwise == null) {
					return errorResult(900, "Learning.NoStepwiseLearning", null);
				}
				writer = stepwise.getValue();
				stepwise.getKey().finishLearning();
			} else {
				return super.execute();
			}
		} catch (GenericException e) {
			return errorResult(900, e.getMessage(), e);
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("network", writer.network);
		data.put("result", writer.result);
		ActionResult result = new ActionResult();
		result.data = data;
		return result;
	}
}
