package com.ibm.iss.trans.vap.cache;

/**
 * A failure to load cache data, carrying its cause.
 */
public class CacheException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CacheException(Exception cause)
    {
        super(cause);
    }
}
