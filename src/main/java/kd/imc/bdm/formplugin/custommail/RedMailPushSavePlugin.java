/*
 * Validates push settings on save, checking each entity on its own. The entity must have one to
 * three mail-type rows, with no mail type repeated. When pushtimes includes option 3 it must also
 * have a custom time. A MsgException raised during the checks becomes that entity's error message,
 * so one entity failing does not stop the others.
 */
package kd.imc.bdm.formplugin.custommail;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.message.exception.MsgException;

public class RedMailPushSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // For each saved entity, the first failing check adds its error and skips the remaining
        // checks of that entity.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                   try{
                       DynamicObject pushSetting = dataEntity.getDataEntity();
                       DynamicObjectCollection dynamicObjectCollection = pushSetting.getDynamicObjectCollection("entryentity");
                       // Any collection over three rows is rejected with the duplicate-type
                       // message, whatever its values. With at most three distinct types allowed,
                       // a fourth row must repeat one.
                       if (dynamicObjectCollection.size() > 3) {
                           this.addErrorMessage(dataEntity, ResManager.loadKDString("邮件类型不能重复。", "RedMailPushSavePlugin_0", "imc-bdm-formplugin", new Object[0]));
                           continue;
                       }
                       // 校验不能为空
                       if(dynamicObjectCollection.size() == 0){
                           this.addErrorMessage(dataEntity, ResManager.loadKDString("“邮件类型”不能为空。", "RedMailPushSavePlugin_2", "imc-bdm-formplugin", new Object[0]));
                           continue;
                       }

                       // The set starts with an expected size of zero and grows as rows are added.
                       // Its final size is the number of distinct mail types.
                       Set<String> mailType = Sets.newHashSetWithExpectedSize(0);
                       for(DynamicObject dynamicObject : dynamicObjectCollection){
                           mailType.add(dynamicObject.getString("mailtype"));
                       }
                       // Duplicates are found by size difference: rows A, B, A give a set of 2
                       // against 3 rows.
                       if(mailType.size() != dynamicObjectCollection.size()){
                           this.addErrorMessage(dataEntity, ResManager.loadKDString("邮件类型不能重复。", "RedMailPushSavePlugin_0", "imc-bdm-formplugin", new Object[0]));
                           continue;
                       }
                       // 校验自定义时间不能为空
                       if(pushSetting.getString("pushtimes").contains(",3,")){
                           if(StringUtils.isEmpty(pushSetting.getString("pushtimecustom"))){
                               this.addErrorMessage(dataEntity, ResManager.loadKDString("自定义时间节点选择不能为空。", "RedMailPushSavePlugin_1", "imc-bdm-formplugin", new Object[0]));
                               continue;
                           }
                       }
                   }catch (MsgException ex){
                       this.addErrorMessage(dataEntity,ex.getErrorMsg());
                   }
                }

            }
        });
    }
}
