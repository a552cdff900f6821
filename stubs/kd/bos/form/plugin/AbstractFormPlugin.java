// Stand-in for the host platform's API (kd.bos): a form plug-in; the runner fires its events.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}
