// Stand-in for the host platform's API (kd.bos): a form plug-in. The runner (host.Runner) binds it
// to its view and fires its events in the host's order.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Keeps the bound view and the keys given to addClickListeners, first-added order with duplicates
 * dropped, for the runner to read through getClickKeys. Unlike the platform, which attaches the
 * plug-in to those controls, this stub registers nothing. Every event hook is empty, and getModel,
 * getControl and getPageCache need setView first.
 */
public abstract class AbstractFormPlugin implements kd.bos.form.control.events.ClickListener {
    private IFormView view;
    private final Set<String> clickKeys = new LinkedHashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            clickKeys.add(key);
        }
    }

    /** Toolbars and items whose clicks reach itemClick; the runner sends every item to the plug-ins. */
    public void addItemClickListeners(String... keys) {
    }

    /** The keys whose clicks this plug-in listens to. */
    public Set<String> getClickKeys() {
        return clickKeys;
    }

    public void initialize() {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
