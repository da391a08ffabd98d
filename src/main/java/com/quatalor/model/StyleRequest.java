package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A style rule applied to cells of the sheet (styles).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StyleRequest extends JsonOptions {
}
