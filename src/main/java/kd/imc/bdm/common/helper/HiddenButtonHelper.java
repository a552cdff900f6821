/*
 * Hides the controls named by closeKeys on the plugin's view by setting them invisible.
 */
package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 隐藏按钮
 */
public class HiddenButtonHelper {

    /**
     * 隐藏列表或表单的关闭按钮
     */
    public static void hideClose(AbstractFormPlugin plugin, String... closeKeys) {
        plugin.getView().setVisible(Boolean.FALSE, closeKeys);
    }
}
