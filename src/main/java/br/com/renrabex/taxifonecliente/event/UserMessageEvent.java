/*
 * Immutable holder for one message string, fixed at construction.
 */
package br.com.renrabex.taxifonecliente.event;

public class UserMessageEvent {

    private final String message;

    public UserMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
