package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource.Status;

/**
 * Stand-in for the host's event handler base class. The host creates a handler by its type, calls
 * one setter per configured property, then init, execute per data file, successCallback on commit
 * or failureCallback on failure, and destroy at shutdown.
 */
public abstract class EventHandler {
    /**
     * The name of the next handler in the chain, from the eventHandler property.
     */
    protected String childEventHandler;

    public void setEventHandler(String name) {
        childEventHandler = name;
    }

    public abstract Status init(DsConfiguration conf);

    public abstract Status execute(EventState upStreamState, EventState thisState);

    public abstract Status successCallback(EventState upStreamState, EventState thisState);

    public abstract void failureCallback(EventState upStreamState, EventState thisState);

    public abstract void destroy();
}
