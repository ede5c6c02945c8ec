package io.jmix.bpmflowui.uicomponent.bpmnmodeler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;

import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateListenerCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateExtensionElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateNestedObjectCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateRootElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.CreateOrUpdateSpringBeanCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveExtensionElementsCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveRootElementCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.RemoveSpringBeanCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateElementPropertiesCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateEventDefinitionCmd;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateProcessDocumentationCmd;

import java.util.concurrent.CompletableFuture;

/**
 * Server side of the BPMN diagram editor. Every command is sent to the client element as JSON by a
 * JavaScript call named after the command method; the element is a renderer that lives in the
 * browser.
 */
@Tag("bpmn-modeler")
public class BpmnModeler extends Component {

    /**
     * Shared by all instances. ObjectMapper is thread-safe once configured, and this one is never
     * reconfigured.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper();

    protected String bpmnXml;

    public void importBpmnXml(String xml) {
        // Stored before the client has loaded it, so getBpmnXml returns this text even if the
        // import fails on the client.
        this.bpmnXml = xml;
        getElement().callJsFunction("importBpmnXml", xml);
    }

    /**
     * Returns the XML last imported or last reported by the client.
     */
    public String getBpmnXml() {
        return bpmnXml;
    }

    /**
     * Asks the client for its current XML; the future completes with the answer, which also
     * becomes the current XML.
     */
    public CompletableFuture<String> requestForBpmnXml() {
        CompletableFuture<String> future = new CompletableFuture<>();
        // The future completes only after a round trip to the browser, so blocking on it while
        // holding the UI lock never returns. A client-side error fails the future with
        // IllegalStateException and leaves bpmnXml unchanged.
        getElement().callJsFunction("getBpmnXml").then(String.class, xml -> {
            bpmnXml = xml;
            future.complete(xml);
        }, error -> future.completeExceptionally(new IllegalStateException(error)));
        return future;
    }

    public void updateElementProperties(UpdateElementPropertiesCmd cmd) {
        sendCommand("updateElementProperties", cmd);
    }

    public void createOrUpdateNestedObject(CreateOrUpdateNestedObjectCmd cmd) {
        sendCommand("createOrUpdateNestedObject", cmd);
    }

    public void updateProcessDocumentation(UpdateProcessDocumentationCmd cmd) {
        sendCommand("updateProcessDocumentation", cmd);
    }

    public void createOrUpdateRootElement(CreateOrUpdateRootElementCmd cmd) {
        sendCommand("createOrUpdateRootElement", cmd);
    }

    public void removeRootElement(RemoveRootElementCmd cmd) {
        sendCommand("removeRootElement", cmd);
    }

    public void removeExtensionElements(RemoveExtensionElementsCmd cmd) {
        sendCommand("removeExtensionElements", cmd);
    }

    public void createOrUpdateExtensionElement(CreateOrUpdateExtensionElementCmd cmd) {
        sendCommand("createOrUpdateExtensionElement", cmd);
    }

    /**
     * Like {@link #removeExtensionElements}, but the element id is a participant's and the command
     * applies to the process the participant refers to.
     */
    public void removeParticipantProcessExtensionElements(RemoveExtensionElementsCmd cmd) {
        sendCommand("removeParticipantProcessExtensionElements", cmd);
    }

    /**
     * Like {@link #createOrUpdateExtensionElement}, but the element id is a participant's and the
     * command applies to the process the participant refers to.
     */
    public void createOrUpdateParticipantProcessExtensionElement(CreateOrUpdateExtensionElementCmd cmd) {
        sendCommand("createOrUpdateParticipantProcessExtensionElement", cmd);
    }

    public void createListener(CreateListenerCmd cmd) {
        sendCommand("createListener", cmd);
    }

    public void updateEventDefinition(UpdateEventDefinitionCmd cmd) {
        sendCommand("updateEventDefinition", cmd);
    }

    public void removeSpringBean(RemoveSpringBeanCmd cmd) {
        sendCommand("removeSpringBean", cmd);
    }

    public void createOrUpdateSpringBean(CreateOrUpdateSpringBeanCmd cmd) {
        sendCommand("createOrUpdateSpringBean", cmd);
    }

    protected void sendCommand(String functionName, Object cmd) {
        String json;
        try {
            // Each command is sent as a JSON string, and Jackson writes the record components or
            // getters by name. If serialization fails, IllegalStateException is thrown and nothing
            // is sent.
            json = objectMapper.writeValueAsString(cmd);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize " + cmd.getClass().getSimpleName(), e);
        }
        // The function name must match the client element's method name. Calls are queued and run
        // in the order they were made.
        getElement().callJsFunction(functionName, json);
    }
}
