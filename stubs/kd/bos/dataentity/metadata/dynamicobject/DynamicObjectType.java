// Stand-in for the host platform's API (kd.bos): the type of a data object, named by its entity id.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The header fields its metadata declares. */
    public java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> getProperties() {
        java.util.List<kd.bos.dataentity.metadata.IDataEntityProperty> properties = new java.util.ArrayList<>();
        host.Metadata.of(name).fields().keySet().forEach(k -> properties.add(new kd.bos.dataentity.metadata.IDataEntityProperty(k)));
        return properties;
    }
}
