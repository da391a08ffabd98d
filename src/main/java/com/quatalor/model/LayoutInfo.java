package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Position and size of a sheet on its page (layoutinfo, layoutinfo_bs).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LayoutInfo extends JsonOptions {
}
