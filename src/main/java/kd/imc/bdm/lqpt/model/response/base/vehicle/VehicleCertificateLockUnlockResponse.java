/*
 * The response bean that LqptService fills by parsing the reply's respData with fastjson; the JSON
 * key must be ewmList.
 */
package kd.imc.bdm.lqpt.model.response.base.vehicle;

import java.util.List;

/**
 * 机动车合格证锁定/解锁应答
 */
public class VehicleCertificateLockUnlockResponse {

    /**
     * 尚待扫脸确认的二维码，为空表示已办结
     */
    private List<String> ewmList;

    public List<String> getEwmList() {
        return ewmList;
    }

    public void setEwmList(List<String> ewmList) {
        this.ewmList = ewmList;
    }
}
