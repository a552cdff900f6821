// Stand-in for the host platform's API (kd.bos): the class that shows a background job's result
// when the user clicks it; the host hands it the form that started the job and the job's task.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private IFormView mainView;
    private TaskInfo task;

    void bind(IFormView mainView, TaskInfo task) {
        this.mainView = mainView;
        this.task = task;
    }

    public abstract void click(ClickEventArgs e);

    public TaskInfo queryTask() {
        return task;
    }

    public IFormView getMainView() {
        return mainView;
    }
}
