/*
 * Form for requesting a QR code for an organization, opened either directly or from a static QR
 * code setting that passes tableName and pkId. On a direct open the user picks an org through the
 * orgnumber F7. beforeF7Select offers only orgs with enterprise info and no generated status, and
 * afterF7Select fills orgid, name, tax number and enterprise name. On the static path,
 * afterCreateNewData fills these from the setting and locks them. The OK button checks permission,
 * marks the source record's qrcodestatus as "1", and opens the bdm_createqrcode dialog;
 * closedCallBack passes the result to the parent and closes this form.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * @Description 组织生成二维码表单
 */
public class AddQrcodePlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {
	/**
	 * Value written to qrcodestatus once a QR code has been requested; beforeF7Select excludes
	 * orgs that already hold it.
	 */
	private static final String QRCODESTATUS_TRUE = "1";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
    	// This plugin is both the before and after F7 listener for orgnumber, so org filtering and
    	// field filling both go through it.
    	BasedataEdit basedataEdit = this.getView().getControl("orgnumber");
    	basedataEdit.addAfterF7SelectListener(this);
    	basedataEdit.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        //动态获取参数，在组织生成二维码和静态二维码生成二维码使用的是同一个页面
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the static-QR path passes tableName; a direct open leaves the fields empty for F7
        // selection.
        if (customParams != null) {
            if (customParams.containsKey("tableName")) {
                initAddQrCodeViewMethod(customParams);
            }
        }
    }
    private void initAddQrCodeViewMethod(Map<String, Object> customParams) {
        //从静态二维码跳转过来的将税号，组织，纳税人名称设置不可修改
        Long pkId = (Long) customParams.get("pkId");
        if(StringUtils.isNotBlank(pkId)) {
            // Loads the static QR setting by primary key; if none is found the form stays unfilled
            // and editable.
            DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_static_qrcode_setting");
            if(staticQrCodeObject != null) {
                DynamicObject orgObject = staticQrCodeObject.getDynamicObject("org");
                // 编号
                this.getModel().setValue("orgnumber",orgObject);
				this.getView().setEnable(false,"orgnumber");
                if(orgObject != null) {
                	this.getModel().setValue("orgname",orgObject.getString("name"));
					this.getView().setEnable(false,"orgname");
					// orgid is filled here as well because click() rejects a blank orgid before
					// anything else.
					this.getModel().setValue("orgid",orgObject.getLong("id"));
                }
                // 纳税人识别号
                this.getModel().setValue("eptaxno",staticQrCodeObject.getString("taxno"));
                this.getView().setEnable(false,"eptaxno");
                DynamicObject epInfoObject = staticQrCodeObject.getDynamicObject("epinfo");
                if(epInfoObject != null) {
                	this.getModel().setValue("epname",epInfoObject.getString("name"));
                    this.getView().setEnable(false,"epname");
                }
            }
        }
    }

	@Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();

        String key = control.getKey();

        if ("btnok".equals(key)) {
            //权限校验-组织生成二维码
            PermissionHelper.checkPermission("bdm", "bdm_business_setting", ImcPermItemEnum.CREATE_QRCODE);
            Object orgid=this.getView().getModel().getValue("orgid");
            // orgid is filled only by afterF7Select or initAddQrCodeViewMethod; blank means no org
            // has been chosen.
            if(StringUtils.isBlank(orgid)) {
                String message = ResManager.loadKDString("请先选择生成二维码的部门。","AddQrcodePlugin_0", "imc-bdm-formplugin");
                this.getView().showTipNotification(message);
                return;
            }
            //弹出生成二维码页面并传参
            HashMap<String, Object> map=new HashMap<>();
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// Static path: the dialog gets its names from the form fields, plus tableName and pkId
			// so it can refer back to the source setting.
			if (customParams != null && customParams.containsKey("tableName")) {
                //静态二维码
                map.put("orgName", this.getModel().getValue("orgname"));
                map.put("epName", this.getModel().getValue("epname"));
                // rowIndex is "1" on both paths.
                map.put("rowIndex", "1");
                //组织编码
                DynamicObject orgObject=(DynamicObject)this.getModel().getValue("orgnumber");
                if(orgObject==null){
					String message = ResManager.loadKDString("请先选择生成二维码的部门。","AddQrcodePlugin_0", "imc-bdm-formplugin");
					this.getView().showTipNotification(message);
                    return;
                }
                map.put("orgNumber", orgObject.getString("number"));
				map.put("tableName",customParams.get("tableName"));
				map.put("pkId",customParams.get("pkId"));
				//将静态二维码的二维码状态设为已生成
				Long pkId = (Long)customParams.get("pkId");
                DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_static_qrcode_setting");
				// The static setting row, not the org, is marked generated, and it is saved before
				// the dialog opens, so the status is already stored even if the dialog is then
				// cancelled.
				staticQrCodeObject.set("qrcodestatus",QRCODESTATUS_TRUE);
				SaveServiceHelper.update(staticQrCodeObject);
            } else {
                // Direct path: the org is reloaded from bdm_org by orgid, so the names come from
                // the stored record rather than from the form fields.
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgid, "bdm_org");
                String orgName = org.getString("name");
                String epName = org.getString("epinfo.name");
                String number = org.getString("number");
                // A null epinfo.name means the org has no bound enterprise; the exception stops
                // the handler before anything is saved or opened.
                if(null == epName) {
                    //兜底校验：组织须已绑定企业信息
                    throw new KDBizException(ResManager.loadKDString("请先给选中组织绑定企业信息，再创建二维码。","AddQrcodePlugin_1", "imc-bdm-formplugin"));
                }
                map.put("orgName", orgName);
                map.put("epName", epName);
                map.put("rowIndex", "1");
                map.put("orgNumber", number);
				// Marking the org with "1" removes it from later orgnumber F7 lists through the
				// filter in beforeF7Select.
				org.set("qrcodestatus",QRCODESTATUS_TRUE);
				SaveServiceHelper.update(org);
            }
			// The action id bdm_createqrcode is the one closedCallBack looks for.
			ViewUtil.openDialog(this, null, map, "bdm_createqrcode", "bdm_createqrcode");
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		// Only the create dialog's close is handled: its action id goes to this form's parent and
		// the form closes; other callbacks are ignored.
		if("bdm_createqrcode".equals(actionId)) {
			getView().returnDataToParent(actionId);
			getView().close();
		}
	}
	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		// The selected row's primary key is used to reload the org with all its properties,
		// because the list row alone does not carry epinfo.
		QFilter orgfilter = new QFilter("id", "in", afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue());
		DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org"), orgfilter.toArray());
		if (org != null) {
			this.getView().getModel().setValue("orgid", org.getPkValue());
			this.getView().getModel().setValue("orgname", org.getString("name"));
			DynamicObject epinfo = org.getDynamicObject("epinfo");
			// Without epinfo, eptaxno and epname keep whatever values they held before.
			if(epinfo != null) {
				this.getView().getModel().setValue("eptaxno",epinfo.getString("number"));
				this.getView().getModel().setValue("epname",epinfo.getString("name"));
			}
		}
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        if("orgnumber".equals(source.getKey())) {
            List<QFilter> list = Lists.newArrayList();
            // Only orgs with an epinfo reference above 0 and a qrcodestatus other than "1" are
            // offered.
            list.add(new QFilter("epinfo", ">", 0));
            list.add(new QFilter("qrcodestatus", "!=", QRCODESTATUS_TRUE));
            evt.setCustomQFilters(list);
        }
    }
}
