/*
 * Detail dialog for an error definition that turns off the save notification and records the
 * entity's business id at show time, before the user can edit it. Callers can read that id back
 * after the dialog closes.
 */
package io.jmix.bpmflowui.view.modeler.properties.errordefinition;

import io.jmix.bpmflowui.model.ErrorDefinitionModel;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

@ViewController("bpm_ErrorDefinitionModel.detail")
@ViewDescriptor("error-definition-model-detail-view.xml")
@EditedEntityContainer("errorDefinitionDc")
public class ErrorDefinitionEdit extends StandardDetailView<ErrorDefinitionModel> {

    protected String initialBusinessId;

    @Subscribe
    protected void onInit(InitEvent event) {
        setShowSaveNotification(false);
    }

    @Subscribe
    protected void onBeforeShow(BeforeShowEvent event) {
        // Captured at before-show, so this is the id the entity came in with, not one typed into
        // the form.
        initialBusinessId = getEditedEntity().getBusinessId();
    }

    public String getInitialBusinessId() {
        return initialBusinessId;
    }
}
