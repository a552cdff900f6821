// Stand-in for the host platform's API (kd.bos): an entry of an entity, known by its name.
package kd.bos.entity.property;

public class EntryProp {
    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
