/*
 * Saves tax bureau account items. The operation loads the fields it needs, and a validator checks
 * the fields that depend on the login type. Before the transaction, each entity is turned into a
 * DTO. Unless the first entity's channel type is "3", the whole batch is first sent to
 * AllEleAccountSyncServiceImpl and polled until the remote side reports a final status. Only after
 * that succeeds, or straight away for channel "3", is each entity merged into the entry collection
 * of the bdm_einvoice_account header with the same tax number, and then saved. A remote failure, a
 * polling timeout or a duplicate-default conflict raises KDBizException, which stops any further
 * local writes.
 */
package kd.imc.bdm.formplugin.alleinvoice.op;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountDTO;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleBatchAddOrUpdateAccountQueryResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.service.AllEleAccountSyncServiceImpl;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.formplugin.alleinvoice.op.validator.EAccountSaveValidator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EInvoiceAccountSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The operation only loads the fields named here, so every field read by the validator and
        // by saveAccountItem must be listed.
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("taxno");
        e.getFieldKeys().add("cityname");
        e.getFieldKeys().add("channeltype");
        e.getFieldKeys().add("account");
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("defaultbusiness");
        e.getFieldKeys().add("password");
        e.getFieldKeys().add("etaxroletype");
        e.getFieldKeys().add("logintypes");
        e.getFieldKeys().add("appkey");
        e.getFieldKeys().add("appsecret");
        e.getFieldKeys().add("user");
        e.getFieldKeys().add("verifiedmobileno");
        e.getFieldKeys().add("drawer");
        e.getFieldKeys().add("cardtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        // Checks each entity on its own and collects every failed rule as a separate message
        // rather than stopping at the first. logintypes "3" needs both appkey and appsecret. Types
        // "2" and "3" need a verified mobile number that is not blank and passes
        // RegexUtil.isMobile.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (final ExtendedDataEntity dataEntity :this.dataEntities) {
                    final DynamicObject accountItem = dataEntity.getDataEntity();
                    if ("3".equals(accountItem.getString("logintypes"))) {
                        if (StringUtils.isBlank(accountItem.getString("appkey"))) {
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("登录类型为小号登录时，第三方app_key不能为空。", "EInvoiceAccountSaveOp_5", "imc-bdm-formplugin", new Object[0]));
                        }
                        if (StringUtils.isBlank(accountItem.getString("appsecret"))) {
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("登录类型为小号登录时，第三方app_secret不能为空。", "EInvoiceAccountSaveOp_6", "imc-bdm-formplugin", new Object[0]));
                        }
                    }
                    if ("2".equals(accountItem.getString("logintypes")) || "3".equals(accountItem.getString("logintypes"))) {
                        if (StringUtils.isBlank(accountItem.getString("verifiedmobileno"))) {
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("登录类型为小号登录或APP自动登录时，实名认证手机号不能为空。", "EInvoiceAccountSaveOp_8", "imc-bdm-formplugin", new Object[0]));
                        }
                        final String verifiedMobileNo = accountItem.getString("verifiedmobileno");
                        // A blank number was already reported above, so the format check runs only
                        // on a non-blank value and one bad field yields one message.
                        if (StringUtils.isNotBlank(verifiedMobileNo) && !RegexUtil.isMobile(verifiedMobileNo)) {
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("实名认证手机号格式不正确。", "EInvoiceAccountSaveOp_7", "imc-bdm-formplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
         // 保存同步中数据库之前校验
        DynamicObject[] dataEntities = e.getDataEntities();
        List<AllEleAddOrUpdateAccountDTO> accountList = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            AllEleAddOrUpdateAccountDTO account = (AllEleAddOrUpdateAccountDTO) DynamicObjectUtil.dynamicObject2Bean(AllEleAddOrUpdateAccountDTO.class, dataEntity);
            // A blank city is sent as null.
            account.setCityName(dataEntity.getDynamicObject("cityname") == null ? null : dataEntity.getDynamicObject("cityname").getLocaleString("name").getLocaleValue());
            // The index is the entity's position in the operation's array, e.g. the third entity
            // gets 2.
            account.setIndex(i);
            accountList.add(account);
        }
        // This is only empty when the operation has no entities; returning here also keeps the
        // dataEntities[0] read below from failing on an empty array.
        if (CollectionUtils.isEmpty(accountList)) {
            return;
        }
        // The first entity's channel type decides the path for the whole batch. Channel "3" skips
        // the remote sync; any other value saves locally only after addOrUpdateAccount, which
        // either returns true or throws.
        if ("3".equals(dataEntities[0].getString("channeltype"))) {
            for (DynamicObject dataEntity : dataEntities) {
                // Entities are saved one at a time and each reloads its header, so an exception
                // from the default check stops the loop and later entities are not written.
                saveAccountItem(new DynamicObject[]{dataEntity});
            }
        } else {
            if (addOrUpdateAccount(accountList)) {
                for (DynamicObject dataEntity : dataEntities) {
                    saveAccountItem(new DynamicObject[]{dataEntity});
                }
            }
        }
    }

    private void saveAccountItem(DynamicObject[] dataEntities) {
        // Only dataEntities[0] is written locally; the caller passes each entity in turn. If no
        // account header has this tax number, nothing is saved and no error is raised.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", "", new QFilter("taxno", "=", dataEntities[0].getString("taxno")).toArray());
        if (account != null) {
            // The query above selects no fields and only finds the primary key; reloading by key
            // with the full entity type brings in entryentity so it can be edited and saved.
            account = BusinessDataServiceHelper.loadSingle(account.getPkValue(), EntityMetadataCache.getDataEntityType("bdm_einvoice_account"));
            if (account != null) {
                DynamicObjectCollection accountItems = account.getDynamicObjectCollection("entryentity");
                // Entries are matched on the account string alone, and only the first match is
                // updated.
                Optional<DynamicObject> first = accountItems.stream().filter(item -> dataEntities[0].getString("account").equals(item.getString("account"))).findFirst();
                DynamicObject accountItem;
                // For an existing entry, only isdefault, defaultbusiness and user change;
                // channeltype and account stay as stored.
                if (first.isPresent()) {
                    accountItem = first.get();
                    accountItem.set("isdefault", dataEntities[0].get("isdefault"));
                    accountItem.set("defaultbusiness", dataEntities[0].get("defaultbusiness"));
                    accountItem.set("user", dataEntities[0].get("user"));
                    // 有默认值校验
                    checkAccountDefault(accountItem, accountItems, false, dataEntities[0].getString("taxno"));
                } else {
                    // A new entry takes the entity's channel type and account plus fixed values:
                    // accounttype "3", isenable "1" and logintype "0".
                    accountItem = accountItems.addNew();
                    accountItem.set("channeltype", dataEntities[0].get("channeltype"));
                    accountItem.set("account", dataEntities[0].get("account"));
                    accountItem.set("isdefault", dataEntities[0].get("isdefault"));
                    accountItem.set("accounttype", "3");
                    accountItem.set("isenable", "1");
                    accountItem.set("defaultbusiness", dataEntities[0].get("defaultbusiness"));
                    accountItem.set("user", dataEntities[0].get("user"));
                    accountItem.set("logintype", "0");
                    // 有默认值校验
                    checkAccountDefault(accountItem, accountItems, true, dataEntities[0].getString("taxno"));
                }
                // Drawer and card type are copied only for channel "3", for both new and existing
                // entries.
                if ("3".equals(dataEntities[0].getString("channeltype"))) {
                    accountItem.set("drawer", dataEntities[0].get("drawer"));
                    accountItem.set("cardtype", dataEntities[0].get("cardtype"));
                }
                // The header's city is overwritten with the city's name only when the entity has
                // one; otherwise the stored value is kept.
                if (null != dataEntities[0].getDynamicObject("cityname")){
                    account.set("cityname", dataEntities[0].getDynamicObject("cityname").getString("name"));
                }
                ImcSaveServiceHelper.save(account);
            }
        }
    }

    /**
     * 当账号设置默认时，对默认值的适用业务进行校验，如果与同账号下的同一通道类型下的默认业务有重复的话，不保存
     **/
    private void checkAccountDefault(DynamicObject accountItem, DynamicObjectCollection accountItems, boolean isNewAccount,String taxNo) {
        // The entry has already been updated or added to accountItems, so the count includes it
        // with its new values. For example, an existing default entry on channel "1" with business
        // "A", plus this entry set the same way, gives key "1_A" a count of 2, and the save fails.
        String errorMessage = new EAccountSaveValidator().checkAccountDefault(JSONObject.parseObject(SerializationUtils.toJsonString(accountItem)), accountItems, isNewAccount, taxNo);
        if (StringUtils.isNotBlank(errorMessage)) {
            // This throws before ImcSaveServiceHelper.save, so the header is not saved for this
            // entity and the caller's loop stops.
            throw new KDBizException(errorMessage);
        }
    }

    private boolean addOrUpdateAccount(List<AllEleAddOrUpdateAccountDTO> accountList) {
        AllEleAccountSyncServiceImpl allEleAccountSyncService = new AllEleAccountSyncServiceImpl();
        // The whole batch goes in one request; a failed submit ends here with the service's
        // description, and nothing is polled.
        AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> response = allEleAccountSyncService.addOrUpdateAccount2Aws(accountList);
        if (!response.getSuccess()) {
            throw new KDBizException(response.getDescription());
        } else {
            try {
                // 等待5秒
                Thread.sleep(5000);
                // 尝试10次，若未返回结束状态则抛出异常
                for (int i = 0; i < 10; i++) {
                    // Polls at most 10 times after a first 5-second wait, so giving up takes about
                    // 5 + 10 × 5 = 55 seconds of sleep plus the query time.
                    AllEleResponseDTO<JSONArray> queryResponse = allEleAccountSyncService.queryAddOrUpDateResponse(accountList, response);
                    if (!queryResponse.getSuccess()) {
                        throw new KDBizException(queryResponse.getDescription());
                    } else {
                        // Only the first element's status is read: "0" means keep waiting, "-1"
                        // fails with its description, and any other status counts as done for the
                        // whole batch.
                        List<AllEleBatchAddOrUpdateAccountQueryResponseDTO> queryDataResponse = JSONArray.parseArray(queryResponse.getData().toString(), AllEleBatchAddOrUpdateAccountQueryResponseDTO.class);
                        // 等待5秒再次尝试
                        if ("0".equals(queryDataResponse.get(0).getStatus())) {
                            Thread.sleep(5000);
                        } else if ("-1".equals(queryDataResponse.get(0).getStatus())) {
                            throw new KDBizException(queryDataResponse.get(0).getDescription());
                        } else {
                            return true;
                        }
                    }
                }
                // Reached only when all 10 polls returned "0".
                throw new KDBizException(ResManager.loadKDString("未获取新增/修改电子税局账号结果，请稍后重试!", "EInvoiceAccountSaveOp_0", "imc-bdm-formplugin", new Object[0]));
            } catch (Exception e) {
                // Every exception in the polling block, including the KDBizException thrown above
                // and InterruptedException from sleep, is wrapped in a new KDBizException that
                // carries only its message.
                throw new KDBizException(e.getMessage());
            }
        }
    }

}
