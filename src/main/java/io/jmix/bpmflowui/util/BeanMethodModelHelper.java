package io.jmix.bpmflowui.util;

import com.google.common.base.Strings;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import io.jmix.bpm.entity.BeanMethodModel;
import io.jmix.bpm.entity.BeanMethodParamModel;
import io.jmix.bpm.provider.UserGroupListProvider;
import io.jmix.bpm.provider.UserListProvider;
import io.jmix.bpm.provider.UserProvider;
import io.jmix.bpm.reflection.MethodInfo;
import io.jmix.bpmflowui.model.ProcessVariableModel;
import io.jmix.flowui.UiComponents;
import io.jmix.flowui.component.combobox.JmixComboBox;
import io.jmix.flowui.component.textfield.TypedTextField;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.stereotype.Component;

/**
 * The method and parameter fields of a provider bean call, and the call expression they give:
 * {@code ${bean.method(arg, ...)}}, where a String parameter is a quoted literal and any other one
 * names a process variable.
 */
@Component("bpm_BeanMethodModelHelper")
public class BeanMethodModelHelper {

    @Autowired
    protected ApplicationContext applicationContext;
    @Autowired
    protected UiComponents uiComponents;
    @Autowired
    protected UserDetailsHelper userDetailsHelper;

    /**
     * The user, user-list and user-group-list provider beans by name.
     */
    public Map<String, Object> getAvailableBeans() {
        // LinkedHashMap keeps user providers first, then user-list providers, then user-group-list
        // providers. A bean with more than one of these annotations keeps the position of its
        // first insertion.
        Map<String, Object> beans = new LinkedHashMap<>();
        beans.putAll(applicationContext.getBeansWithAnnotation(UserProvider.class));
        beans.putAll(applicationContext.getBeansWithAnnotation(UserListProvider.class));
        beans.putAll(applicationContext.getBeansWithAnnotation(UserGroupListProvider.class));
        return beans;
    }

    /**
     * Offers the public methods of the bean and selects the one recorded for it; with no bean the
     * method field is emptied and hidden.
     */
    public void initSpringBeanFields(JmixComboBox<MethodInfo> methodField, VerticalLayout paramsBox, String beanName,
                                     List<BeanMethodModel> beanMethods) {
        // Cleared before any check, so no method or parameter fields from the previous bean
        // remain, including when the new name is unknown.
        paramsBox.removeAll();
        methodField.setValue(null);
        // An empty or unknown bean name hides the method field instead of failing in getBean.
        if (Strings.isNullOrEmpty(beanName) || !applicationContext.containsBean(beanName)) {
            methodField.setItems(List.of());
            methodField.setVisible(false);
            return;
        }
        DefaultParameterNameDiscoverer names = new DefaultParameterNameDiscoverer();
        // getTargetClass looks past a proxy to the bean's own class. getDeclaredMethods leaves out
        // inherited methods, and synthetic methods are dropped. Overloads appear as separate
        // entries with the same name.
        List<MethodInfo> methods = Arrays.stream(AopUtils.getTargetClass(applicationContext.getBean(beanName)).getDeclaredMethods())
                .filter(method -> Modifier.isPublic(method.getModifiers()) && !method.isSynthetic())
                .map(method -> new MethodInfo(method.getName(), parameters(method, names.getParameterNames(method))))
                .toList();
        methodField.setItems(methods);
        methodField.setVisible(true);
        // The first recorded entry for this bean wins. Only the method name is compared, so among
        // overloads the first listed method of that name is selected.
        String recorded = beanMethods == null ? null : beanMethods.stream()
                .filter(beanMethod -> beanName.equals(beanMethod.getBeanName()))
                .map(BeanMethodModel::getMethodName).findFirst().orElse(null);
        methods.stream().filter(method -> method.getName().equals(recorded)).findFirst().ifPresent(methodField::setValue);
    }

    protected List<MethodInfo.MethodParameterInfo> parameters(Method method, String[] parameterNames) {
        // When the discoverer cannot find names it returns null, and the names fall back to arg0,
        // arg1 and so on.
        return IntStream.range(0, method.getParameterCount())
                .mapToObj(i -> new MethodInfo.MethodParameterInfo(parameterNames != null ? parameterNames[i] : "arg" + i,
                        method.getParameterTypes()[i]))
                .toList();
    }

