/*
 * Thin singleton over the runtime service of the shared process engine, used to read and write
 * process instance variables. getInstance obtains the engine through
 * ProcessEngineService.getEngine, so the first call also builds the engine if needed, and the
 * runtime service is kept for the life of the singleton. A string write whose name starts with one
 * of the reserved prefixes first goes to the onStringVariableSet hook and is then stored like any
 * other variable.
 */
package com.quatalor.workflow.engine;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.flowable.engine.RuntimeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessVariableService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessVariableService.class);
  private RuntimeService runtimeService;
  /**
   * Reserved name prefixes, matched with startsWith, so a name such as "TASK_ID_MAP_x" also
   * counts.
   */
  private List<String> ignoredVariableNames = Arrays.asList("ITEM_TYPE,ItemViewId,HISTORY_ID,TASK_ID_MAP_,INTERNAL_TASK_ID".split(","));
  private static ProcessVariableService instance;

  private ProcessVariableService(RuntimeService runtimeService) {
    this.runtimeService = runtimeService;
  }

  public static ProcessVariableService getInstance() {
    if (instance == null) {
      RuntimeService runtimeService = ProcessEngineService.getEngine().getRuntimeService();
      instance = new ProcessVariableService(runtimeService);
    }
    return instance;
  }

  public void setStringVariable(String processInstanceId, String variableId, String value) {
    // The hook runs in addition to the write below, not instead of it.
    if (isIgnoredVariable(variableId)) {
      onStringVariableSet(processInstanceId, variableId, value);
    }
    runtimeService.setVariable(processInstanceId, variableId, value);
  }

  public void onStringVariableSet(String processInstanceId, String variableId, String value) {
    // hook for reserved variable names; currently does nothing
  }

  public void setVariable(String processInstanceId, String variableId, Object value) {
    runtimeService.setVariable(processInstanceId, variableId, value);
  }

  public void setVariables(String processInstanceId, Map<String, Object> variables) {
    runtimeService.setVariables(processInstanceId, variables);
  }

  /**
   * Any exception from the lookup is logged and null is returned, so null means either an absent
   * variable or a failed read.
   */
  public String getStringVariable(String processInstanceId, String variableId) {
    String result = null;
    try {
      result = runtimeService.getVariable(processInstanceId, variableId, String.class);
    } catch (Exception ex) {
      LOGGER.error("error on variable", ex);
    }
    return result;
  }

  public <T> T getVariable(String processInstanceId, String variableId, Class<T> clazz) {
    return runtimeService.getVariable(processInstanceId, variableId, clazz);
  }

  private boolean isIgnoredVariable(String variableId) {
    return ignoredVariableNames.stream().anyMatch(variableId::startsWith);
  }

}
