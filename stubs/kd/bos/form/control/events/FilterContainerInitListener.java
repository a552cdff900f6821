// Stand-in for the host platform's API (kd.bos): called when a filter panel is initialised.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent e);
}
