package com.quatalor.igc.meta;

import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;

/**
 * The value check of ContentHandler's "downmark" option. No line of the program says what the
 * check is: it answers as for an unknown request (300), as ContentHandler does for an unknown option.
 */
public class RecordFactory {

	public static ActionResult checkValue(String value) {
		return ErrorResponses.create(300, igcServer.getInstance(), null, null, null);
	}
}
