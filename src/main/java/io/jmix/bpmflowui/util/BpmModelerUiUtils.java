package io.jmix.bpmflowui.util;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BpmModelerUiUtils {

    private BpmModelerUiUtils() {
    }

    /**
     * Selects the value, first adding it to the items when it is not one of them. A null value
     * changes nothing.
     */
    public static void setAbsentValueInItems(ComboBox<String> field, String value) {
        if (value == null) {
            return;
        }
        // Copied into a new list because Stream.toList() returns an unmodifiable list and the
        // value may need to be added.
        List<String> items = new ArrayList<>(field.getListDataView().getItems().toList());
        if (!items.contains(value)) {
            items.add(value);
            // Items are reset only when the value is missing, so an existing item list is left as
            // it is.
            field.setItems(items);
        }
        field.setValue(value);
    }

    /**
     * Labels each key with its value in the options, or with the key itself.
     */
    public static ItemLabelGenerator<String> labelGenerator(Map<String, String> options) {
        // A key with no entry is shown as the key itself, e.g. "x" with no option gives "x".
        return key -> options.getOrDefault(key, key);
    }
}
