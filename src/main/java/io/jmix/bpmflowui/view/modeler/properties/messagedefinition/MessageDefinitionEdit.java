package io.jmix.bpmflowui.view.modeler.properties.messagedefinition;

import io.jmix.bpmflowui.model.MessageDefinitionModel;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

@ViewController("bpm_MessageDefinitionModel.detail")
@ViewDescriptor("message-definition-model-detail-view.xml")
@EditedEntityContainer("messageDefinitionDc")
public class MessageDefinitionEdit extends StandardDetailView<MessageDefinitionModel> {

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
