// Stand-in for the host platform's API (kd.bos): the editor of a multi-select drop-down field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
