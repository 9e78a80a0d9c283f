package com.ibm.streams.operator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the stream runtime's tuple schema: named attributes, each with the Java type of
 * its values.
 */
public class StreamSchema
{
    private final List<Attribute> attributes = new ArrayList<Attribute>();

    /**
     * Names and types in turn, e.g. ("vehicle", String.class, "time", Timestamp.class).
     */
    public StreamSchema(Object... namesAndTypes)
    {
        for (int i = 0; i < namesAndTypes.length; i += 2)
        {
            attributes.add(new Attribute((String) namesAndTypes[i], new Type((Class<?>) namesAndTypes[i + 1])));
        }
    }

    public int getAttributeCount()
    {
        return attributes.size();
    }

    public Attribute getAttribute(int index)
    {
        return attributes.get(index);
    }

    /**
     * The index of the named attribute, or -1 when the schema has none of that name.
     */
    public int getAttributeIndex(String name)
    {
        for (int i = 0; i < attributes.size(); i++)
        {
            if (attributes.get(i).getName().equals(name))
            {
                return i;
            }
        }
        return -1;
    }

    public static class Attribute
    {
        private final String name;
        private final Type type;

        Attribute(String name, Type type)
        {
            this.name = name;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public Type getType()
        {
            return type;
        }
    }

    public static class Type
    {
        private final Class<?> objectType;

        Type(Class<?> objectType)
        {
            this.objectType = objectType;
        }

        public Class<?> getObjectType()
        {
            return objectType;
        }
    }
}
