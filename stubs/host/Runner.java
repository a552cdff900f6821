// The start: plays the host platform's part. Reads a scenario (see README and DESIGN), seeds the
// in-memory store, opens a form or list with its plug-ins and plays the steps, or runs an
// operation plug-in, validator or task, and prints what was seen.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.icegreen.greenmail.util.GreenMail;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class Runner {
    private static JSONObject user;

    private Runner() {
    }

    /** The scenario's "user" (id, org, perms, orgs, admin), or null. */
    public static JSONObject user() {
        return user;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <scenario.json>");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        int status = 0;
        try {
            run(json).forEach(System.out::println);
        } catch (Throwable e) {
            // the host shows an unexpected error too: what was seen so far, then the error
            Seen.take().forEach(System.out::println);
            System.out.println("error: " + e);
            e.printStackTrace();
            status = 1;
        }
        System.exit(status); // the stand-in server's threads would keep the JVM up
    }

    /** Runs a scenario and returns the lines a user would see, in order. */
    public static List<String> run(String scenarioJson) throws Exception {
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField);
        Store.clear();
        Seen.take();
        user = scenario.getJSONObject("user");
        RequestContext.set(user == null ? new RequestContext(1L, 100L)
                : new RequestContext(user.getLongValue("id"), user.getLongValue("org")));
        Object perms = user == null ? null : user.get("perms");
        PermissionServiceHelper.setPerms(perms instanceof JSONArray ? ((JSONArray) perms).toJavaList(String.class) : null);
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.seed(toObject(entity, (JSONObject) row));
                }
            }
        }
        RemoteServer.prepare(scenario.getJSONObject("remote"));
        GreenMail smtp = MailServer.start(scenario.getJSONObject("remote"));
        try {
            if (scenario.containsKey("task")) {
                runTask(scenario);
            } else if (scenario.containsKey("import")) {
                ImportRunner.run(scenario);
            } else if (scenario.containsKey("form")) {
                new FormRunner(scenario).run();
            } else if (scenario.containsKey("op")) {
                runOperation(scenario);
            } else {
                throw new IllegalArgumentException("the scenario names no form, op or task");
            }
        } finally {
            if (smtp != null) {
                smtp.stop();
            }
        }
        return Seen.take();
    }

    private static void runOperation(JSONObject scenario) throws Exception {
        String entity = scenario.getString("entity");
        List<DynamicObject> objects = new ArrayList<>();
        if (scenario.containsKey("pks")) {
            for (Object pk : scenario.getJSONArray("pks")) {
                DynamicObject obj = Store.find(entity, pk);
                if (obj == null) {
                    throw new IllegalArgumentException("no " + entity + " " + pk);
                }
                objects.add(obj);
            }
        }
        JSONArray rows = scenario.getJSONArray("rows");
        if (rows != null) {
            for (Object row : rows) {
                objects.add(Store.resolve(toObject(entity, (JSONObject) row)));
            }
        }
        OperationResult result = Operations.execute(plugins(scenario.get("plugin")), entity,
                scenario.getString("op"), objects.toArray(new DynamicObject[0]));
        Seen.add("result: " + (result.isSuccess() ? "success" : "failed " + result.getMessage()));
    }

    private static void runTask(JSONObject scenario) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(scenario.getString("task")).getDeclaredConstructor().newInstance();
        JSONObject params = scenario.getJSONObject("params");
        Map<String, Object> map = params == null ? new HashMap<>() : new HashMap<>(params);
        task.execute(RequestContext.get(), map);
        Seen.add("task done");
    }

    static List<Object> plugins(Object names) throws Exception {
        List<Object> plugins = new ArrayList<>();
        List<Object> list = names instanceof JSONArray ? (JSONArray) names : List.of(names);
        for (Object name : list) {
            plugins.add(Class.forName(name.toString()).getDeclaredConstructor().newInstance());
        }
        return plugins;
    }

    /** An object of an entity from scenario JSON: metadata defaults, then the given values. */
    public static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = DynamicObject.create(entity);
        fill(obj, entity, null, json);
        return obj;
    }

    private static void fill(DynamicObject obj, String entity, String entry, Map<String, Object> json) {
        Metadata meta = Metadata.of(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && entry == null) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    fill(row, entity, e.getKey(), (JSONObject) r);
                }
                continue;
            }
            if (v instanceof JSONObject) {
                String target = meta.basedata(entry, e.getKey());
                v = toObject(target == null ? e.getKey() : target, (JSONObject) v);
            }
            obj.set(e.getKey(), v);
            if (meta.isDate(e.getKey()) && v instanceof String) {
                obj.set(e.getKey(), obj.getDate(e.getKey()));
            }
        }
    }
}
