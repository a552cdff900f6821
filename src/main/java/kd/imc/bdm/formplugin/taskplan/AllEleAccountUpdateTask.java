/*
 * Scheduled task that runs AllEleAuthHelper.saveAuthAndEpInfo, but only when
 * isListExistOrConfigAuthInfo reports that auth info exists.
 */
package kd.imc.bdm.formplugin.taskplan;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.common.helper.AllEleAuthHelper;

/**
 * @Description 云账号更新
 */
public class AllEleAccountUpdateTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(AllEleAccountUpdateTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Without that info, the task logs the fact and ends normally.
        if (!AllEleAuthHelper.isListExistOrConfigAuthInfo()) {
            LOGGER.info("AllEleAccountUpdateTask:noClientInfo");
            return;
        }
        try {
            AllEleAuthHelper.saveAuthAndEpInfo(null);
        } catch (Exception e) {
            // Failures are logged at info level and swallowed, so no exception leaves execute.
            LOGGER.info("AllEleAccountUpdateTask:fail" + e.getMessage(), e);
        }
    }
}
