package com.ibm.streams.operator;

/**
 * Stand-in for the stream runtime's operator base class. The runtime calls initialize once with
 * the operator's context, process for each input tuple, and shutdown at the end.
 */
public abstract class AbstractOperator
{
    private OperatorContext context;

    public void initialize(OperatorContext context) throws Exception
    {
        this.context = context;
    }

    public OperatorContext getOperatorContext()
    {
        return context;
    }

    public StreamingOutput<OutputTuple> getOutput(int port)
    {
        return context.getStreamingOutputs().get(port);
    }

    public abstract void process(StreamingInput<Tuple> stream, Tuple tuple) throws Exception;

    public void shutdown() throws Exception
    {
    }
}
