/*
 * Shows a WeChat-binding QR code in a popup. After the new data is created, it reads the image URL
 * from the custom parameter url, sets it on the image control imageap, and writes a validity line
 * to labelap.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.Calendar;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.DateUtils;

/**
 * 绑定微信二维码弹窗框插件
 *
 */
public class AllEBindWechatQrCodePlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(AllEBindWechatQrCodePlugin.class);

    /**
     * 新建之后的事件，展示二维码及其有效期
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        String url = (String) customParams.get("url");
        LOGGER.info("url:" + url);
        Image image = this.getControl("imageap");
        image.setUrl(url);
        // The expiry is worked out locally as the current time plus one day when the popup opens,
        // not read from the parameters; a popup opened at 09:30 shows 09:30 on the next day.
        Calendar expiry = Calendar.getInstance();
        // 把日期往后增加一天
        expiry.add(Calendar.DATE, 1);
        String time = DateUtils.format(expiry.getTime(), "yyyy-MM-dd HH:mm:ss");
        Label label = this.getControl("labelap");

        label.setText(String.format(ResManager.loadKDString("二维码有效期至：%s", "AllEBindWechatQrCodePlugin_1",
            "imc-bdm-formplugin"), time));
    }
}
