package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Layout of the form view of a sheet (formbuilder).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FormBuilder extends JsonOptions {
}
