package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A step of the visual story told with a sheet (visual_stories).
 * The server passes its settings through as they are (see JsonOptions).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VisualStory extends JsonOptions {
}
