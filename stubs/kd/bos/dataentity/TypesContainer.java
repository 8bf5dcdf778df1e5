// Host platform stand-in (kd.bos): one shared instance per class name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class TypesContainer {

    private static final Map<String, Object> INSTANCES = new HashMap<>();

    public static synchronized Object getOrRegisterSingletonInstance(String className) {
        Object instance = INSTANCES.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(className + ": " + e);
            }
            INSTANCES.put(className, instance);
        }
        return instance;
    }
}
