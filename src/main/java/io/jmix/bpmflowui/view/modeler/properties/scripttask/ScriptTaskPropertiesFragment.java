/*
 * Properties panel for a BPMN script task. On before-show it binds the edited model into
 * scriptTaskDc and builds three nested fragments: multi-instance loop settings, execution
 * listeners and extension properties. All three share this panel's modeler and parent element. It
 * then defaults an empty script format to "groovy". Each scriptTaskDc property change goes to the
 * common-properties helper, and changes to script, resultVariable or scriptFormat are also sent to
 * the modeler as an UpdateElementPropertiesCmd keyed by the element's business id. The edit button
 * opens ScriptEditor as a dialog and copies its script into scriptTaskDc's item only when the
 * dialog closes with SAVE.
 */
package io.jmix.bpmflowui.view.modeler.properties.scripttask;

import com.google.common.base.Strings;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.html.Div;

import io.jmix.bpmflowui.model.ScriptTaskModel;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateElementPropertiesCmd;
import io.jmix.bpmflowui.util.ModelerPropsPanelUiHelper;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.bpmflowui.view.modeler.properties.executionlistener.ExecutionListenersFragment;
import io.jmix.bpmflowui.view.modeler.properties.extensionproperties.ExtensionPropertiesFragment;
import io.jmix.bpmflowui.view.modeler.properties.multiinstance.MultiInstanceLoopCharacteristicsPropertiesFragment;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@ViewController("bpm_ScriptTaskPropertiesFragment")
@ViewDescriptor("script-task-properties-fragment.xml")
@EditedEntityContainer("scriptTaskDc")
public class ScriptTaskPropertiesFragment extends AbstractElementPropertiesComponent<ScriptTaskModel> {

    @Autowired
    protected DialogWindows dialogWindows;
    @Autowired
    protected ModelerPropsPanelUiHelper modelerPropsPanelUiHelper;
    @Autowired
    protected FragmentCreator fragmentCreator;
    @ViewComponent
    protected InstanceContainer<ScriptTaskModel> scriptTaskDc;
    @ViewComponent
    protected Div multiInstanceLoopCharacteristicsPropertiesFragmentContainer;
    @ViewComponent
    protected Div extensionPropertiesFragmentContainer;
    @ViewComponent
    protected Div executionListenersFragmentContainer;
    /**
     * Nested fragments created by initFragment and kept for the lifetime of this panel.
     */
    protected MultiInstanceLoopCharacteristicsPropertiesFragment multiInstanceLoopCharacteristicsPropertiesFragment;
    protected ExecutionListenersFragment executionListenersFragment;
    protected ExtensionPropertiesFragment extensionPropertiesFragment;

    @Override
    public Class<ScriptTaskModel> getInstanceClass() {
        return ScriptTaskModel.class;
    }

    @Subscribe
    protected void onModelElementSet(final View.BeforeShowEvent event) {
        ScriptTaskModel scriptTaskModel = getEditedEntity();

        // The item is bound before the nested fragments are built and before the format default is
        // applied.
        scriptTaskDc.setItem(scriptTaskModel);

        initFragment();

        // A null or empty format becomes "groovy"; any format already set is kept.
        if (Strings.isNullOrEmpty(scriptTaskModel.getScriptFormat())) {
            scriptTaskModel.setScriptFormat("groovy");
        }
    }

    protected void initFragment() {
        // Only this fragment is created from a model object, the task's current loop
        // characteristics. The other two are created with createList and receive just the parent
        // element.
        multiInstanceLoopCharacteristicsPropertiesFragment = fragmentCreator.createView(this,
                getEditedEntity().getMultiInstanceLoopCharacteristics(),
                MultiInstanceLoopCharacteristicsPropertiesFragment.class);
        multiInstanceLoopCharacteristicsPropertiesFragment.setModeler(modeler);
        multiInstanceLoopCharacteristicsPropertiesFragment.setParentModelElement(getEditedEntity());
        multiInstanceLoopCharacteristicsPropertiesFragmentContainer.add(multiInstanceLoopCharacteristicsPropertiesFragment);

        executionListenersFragment = fragmentCreator.createList(ExecutionListenersFragment.class);
        executionListenersFragment.setModeler(modeler);
        executionListenersFragment.setParentModelElement(getEditedEntity());
        executionListenersFragmentContainer.add(executionListenersFragment);

        extensionPropertiesFragment = fragmentCreator.createList(ExtensionPropertiesFragment.class);
        extensionPropertiesFragment.setModeler(modeler);
        extensionPropertiesFragment.setParentModelElement(getEditedEntity());
        extensionPropertiesFragmentContainer.add(extensionPropertiesFragment);
    }

    @Subscribe(id = "scriptTaskDc", target = Target.DATA_CONTAINER)
    protected void onScriptTaskDcItemPropertyChange(InstanceContainer.ItemPropertyChangeEvent<ScriptTaskModel> event) {
        modelerPropsPanelUiHelper.handleCommonPropertiesChanged(event, getModeler());

        String property = event.getProperty();
        Object value = event.getValue();
        // The business id tells the modeler which diagram element to update; a fresh map per event
        // carries only the changed property.
        String businessId = scriptTaskDc.getItem().getBusinessId();
        Map<String, Object> elementProperties = new HashMap<>();

        // Only these three properties are pushed to the modeler here. For example, setting
        // resultVariable to "out" sends {resultVariable=out} for this element's id, while other
        // properties rely only on the helper call above.
        if ("script".equals(property)
                || "resultVariable".equals(property)
                || "scriptFormat".equals(property)) {
            elementProperties.put(property, value);
            modeler.updateElementProperties(new UpdateElementPropertiesCmd(businessId, elementProperties));
        }
    }

    @Subscribe("editScriptBtn")
    protected void openScriptEditor(ClickEvent<JmixButton> event) {
        // The dialog edits getEditedEntity() through ScriptEditor. After closing, only the SAVE
        // outcome copies the dialog's script into scriptTaskDc's item; other outcomes skip the
        // copy.
        DialogWindow<ScriptEditor> scriptEditor = dialogWindows.detail(this, ScriptTaskModel.class)
                .withViewClass(ScriptEditor.class)
                .editEntity(getEditedEntity())
                .withAfterCloseListener(afterCloseEvent -> {
                    if (afterCloseEvent.closedWith(StandardOutcome.SAVE)) {
                        scriptTaskDc.getItem().setScript(afterCloseEvent.getView().getEditedEntity().getScript());
                    }
                })
                .build();

        // The dialog's save notification is switched off before it opens, as this package's detail
        // views also do for themselves.
        scriptEditor.getView().setShowSaveNotification(false);
        scriptEditor.open();
    }
}
