// Host platform stand-in (kd.bos): the current request; the user id is system property kd.user.id (default 1).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.user.id", 1L);
    }
}
