/*
 * Shows the "ewm" page in an iframe and polls a cache entry keyed by the page id until a vehicle
 * certificate lock/unlock request succeeds, then returns to the parent and closes. The "authCheck"
 * callback drives the loop. A blank entry starts request on a pool thread, "wait" polls again
 * after 1000 ms, and any other value ends with scanSuccess. request writes "wait" before sending,
 * writes "success" when the ewmList comes back empty, and otherwise clears the entry so that the
 * next poll sends again.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.lqpt.model.request.base.vehicle.VehicleCertificateLockUnlockRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.vehicle.VehicleCertificateLockUnlockResponse;
import kd.imc.bdm.lqpt.service.LqptService;

public class AllEVehicleAuthPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(AllEVehicleAuthPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String loginWebUrls = (String) formShowParameter.getCustomParam("ewm");
        IFrame iFrame = this.getControl("iframeap");
        iFrame.setSrc(loginWebUrls);
    }

    @Override
    public void afterBindData(EventObject e) {
        // closeView limits the page's life to 300000 ms. The first authCheck runs after 10000 ms,
        // and later polls are scheduled 1000 ms apart.
        this.getView().addClientCallBack("closeView", 300000);
        this.getView().addClientCallBack("authCheck", 10000);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String unittest = (String) formShowParameter.getCustomParam("unittest");
        // A non-blank "unittest" param runs the flow inline: scanSuccess first, then a synchronous
        // request that uses "test" as both the ewmid and the cache key instead of the page id.
        if (StringUtils.isNotBlank(unittest)) {
            scanSuccess();
            String invoices = "{\n" +
                    "\t\t\t\t\t\"amount\":-1000,\n" +
                    "\t\t\t\t\t\"number\": 1,\n" +
                    "\t\t\t\t\t\"price\": 1000,\n" +
                    "\t\t\t\t\t\"goodsName\": \"111\",\n" +
                    "\t\t\t\t\t\"lineProperty\": \"2\",\n" +
                    "\t\t\t\t\t\"revenueCode\": \"3060199000000000000\",\n" +
                    "\t\t\t\t\t\"taxRate\": \"0.13\",\n" +
                    "\t\t\t\t\t\"privilegeFlag\":\"\",\n" +
                    "\t\t\t\t\t\"privilegeContent\":\"\"\n" +
                    "\t\t\t\t}";
            request(invoices, "test", "test");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        switch (e.getName()) {
            case "closeView":
                this.getView().close();
                break;
            case "authCheck":
                // request writes this entry on a pool thread, so its value can change between two
                // polls.
                String loginResponse = CacheHelper.get(this.getView().getPageId());
                if (StringUtils.isBlank(loginResponse)) {
                    authCheck();
                    break;
                } else if ("wait".equals(loginResponse)) {
                    this.getView().addClientCallBack("authCheck", 1000);
                    break;
                } else {
                    // scanSuccess schedules no further authCheck, so polling stops here and
                    // control falls into the empty default branch.
                    scanSuccess();
                }
            default:
        }
    }

    public void scanSuccess() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String requestStr = (String) formShowParameter.getCustomParams().get("request");
        if (StringUtils.isNotBlank(requestStr)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("扫脸成功", "AllEVehicleAuthPlugin_0", "imc-bdm-formplugin"));
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    public void authCheck() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String requestStr = (String) formShowParameter.getCustomParams().get("request");
        // Each call starts one background attempt and schedules the next poll. With a blank
        // "request" param, no poll is scheduled and only closeView ends the page.
        if (StringUtils.isNotBlank(requestStr)) {
            String ewmid = (String) formShowParameter.getCustomParams().get("ewmid");
            // The caller's RequestContext is captured here and set on the pool thread before
            // request runs, so the service call runs under the same context.
            RequestContext requestContext = RequestContext.get();
            String cacheKey = this.getView().getPageId();
            getExecute(requestStr, ewmid, requestContext, cacheKey);
            this.getView().addClientCallBack("authCheck", 1000);
        }
    }

    public static void getExecute(String requestStr, String ewmid, RequestContext requestContext, String cacheKey) {
        ThreadPoolsHelper.taxPlatformLoginCaThreadPool.execute(() -> {
            // 传递上下文
            RequestContext.set(requestContext);

            // At most one request per page runs at a time. A thread that cannot take the lock
            // drops its attempt instead of waiting, and a later blank poll tries again.
            try (DLock pageLock = DLock.create(cacheKey)) {
                if (!pageLock.tryLock()) {
                    return;
                }
                request(requestStr, ewmid, cacheKey);
            }
        });
    }

    public static void request(String requestStr, String ewmid, String cacheKey) {
        String cacheStr = CacheHelper.get(cacheKey);
        // An existing "wait" lets the call be sent again. Any other value, such as "success",
        // means the outcome is already known, so nothing is sent.
        if (StringUtils.isBlank(cacheStr)) {
            CacheHelper.put(cacheKey, "wait", 600);
        } else if (!"wait".equals(cacheStr)) {
            return;
        }
        VehicleCertificateLockUnlockRequest request = JSON.parseObject(requestStr, VehicleCertificateLockUnlockRequest.class);
        request.setEwmid(ewmid);
        LqptResponse response = new LqptService().send(request);
        if (response.success()) {
            VehicleCertificateLockUnlockResponse data = (VehicleCertificateLockUnlockResponse) response.getData();
            // A response that still carries ewmList entries, null data or a failed call all clear
            // the entry. The next authCheck poll then finds it blank and sends again.
            if (data != null && CollectionUtils.isEmpty(data.getEwmList())) {
                CacheHelper.put(cacheKey, "success", 600);
            } else {
                CacheHelper.remove(cacheKey);
            }
        } else {
            CacheHelper.remove(cacheKey);
        }
    }
}
