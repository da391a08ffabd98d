package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A report or sheet a cell of the sheet drills to (drilltarget).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DrillTarget extends JsonOptions {
}
