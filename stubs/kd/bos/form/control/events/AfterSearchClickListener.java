// Stand-in for the host platform's API (kd.bos): called when the user searches in a filter panel.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent e);
}
