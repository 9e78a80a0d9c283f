package com.ibm.ioc.logger;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's logger, which can't be had here: it hands on to log4j, naming the
 * caller's class and method.
 */
public class ISSLogger
{
    private final Logger logger;

    public ISSLogger(String name)
    {
        logger = Logger.getLogger(name);
    }

    public boolean isTraceEnabled()
    {
        return logger.isTraceEnabled();
    }

    public void trace(Object caller, String method, String message)
    {
        logger.trace(caller.getClass().getName() + "." + method + ": " + message);
    }

    public void traceEntry(Object caller, String method)
    {
        trace(caller, method, "entry");
    }

    public void exception(Object caller, String method, Throwable throwable)
    {
        logger.error(caller.getClass().getName() + "." + method + ": " + throwable.getMessage(), throwable);
    }
}
