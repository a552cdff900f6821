/*
 * Lock or unlock request that LqptService.send passes unchanged to RemoteService.post. One request
 * covers several certificate numbers at once, and the operation type chooses between locking and
 * unlocking.
 */
package kd.imc.bdm.lqpt.model.request.base.vehicle;

import java.util.List;

/**
 * 机动车合格证锁定/解锁请求（需开票人扫脸确认）
 */
public class VehicleCertificateLockUnlockRequest {

    /**
     * 纳税人识别号
     */
    private String nsrsbh;

    /**
     * 操作类型：1 锁定，2 解锁
     */
    private String czlx;

    /**
     * 合格证编号
     */
    private List<String> hgzbhs;

    /**
     * 扫脸二维码 id
     */
    private String ewmid;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getCzlx() {
        return czlx;
    }

    public void setCzlx(String czlx) {
        this.czlx = czlx;
    }

    public List<String> getHgzbhs() {
        return hgzbhs;
    }

    public void setHgzbhs(List<String> hgzbhs) {
        this.hgzbhs = hgzbhs;
    }

    public String getEwmid() {
        return ewmid;
    }

    public void setEwmid(String ewmid) {
        this.ewmid = ewmid;
    }
}
