// Stand-in for the Layer messaging SDK, written from the app's callers: a condition on one
// message property (LPMenuActivity counts IS_UNREAD == true).
package com.layer.sdk.query;

import com.layer.sdk.messaging.Message;

public class Predicate {

    public enum Operator {
        EQUAL_TO
    }

    private final Message.Property property;
    private final Operator operator;
    private final Object value;

    public Predicate(Message.Property property, Operator operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    /**
     * True when the message's value of the property compares to this predicate's value as the
     * operator says.
     */
    public boolean matches(Message message) {
        Object actual = message.getProperty(property);
        switch (operator) {
            case EQUAL_TO:
                return actual == null ? value == null : actual.equals(value);
        }
        return false;
    }
}
