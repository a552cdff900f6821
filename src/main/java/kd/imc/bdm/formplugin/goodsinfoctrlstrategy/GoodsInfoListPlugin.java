/*
 * Drives the goods info tree list: a toolbar button opens a pull dialog, and the data that dialog
 * returns becomes the parameter of a realtime background job that runs GetGoodsInfoTask. The job
 * form opens with a close callback keyed "dispatchTask", so the job's result comes back through
 * closedCallBack. That method shows a success, partial or failure message and then refreshes the
 * list. When the list opens, it also checks a config flag and the existing records to decide
 * whether to open the history update dialog.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.task.GetGoodsInfoTask;

import org.apache.commons.lang3.StringUtils;

public class GoodsInfoListPlugin extends AbstractTreeListPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{"tbl_getdata"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 拉取开票项
        if ("tbl_getdata".equals(evt.getItemKey())) {
            // The action id "getGoodsInfo" is what closedCallBack matches to start the job once
            // this dialog returns data.
            ViewUtil.openDialog(this, null, null, "bdm_get_goods_info", "getGoodsInfo");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The update dialog opens only while the "update" config value of bdm_goods_info is blank
        // and at least one record has share other than "2"; once the flag holds any non-blank
        // value, no query result opens it.
        HiddenButtonHelper.hideClose(this, new String[]{"close"});
        String updateFlag = ImcConfigUtil.getValue("bdm_goods_info", "update");
        // 查询下开票项是否有更新完成
        if (StringUtils.isBlank(updateFlag) &&
            QueryServiceHelper.exists("bdm_goods_info", new QFilter("share", "!=", "2").toArray())) {
            // 弹出提示窗口
            String caption = ResManager.loadKDString("开票项历史数据更新", "GoodsInfoListPlugin_0", "imc-bdm-formplugin", new Object[0]);
            // 打开更新跳转
            ViewUtil.openDialog(this, caption, null, "updatetaxclasscode", "updatetaxclasscode");
        }
    }

    public void initTreeToolbar(EventObject e) {
        // Hides the new, edit and delete buttons of the tree toolbar, so tree nodes cannot be
        // changed through these buttons here.
        getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog or job form that returns no data ends here, for both action ids.
        if (returnData == null) {
            return;
        }
        // 确定
        if ("getGoodsInfo".equals(actionId)) {
            // 使用异步进度条的形式来实现拉取开票项
            startGetGoodsInfoTask(returnData);
        }
        if ("dispatchTask".equals(actionId)) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // Only a finished task with non-blank data JSON produces a message; otherwise the
                // callback does nothing and the list is not refreshed.
                if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                    Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                    Boolean success = (Boolean) data.get("success");
                    String errMsg = (String) data.get("errMsg");
                    // Each of the three outcomes ends with a refresh. Success with a blank errMsg
                    // shows a plain success message. Success with an errMsg shows it as the detail
                    // of a commit-type message about invoice details not added. Failure shows
                    // errMsg alone.
                    if (success) {
                        if (StringUtils.isBlank(errMsg)) {
                            getView().showMessage(ResManager.loadKDString("任务执行成功", "GoodsInfoListPlugin_3",
                                    "imc-bdm-formplugin", new Object[0]));
                            getView().invokeOperation("refresh");
                        } else {
                            getView().showMessage(ResManager.loadKDString("任务执行成功，未成功添加的发票明细：", "GoodsInfoListPlugin_2",
                                            "imc-bdm-formplugin", new Object[0]), errMsg,
                                    MessageTypes.Commit);
                            getView().invokeOperation("refresh");
                        }
                    } else {
                        getView().showMessage(errMsg);
                        getView().invokeOperation("refresh");
                    }
                }
            }
        }
    }

    /**
     * 拉取开票项使用异步进度条的形式实现
     */
    private void startGetGoodsInfoTask(Object request) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bdm");
        // A realtime job with a fresh UUID as its id, run as the current user whose id is parsed
        // to long; the dialog's return data reaches the task under the key "request".
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("获取开票项", "GoodsInfoListPlugin_1", "imc-bdm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setTaskClassname(GetGoodsInfoTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("request", request);
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // The "dispatchTask" callback routes the job form's close back into closedCallBack; the
        // job may run in the background and its timeout is set to 3600.
        formInfo.setCloseCallBack(new CloseCallBack(this, "dispatchTask"));
        formInfo.setCanBackground(true);
        formInfo.setTimeout(3600);
        JobForm.dispatch(formInfo, this.getView());
    }
}
