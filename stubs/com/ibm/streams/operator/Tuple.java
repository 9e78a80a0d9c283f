package com.ibm.streams.operator;

/**
 * Stand-in for the stream runtime's tuple (the runtime can't be had here): the values of one
 * tuple, in the attribute order of its schema.
 */
public class Tuple
{
    protected final StreamSchema schema;
    protected final Object[] values;

    public Tuple(StreamSchema schema, Object... values)
    {
        this.schema = schema;
        this.values = values;
    }

    public StreamSchema getStreamSchema()
    {
        return schema;
    }

    public Object getObject(int index)
    {
        return values[index];
    }

    public Object getObject(String name)
    {
        return values[schema.getAttributeIndex(name)];
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++)
        {
            sb.append(i == 0 ? "" : ", ").append(schema.getAttribute(i).getName()).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
