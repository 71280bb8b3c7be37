/*
 * Collects request parameters as name/value pairs in call order. Each put boxes its value, appends
 * a NameValue and returns the same builder for chaining, and create hands back that list.
 */
package com.zalbetro.pangchai.util;

import java.util.ArrayList;
import java.util.List;

public class ParamUtils {

    public static ParamUtils build() {
        return new ParamUtils();
    }

    public final List<NameValue> nameValueArray;

    public ParamUtils() {
        nameValueArray = new ArrayList<>();
    }

    /**
     * Returns the live list itself, so later put calls still show up in it; duplicate names are
     * kept as separate entries.
     */
    public List<NameValue> create() {
        return nameValueArray;
    }


    /**
     * An inner class, so each pair is tied to the builder that made it. toString gives name:value,
     * so put("page", 2) prints page:2.
     */
    public class NameValue {

        public final String name;
        public final Object value;

        public NameValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + ":" + value;
        }
    }
    public ParamUtils put(String name, String value) {
        return appendToParamsArray(name, value);
    }

    public ParamUtils put(String name, int value) {
        return appendToParamsArray(name, value);
    }

    public ParamUtils put(String name, boolean value) {
        return appendToParamsArray(name, value);
    }

    public ParamUtils put(String name, float value) {
        return appendToParamsArray(name, value);
    }

    public ParamUtils put(String name, long value) {
        return appendToParamsArray(name, value);
    }

    public ParamUtils put(String key, double value) {
        return appendToParamsArray(key, value);
    }


    private ParamUtils appendToParamsArray(String name, Object value) {
        nameValueArray.add(new NameValue(name, value));
        return this;
    }

}
