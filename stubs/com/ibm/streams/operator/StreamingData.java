package com.ibm.streams.operator;

/**
 * Stand-in for the stream runtime's stream data: the punctuation marks that a port can send.
 */
public interface StreamingData
{
    enum Punctuation
    {
        WINDOW_MARKER
    }
}
