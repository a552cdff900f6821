// Stand-in for the host platform's API (kd.bos): the type of a main entity (a form or base data);
// its fields come from the metadata file.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Metadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The header fields. */
    public List<String> getFields() {
        return new ArrayList<>(Metadata.of(getName()).fields().keySet());
    }

    /** A header field, or null when the entity has none of that name. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String name) {
        return Metadata.of(getName()).fields().containsKey(name) ? new kd.bos.dataentity.metadata.IDataEntityProperty(name) : null;
    }

    /** The fields an extension (ISV) added: "isv" in the metadata file. */
    public List<String> getIsvFields() {
        return Metadata.of(getName()).isvFields();
    }

    /** Each entry with its row fields. */
    public Map<String, List<String>> getEntryFields() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        Metadata.of(getName()).entries().forEach((k, v) -> result.put(k, new ArrayList<>(v.keySet())));
        return result;
    }
}
