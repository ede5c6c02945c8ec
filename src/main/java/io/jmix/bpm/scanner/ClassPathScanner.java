package io.jmix.bpm.scanner;

import io.jmix.bpm.provider.UserGroupListProvider;
import io.jmix.bpm.provider.UserListProvider;
import io.jmix.bpm.provider.UserProvider;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.flowable.common.engine.api.delegate.Expression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Finds the application's Flowable delegate classes, by scanning its packages, and the beans the
 * BPMN modeler can refer to.
 */
@Component("bpm_ClassPathScanner")
public class ClassPathScanner {

    @Autowired
    protected ApplicationContext applicationContext;

    public Collection<DelegateClassInfo> getDelegateClassInfoList(DelegateClassInfo.DelegateClassInfoType type) {
        List<DelegateClassInfo> result = new ArrayList<>();
        // Each class is loaded with the context's class loader. Only fields assignable to
        // Expression are listed, including those declared in superclasses.
        for (String className : getClassNamesImplementingInterface(type)) {
            List<String> fieldNames = new ArrayList<>();
            ReflectionUtils.doWithFields(ClassUtils.resolveClassName(className, applicationContext.getClassLoader()),
                    field -> fieldNames.add(field.getName()),
                    field -> Expression.class.isAssignableFrom(field.getType()));
            result.add(new DelegateClassInfo(className, fieldNames));
        }
        return result;
    }

    /**
     * Concrete classes in the application's packages that implement the type's Flowable interface.
     */
    public Collection<String> getClassNamesImplementingInterface(DelegateClassInfo.DelegateClassInfoType type) {
        // Without registered auto-configuration packages there is nothing to scan. This returns
        // empty, since AutoConfigurationPackages.get would throw.
        if (!AutoConfigurationPackages.has(applicationContext)) {
            return Collections.emptyList();
        }
        // Passing false turns off the default component filters, so only the assignable-type
        // filter decides. Interfaces and abstract classes are still left out.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        // The scan uses the context's class loader and resource resolution.
        provider.setResourceLoader(applicationContext);
        provider.addIncludeFilter(new AssignableTypeFilter(type.getInterfaceClass()));
        // distinct() drops a class found twice when packages overlap, e.g. com.example and
        // com.example.sub.
        return AutoConfigurationPackages.get(applicationContext).stream()
                .flatMap(basePackage -> provider.findCandidateComponents(basePackage).stream())
                .map(beanDefinition -> beanDefinition.getBeanClassName())
                .distinct()
                .toList();
    }

    /**
     * Bean name to the name of the bean's own class, for the beans of the given type.
     */
    public Map<String, String> getBeanNamesWithImplementingClassNames(Class<?> type) {
        // getUserClass unwraps a CGLIB subclass, so a proxied bean reports its declared class.
        return collectBeans(applicationContext.getBeanNamesForType(type),
                beanName -> ClassUtils.getUserClass(applicationContext.getType(beanName)).getName());
    }

    /**
     * Returns a fixed-size view of the array: add or remove throws.
     */
    public Collection<String> getBeanNamesForType(Class<?> type) {
        return Arrays.asList(applicationContext.getBeanNamesForType(type));
    }

    public Map<String, String> getUserProviderBeanNamesWithDescription() {
        return getBeanNamesWithDescription(UserProvider.class, UserProvider::value);
    }

    public Map<String, String> getUserListProviderBeanNamesWithDescription() {
        return getBeanNamesWithDescription(UserListProvider.class, UserListProvider::value);
    }

    public Map<String, String> getUserGroupListProviderBeanNamesWithDescription() {
        return getBeanNamesWithDescription(UserGroupListProvider.class, UserGroupListProvider::value);
    }

    protected <A extends Annotation> Map<String, String> getBeanNamesWithDescription(Class<A> annotationClass,
                                                                                   Function<A, String> description) {
        // The description is the annotation's value, which is empty when none was given.
        return collectBeans(applicationContext.getBeanNamesForAnnotation(annotationClass),
                beanName -> description.apply(applicationContext.findAnnotationOnBean(beanName, annotationClass)));
    }

    protected Map<String, String> collectBeans(String[] beanNames, Function<String, String> valueFunction) {
        // LinkedHashMap keeps the context's bean name order. Bean names are unique, so no entry is
        // overwritten.
        Map<String, String> result = new LinkedHashMap<>();
        for (String beanName : beanNames) {
            result.put(beanName, valueFunction.apply(beanName));
        }
        return result;
    }
}
