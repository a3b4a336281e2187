/*
 * Holds a type tag and a string-keyed map created on the first putInt. putInt returns the bag, so
 * calls can chain. getInt returns null when the map does not exist yet, the key is absent, or the
 * value is not an Integer.
 */
package com.ralsato.ghostlens.payload;

import java.util.HashMap;
import java.util.Map;

public final class ParamBag {

    public int type;
    public Map<String,Object> values = null;

    public ParamBag(int type){
        this.type = type;
    }

    public final ParamBag putInt(String key,int val) {
        if(values == null)
            values = new HashMap<>();
        values.put(key,val);
        return this;
    }

    public final Integer getInt(String key) {
        if(values == null)
            return null;
        Object val = values.get(key);
        if(val == null || !(val instanceof Integer))
            return null;
        return (Integer)val;
    }
}
