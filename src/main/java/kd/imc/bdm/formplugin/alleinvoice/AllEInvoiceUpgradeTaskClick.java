/*
 * Shows the outcome of AllEInvoiceUpgradeTask when its job is clicked. It returns quietly until
 * the task has ended with non-empty data, then parses the JSON the task sent through
 * feedbackCustomdata.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 数电账号新增任务的结果展示
 */
public class AllEInvoiceUpgradeTaskClick extends AbstractTaskClick {
    private static final Log LOGGER = LogFactory.getLog(AllEInvoiceUpgradeTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        // 获取任务信息
        TaskInfo taskInfo = queryTask();
        // 判断任务是否执行完成，isTaskEnd为true表示任务执行完成
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        //获取任务执行完成后的返回信息
        String dataResponse = taskInfo.getData();
        if (StringUtils.isEmpty(dataResponse)) {
            return;
        }
        LOGGER.info("AllEInvoiceUpgradeTaskClick dataResponse: {}", dataResponse);
        JSONObject data = JSON.parseObject(dataResponse);
        // The counts are cast straight to int, which expects the task to have stored them as
        // integers.
        int successNum = (int) data.get("successNum");
        int failNum = (int) data.get("failNum");
        String errMsg = data.getString("errMsg");
        // Any non-empty errMsg, including the lock-busy text and the partial-failure list, opens a
        // message with the success and fail counts. A result without errMsg, even one where
        // nothing was saved, shows only the success notification.
        if (StringUtils.isNotEmpty(errMsg)) {
            ViewUtil.showMessage(getMainView(),
                ResManager.loadKDString("数电账号新增", "AllEinvoiceAccountListPlugin_79", "imc-bdm-formplugin"),
                errMsg, successNum, failNum, false, "");
        } else {
            this.getMainView().showSuccessNotification(ResManager.loadKDString("新增成功", "AllEinvoiceAccountListPlugin_78", "imc-bdm-formplugin"));
        }
    }

}
