package io.jmix.bpmflowui.view.modeler.properties.multiinstance;

import com.google.common.base.Strings;

import io.jmix.bpmflowui.event.MultiInstanceCollectionChangedEvent;
import io.jmix.bpmflowui.model.HasBusinessId;
import io.jmix.bpmflowui.model.HasMultiInstanceLoopCharacteristics;
import io.jmix.bpmflowui.model.MultiInstanceLoopCharacteristicsModel;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateNestedObjectCmd;
import io.jmix.flowui.UiEventPublisher;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.Target;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The multi-instance settings of an element, written to the element's loop characteristics. A
 * change of the collection or the element variable is published, once the element variable is
 * set, with the assignee expression of the collection's element.
 */
@ViewController("bpm_MultiInstanceLoopCharacteristicsPropertiesFragment")
@ViewDescriptor("multi-instance-loop-characteristics-properties-fragment.xml")
@EditedEntityContainer("loopCharacteristicsDc")
public class MultiInstanceLoopCharacteristicsPropertiesFragment
        extends StandardDetailView<MultiInstanceLoopCharacteristicsModel> {

    @Autowired
    protected UiEventPublisher uiEventPublisher;

    protected BpmnModeler modeler;
    protected HasMultiInstanceLoopCharacteristics parentModelElement;

    public void setModeler(BpmnModeler modeler) {
        this.modeler = modeler;
    }

    public void setParentModelElement(HasMultiInstanceLoopCharacteristics parentModelElement) {
        this.parentModelElement = parentModelElement;
    }

    @Subscribe(id = "loopCharacteristicsDc", target = Target.DATA_CONTAINER)
    protected void onLoopCharacteristicsDcItemPropertyChange(
            InstanceContainer.ItemPropertyChangeEvent<MultiInstanceLoopCharacteristicsModel> event) {
        MultiInstanceLoopCharacteristicsModel item = event.getItem();
        Map<String, Object> properties = new HashMap<>();
        properties.put("isSequential", item.isSequential());
        properties.put("loopCardinality", item.getLoopCardinality());
        properties.put("collection", item.getCollection());
        properties.put("elementVariable", item.getElementVariable());
        properties.put("completionCondition", item.getCompletionCondition());
        modeler.createOrUpdateNestedObject(new CreateOrUpdateNestedObjectCmd(
                ((HasBusinessId) parentModelElement).getBusinessId(), "loopCharacteristics",
                "bpmn:MultiInstanceLoopCharacteristics", properties));

        String elementVariable = item.getElementVariable();
        if (("collection".equals(event.getProperty()) || "elementVariable".equals(event.getProperty()))
                && !Strings.isNullOrEmpty(elementVariable)) {
            uiEventPublisher.publishEvent(new MultiInstanceCollectionChangedEvent(this, parentModelElement,
                    "${" + elementVariable + ".username}"));
        }
    }
}
