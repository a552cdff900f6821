// Stand-in for the host platform's API (kd.bos): runs a job from a form as the host does. The
// task runs on a worker thread with the params as the host hands them over (kept as JSON, handed
// over parsed); its progress and custom data are printed. When it ends, its progress form closes
// (the close callback gets {"taskinfo": TaskInfo JSON}), then the user clicks its result (the
// click class runs on the form that started it).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Seen;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        Seen.add("job dispatched: " + job.getName() + " (" + job.getTaskClassname() + ")");
        TaskInfo taskInfo = new TaskInfo();
        Thread worker = new Thread(() -> {
            try {
                AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
                Map<String, Object> params = JSON.parseObject(SerializationUtils.toJsonString(job.getParams()));
                task.execute(RequestContext.get(), params);
                taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
                Seen.add("job done");
            } catch (Exception e) {
                Seen.add("job failed: " + e);
            }
        });
        worker.start();
        try {
            // dispatch blocks here until the task ends, unlike the platform, where dispatch
            // returns while the job runs in the background.
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        taskInfo.setTaskEnd(true);
        CloseCallBack callBack = info.getCloseCallBack();
        Seen.add("job form closed");
        if (callBack != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            try {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
            } catch (KDException e) {
                Seen.add("error: " + e.getMessage());
            }
        }
        if (info.getClickClassName() != null) {
            Seen.add("job result clicked");
            try {
                AbstractTaskClick click = (AbstractTaskClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
                click.bind(view, taskInfo);
                click.click(new ClickEventArgs(view));
            } catch (ReflectiveOperationException | RuntimeException e) {
                Seen.add("error: " + e);
            }
        }
    }
}
