package com.ibm.iit.ita.datareceiver;

import com.ibm.ioc.logger.ISSLogger;

/**
 * The one logger that the data receiver's classes share.
 */
public class StreamsDataReceiverLogger
{
    private static final ISSLogger instance = new ISSLogger("StreamsDataReceiver");

    public static ISSLogger getInstance()
    {
        return instance;
    }
}
