/*
 * Drives the split strategy edit form. New records get a default item-split key and display name.
 * The number field stays locked once it has a value. Three tip buttons open a modal help form, and
 * a field-setting button opens a field picker dialog. That dialog is opened with action id
 * bdm_split_rule_config. closedCallBack matches the same id and copies the returned selectKeys and
 * selectNames back into itemsplitkey and itemsplitname, the same pair that afterCreateNewData
 * initializes. Changing detailsplitrule to "1" also sets detailquantitysplitrule.
 */
package kd.imc.bdm.formplugin.split.strategy;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceSplitRuleElement;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 逻辑：拆分策略配置
 */
public class InvoiceSplitRuleSettingPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Defaults are applied only to blank values, so a name or key already present on the new
        // data is kept.
        getModel().setValue("itemsplitname", StringUtils.isBlank(dataEntity.get("itemsplitname")) ?
                ResManager.loadKDString("商品名称_税收分类编码", "InvoiceSplitRuleSettingPlugin_0", "imc-bdm-formplugin") : dataEntity.get("itemsplitname"));
        // The default key list "goodscode,goodsname" is paired with the default display name set
        // just above.
        getModel().setValue("itemsplitkey", StringUtils.isBlank(dataEntity.get("itemsplitkey")) ? "goodscode,goodsname" : dataEntity.get("itemsplitkey"));
        // Clears the changed flag so that these programmatic defaults alone do not mark the new
        // record as modified.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The number can be edited only while it is blank. Once a record has a number, this form
        // keeps it read-only.
        getView().setEnable(StringUtils.isBlank(getModel().getValue("number")), "number");
    }

    @Override
    public void registerListener(EventObject e) {

        // The click handler only fires for keys registered here. A new tips button must be added
        // to this list as well as to TIPS_NAME_MAP.
        this.addClickListeners("negativetips", "mergetips", "taxamttips", "fieldsetting");
    }

    @Override
    public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        IFormView view = getView();
        String key = btn.getKey();

        // Any clicked key containing "tips" takes this branch. The caption is looked up in
        // TIPS_NAME_MAP by that key.
        if (key.contains("tips")) {
            FormShowParameter showParameter = new FormShowParameter();
            // 标题
            showParameter.setCaption(InvoiceSplitRuleElement.TIPS_NAME_MAP.get(btn.getKey()));
            // 页面标识
            showParameter.setFormId("bdm_split_list_tips");

            // Only the tax amount tip gets a fixed inline height of 320. The other tips use the
            // form's own size.
            if ("taxamttips".equals(btn.getKey())) {
                StyleCss styleCss = new StyleCss();
                styleCss.setHeight("320");
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
            }
            //页面样式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The button key is passed as "type". Apart from caption and height, it is the only
            // thing that differs between the three tip openings.
            showParameter.setCustomParam("type", btn.getKey());
            view.showForm(showParameter);
        } else if ("fieldsetting".equals(key)) {
            Map<String, Object> customParam = Maps.newHashMap();
            // isBill false, isSplit true and the current itemsplitkey as selectFields are the
            // parameters handed to bdm_merge_field_config.
            customParam.put("isBill", false);
            customParam.put("selectFields", getModel().getValue("itemsplitkey"));
            customParam.put("isSplit", Boolean.TRUE);
            String tipMsg = ResManager.loadKDString("拆分字段配置", "SchemeSettingPlugin_15", "imc-bdm-formplugin");
            // The last argument is the callback action id that closedCallBack checks for.
            ViewUtil.openDialog(this, tipMsg, customParam, "bdm_merge_field_config", "bdm_split_rule_config");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("bdm_split_rule_config")) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // When the dialog returns no data, both split fields stay unchanged.
            if (returnData == null) return;
            // Key and name are written together so that the stored keys and their display text
            // stay in step.
            getModel().setValue("itemsplitkey", returnData.get("selectKeys"));
            getModel().setValue("itemsplitname", returnData.get("selectNames"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 明细拆分规则为1时，明细数量拆分规则置为2
        if ("detailsplitrule".equals(e.getProperty().getName())) {
            // The new value is read back from the model. Any value other than "1" leaves
            // detailquantitysplitrule as the user set it.
            String detailsplitrule = (String) getModel().getValue("detailsplitrule");
            if ("1".equals(detailsplitrule)) {
                getModel().setValue("detailquantitysplitrule", "2");
            }
        }
    }
}
