// Stand-in for the host platform's API (kd.bos): the kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
