// Stand-in for the host platform's metadata service: reads the plain form and entity definitions
// shipped under src/main/resources/metadata/<id>.json (fields with defaults, entries, basedata).
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each id is read once and then cached. A null id, or an id with no resource, gives the shared
 * empty NONE: all its lookups answer with empty maps or lists, false, "" or null, and exists() is
 * how callers tell it apart. A resource that fails to parse throws IllegalStateException;
 * computeIfAbsent then caches nothing, so the next call tries again.
 */
public final class Metadata {
    private static final Map<String, Metadata> CACHE = new ConcurrentHashMap<>();
    private static final Metadata NONE = new Metadata(new JSONObject());

    private final JSONObject json;

    private Metadata(JSONObject json) {
        this.json = json;
    }

    public static Metadata of(String id) {
        if (id == null) {
            return NONE;
        }
        return CACHE.computeIfAbsent(id, key -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + key + ".json")) {
                return in == null ? NONE : new Metadata(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (Exception e) {
                throw new IllegalStateException("bad metadata " + key, e);
            }
        });
    }

    public boolean exists() {
        return this != NONE;
    }

    /** Header fields with their default values, in declared order. */
    public Map<String, Object> fields() {
        JSONObject f = json.getJSONObject("fields");
        return f == null ? Collections.emptyMap() : f;
    }

    /** Entry name to its row fields with defaults. */
    public Map<String, Map<String, Object>> entries() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        JSONObject e = json.getJSONObject("entries");
        if (e != null) {
            e.forEach((k, v) -> result.put(k, (JSONObject) v));
        }
        return result;
    }

    /** The fields an extension (ISV) added to the entity ("isv" in the file). */
    public java.util.List<String> isvFields() {
        return json.getJSONArray("isv") == null ? new java.util.ArrayList<>() : json.getJSONArray("isv").toJavaList(String.class);
    }

    /** Whether a field holds a date ("dates" in the file). */
    public boolean isDate(String field) {
        return json.getJSONArray("dates") != null && json.getJSONArray("dates").contains(field);
    }

    /** The plug-in classes the entity registers for an operation ("operations" in the file). */
    public java.util.List<String> operationPlugins(String opKey) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null || ops.getJSONArray(opKey) == null ? java.util.List.of() : ops.getJSONArray(opKey).toJavaList(String.class);
    }

    /** Multi-select reference fields with the entity they point to. */
    public Map<String, Object> mulbasedata() {
        JSONObject m = json.getJSONObject("mulbasedata");
        return m == null ? Collections.emptyMap() : m;
    }

    /** An entry operation of the form ("entryops": {key: "newentry entry" or "deleteentry entry"}), or null. */
    public String[] entryOperation(String opKey) {
        JSONObject ops = json.getJSONObject("entryops");
        return ops == null || ops.getString(opKey) == null ? null : ops.getString(opKey).split(" ");
    }

    /** The items (value to caption) of a drop-down field ("combos" in the file). */
    public Map<String, String> combos(String field) {
        JSONObject c = json.getJSONObject("combos");
        JSONObject items = c == null ? null : c.getJSONObject(field);
        Map<String, String> result = new LinkedHashMap<>();
        if (items != null) {
            items.forEach((k, v) -> result.put(k, String.valueOf(v)));
        }
        return result;
    }

    /** The type of a control: "controls" in the file, else "" (the view guesses from the key). */
    public String control(String key) {
        JSONObject c = json.getJSONObject("controls");
        return c == null || c.getString(key) == null ? "" : c.getString(key);
    }

    /**
     * The entity a reference field points to: looked up as "entry.field", then "field"; the picks
     * of a multi-select field ("fbasedataid") point to that field's entity.
     */
    public String basedata(String entry, String field) {
        if (entry != null && "fbasedataid".equals(field) && mulbasedata().containsKey(entry)) {
            return mulbasedata().get(entry).toString();
        }
        JSONObject b = json.getJSONObject("basedata");
        if (b == null) {
            return null;
        }
        String s = entry == null ? null : b.getString(entry + "." + field);
        return s != null ? s : b.getString(field);
    }
}
