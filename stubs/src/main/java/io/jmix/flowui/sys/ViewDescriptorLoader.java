/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.sys;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasEnabled;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.shared.HasTooltip;

import io.jmix.core.DataManager;
import io.jmix.core.Messages;
import io.jmix.core.Metadata;
import io.jmix.core.impl.NotifyingEntities;
import io.jmix.flowui.Actions;
import io.jmix.flowui.action.ListAction;
import io.jmix.flowui.component.checkbox.JmixCheckbox;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.datepicker.TypedDatePicker;
import io.jmix.flowui.component.datetimepicker.TypedDateTimePicker;
import io.jmix.flowui.component.grid.DataGrid;
import io.jmix.flowui.component.layout.ViewLayout;
import io.jmix.flowui.component.multiselectcombobox.JmixMultiSelectComboBox;
import io.jmix.flowui.component.select.JmixSelect;
import io.jmix.flowui.component.textarea.JmixTextArea;
import io.jmix.flowui.component.textfield.TypedTextField;
import io.jmix.flowui.kit.action.Action;
import io.jmix.flowui.kit.action.BaseAction;
import io.jmix.flowui.kit.component.button.JmixButton;
import io.jmix.flowui.model.CollectionContainer;
import io.jmix.flowui.model.CollectionPropertyContainer;
import io.jmix.flowui.model.DataContext;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewDescriptor;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a view descriptor: {@code <view>} with {@code <data>} (instance and collection containers,
 * nested property collections, loader queries), {@code <actions>} and {@code <layout>} with the
 * component tags below. Fields with dataContainer and property are bound to the container.
 */
@org.springframework.stereotype.Component("flowui_ViewDescriptorLoader")
public class ViewDescriptorLoader {

    protected static final Map<String, Class<? extends Component>> TAGS = Map.ofEntries(
            Map.entry("vbox", VerticalLayout.class), Map.entry("hbox", HorizontalLayout.class),
            Map.entry("formLayout", FormLayout.class), Map.entry("div", Div.class), Map.entry("span", Span.class),
            Map.entry("textField", TypedTextField.class), Map.entry("textArea", JmixTextArea.class),
            Map.entry("comboBox", JmixComboBox.class), Map.entry("select", JmixSelect.class),
            Map.entry("checkbox", JmixCheckbox.class), Map.entry("multiSelectComboBox", JmixMultiSelectComboBox.class),
            Map.entry("datePicker", TypedDatePicker.class), Map.entry("dateTimePicker", TypedDateTimePicker.class),
            Map.entry("button", JmixButton.class), Map.entry("dataGrid", DataGrid.class));

    @Autowired
    protected Metadata metadata;
    @Autowired
    protected DataManager dataManager;
    @Autowired
    protected Actions actions;
    @Autowired
    protected ValueBinding valueBinding;
    @Autowired
    protected Messages messages;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(View<?> view) {
        view.getViewData().setDataContext(new DataContext(metadata, dataManager), dataManager);
        ViewLayout layout = new ViewLayout();
        ((View) view).setContent(layout);
        ViewDescriptor descriptor = view.getClass().getAnnotation(ViewDescriptor.class);
        if (descriptor == null) {
            return;
        }
        Element root = parse(view.getClass(), descriptor.value());
        List<Runnable> deferred = new ArrayList<>();
        for (Element section : children(root)) {
            switch (section.getTagName()) {
                case "data" -> children(section).forEach(e -> loadContainer(view, e, null));
                case "actions" -> children(section).forEach(e -> view.addViewAction(createAction(view, e)));
                case "layout" -> children(section).forEach(e -> layout.add(createComponent(view, e, deferred)));
                // A facets section fails here, though Jmix descriptors may hold one.
                default -> throw new IllegalStateException("Unknown descriptor section " + section.getTagName());
            }
        }
        deferred.forEach(Runnable::run);
    }

    protected Element parse(Class<?> controller, String name) {
        String path = controller.getPackageName().replace('.', '/') + "/" + name;
        try (InputStream in = controller.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("View descriptor not found: " + path);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read view descriptor " + path, e);
        }
    }

