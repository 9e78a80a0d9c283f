package com.ibm.streams.operator;

import org.apache.log4j.Logger;

/**
 * Stand-in for the stream runtime's logging: its levels, and an operator's logger, which hands
 * on to log4j at the same level.
 */
public class Logging
{
    public enum Level
    {
        ERROR
    }

    private final Logger logger;

    public Logging(String name)
    {
        logger = Logger.getLogger(name);
    }

    public void log(Level level, String message)
    {
        logger.log(org.apache.log4j.Level.toLevel(level.name()), message);
    }

    public void logException(Level level, Throwable throwable)
    {
        logger.log(org.apache.log4j.Level.toLevel(level.name()), throwable.getMessage(), throwable);
    }
}
