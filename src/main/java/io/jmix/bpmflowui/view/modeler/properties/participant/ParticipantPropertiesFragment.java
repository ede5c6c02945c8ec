/*
 * Shows the properties of a BPMN participant. On before-show it binds the edited participant into
 * participantDc. It then builds a nested ProcessPropertiesFragment for the participant's process,
 * passes it the modeler, the process model and the participant's business id, and adds it to
 * processPropertiesFragmentContainer. Each property change on participantDc is handed to the
 * shared helper together with the modeler.
 */
package io.jmix.bpmflowui.view.modeler.properties.participant;

import com.vaadin.flow.component.html.Div;

import io.jmix.bpmflowui.model.ParticipantModel;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.bpmflowui.view.modeler.properties.process.ProcessPropertiesFragment;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_ParticipantPropertiesFragment")
@ViewDescriptor("participant-properties-fragment.xml")
public class ParticipantPropertiesFragment extends AbstractElementPropertiesComponent<ParticipantModel> {

    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;
    @Autowired
    protected FragmentCreator fragmentCreator;
    @ViewComponent
    protected InstanceContainer<ParticipantModel> participantDc;
    @ViewComponent
    protected Div processPropertiesFragmentContainer;

    @Override
    public Class<ParticipantModel> getInstanceClass() {
        return ParticipantModel.class;
    }

    @Subscribe
    protected void onBeforeShow(View.BeforeShowEvent event) {
        ParticipantModel participantModel = getEditedEntity();

        // Binding the participant here gives the form that uses participantDc its data, and lets
        // the change subscription below receive its edits.
        participantDc.setItem(participantModel);

        ProcessPropertiesFragment processPropertiesFragment = fragmentCreator.createView(this,
                getEditedEntity().getProcess(),
                ProcessPropertiesFragment.class);

        // The nested fragment is fully configured before it is attached, and it gets this
        // fragment's modeler object, so its edits go to the same modeler.
        processPropertiesFragment.removePadding();
        processPropertiesFragment.setModeler(getModeler());
        processPropertiesFragment.setProcessModel(participantModel.getProcess());
        processPropertiesFragment.setParticipantId(participantModel.getBusinessId());
        processPropertiesFragmentContainer.add(processPropertiesFragment);
    }

    @Subscribe(id = "participantDc", target = Target.DATA_CONTAINER)
    protected void onParticipantDcItemPropertyChange(InstanceContainer.ItemPropertyChangeEvent<ParticipantModel> event) {
        // Every property change on participantDc goes to the helper; which properties it turns
        // into modeler updates is decided there.
        modelerPropsPanelUiHelper.handleCommonPropertiesChanged(event, getModeler());
    }
}
