// Stand-in for the host platform's API (kd.bos): the current user and org, set by the runner from
// the scenario's "user".
package kd.bos.context;

public class RequestContext {
    /**
     * One static field serves all threads, unlike the host's per-thread context, so copyAndSet on
     * any thread changes it everywhere.
     */
    private static RequestContext current = new RequestContext(1L, 100L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Hands the given context to the current thread (a pool thread), as the host does. */
    public static RequestContext copyAndSet(RequestContext context) {
        current = context;
        return context;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    /** The one tenant and data centre (account) of the stand-in. */
    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getTraceId() {
        return "trace-" + userId;
    }
}
