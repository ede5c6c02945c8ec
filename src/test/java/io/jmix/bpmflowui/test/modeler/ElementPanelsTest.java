package io.jmix.bpmflowui.test.modeler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import io.jmix.bpm.entity.UserGroupType;
import io.jmix.bpmflowui.model.ErrorEventModel;
import io.jmix.bpmflowui.model.FieldModel;
import io.jmix.bpmflowui.model.ProcessVariableModel;
import io.jmix.bpmflowui.model.ProcessVariablePropertyModel;
import io.jmix.bpmflowui.model.ScriptTaskModel;
import io.jmix.bpmflowui.model.SendEmailTaskModel;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.errordefinition.ErrorDefinitionEdit;
import io.jmix.bpmflowui.view.modeler.properties.errorevent.ErrorEventPropertiesFragment;
import io.jmix.bpmflowui.view.modeler.properties.executionlistener.ExecutionListenerEdit;
import io.jmix.bpmflowui.view.modeler.properties.executionlistener.ExecutionListenersFragment;
import io.jmix.bpmflowui.view.modeler.properties.processvariable.ProcessVariableEdit;
import io.jmix.bpmflowui.view.modeler.properties.scripttask.ScriptEditor;
import io.jmix.bpmflowui.view.modeler.properties.scripttask.ScriptTaskPropertiesFragment;
import io.jmix.bpmflowui.view.modeler.properties.sendemailtask.SendEmailTaskPropertiesFragment;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.Notifications;
import io.jmix.flowui.Views;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

class ElementPanelsTest extends ModelerTestSupport {

    /**
     * The bean name matches ${auditListener}. The "recipient" field is what the listener dialog
     * shows as a settable field.
     */
    @Component("auditListener")
    public static class AuditListener implements ExecutionListener {
        protected Expression recipient;

        @Override
        public void notify(DelegateExecution execution) {
        }
    }

    @Test
    void errorEndEventOffersErrorsByNameAndLinksTheChosenOrNewOne() {
        // The errors are declared out of name order. The lookup lists them by name, with "Create
        // new..." last.
        importXml("""
                <error id="Error_2" name="Timeout" errorCode="E2"/><error id="Error_1" name="Payment failed" errorCode="E1"/>
                <process id="p"><endEvent id="end1"><errorEventDefinition errorRef="Error_1"/></endEvent></process>""");
        ErrorEventModel event = model(ErrorEventModel.class);
        event.setBusinessId("end1");
        event.getErrorRefModel().setErrorRef("Error_1");
        ErrorEventPropertiesFragment panel = panel(event, ErrorEventPropertiesFragment.class);
        ComboBox<String> lookup = find(panel, "errorLookup");
        assertThat(lookup.getValue()).isEqualTo("Error_1");
        assertThat(lookup.getListDataView().getItems().map(lookup.getItemLabelGenerator()))
                .containsExactly("Payment failed", "Timeout", "Create new...");

        lookup.setValue("Error_2");
        // This entry opens the definition dialog. Closing the dialog puts the lookup back on
        // Error_2 and sends no command.
        lookup.setValue("__createNewDefinition");
        ErrorDefinitionEdit edit = lastView();
        edit.getEditedEntity().setBusinessId("Error_3");
        edit.getViewAction("closeAction").actionPerform(null);
        assertThat(lookup.getValue()).isEqualTo("Error_2");
        assertThat(sent()).containsExactly("updateEventDefinition {'elementId':'end1','eventDefinitionType':"
                + "'bpmn:ErrorEventDefinition','refType':'bpmn:Error','refId':'Error_2','refPropertyName':'errorRef'}");

        lookup.setValue("__createNewDefinition");
        edit = lastView();
        edit.getEditedEntity().setBusinessId("Error_3");
        edit.getEditedEntity().setName("Refused");
        // Saving first creates the root element and then links it. The new error goes after the
        // existing ones and before "Create new...", unsorted.
        edit.getViewAction("saveAction").actionPerform(null);
        List<String> calls = sent();
        assertThat(calls.get(0)).startsWith("createOrUpdateRootElement {'elementId':'Error_3','type':'bpmn:Error'");
        assertThat(calls).last().asString().contains("'refId':'Error_3'");
        assertThat(lookup.getValue()).isEqualTo("Error_3");
        assertThat(lookup.getListDataView().getItems().map(lookup.getItemLabelGenerator()))
                .containsExactly("Payment failed", "Timeout", "Refused", "Create new...");
    }

