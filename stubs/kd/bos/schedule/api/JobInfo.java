// Stand-in for the host platform's API (kd.bos): a job to run, its task class and its params.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String name;
    private String taskClassname;
    private Map<String, Object> params;

    /**
     * Drops its argument, as do the next three setters, whereas the platform's JobInfo keeps each
     * value.
     */
    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setId(String id) {
    }

    public void setRunByUserId(long userId) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
