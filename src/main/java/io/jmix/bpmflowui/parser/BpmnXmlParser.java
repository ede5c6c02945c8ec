package io.jmix.bpmflowui.parser;

import io.jmix.bpmflowui.model.ErrorDefinitionModel;
import io.jmix.bpmflowui.model.MessageDefinitionModel;
import io.jmix.bpmflowui.model.SignalDefinitionModel;
import io.jmix.bpmflowui.model.SignalDefinitionScope;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.springframework.stereotype.Component;

/**
 * Reads the root-element definitions (errors, signals, messages) of a BPMN document. The id of a
 * root element becomes the model's business id.
 */
@Component("bpm_BpmnXmlParser")
public class BpmnXmlParser {

    protected static final String BPMN_MODEL_NS = "http://www.omg.org/spec/BPMN/20100524/MODEL";

    /**
     * Flowable's converter keeps only the id and code of an error, not its name, so errors are read
     * from the XML itself.
     */
    public List<ErrorDefinitionModel> getErrorDefinitions(String bpmnXml) {
        List<ErrorDefinitionModel> result = new ArrayList<>();
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off, so the document cannot pull in
            // outside content or expand declared entities.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(bpmnXml));
            while (reader.hasNext()) {
                // Matches on both the local name and the BPMN model namespace. An "error" element
                // in any other namespace is skipped, whatever its prefix.
                if (reader.next() == XMLStreamReader.START_ELEMENT && "error".equals(reader.getLocalName())
                        && BPMN_MODEL_NS.equals(reader.getNamespaceURI())) {
                    ErrorDefinitionModel error = new ErrorDefinitionModel();
                    // A missing attribute comes back as null, so any of the three values may be
                    // null.
                    error.setBusinessId(reader.getAttributeValue(null, "id"));
                    error.setName(reader.getAttributeValue(null, "name"));
                    error.setErrorCode(reader.getAttributeValue(null, "errorCode"));
                    result.add(error);
                }
            }
            reader.close();
        } catch (XMLStreamException e) {
            // Malformed XML is reported as IllegalArgumentException, with the stream error as its
            // cause.
            throw new IllegalArgumentException("Cannot read the BPMN XML", e);
        }
        return result;
    }

    /**
     * A signal without a scope is global, as in the engine.
     */
    public List<SignalDefinitionModel> getSignalDefinitions(String bpmnXml) {
        List<SignalDefinitionModel> result = new ArrayList<>();
        convert(bpmnXml).getSignals().forEach(signal -> {
            SignalDefinitionModel model = new SignalDefinitionModel();
            model.setBusinessId(signal.getId());
            model.setName(signal.getName());
            // Only a missing scope defaults to GLOBAL. An unrecognised scope text yields null from
            // fromId.
            model.setScope(signal.getScope() == null
                    ? SignalDefinitionScope.GLOBAL : SignalDefinitionScope.fromId(signal.getScope()));
            result.add(model);
        });
        return result;
    }

    public List<MessageDefinitionModel> getMessageDefinitions(String bpmnXml) {
        List<MessageDefinitionModel> result = new ArrayList<>();
        convert(bpmnXml).getMessages().forEach(message -> {
            MessageDefinitionModel model = new MessageDefinitionModel();
            model.setBusinessId(message.getId());
            model.setName(message.getName());
            result.add(model);
        });
        return result;
    }

    /**
     * Each call parses the whole document again; the signal and message readers do not share a
     * result.
     */
    protected BpmnModel convert(String bpmnXml) {
        // The supplier opens a new stream over the UTF-8 bytes each time the converter asks.
        // Schema validation is off and safe BPMN XML parsing is on.
        return new BpmnXMLConverter().convertToBpmnModel(
                () -> new ByteArrayInputStream(bpmnXml.getBytes(StandardCharsets.UTF_8)), false, true);
    }
}
