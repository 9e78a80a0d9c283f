package com.ibm.streams.operator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an output port of the stream runtime. Where the runtime sends each submission on,
 * this port keeps it, in order: a copy of each tuple (a sender may reuse its tuple) and each
 * punctuation.
 */
public class StreamingOutput<T extends OutputTuple>
{
    private final StreamSchema schema;
    private final List<Object> submitted = new ArrayList<Object>();

    public StreamingOutput(StreamSchema schema)
    {
        this.schema = schema;
    }

    @SuppressWarnings("unchecked")
    public T newTuple()
    {
        return (T) new OutputTuple(schema);
    }

    public boolean submit(T tuple)
    {
        return submitted.add(new Tuple(schema, tuple.values.clone()));
    }

    public boolean punctuate(StreamingData.Punctuation mark)
    {
        return submitted.add(mark);
    }

    public List<Object> getSubmitted()
    {
        return submitted;
    }
}
