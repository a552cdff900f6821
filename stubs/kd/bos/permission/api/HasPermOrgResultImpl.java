// Stand-in for the host platform's API (kd.bos): the orgs a user holds permissions in.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResultImpl extends HasPermOrgResult {
    public HasPermOrgResultImpl(boolean allOrgPerm, List<Long> hasPermOrgs) {
        super(allOrgPerm, hasPermOrgs);
    }
}
