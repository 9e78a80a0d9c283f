package com.ibm.iss.trans.vap.cache.data;

import java.util.ArrayList;

/**
 * The cache entries that one load returns.
 */
public class CacheDataList extends ArrayList<CacheData>
{
    private static final long serialVersionUID = 1L;
}