    protected static List<Element> children(Element element) {
        List<Element> result = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                result.add(e);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void loadContainer(View<?> view, Element e, InstanceContainer<?> master) {
        String property = e.getAttribute("property");
        Class<?> entityClass = master != null
                ? propertyElementType(master.getEntityClass(), property)
                : ClassUtils.resolveClassName(e.getAttribute("class"), view.getClass().getClassLoader());
        InstanceContainer<?> container = switch (e.getTagName()) {
            case "instance" -> new InstanceContainer<>(entityClass);
            case "collection" -> master != null ? new CollectionPropertyContainer(entityClass, master, property)
                    : new CollectionContainer<>(entityClass);
            default -> throw new IllegalStateException("Unknown data element " + e.getTagName());
        };
        view.getViewData().registerContainer(e.getAttribute("id"), container);
        for (Element child : children(e)) {
            // Only a collection container takes a loader here, and only its query attribute is
            // read. Jmix reads the query from a nested query element and gives instance containers
            // loaders too.
            if ("loader".equals(child.getTagName())) {
                ((CollectionContainer<?>) container).setQuery(child.getAttribute("query"));
            } else {
                // Any other child, a fetchPlan included, is read here as a nested property
                // container.
                loadContainer(view, child, container);
            }
        }
    }

    protected static Class<?> propertyElementType(Class<?> owner, String property) {
        return new BeanWrapperImpl(owner).getPropertyTypeDescriptor(property).getResolvableType()
                .asCollection().getGeneric(0).resolve();
    }

    protected Action createAction(View<?> view, Element e) {
        String type = e.getAttribute("type");
        Action action = type.isEmpty() ? new BaseAction(e.getAttribute("id")) : actions.create(type, e.getAttribute("id"));
        if (action instanceof BaseAction baseAction) {
            if (e.hasAttribute("text")) {
                baseAction.setText(message(view, e.getAttribute("text")));
            }
            if (e.hasAttribute("icon")) {
                baseAction.setIcon(VaadinIcon.valueOf(e.getAttribute("icon")).create());
            }
        }
        if (action instanceof ListAction listAction && e.hasAttribute("lookupView")) {
            listAction.setLookupViewId(e.getAttribute("lookupView"));
        }
        return action;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Component createComponent(View<?> view, Element e, List<Runnable> deferred) {
        // A tag outside TAGS fails here, while Jmix knows many more component tags.
        Class<? extends Component> type = TAGS.get(e.getTagName());
        if (type == null) {
            throw new IllegalStateException("Unknown component tag " + e.getTagName());
        }
        Component component = org.springframework.beans.BeanUtils.instantiateClass(type);
        String id = e.getAttribute("id");
        if (!id.isEmpty()) {
            component.setId(id);
            view.registerComponent(id, component);
        }
        setText(component, "setLabel", message(view, e.getAttribute("label")));
        setText(component, "setText", message(view, e.getAttribute("text")));
        setText(component, "setPlaceholder", message(view, e.getAttribute("placeholder")));
        if (e.hasAttribute("tooltipText") && component instanceof HasTooltip hasTooltip) {
            hasTooltip.setTooltipText(message(view, e.getAttribute("tooltipText")));
        }
        if (e.hasAttribute("icon") && component instanceof JmixButton button) {
            button.setIcon(VaadinIcon.valueOf(e.getAttribute("icon")).create());
        }
        if (e.hasAttribute("visible")) {
            component.setVisible(Boolean.parseBoolean(e.getAttribute("visible")));
        }
        if (e.hasAttribute("enabled") && component instanceof HasEnabled hasEnabled) {
            hasEnabled.setEnabled(Boolean.parseBoolean(e.getAttribute("enabled")));
        }
        if (e.hasAttribute("readOnly") && component instanceof HasValue hasValue) {
            hasValue.setReadOnly(Boolean.parseBoolean(e.getAttribute("readOnly")));
        }
        if (e.hasAttribute("width") && component instanceof HasSize hasSize) {
            hasSize.setWidth(e.getAttribute("width"));
        }
        if (e.hasAttribute("height") && component instanceof HasSize hasSize) {
            hasSize.setHeight(e.getAttribute("height"));
        }
        if (e.hasAttribute("allowCustomValue") && component instanceof ComboBox comboBox) {
            comboBox.setAllowCustomValue(Boolean.parseBoolean(e.getAttribute("allowCustomValue")));
        }
        if (e.hasAttribute("dataContainer")) {
            InstanceContainer<?> container = view.getViewData().getContainer(e.getAttribute("dataContainer"));
            if (container == null) {
                throw new IllegalStateException("No data container " + e.getAttribute("dataContainer"));
            }
            if (component instanceof DataGrid grid) {
                loadGrid(view, grid, (CollectionContainer) container, e, deferred);
            } else {
                valueBinding.bind((HasValue) component, container, e.getAttribute("property"));
            }
        }
        if (e.hasAttribute("action") && component instanceof JmixButton button) {
            String actionId = e.getAttribute("action");
            deferred.add(() -> button.setAction(ViewControllerWiring.findAction(view, actionId)));
        }
        if (component instanceof HasComponents container && !(component instanceof DataGrid)) {
            children(e).forEach(child -> container.add(createComponent(view, child, deferred)));
        }
        return component;
    }

    /**
     * A "msg://key" value is the message of the view's group.
     */
    protected String message(View<?> view, String value) {
        // The remainder is always a key in the view's package group, while Jmix also reads an
        // explicit group written before a slash.
        return value.startsWith("msg://")
                ? messages.getMessage(view.getClass().getPackageName(), value.substring("msg://".length())) : value;
    }

    protected static void setText(Component component, String setter, String value) {
        if (value.isEmpty()) {
            return;
        }
        Method method = ClassUtils.getMethodIfAvailable(component.getClass(), setter, String.class);
        if (method != null) {
            try {
                method.invoke(component, value);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    protected void loadGrid(View<?> view, DataGrid<Object> grid, CollectionContainer<Object> container, Element e,
                            List<Runnable> deferred) {
        grid.setContainer(container);
        if ("MULTI".equals(e.getAttribute("selectionMode"))) {
            grid.setSelectionMode(Grid.SelectionMode.MULTI);
        }
        for (Element section : children(e)) {
            for (Element child : children(section)) {
                if ("actions".equals(section.getTagName())) {
                    Action action = createAction(view, child);
                    if (action instanceof ListAction listAction) {
                        listAction.setTarget(grid);
                    }
                    grid.addAction(action, action instanceof ListAction listAction && listAction.isItemAction());
                } else {
                    String property = child.getAttribute("property");
                    // Without a header attribute the title is the raw property name, and cells
                    // show toString. Jmix uses the attribute's localized caption and formats
                    // values by datatype.
                    grid.addColumn(item -> {
                        Object value = new BeanWrapperImpl(NotifyingEntities.unwrap(item)).getPropertyValue(property);
                        return value == null ? "" : value.toString();
                    }).setKey(property).setHeader(child.hasAttribute("header") ? message(view, child.getAttribute("header")) : property);
                }
            }
        }
    }
}
