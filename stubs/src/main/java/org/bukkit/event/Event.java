// Stand-in for Paper's org.bukkit.event.Event: something listeners are told of.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
