/*
 * Wraps one shared Flowable process engine for the application and runs deployments, process
 * starts and task queries against it on behalf of a user session. The engine and its configuration
 * live in static fields: getEngine builds them lazily from the "IGCBASE" pool's data source and
 * the environment's mail settings, and shutdownEngine closes and clears them so that a later
 * getEngine builds a new engine. The instance methods read the static engine field directly, so
 * getEngine must have run before deploy, startProcess or listTasks. The session supplies the
 * tenant id used for deployments, definition lookups and task queries, and the user values stored
 * as process variables.
 */
package com.quatalor.workflow.engine;

import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.model.workflow.ProcessModel;
import com.quatalor.model.workflow.TaskItem;
import com.quatalor.rpc.igcServer;
import com.quatalor.workflow.JobEventLogger;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.engine.HistoryService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.impl.cfg.StandaloneProcessEngineConfiguration;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.DeploymentBuilder;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessEngineService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessEngineService.class);
  private static ProcessEngine engine = null;
  private static ProcessEngineConfiguration engineConfig = null;
  /**
   * Session whose tenant code scopes each deployment and query, and whose user id and name become
   * start variables.
   */
  private final UserSession currentUser;

  public ProcessEngineService(UserSession session) {
    this.currentUser = session;
  }

  public static ProcessEngine getEngine() {
    // The engine is built only when both statics are null; shutdownEngine resets both together, so
    // they are either both set or both null.
    if (engineConfig == null && engine == null) {
      igcServer server = igcServer.getInstance();
      ConnectionPool p = server.connectionManager.getPool("IGCBASE");
      LOGGER.info("create process engine instance!");
      engineConfig = new StandaloneProcessEngineConfiguration();
      // the base repository's own data source (an H2 url of the settings is resolved by the pool)
      engineConfig.setDataSource(p.getDataSource());
      // create or update the engine schema on startup
      engineConfig.setDatabaseSchemaUpdate("true");
      // Turns on the asynchronous job executor and the asynchronous history executor, which run
      // timers and async work on background threads of this engine.
      engineConfig.setAsyncExecutorActivate(true);
      engineConfig.setAsyncHistoryExecutorActivate(true);
      engineConfig.setCreateDiagramOnDeploy(true);
      MailServerConfig environmentSettings = server.environment.getMailConfig();
      if (environmentSettings != null) {
        if (environmentSettings.isEnabled()) {
          engineConfig.setMailServerHost(environmentSettings.hostName);
          // The port is stored as text, so a non-numeric value makes Integer.parseInt throw
          // NumberFormatException and the engine is not built.
          engineConfig.setMailServerPort(Integer.parseInt(environmentSettings.portNumber));
          // The authenticated user name doubles as the default sender address.
          engineConfig.setMailServerDefaultFrom(environmentSettings.getAuthUser());
          if (environmentSettings.useAuth) {
            engineConfig.setMailServerUsername(environmentSettings.getAuthUser());
            engineConfig.setMailServerPassword(environmentSettings.getPlainPassword());
            // The encryption label is compared case-insensitively; any label other than "ssl/tls"
            // or "starttls" leaves both SSL and TLS off.
            if (environmentSettings.encryption.equalsIgnoreCase("ssl/tls")) {
              engineConfig.setMailServerUseSSL(true);
            } else if (environmentSettings.encryption.equalsIgnoreCase("starttls")) {
              engineConfig.setMailServerUseTLS(true);
            }
          }
        }
      }
      engine = engineConfig.buildProcessEngine();
      // create event subscriptions
      engine.getRuntimeService().addEventListener(new JobEventLogger());
    }
    return engine;
  }

  public static void shutdownEngine() {
    if (engineConfig != null && engine != null) {
      engine.close();
      engine = null;
      engineConfig.close();
      engineConfig = null;
    }
  }

  /**
   * Converts the model to BPMN and deploys it as "<name>.bpmn", using the model name as the
   * deployment name and key under the user's tenant, then starts one instance of the resulting
   * definition.
   */
  public void deploy(ProcessModel model) throws GenericException {
    BpmnModel bpmnModel = BpmnModelBuilder.build(model);
    RepositoryService repoService = engine.getRepositoryService();
    DeploymentBuilder builder = repoService.createDeployment();
    builder.addBpmnModel(model.name + ".bpmn", bpmnModel);
    Deployment d = builder.name(model.name).key(model.name).category("quatalor").tenantId(currentUser.getMtsCode()).deploy();
    // only one process included here 
    ProcessDefinition processDefinition = repoService.createProcessDefinitionQuery().deploymentId(d.getId()).singleResult();
    if (processDefinition == null) {
      LOGGER.error("error on deploy process!");
      throw new GenericException("activate failed with none process definition!");
    }
    startProcess(processDefinition, model);
  }

  /**
   * Starts a process instance with the variables userName, set to the session's user id, and
   * fullName, set to the session's user name. A null definition is resolved to the latest version
   * whose definition key equals the model's name within the user's tenant.
   */
  public void startProcess(ProcessDefinition processDefinition, ProcessModel model) throws GenericException {
    Instant startLogTime = Instant.now();
    Map<String, Object> variables = new HashMap<>();
    variables.put("userName", currentUser.userId);
    variables.put("fullName", currentUser.userName);
    RuntimeService runtimeService = engine.getRuntimeService();
    if (processDefinition == null) {
      // a process activated before: its latest definition
      processDefinition = engine.getRepositoryService().createProcessDefinitionQuery().processDefinitionKey(model.name)
          .processDefinitionTenantId(currentUser.getMtsCode()).latestVersion().singleResult();
      if (processDefinition == null) {
        throw new GenericException("process " + model.name + " is not activated!");
      }
    }
    ProcessInstance pi = runtimeService.startProcessInstanceById(processDefinition.getId(), variables);
    Instant endLogTime = Instant.now();
    // Elapsed start time in milliseconds, which is only logged at debug level.
    long duration = endLogTime.toEpochMilli() - startLogTime.toEpochMilli();
    LOGGER.debug("started process {} for {} : {}", pi.getProcessInstanceId(), model.name, duration);
  }

  private void handleTasks(ProcessDefinition processDefinition, ProcessInstance pi) {
    TaskService taskService = engine.getTaskService();
    List<Task> tasks = taskService.createTaskQuery().taskCandidateGroup(processDefinition.getCategory()).list();
    for (Task task : tasks) {
      LOGGER.debug("following task is available: {}", task.getName());
      taskService.claim(task.getId(), null);
    }
    tasks = taskService.createTaskQuery().taskAssignee(null).list();
    for (Task task : tasks) {
      LOGGER.debug("task for user {}", task.getName());
      taskService.complete(task.getId());
    }
    LOGGER.debug("Number of tasks for user {}", taskService.createTaskQuery().taskAssignee(null).count());
    HistoryService historyService = engine.getHistoryService();
    HistoricProcessInstance historicProcessInstance = historyService.createHistoricProcessInstanceQuery()
        .processInstanceId(pi.getId()).singleResult();
    LOGGER.info("process instance end time: {}", historicProcessInstance.getEndTime());
  }

  public void deactivate() {
    LOGGER.info("deactivate");
  }

  /**
   * Each task of the tenant is wrapped in a TaskItem populated from the session and the task,
   * local variables included, ordered by creation time with the newest first.
   */
  public List<TaskItem> listTasks() {
    List<TaskItem> result = new ArrayList<>();
    String tenantId = currentUser.getMtsCode();
    // all tenant tasks - this not checking if the user is one of the assignee or candidate..
    List<Task> list = engine.getTaskService().createTaskQuery().taskTenantId(tenantId).includeTaskLocalVariables().orderByTaskCreateTime().desc().list();
    for (int i = 0; i < list.size(); i++) {
      TaskItem item = new TaskItem();
      item.populate(currentUser, list.get(i));
      result.add(item);
    }
    return result;
  }

}
