// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
