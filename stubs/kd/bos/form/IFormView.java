// Stand-in for the host platform's API (kd.bos): an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int millis);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    IFormView getParentView();

    void invokeOperation(String operationKey);

    void updateView(String key);

    void updateView(String key, int row);

    void updateView();

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames);

    IPageCache getPageCache();

    String getPageId();

    void addClientCallBack(String name, int millis);

    void addClientCallBack(String name);

    void showLoading(LocaleString text);

    void hideLoading();

    void openUrl(String url);
}
