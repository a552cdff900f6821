// Stand-in for the host platform's API (kd.bos): an application's description.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final LocaleString name;

    public AppInfo(String name) {
        this.name = new LocaleString(name);
    }

    public LocaleString getName() {
        return name;
    }
}