    /**
     * The recorded parameters of that bean method, or new ones for the method's parameters.
     */
    public List<BeanMethodParamModel> getBeanMethodParamModels(String beanName, MethodInfo method,
                                                               List<BeanMethodModel> beanMethods) {
        if (beanMethods != null) {
            for (BeanMethodModel beanMethod : beanMethods) {
                // Recorded parameters are reused only when their count matches the method's, and
                // the recorded list itself is returned. A changed signature gets fresh parameters
                // with no values.
                if (beanName.equals(beanMethod.getBeanName()) && method.getName().equals(beanMethod.getMethodName())
                        && beanMethod.getMethodParams() != null
                        && beanMethod.getMethodParams().size() == method.getParameters().size()) {
                    return beanMethod.getMethodParams();
                }
            }
        }
        List<BeanMethodParamModel> params = new ArrayList<>();
        for (MethodInfo.MethodParameterInfo parameter : method.getParameters()) {
            BeanMethodParamModel param = new BeanMethodParamModel();
            param.setName(parameter.getName());
            // The type is stored as a class name, such as java.lang.String, which is what the
            // String checks below compare against.
            param.setType(parameter.getType().getName());
            params.add(param);
        }
        return params;
    }

    /**
     * One field per parameter: a text field for a String value, calling the first listener, or a
     * choice of the process variables the BPMN declares, calling the second.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void initBeanMethodParamsGroupBox(String label, VerticalLayout box, String bpmnXml,
                                             List<BeanMethodParamModel> params,
                                             Consumer<AbstractField.ComponentValueChangeEvent> valueListener,
                                             Consumer<AbstractField.ComponentValueChangeEvent> variableListener) {
        // A method with no parameters leaves the box empty, without even the label.
        box.removeAll();
        if (params.isEmpty()) {
            return;
        }
        box.add(new Span(label));
        // The process variables are read from the BPMN once and offered to every non-String
        // parameter.
        List<String> variables = userDetailsHelper.readProcessVariables(bpmnXml).stream()
                .map(ProcessVariableModel::getName).collect(Collectors.toList());
        for (BeanMethodParamModel param : params) {
            boolean string = String.class.getName().equals(param.getType());
            HasValue field;
            if (string) {
                field = uiComponents.create(TypedTextField.class);
                ((TypedTextField) field).setLabel(param.getName());
            } else {
                JmixComboBox<String> comboBox = uiComponents.create(JmixComboBox.class);
                comboBox.setItems(variables);
                comboBox.setLabel(param.getName());
                field = comboBox;
            }
            ((com.vaadin.flow.component.Component) field).setId(param.getName());
            // A Vaadin field rejects setValue(null), so a missing value becomes the field's empty
            // value. The component id is the parameter name.
            field.setValue(param.getValue() == null ? field.getEmptyValue() : param.getValue());
            // Added after the initial value is set, so loading neither writes back to the
            // parameter nor calls a listener.
            field.addValueChangeListener(event -> {
                // The parameter is updated first, so the listener already sees the new value in
                // the params list.
                param.setValue(event.getValue());
                (string ? valueListener : variableListener).accept((AbstractField.ComponentValueChangeEvent) event);
            });
            box.add((com.vaadin.flow.component.Component) field);
        }
    }

    public String buildCallSpringBeanMethodExpression(String beanName, String methodName,
                                                      List<BeanMethodParamModel> params) {
        // A null or empty value becomes null, a String value is single-quoted, and any other value
        // is written bare as a variable name. Example: bean b, method m, params ("x", String) and
        // (total, Long) give ${b.m('x', total)}. No params give ${b.m()}.
        String args = params.stream()
                .map(param -> param.getValue() == null || "".equals(param.getValue()) ? "null"
                        : String.class.getName().equals(param.getType()) ? "'" + param.getValue() + "'"
                        : Objects.toString(param.getValue()))
                .collect(Collectors.joining(", "));
        return "${" + beanName + "." + methodName + "(" + args + ")}";
    }
}
