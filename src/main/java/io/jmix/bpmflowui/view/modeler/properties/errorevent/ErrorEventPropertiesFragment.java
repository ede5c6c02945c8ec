/*
 * Properties panel for an error event. Before show, it binds the edited event to errorEventDc and
 * builds two child fragments: one picks the referenced error and one lists execution listeners.
 * Each child gets the inherited modeler field as it stands at that moment, plus the same model
 * element, and is placed in its own Div. Property changes on errorEventDc go to a shared helper
 * along with the modeler.
 */
package io.jmix.bpmflowui.view.modeler.properties.errorevent;

import com.vaadin.flow.component.html.Div;

import io.jmix.bpmflowui.model.ErrorEventModel;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.bpmflowui.view.modeler.properties.errorref.ErrorRefPropertiesFragment;
import io.jmix.bpmflowui.view.modeler.properties.executionlistener.ExecutionListenersFragment;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_ErrorEventPropertiesFragment")
@ViewDescriptor("error-end-event-properties-fragment.xml")
public class ErrorEventPropertiesFragment extends AbstractElementPropertiesComponent<ErrorEventModel> {

    @Autowired
    protected FragmentCreator fragmentCreator;
    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;

    @ViewComponent
    protected InstanceContainer<ErrorEventModel> errorEventDc;
    @ViewComponent
    protected Div errorRefPropertiesFragmentContainer;
    @ViewComponent
    protected Div executionListenersFragmentContainer;

    @Override
    public Class<ErrorEventModel> getInstanceClass() {
        return ErrorEventModel.class;
    }

    @Subscribe
    protected void onBeforeShow(View.BeforeShowEvent event) {
        ErrorEventModel modelElement = getEditedEntity();
        // Putting the edited entity into errorEventDc is what lets the property-change
        // subscription below see later edits to this event.
        errorEventDc.setItem(modelElement);

        ErrorRefPropertiesFragment errorRefPropertiesFragment = fragmentCreator.createList(ErrorRefPropertiesFragment.class);
        // setModeler goes first so the error lookup is filled from the modeler's BPMN XML before
        // the parent's error-ref model is bound to the container.
        errorRefPropertiesFragment.setModeler(modeler);
        errorRefPropertiesFragment.setParentElement(modelElement);

        errorRefPropertiesFragmentContainer.add(errorRefPropertiesFragment);

        ExecutionListenersFragment executionListenersFragment = fragmentCreator.createList(ExecutionListenersFragment.class);
        executionListenersFragment.setModeler(modeler);
        executionListenersFragment.setParentModelElement(modelElement);

        executionListenersFragmentContainer.add(executionListenersFragment);
    }

    @Subscribe(id = "errorEventDc", target = Target.DATA_CONTAINER)
    public void onErrorEventDcItemPropertyChange(InstanceContainer.ItemPropertyChangeEvent<ErrorEventModel> event) {
        modelerPropsPanelUiHelper.handleCommonPropertiesChanged(event, modeler);
    }
}
