/*
 * Holds modules keyed by fully qualified class name; putting a second module under the same key
 * replaces the first. Lookups cast without a check and return null for unknown keys.
 * putModule(Object) keys by the object's runtime class, so a subclass instance is found only
 * through its own class, while the two-argument form registers the module under a chosen class.
 */
package com.seldanix.h5runtime;

import android.util.Log;

import java.util.HashMap;

/**
 * Set of modules, keyed by class name.
 **/
public class ModuleHub {
    private static String TAG = "ModuleHub";

    private HashMap<String, Object> mModuleList = new HashMap<String, Object>();

    public <T> T getModule(Class<T> module_clazz) {
        return !mModuleList.containsKey(module_clazz.getName()) ? null : (T) mModuleList.get(module_clazz.getName());
    }

    public <T> T quickGet(Class<T> module_clazz) {
        return getModule(module_clazz);
    }

    public void putModule(Object module) {
        String module_name = module.getClass().getName();
        Log.i(TAG, "putModule(): Object name=" + module_name);
        mModuleList.put(module_name, module);
    }

    public <T> void putModule(Class<T> as_class, Object module) {
        String module_name = as_class.getName();
        Log.i(TAG, "putModule(): Object name=" + module_name);
        mModuleList.put(module_name, module);
    }

    public <T> boolean hasModule(Class<T> module_clazz) {
        return mModuleList.containsKey(module_clazz.getName());
    }
}
