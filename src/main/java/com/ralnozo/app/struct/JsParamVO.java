/*
 * Collects typed key/value entries and copies them into an Android Intent as extras. putData
 * appends a Param and creates the list on first use. setIntent walks the list in insertion order
 * and picks the putExtra overload from each entry's type name.
 */
package com.ralnozo.app.struct;

import android.content.Intent;

import java.util.ArrayList;

public class JsParamVO {
    private ArrayList<Param> data = null;

    public ArrayList<Param> getData() {
        return data;
    }

    public void setData(ArrayList<Param> data) {
        this.data = data;
    }

    public void putData(String type, String key, Object value) {
        if (data == null)
            data = new ArrayList<Param>();
        Param p = new Param();
        p.setType(type);
        p.setKey(key);
        p.setValue(value);
        data.add(p);
    }


    public void setIntent(Intent intent) {
        // data must be non-null before this call: only putData or setData create it, and size() is
        // read without a check.
        final int size = data.size();
        Param param = null;
        for (int i = 0; i < size; i++) {
            param = data.get(i);
            // Type names match ignoring case, so "integer" selects the Integer overload too. The
            // value is cast, so a mismatched value, such as a String stored under "Integer",
            // throws ClassCastException.
            if (param.getType().equalsIgnoreCase("Integer")) {
                intent.putExtra(param.getKey(), (Integer) param.getValue());
            } else if (param.getType().equalsIgnoreCase("Double")) {
                intent.putExtra(param.getKey(), (Double) param.getValue());
            } else if (param.getType().equalsIgnoreCase("Long")) {
                intent.putExtra(param.getKey(), (Long) param.getValue());
            } else {
                // Any other type name, including "String" or an unrecognised one, falls back to
                // the String overload. A later entry with the same key replaces the earlier extra
                // in the Intent.
                intent.putExtra(param.getKey(), (String) param.getValue());
            }
        }

    }


    /**
     * Param is an inner, non-static class, so each instance is tied to an enclosing JsParamVO;
     * putData is how entries are built here.
     */
    public class Param {
        private String key;
        private String type;
        private Object value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }

}
