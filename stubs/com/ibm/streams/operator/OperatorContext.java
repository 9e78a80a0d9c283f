package com.ibm.streams.operator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the context that the stream runtime gives an operator: the operator's parameters
 * and its output ports.
 */
public class OperatorContext
{
    private final Map<String, String> parameters;
    private final List<StreamingOutput<OutputTuple>> outputs;

    @SafeVarargs
    public OperatorContext(Map<String, String> parameters, StreamingOutput<OutputTuple>... outputs)
    {
        this.parameters = parameters;
        this.outputs = Arrays.asList(outputs);
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public List<StreamingOutput<OutputTuple>> getStreamingOutputs()
    {
        return outputs;
    }

    public int getNumberOfStreamingOutputs()
    {
        return outputs.size();
    }
}
