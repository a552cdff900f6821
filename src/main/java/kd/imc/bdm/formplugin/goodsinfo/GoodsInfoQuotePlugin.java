/*
 * Runs the pick list of commonly used invoicing items (goods info). The list allows a single
 * selection, and its rows are filtered by organization. The organization comes from the "orgid"
 * custom parameter, or from the current request context when that parameter is missing. On
 * "confirm", the selected record is loaded in full, returned to the calling form, and the list
 * closes.
 */
package kd.imc.bdm.formplugin.goodsinfo;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

public class GoodsInfoQuotePlugin extends AbstractListPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // With single selection, selectGoodsInfo only needs the first selected row.
        showParameter.setMultiSelect(false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgIdObj = customParams.get("orgid");
        long orgId;
        // A missing "orgid" falls back to the context org. A value such as "100" parses to 100L,
        // and a non-numeric value throws NumberFormatException.
        if (orgIdObj == null) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = Long.parseLong(String.valueOf(orgIdObj));
        }
        e.getCustomQFilters().add(ImcBaseDataHelper.getGoodsInfoFilter(orgId));

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("confirm".equals(evt.getItemKey())) {
            selectGoodsInfo();
        }
    }

    private void selectGoodsInfo() {
        IListView view = (IListView) getView();
        ListSelectedRowCollection rows = view.getSelectedRows();
        // An empty selection shows an error and keeps the list open.
        if (rows.size() <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择常用开票项。",
                    "GoodsInfoQuotePlugin_0",
                    "imc-bdm-formplugin"));
            return;
        }
        // Loads the complete "bdm_goods_info" record by primary key instead of returning only the
        // list row's columns.
        DynamicObject goodsInfo = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "bdm_goods_info"
        );
        // Data goes back to the parent before the view closes.
        getView().returnDataToParent(goodsInfo);
        getView().close();
    }
}
