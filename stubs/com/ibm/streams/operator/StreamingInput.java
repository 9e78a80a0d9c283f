package com.ibm.streams.operator;

/**
 * Stand-in for an input port of the stream runtime, which hands each of its tuples to the
 * operator's process.
 */
public interface StreamingInput<T>
{
}
