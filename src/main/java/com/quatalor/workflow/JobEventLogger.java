/*
 * Flowable event listener that writes each engine event it receives to the debug log, with
 * dedicated messages for job success and job failure; it is registered on the runtime service when
 * the process engine is built.
 */
package com.quatalor.workflow;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobEventLogger implements FlowableEventListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobEventLogger.class);

  @Override
  public void onEvent(FlowableEvent event) {
    if (event.getType() == FlowableEngineEventType.JOB_EXECUTION_SUCCESS) {
      LOGGER.debug("A job well done!");
    } else if (event.getType() == FlowableEngineEventType.JOB_EXECUTION_FAILURE) {
      LOGGER.debug("A job has failed...");
    } else {
      LOGGER.debug("Event received: {}", event.getType());
    }
  }

  @Override
  public boolean isFailOnException() {
    // exceptions thrown by this listener are ignored
    return false;
  }

  @Override
  public boolean isFireOnTransactionLifecycleEvent() {
    return false;
  }

  @Override
  public String getOnTransaction() {
    return null;
  }

}
