/*
 * Backs the dialog that defines a goods info pull. It limits the enterprise picker to
 * organizations the user may access, and on OK it checks the inputs and returns them as a map to
 * the parent view before closing. The checks run in order: enterprises chosen, both dates set,
 * range within 180 days. The first check that fails shows a tip and leaves the dialog open.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DateUtils;

/**
 * @Description 拉取开票项定义窗口
 */
public class GetGoodsInfoRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTN_OK});
        super.registerListener(e);
        // The F7 listener is attached only when the form has an enterprise control.
        BasedataEdit basedataEdit = getView().getControl("enterprise");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            DynamicObjectCollection enterprises =
                    (DynamicObjectCollection) getModel().getValue("enterprise");
            if (enterprises.isEmpty()) {
                // 提示选择企业
                getView().showTipNotification(ResManager.loadKDString("请选择企业", "GetGoodsInfoRulePlugin_0",
                        "imc-bdm-formplugin", new Object[0]));
                return;
            }
            String method = (String) getModel().getValue("method");
            String taxNoString = (String) getModel().getValue("taxno");
            // 时间范围
            Object startDate = getModel().getValue("startdate");
            Object endDate = getModel().getValue("enddate");
            // 具体时间不能为空
            if (startDate == null || endDate == null) {
                // 提示选择时间范围
                getView().showTipNotification(ResManager.loadKDString("请选择时间范围", "GetGoodsInfoRulePlugin_1",
                        "imc-bdm-formplugin", new Object[0]));
                return;
            }
            if (isGapTooLong((Date) startDate, (Date) endDate)) {
                // 提示时间范围不能超过180天
                getView().showTipNotification(ResManager.loadKDString("时间范围不能超过180天", "GetGoodsInfoRulePlugin_2",
                        "imc-bdm-formplugin", new Object[0]));
                return;
            }

            String repeat = (String) getModel().getValue("repeat");
            // 根据条件拉过数据
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
            // The tax numbers are the "number" of each selected enterprise's fbasedataid,
            // collected in a set so that a duplicate appears only once.
            Set<String> taxNos = new HashSet<>();
            params.put("method", method);

            for (DynamicObject enterprise : enterprises) {
                String taxNo = enterprise.getDynamicObject("fbasedataid").getString("number");
                taxNos.add(taxNo);
            }

            String cover = (String) getModel().getValue("cover");
            params.put("taxNos", taxNos);
            params.put("taxNoString", taxNoString);
            // Both dates are sent as "yyyy-MM-dd HH:mm:ss" text; the end date first passes through
            // DateUtils.getLastTimeOfADat, while the start date is formatted as it is.
            params.put("startDate", DateUtils.format((Date) startDate, "yyyy-MM-dd HH:mm:ss"));
            params.put("endDate", DateUtils.format(DateUtils.getLastTimeOfADat((Date) endDate), "yyyy-MM-dd HH:mm:ss"));
            params.put("cover", cover);
            params.put("repeat", repeat);
            // The map holds method, taxNos, taxNoString, startDate, endDate, cover and repeat, and
            // it is handed to the opener's close callback before the dialog closes.
            getView().returnDataToParent(params);
            getView().close();
        }
    }

    public void createNewData(BizDataEventArgs e) {

    }

    /**
     * @param startDate 起始日期
     * @param endDate 终止日期
     * @return 是否超过180天
     */
    private boolean isGapTooLong(Date startDate, Date endDate) {
        // The absolute value makes the order of the dates irrelevant, and the day count is
        // truncated: a gap of 180 days and 23 hours counts as 180 and passes, while 181 days
        // fails.
        long diffMillis = Math.abs(endDate.getTime() - startDate.getTime());
        long days = TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS);
        return days > 180;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("enterprise".equals(beforeF7SelectEvent.getProperty().getName())) {
            List<QFilter> list = Lists.newArrayListWithCapacity(1);
            // 只查询用户有权限的企业信息
            HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
            // Users with permission on all organizations get an empty filter list, so their picker
            // is not narrowed; other users see only the ids of their permitted organizations.
            if (!userHasPermEpInfo.hasAllOrgPerm()) {
                // 判断账号是否有该组织权限
                list.add(new QFilter("id", "in", userHasPermEpInfo.getHasPermOrgs()));
            }

            beforeF7SelectEvent.setCustomQFilters(list);
        }
    }
}
