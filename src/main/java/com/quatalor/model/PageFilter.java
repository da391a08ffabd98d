package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A filter shown above the sheet (page_filters).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageFilter extends JsonOptions {
}
