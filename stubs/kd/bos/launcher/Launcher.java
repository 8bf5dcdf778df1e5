// Host platform stand-in (kd.bos): the start; seeds the ORM store and runs the calls of a JSON file through dispatch.
package kd.bos.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.orm.query.OrmStore;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Usage: Launcher calls.json [seed.json]; calls: [{"app","service","method","args":[...]}], cloud "epm".
 * An argument value "$N.path" (e.g. "$1.data.CUDid") is the value at that path of the result of call N (from 1).
 */
public class Launcher {

    private static final List<Object> RESULTS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            OrmStore.seed(JSON.parseObject(read(args[1]), Feature.OrderedField));
        }
        JSONArray calls = JSON.parseArray(read(args[0]));
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String app = call.getString("app");
            String service = call.getString("service");
            String method = call.getString("method");
            JSONArray raw = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            RESULTS.add(null);
            try {
                Object[] params = new Object[raw.size()];
                Type[] types = parameterTypes(app, service, method, raw.size());
                for (int j = 0; j < params.length; j++) {
                    params[j] = TypeUtils.cast(longs(raw.get(j)), types[j], ParserConfig.getGlobalInstance());
                }
                Object result = DispatchServiceHelper.invokeBizService("epm", app, service, method, params);
                String text = JSON.toJSONString(result);
                RESULTS.set(i, JSON.parse(text, Feature.OrderedField));
                System.out.println(text);
            } catch (Throwable e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println(t.getClass().getName() + ": " + t.getMessage());
            }
        }
    }

    /** The declared parameter types of the public method of that name and arity on the service instance. */
    private static Type[] parameterTypes(String app, String service, String method, int arity) throws Exception {
        Object instance = Class.forName("kd.epm." + app + ".servicehelper.ServiceFactory")
                .getMethod("getService", String.class).invoke(null, service);
        for (Method m : instance.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == arity && !m.isBridge()) {
                return m.getGenericParameterTypes();
            }
        }
        throw new NoSuchMethodException(service + "." + method + "/" + arity);
    }

    /** Whole numbers become Long, also inside maps and lists. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object v) {
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(Launcher::longs);
        }
        if (v instanceof String && ((String) v).matches("\\$\\d+(\\..+)?")) {
            String ref = (String) v;
            int dot = ref.indexOf('.');
            Object result = RESULTS.get(Integer.parseInt(ref.substring(1, dot < 0 ? ref.length() : dot)) - 1);
            return longs(dot < 0 ? result : JSONPath.eval(result, "$" + ref.substring(dot)));
        }
        return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
