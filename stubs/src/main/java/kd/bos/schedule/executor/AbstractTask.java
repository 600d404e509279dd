package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in for the hosting platform's schedule-task base class: the scheduler (here stubs.Host)
 * calls {@link #execute} with the request context and the job's parameters.
 */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
