package io.jmix.bpmflowui.util;

import com.google.common.base.Strings;

import io.jmix.bpm.entity.UserGroup;
import io.jmix.bpmflowui.model.CandidateGroupsSource;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.command.UpdateElementPropertiesCmd;
import io.jmix.core.DataManager;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.InstanceContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("bpm_ModelerPropsPanelUiHelper")
public class ModelerPropsPanelUiHelper {

    @Autowired
    protected DataManager dataManager;

    /**
     * Sends a change of the element's id or name to the modeler; other properties are left to the
     * panels. An id change addresses the element by its previous id.
     */
    public void handleCommonPropertiesChanged(InstanceContainer.ItemPropertyChangeEvent<?> event, BpmnModeler modeler) {
        Map<String, Object> properties = new HashMap<>();
        String elementId;
        // The model's businessId is the element's BPMN "id" attribute, so that is the key sent to
        // the modeler.
        if ("businessId".equals(event.getProperty())) {
            elementId = (String) event.getPrevValue();
            properties.put("id", event.getValue());
        } else if ("name".equals(event.getProperty())) {
            // Read reflectively because the item type is not fixed; the element is addressed by
            // its current id.
            elementId = (String) new BeanWrapperImpl(event.getItem()).getPropertyValue("businessId");
            properties.put("name", event.getValue());
        } else {
            return;
        }
        modeler.updateElementProperties(new UpdateElementPropertiesCmd(elementId, properties));
    }

    /**
     * A shift of -1 moves the row one place toward the start of the list.
     */
    public <T> void moveTableItemUp(CollectionContainer<T> container, DataGrid<T> grid, Runnable afterMove) {
        moveSelected(container, grid, -1, afterMove);
    }

    /**
     * A shift of +1 moves the row one place toward the end of the list.
     */
    public <T> void moveTableItemDown(CollectionContainer<T> container, DataGrid<T> grid, Runnable afterMove) {
        moveSelected(container, grid, 1, afterMove);
    }

    /**
     * Moves the selected row by one place (a refresh of the container, not an add or remove) and
     * runs the callback; nothing happens at either end.
     */
    protected <T> void moveSelected(CollectionContainer<T> container, DataGrid<T> grid, int shift, Runnable afterMove) {
        T selected = grid.getSingleSelectedItem();
        List<T> items = new ArrayList<>(container.getItems());
        int index = items.indexOf(selected);
        // With three rows, moving the last row (index 2) down gives 3, which is not below 3, so
        // nothing moves.
        if (selected == null || index + shift < 0 || index + shift >= items.size()) {
            return;
        }
        Collections.swap(items, index, index + shift);
        container.setItems(items);
        // Selected again so that a further click moves the same row.
        grid.select(selected);
        afterMove.run();
    }

    /**
     * For user groups, the names of the groups whose codes the value lists; otherwise the value.
     */
    public String generateCandidateGroupFieldCaption(String candidateGroupsValue, CandidateGroupsSource source) {
        // Other sources, and a null or empty value, are returned unchanged.
        if (source != CandidateGroupsSource.USER_GROUPS || Strings.isNullOrEmpty(candidateGroupsValue)) {
            return candidateGroupsValue;
        }
        // The value is split on commas only, e.g. "hr,it" gives codes "hr" and "it".
        List<String> codes = Arrays.asList(candidateGroupsValue.split(","));
        // A group with an empty name is labelled by its code. Two loaded groups with the same code
        // make toMap throw.
        Map<String, String> names = dataManager.load(UserGroup.class)
                .query("select g from bpm_UserGroup g where g.code in :codes")
                .parameter("codes", codes)
                .list().stream()
                .collect(Collectors.toMap(UserGroup::getCode, group -> Strings.isNullOrEmpty(group.getName())
                        ? group.getCode() : group.getName()));
        // Keeps the order of the value and shows unknown codes as they are. For example, "hr,it"
        // with only "hr" named "Human resources" gives "Human resources, it".
        return codes.stream().map(code -> names.getOrDefault(code, code)).collect(Collectors.joining(", "));
    }

    /**
     * Keys are the stored type values and values are their labels; the LinkedHashMap keeps this
     * order for the options.
     */
    public Map<String, String> getProcessVariableTypesOptionsMap() {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("string", "String");
        options.put("long", "Long");
        options.put("double", "Double");
        options.put("boolean", "Boolean");
        options.put("date", "Date");
        options.put("localdate", "Local date");
        options.put("localdatetime", "Local date time");
        options.put("entity", "Entity");
        options.put("entity-list", "Entity list");
        options.put("platformEnum", "Enum");
        options.put("file-description", "File");
        return options;
    }
}
