// Stand-in internals: the start. Plays the platform's part: seeds the store from a run file, calls the project's
// plug-ins, tasks, upgrade services and methods, and prints results, changed rows and what the stand-ins recorded.
package standin;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: standin.Host RUNFILE.json");
            System.exit(2);
        }
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.println(Json.text(run(run)));
        System.exit(0);
    }

    /** Runs a parsed run file on a fresh store and gives calls, changes and recorded side effects. */
    public static Map<String, Object> run(JSONObject run) {
        Store.reset();
        seed(run.getJSONObject("data"));
        if (run.containsKey("user")) {
            RequestContext.get().setCurrUserId(run.getLongValue("user"));
        }
        List<Object> results = new ArrayList<>();
        JSONArray calls = run.getJSONArray("calls");
        for (int i = 0; calls != null && i < calls.size(); i++) {
            results.add(call(calls.getJSONObject(i)));
        }
        try {
            kd.bos.threads.ThreadPools.awaitAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("calls", results);
        output.put("changes", Store.journal());
        output.put("recorded", Recorder.events());
        return output;
    }

    /** Puts the rows into the store (entity number to rows), then clears the journal. */
    public static void seed(JSONObject data) {
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    Store.save(build(entity, rows.getJSONObject(i)));
                }
            }
        }
        Store.clearJournal();
        Recorder.clear();
    }

    /** A new object of the entity with the given values (entries as arrays of row objects). */
    public static DynamicObject build(String entity, JSONObject values) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(object, values);
        return object;
    }

    private static void fill(DynamicObject object, JSONObject values) {
        Meta.EntityMeta meta = object.getDataEntityType().getMeta();
        for (String key : values.keySet()) {
            Meta.FieldMeta field = meta.field(key);
            if (field != null && field.isEntry()) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                JSONArray items = values.getJSONArray(key);
                for (int i = 0; i < items.size(); i++) {
                    fill(rows.addNew(), items.getJSONObject(i));
                }
            } else {
                object.set(key, values.get(key));
            }
        }
    }

    private static Map<String, Object> call(JSONObject call) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("call", call);
        try {
            out.put("result", Json.plain(invoke(call)));
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            out.put("error", cause.getClass().getName() + ": " + cause.getMessage());
        }
        return out;
    }

    private static Object invoke(JSONObject call) throws Exception {
        if (call.containsKey("event")) {
            IEventServicePlugin plugin = (IEventServicePlugin) instantiate(Class.forName(call.getString("event")));
            KDBizEvent event;
            if (call.containsKey("source")) {
                Object source = call.get("source");
                event = new JsonEvent(source instanceof String ? (String) source : JSON.toJSONString(source));
            } else {
                event = new EntityEvent(call.getJSONArray("businessKeys") == null ? new ArrayList<>()
                        : call.getJSONArray("businessKeys").toJavaList(String.class));
            }
            event.setEventNumber(call.getString("eventNumber"));
            return plugin.handleEvent(event);
        }
        if (call.containsKey("task")) {
            Object task = instantiate(Class.forName(call.getString("task")));
            Map<String, Object> params = call.getJSONObject("params") == null ? new LinkedHashMap<>()
                    : call.getJSONObject("params").getInnerMap();
            return invokeNamed(task.getClass(), task, "execute", new JSONArray(List.of(RequestContext.get(), params)));
        }
        if (call.containsKey("upgrade")) {
            Object upgrade = instantiate(Class.forName(call.getString("upgrade")));
            return invokeNamed(upgrade.getClass(), upgrade, "afterExecuteSqlWithResult", call.getJSONArray("args"));
        }
        String[] target = call.getString("call").split("#");
        Class<?> type = Class.forName(target[0]);
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        return invokeNamed(type, null, target[1], args);
    }

    private static Object invokeNamed(Class<?> type, Object receiver, String name, JSONArray args) throws Exception {
        Exception last = null;
        List<Method> methods = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                methods.add(method);
            }
        }
        methods.sort(Comparator.comparingInt(method -> misfits(method.getParameterTypes(), args)));
        for (Method method : methods) {
            Object[] values;
            try {
                values = convert(method.getGenericParameterTypes(), args);
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            Object target = receiver;
            if (target == null && !Modifier.isStatic(method.getModifiers())) {
                target = instance(type);
            }
            return method.invoke(target, values);
        }
        throw last != null ? last : new NoSuchMethodException(type.getName() + "#" + name + "/" + args.size());
    }

    /** How many JSON booleans, numbers and texts the parameters convert to another kind (the fewest is tried first). */
    private static int misfits(Class<?>[] types, JSONArray args) {
        int misfits = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> raw = ClassUtils.primitiveToWrapper(types[i]);
            Object arg = args.get(i);
            if ((arg instanceof Boolean || arg instanceof String) && !raw.isInstance(arg)
                    || arg instanceof Number && !raw.isAssignableFrom(Number.class) && !Number.class.isAssignableFrom(raw)) {
                misfits++;
            }
        }
        return misfits;
    }

    private static Object instance(Class<?> type) throws Exception {
        try {
            Method getInstance = type.getMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers()) && getInstance.getParameterCount() == 0) {
                return getInstance.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            // no singleton accessor: a new instance below
        }
        return instantiate(type);
    }

    private static Object instantiate(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object[] convert(Type[] types, JSONArray args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(types[i], special(args.get(i)));
        }
        return values;
    }

    private static Object convert(Type type, Object value) {
        Class<?> raw = TypeUtils.getClass(type);
        if ((value instanceof JSONArray || value instanceof Set) && type instanceof ParameterizedType) {
            // a JSON list or $set for a typed list or set (List<Long>, Set<Long>): its items are converted too
            return JSON.parseObject(JSON.toJSONString(value), type);
        }
        if (value == null || raw.isInstance(value)) {
            return value;
        }
        if (raw == DynamicObject[].class && value instanceof List) {
            return ((List<?>) value).toArray(new DynamicObject[0]);
        }
        if (raw.isArray() && value instanceof List) {
            List<?> items = (List<?>) value;
            Object array = java.lang.reflect.Array.newInstance(raw.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                java.lang.reflect.Array.set(array, i, convert(raw.getComponentType(), items.get(i)));
            }
            return array;
        }
        if (value instanceof Map || value instanceof List) {
            return JSON.parseObject(JSON.toJSONString(value), type);
        }
        return TypeUtils.cast(value, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
    }

    /** A new object of the class by its public constructor that takes the arguments (converted to its parameter types). */
    private static Object construct(String className, JSONArray args) {
        try {
            for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
                if (constructor.getParameterCount() == args.size()) {
                    return constructor.newInstance(convert(constructor.getGenericParameterTypes(), args));
                }
            }
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("stand-in: cannot construct " + className, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("stand-in: cannot construct " + className, e);
        }
        throw new IllegalArgumentException("stand-in: no constructor of " + className + " takes " + args.size() + " arguments");
    }

    private static void invokeSetter(Object object, String property, Object value) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            for (Method method : object.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 1) {
                    method.invoke(object, convert(method.getGenericParameterTypes(), new JSONArray(List.of(value))));
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("stand-in: cannot call " + name, e);
        }
        throw new IllegalArgumentException("stand-in: no " + name + " on " + object.getClass().getName());
    }

    /**
     * Replaces {"$load": entity, "id": n} (or "ids": [...]) by loaded objects ("get": a property path of the
     * object instead, e.g. its entry rows; "row": n, one row of them), {"$call": CALL} by the result of that
     * call (to hand one call's objects to the next), {"$view": {...}} by a form view (see FormView),
     * {"$pageCache": {...}} by a page cache, {"$type": entity} by its entity type and
     * {"$new": CLASS, "args": [...], "set": {...}} by an object built by its constructor and setters,
     * {"$set": [...]} by a HashSet and {"$date": "yyyy-MM-dd"} by a Date, in nested arguments too.
     */
    private static Object special(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.containsKey("$view")) {
                FormView view = new FormView(json.getJSONObject("$view"));
                if (view.getModel().getDataEntity() != null) {
                    // printed as it stands at the end of the run
                    Recorder.record("view", view.getModel().getDataEntity());
                }
                return view;
            }
            if (json.containsKey("$set")) {
                return new HashSet<>(json.getJSONArray("$set"));
            }
            if (json.containsKey("$date")) {
                return json.getDate("$date");
            }
            if (json.containsKey("$type")) {
                return EntityMetadataCache.getDataEntityType(json.getString("$type"));
            }
            if (json.containsKey("$pageCache")) {
                return new PageCache(json.getJSONObject("$pageCache"));
            }
            if (json.containsKey("$new")) {
                Object object = construct(json.getString("$new"), json.getJSONArray("args") == null ? new JSONArray() : json.getJSONArray("args"));
                JSONObject setters = json.getJSONObject("set");
                for (String property : setters == null ? List.<String>of() : setters.keySet()) {
                    invokeSetter(object, property, setters.get(property));
                }
                return object;
            }
            if (json.containsKey("$call")) {
                try {
                    return invoke(json.getJSONObject("$call"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            if (json.containsKey("$load")) {
                String entity = json.getString("$load");
                if (json.containsKey("ids")) {
                    return Reads.load(entity, new QFilter[]{new QFilter("id", "in", json.getJSONArray("ids"))}, "id", 0, -1);
                }
                DynamicObject[] rows = Reads.load(entity, new QFilter[]{new QFilter("id", "=", json.get("id"))}, null, 0, 1);
                if (rows.length > 0 && json.containsKey("get")) {
                    Object got = rows[0].get(json.getString("get"));
                    return json.containsKey("row") ? ((List<?>) got).get(json.getIntValue("row")) : got;
                }
                return rows.length == 0 ? null : rows[0];
            }
            Map<String, Object> map = new LinkedHashMap<>();
            json.forEach((key, item) -> map.put(key, special(item)));
            boolean changed = map.entrySet().stream().anyMatch(e -> e.getValue() != json.get(e.getKey()));
            return changed ? map : json;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            boolean changed = false;
            for (Object item : array) {
                Object converted = special(item);
                changed |= converted != item;
                list.add(converted);
            }
            return changed ? list : array;
        }
        return value;
    }
}
