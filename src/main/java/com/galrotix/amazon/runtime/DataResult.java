/*
 * Wraps a sorted, string-keyed map as the data part of a result.
 */
package com.galrotix.amazon.runtime;

import java.util.SortedMap;

public class DataResult<T>
{
    public SortedMap<String, T> data;

    public DataResult( SortedMap<String, T> data )
    {
        this.data = data;
    }
}
