package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A prompt asked before a table is queried (IndexInfo prompts).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PromptDefinition extends JsonOptions {
}
