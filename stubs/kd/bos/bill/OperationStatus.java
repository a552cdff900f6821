// Stand-in for the host platform's API (kd.bos): the status a form is shown in.
package kd.bos.bill;

/**
 * Only VIEW exists in this stub, unlike the platform's enum, which also has ADDNEW and EDIT.
 */
public enum OperationStatus {
    VIEW
}
