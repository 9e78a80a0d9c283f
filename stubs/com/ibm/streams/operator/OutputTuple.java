package com.ibm.streams.operator;

/**
 * Stand-in for the stream runtime's output tuple: a tuple of an output port's schema whose
 * values are set before it is submitted.
 */
public class OutputTuple extends Tuple
{
    public OutputTuple(StreamSchema schema)
    {
        super(schema, new Object[schema.getAttributeCount()]);
    }

    public void setObject(int index, Object value)
    {
        values[index] = value;
    }

    public void setString(int index, String value)
    {
        values[index] = value;
    }

    /**
     * Copies the values of the attributes that the given tuple has under the same names.
     */
    public void assign(Tuple tuple)
    {
        for (int i = 0; i < values.length; i++)
        {
            int index = tuple.schema.getAttributeIndex(schema.getAttribute(i).getName());
            if (index >= 0)
            {
                values[i] = tuple.values[index];
            }
        }
    }
}
