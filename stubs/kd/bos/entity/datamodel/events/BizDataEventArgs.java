// Stand-in for the host platform's API (kd.bos): the new data a form is about to create.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
