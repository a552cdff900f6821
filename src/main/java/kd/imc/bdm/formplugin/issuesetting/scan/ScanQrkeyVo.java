/*
 * A transfer object with public fields whose names match bdm_scaninvoice_setting, so values can be
 * copied and serialized under the same keys. Unset boolean and int fields default to false and 0,
 * while unset String and BigDecimal fields stay null.
 */
package kd.imc.bdm.formplugin.issuesetting.scan;

import java.math.BigDecimal;

/**
 * 同步到消息服务的扫码开票设置，字段与扫码开票设置（bdm_scaninvoice_setting）同名
 */
public class ScanQrkeyVo {
    public String number;
    public String invoicetype;
    public String eqinfono;
    public String eqinfotaxno;
    public String goodsname;
    public String goodscode;
    public BigDecimal price;
    public String taxrate;
    public boolean defaultgoods;
    public String scantype;
    public String qrcodevalidity;
    public String systemcode;
    public boolean phonedisplayflag;
    public boolean phonerequiredflag;
    public boolean emaildisplayflag;
    public boolean emailrequiredflag;
    public String renewconfig;
    /**
     * Being an int, this reads 0 rather than null when it is not set.
     */
    public int renewlimitdate;
    public String renewapprove;
    public boolean remarkdisplayflag;
    public String remarktips;
    public boolean buyerinfoabled;
    public boolean isallowrenew;
    public String scanguidence;
}
