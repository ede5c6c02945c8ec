package io.jmix.bpmflowui.view.modeler.properties.signaldefinition;

import io.jmix.bpmflowui.model.SignalDefinitionModel;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

@ViewController("bpm_SignalDefinitionModel.detail")
@ViewDescriptor("signal-definition-model-detail-view.xml")
@EditedEntityContainer("signalDefinitionDc")
public class SignalDefinitionEdit extends StandardDetailView<SignalDefinitionModel> {

    protected String initialBusinessId;

    @Subscribe
    protected void onInit(InitEvent event) {
        setShowSaveNotification(false);
    }

    @Subscribe
    protected void onBeforeShow(BeforeShowEvent event) {
        initialBusinessId = getEditedEntity().getBusinessId();
    }

    public String getInitialBusinessId() {
        return initialBusinessId;
    }
}
