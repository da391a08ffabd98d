/*
 * Flattens an ActionResult into key, value and description strings taken from its code, message
 * and detail. hasValue marks a non-empty code. The second constructor first builds that
 * ActionResult from a numeric return code and a field name.
 */
package com.quatalor.igc.meta;

import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.ErrorResponses;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public class FieldHolder {
    public String key;
    public String value;
    public String description;
    public boolean hasValue = false;
    public int index;
    public Map<String, String> properties;    
    
    @JsonIgnore
    public ActionResult model;

    public FieldHolder(ActionResult model) {
        applyModel(model);
    }

    public FieldHolder(int returncode, String fieldName, igcServer globals, String extraInfo) {
        ActionResult model = new ActionResult();
        model.code = CommonUtil.toHexLiteral(returncode);
        // Without globals the message is left empty rather than looked up.
        model.message = globals != null ? ErrorResponses.getMessage(globals, returncode, extraInfo) : "";
        model.detail = fieldName;
        applyModel(model);

    }

    private void applyModel(ActionResult model) {
        hasValue = false;
        this.model = model;
        key = model.code;
        value = model.message;
        description = model.detail;
        // hasValue is decided before nulls are replaced, so a null code and an empty code both
        // leave it false while key becomes "".
        if (key != null && !key.isEmpty()) {
            hasValue = true;
        }
        if (key == null) {
            key = "";
        }
        if (value == null) {
            value = "";
        }
        if (description == null) {
            description = "";
        }
    }
}
