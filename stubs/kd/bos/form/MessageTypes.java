// Stand-in for the host platform's API (kd.bos): the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
