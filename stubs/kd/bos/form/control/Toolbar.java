// Stand-in for the host platform's API (kd.bos): a toolbar; the runner's "item" step clicks its items.
package kd.bos.form.control;

public class Toolbar extends Control {
}
