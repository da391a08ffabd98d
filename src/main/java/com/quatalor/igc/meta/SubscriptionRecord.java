/*
 * Immutable value holding one message's sender, recipient, copy recipient, subject, body and
 * integer priority, all set once in the constructor.
 */
package com.quatalor.igc.meta;

public class SubscriptionRecord {

    public final String sender;
    public final String recipient;
    public final String copyTo;
    public final String subject;
    public final String body;
    public final int priority;

    public SubscriptionRecord(String sender, String recipient, String copyTo,
            String subject, String body, int priority) {
        this.sender = sender;
        this.recipient = recipient;
        this.copyTo = copyTo;
        this.subject = subject;
        this.body = body;
        this.priority = priority;
    }
}
