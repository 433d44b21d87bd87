// Stand-in for the SolreVex host: the file suffix each storable IOObject class is stored with.
package com.solrevex.repository.versioned;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.learner.IOTablePredictionModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IOObjectSuffixRegistry {

    private static final Map<Class<?>, String> SUFFIXES = new ConcurrentHashMap<>();
    private static final Map<String, Class<? extends IOObject>> CLASSES = new ConcurrentHashMap<>();

    static {
        register(IOTablePredictionModel.class, "rmmodel");
    }

    public static void register(Class<? extends IOObject> type, String suffix) {
        SUFFIXES.put(type, suffix);
        CLASSES.put(suffix, type);
    }

    public static String getSuffix(IOObject object) {
        return getSuffix(object.getClass());
    }

    public static String getSuffix(Class<?> type) {
        return SUFFIXES.getOrDefault(type, "ioo");
    }

    public static Class<? extends IOObject> getClassForSuffix(String suffix) {
        return CLASSES.get(suffix);
    }
}
