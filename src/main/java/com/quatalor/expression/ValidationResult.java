/*
 * Outcome of an expression check: a validity flag plus error messages. The shared VALID instance
 * holds null messages, so read messages only when isValid is false.
 */
package com.quatalor.expression;

import java.util.List;

public class ValidationResult {

    private final boolean valid;
    private final List<String> messages;

    public static final ValidationResult VALID = new ValidationResult(true, null);

    public ValidationResult(boolean valid, List<String> messages) {
        this.valid = valid;
        this.messages = messages;
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getMessages() {
        return messages;
    }

}
