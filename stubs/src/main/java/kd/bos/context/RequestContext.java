// Stand-in of the platform class kd.bos.context.RequestContext: the current request (user, trace id).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext ROOT = new RequestContext();
    private static final ThreadLocal<RequestContext> BOUND = new ThreadLocal<>();

    private volatile long currUserId = 1L;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    /** The context bound to this thread, else the shared one the start sets up. */
    public static RequestContext get() {
        RequestContext ctx = BOUND.get();
        return ctx != null ? ctx : ROOT;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Binds a context to the current thread (null unbinds it); used to run work with a caller's context. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            BOUND.remove();
        } else {
            BOUND.set(ctx);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Set by the start (RequestContext.get().setCurrUserId(id)); the default user id is 1. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
