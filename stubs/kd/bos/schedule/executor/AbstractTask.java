// Stand-in for the host platform's API (kd.bos): a background task; the runner calls execute and
// prints the progress and custom data it feeds back.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent, String description, Map<String, Object> data) {
        host.Seen.add("progress " + percent + "%: " + description);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
        host.Seen.add("custom data: " + data);
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
