package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * How a sheet's output is split and distributed by the values of a field (bursting_options).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BurstingOptions extends JsonOptions {
}
