package kd.bos.context;

/**
 * Stand-in for the hosting platform's request context: who and where the current request runs
 * (tenant, account/data centre, organisation, user). Held per thread; a thread without one sees
 * the root context (the first one set, normally by the host at start), or one built from the
 * system properties ebg.tenantId, ebg.accountId, ebg.orgId, ebg.userId, ebg.userName.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext root;

    private String tenantId;
    private String accountId;
    private long orgId;
    private String userId;
    private String userName;

    public RequestContext() {
    }

    /** The current thread's context. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc != null) {
            return rc;
        }
        RequestContext r = root;
        if (r == null) {
            synchronized (RequestContext.class) {
                if (root == null) {
                    root = fromSystemProperties();
                }
                r = root;
            }
        }
        return r;
    }

    /** Makes {@code rc} the current thread's context (and the root one if none is set yet). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
            return;
        }
        CURRENT.set(rc);
        synchronized (RequestContext.class) {
            if (root == null) {
                root = rc;
            }
        }
    }

    /** The context explicitly set on this thread, or null (used when carrying it to pool threads). */
    public static RequestContext peek() {
        return CURRENT.get();
    }

    private static RequestContext fromSystemProperties() {
        RequestContext c = new RequestContext();
        c.tenantId = System.getProperty("ebg.tenantId", "ebg_tenant");
        c.accountId = System.getProperty("ebg.accountId", "1001");
        c.orgId = Long.parseLong(System.getProperty("ebg.orgId", "100000"));
        c.userId = System.getProperty("ebg.userId", "1");
        c.userName = System.getProperty("ebg.userName", "admin");
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "RequestContext{tenantId=" + tenantId + ", accountId=" + accountId + ", orgId=" + orgId
                + ", userId=" + userId + "}";
    }
}
