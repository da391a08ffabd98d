package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Display settings of a sheet's filter panel (filter_options).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FilterOptions extends JsonOptions {
}
