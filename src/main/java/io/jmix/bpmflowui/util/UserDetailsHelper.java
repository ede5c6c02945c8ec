package io.jmix.bpmflowui.util;

import io.jmix.bpmflowui.model.ProcessVariableModel;
import io.jmix.bpmflowui.model.ProcessVariablePropertyModel;
import io.jmix.core.Metadata;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Reads the process variables a BPMN document declares: {@code processVariable} extension elements
 * (name, type) with {@code processVariableProperty} children (name, value).
 */
@Component("bpm_UserDetailsHelper")
public class UserDetailsHelper {

    @Autowired
    protected Metadata metadata;

    /**
     * Names of the declared variables of type "entity" whose entity is a user ({@link UserDetails}).
     */
    public List<String> collectProcessVariablesWithUserDetailsType(String bpmnXml) {
        // Only variables of type "entity" are checked.
        return readProcessVariables(bpmnXml).stream()
                .filter(variable -> "entity".equals(variable.getType()))
                .filter(variable -> {
                    String entityName = variable.getPropertiesMap().get("entityName");
                    // A variable without an "entityName" property is skipped.
                    return entityName != null
                            && UserDetails.class.isAssignableFrom(metadata.getClass(entityName).getJavaClass());
                })
                .map(ProcessVariableModel::getName)
                .toList();
    }

    public List<ProcessVariableModel> readProcessVariables(String bpmnXml) {
        List<ProcessVariableModel> variables = new ArrayList<>();
        // A null document yields an empty list.
        if (bpmnXml == null) {
            return variables;
        }
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // With DTD processing off, no entity declarations in the document are resolved.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(bpmnXml));
            while (reader.hasNext()) {
                // Only start elements matter. Matching uses the local name, so the namespace
                // prefix of an element is ignored.
                if (reader.next() != XMLStreamReader.START_ELEMENT) {
                    continue;
                }
                if ("processVariable".equals(reader.getLocalName())) {
                    ProcessVariableModel variable = new ProcessVariableModel();
                    variable.setName(reader.getAttributeValue(null, "name"));
                    variable.setType(reader.getAttributeValue(null, "type"));
                    variables.add(variable);
                } else if ("processVariableProperty".equals(reader.getLocalName()) && !variables.isEmpty()) {
                    ProcessVariablePropertyModel property = new ProcessVariablePropertyModel();
                    property.setName(reader.getAttributeValue(null, "name"));
                    property.setValue(reader.getAttributeValue(null, "value"));
                    variables.get(variables.size() - 1).getProperties().add(property);
                }
            }
        } catch (XMLStreamException e) {
            // Malformed XML is reported as an IllegalArgumentException that wraps the parse error.
            throw new IllegalArgumentException("Cannot read the BPMN XML", e);
        }
        return variables;
    }
}