    @Test
    void executionListenersAreWrittenInGridOrder() {
        importXml("<process id='p'><endEvent id='end1'/></process>");
        ErrorEventModel event = model(ErrorEventModel.class);
        event.setBusinessId("end1");
        ExecutionListenersFragment fragment = bean(FragmentCreator.class).createList(ExecutionListenersFragment.class);
        fragment.setModeler(modeler);
        fragment.setParentModelElement(event);
        Views.currentUi().add(fragment);
        DataGrid<Object> grid = find(fragment, "executionListenersTable");

        // A new listener goes to the top of the grid. After two creates the grid holds [second,
        // first].
        grid.getAction("create").actionPerform(null);
        ExecutionListenerEdit edit = lastView();
        set(edit, "classNameLookup", AuditListener.class.getName());
        set(edit, "recipient", "${boss}");
        edit.getViewAction("saveAction").actionPerform(null);
        grid.getAction("create").actionPerform(null);
        edit = lastView();
        set(edit, "eventLookup", "end");
        set(edit, "typeLookup", "delegateExpression");
        set(edit, "delegateExpressionField", "${auditListener}");
        set(edit, "recipient", "ops");
        edit.getViewAction("saveAction").actionPerform(null);
        // Each save rewrites every listener in grid order. So two saves give three commands, and
        // the last one is the first listener.
        assertThat(sent()).filteredOn(s -> s.startsWith("createListener")).hasSize(3).last().asString()
                .contains("'event':'start'", "'class':'" + AuditListener.class.getName(), "'expression':'${boss}'");

        // Index 1 is the first listener created, because new ones go on top.
        grid.select(grid.getContainer().getItems().get(1));
        grid.getAction("edit").actionPerform(null);
        edit = lastView();
        set(edit, "typeLookup", "expression");
        set(edit, "expressionField", "${audit.log(execution)}");
        edit.getViewAction("saveAction").actionPerform(null);
        grid.select(grid.getContainer().getItems().get(0));
        grid.getAction("remove").actionPerform(null);
        // A ${...} field value is written as 'expression' and plain text as 'string'. Switching to
        // the expression type drops the class and the fields. Removing the top item leaves only
        // the edited listener.
        assertThat(sent()).filteredOn(s -> s.startsWith("createListener")).satisfiesExactly(
                b -> assertThat(b).contains("'event':'end'", "'delegateExpression':'${auditListener}'", "'string':'ops'"),
                a -> assertThat(a).contains("'class':null", "'expression':'${audit.log(execution)}'", "'fields':[]"),
                a -> assertThat(a).contains("'expression':'${audit.log(execution)}'"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void processVariableDialogShowsEntityAndEnumInputsAndKeepsThemInProperties() {
        ProcessVariableEdit saved = bean(DialogWindows.class).detail(null, ProcessVariableModel.class)
                .withViewClass(ProcessVariableEdit.class).newEntity().open().getView();
        set(saved, "typeSelect", "entity");
        ((Select<String>) find(saved, "entityNameSelect")).setValue("bpm_UserGroup");
        // Choosing an entity name adds an entityName row to the properties table.
        assertThat(((DataGrid<ProcessVariablePropertyModel>) find(saved, "propertiesTable")).getGenericDataView().getItems()
                .map(p -> p.getName() + "=" + p.getValue())).containsExactly("entityName=bpm_UserGroup");
        saved.getViewAction("saveAction").actionPerform(null);
        assertThat(((ProcessVariableModel) saved.getSavedEntity()).getPropertiesMap())
                .containsExactly(entry("entityName", "bpm_UserGroup"));

        // A second dialog checks that switching type swaps the visible input. The map then keeps
        // only enumClass, and the entityName chosen earlier is gone.
        ProcessVariableEdit edit = bean(DialogWindows.class).detail(null, ProcessVariableModel.class)
                .withViewClass(ProcessVariableEdit.class).newEntity().open().getView();
        Select<String> entityName = find(edit, "entityNameSelect");
        Select<String> enumClass = find(edit, "enumClassSelect");
        set(edit, "typeSelect", "entity");
        assertThat(entityName.isVisible()).isTrue();
        assertThat(enumClass.isVisible()).isFalse();
        entityName.setValue("bpm_UserGroup");

        set(edit, "typeSelect", "platformEnum");
        assertThat(entityName.isVisible()).isFalse();
        enumClass.setValue(UserGroupType.class.getName());
        assertThat(edit.getEditedEntity().getPropertiesMap()).containsExactly(entry("enumClass", UserGroupType.class.getName()));
    }

    @Test
    void scriptTaskSendsFormatResultVariableScriptAndProperties() {
        importXml("<process id='p'><scriptTask id='script1'/></process>");
        ScriptTaskModel task = model(ScriptTaskModel.class);
        task.setBusinessId("script1");
        ScriptTaskPropertiesFragment panel = panel(task, ScriptTaskPropertiesFragment.class);
        // Opening the panel already sends the groovy script format.
        assertThat(sent()).containsExactly("updateElementProperties {'elementId':'script1','properties':{'scriptFormat':'groovy'}}");

        set(panel, "resultVariableField", "total");
        set(panel, "scriptFormatField", "javascript");
        click(panel, "editScriptBtn");
        ScriptEditor editor = lastView();
        ((TextArea) find(editor, "scriptField")).setValue("a + b");
        editor.getViewAction("saveAction").actionPerform(null);
        set(panel, "propertyNameField", "priority");
        set(panel, "propertyValueField", "high");
        click(panel, "addBtn");
        // Each field sends its own update. Adding a property removes all flowable:Property
        // elements first and then recreates them with createNew true.
        assertThat(sent()).containsExactly(
                "updateElementProperties {'elementId':'script1','properties':{'resultVariable':'total'}}",
                "updateElementProperties {'elementId':'script1','properties':{'scriptFormat':'javascript'}}",
                "updateElementProperties {'elementId':'script1','properties':{'script':'a + b'}}",
                "removeExtensionElements {'elementId':'script1','extensionType':'flowable:Property'}",
                "createOrUpdateExtensionElement {'elementId':'script1','type':'flowable:Property',"
                        + "'properties':{'name':'priority','value':'high'},'createNew':true}");
    }

    @Test
    void sendEmailTaskWritesFlowableFieldsAndWarnsWithoutMailSending() throws Exception {
        importXml("<process id='p'><serviceTask id='mail1' flowable:type='mail'/></process>");
        SendEmailTaskModel task = model(SendEmailTaskModel.class);
        task.setBusinessId("mail1");
        FieldModel to = new FieldModel();
        to.setName("to");
        to.setString("a@x.com");
        task.getFieldModels().add(to);
        SendEmailTaskPropertiesFragment panel = panel(task, SendEmailTaskPropertiesFragment.class);
        // Opening this panel shows exactly one error notification in this setup.
        assertThat(bean(Notifications.class).getShown()).extracting(Notifications.Shown::type)
                .containsExactly(Notifications.Type.ERROR);

        for (String id : new String[]{"ccField", "bccField"}) {
            ((Button) ((TextField) find(panel, id)).getSuffixComponent()).click();
            View<?> addresses = lastView();
            set(addresses, "addressField", "not an address");
            set(addresses, "addressField", id.replace("Field", "@y.com"));
            addresses.getViewAction("saveAction").actionPerform(null);
        }
        set(panel, "fromField", "bot@x.com");
        set(panel, "subjectField", "Hi");
        set(panel, "sendAsyncCheckBox", false);
        ((Button) ((TextField) find(panel, "contentField")).getSuffixComponent()).click();
        View<?> content = lastView();
        set(content, "contentTypeField", "text/plain; charset=UTF-8");
        set(content, "textAreaField", "Hello");
        content.getViewAction("saveAction").actionPerform(null);
        DataGrid<Object> attachments = find(panel, "emailAttachmentsTable");
        attachments.getAction("create").actionPerform(null);
        View<?> attachment = lastView();
        set(attachment, "expressionField", "${report}");
        set(attachment, "attachmentNameField", "report.pdf");
        attachment.getViewAction("saveAction").actionPerform(null);

        // Replays the commands: each removeExtensionElements empties the map, so the map ends with
        // the last written set in write order.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String call : sent()) {
            if (call.startsWith("removeExtensionElements")) {
                fields.clear();
            } else {
                // A command is "method json" with single quotes. Cutting at the first space and
                // restoring double quotes gives parseable JSON.
                JsonNode properties = new ObjectMapper().readTree(call.substring(call.indexOf(' ')).replace('\'', '"')).get("properties");
                fields.put(properties.get("name").asText(), properties.get("string").asText());
            }
        }
        // sendAsync is sent as the string "false", and attachments as a JSON array in a string.
        assertThat(fields).containsExactly(entry("to", "a@x.com"), entry("cc", "cc@y.com"), entry("bcc", "bcc@y.com"),
                entry("subject", "Hi"), entry("from", "bot@x.com"), entry("content", "Hello"),
                entry("contentType", "text/plain; charset=UTF-8"), entry("sendAsync", "false"),
                entry("attachments", "[{\"expression\":\"${report}\",\"attachmentName\":\"report.pdf\"}]"));
        // Two more notifications than at opening appear during the edits.
        assertThat(bean(Notifications.class).getShown()).hasSize(3);
    }
}
