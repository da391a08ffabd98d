/*
 * Contract for a handler whose single execute call yields an ActionResult or throws
 * GenericException.
 */
package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;

public interface ContentService {
	ActionResult execute() throws GenericException;
}
