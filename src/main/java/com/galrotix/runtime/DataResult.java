/*
 * Wraps a sorted map from string keys to values of any type.
 */
package com.galrotix.runtime;

import java.util.SortedMap;

public class DataResult<T> {
    public SortedMap<String, T> data;

    public DataResult(SortedMap<String, T> data) {
        this.data = data;
    }
}
