// Stand-in of the platform class kd.bos.schedule.executor.AbstractTask: a job the scheduler runs (the start calls execute).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
