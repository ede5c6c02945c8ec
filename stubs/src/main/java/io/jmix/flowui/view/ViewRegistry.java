/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.ResolvableType;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

/**
 * Every {@link ViewController} class found in the packages "io.jmix" and the application's
 * auto-configuration packages.
 */
@Component("flowui_ViewRegistry")
public class ViewRegistry {

    @Autowired
    protected ApplicationContext applicationContext;

    protected Map<String, ViewInfo> views;

    public synchronized Collection<ViewInfo> getViewInfos() {
        if (views == null) {
            views = new LinkedHashMap<>();
            List<String> packages = new ArrayList<>(List.of("io.jmix"));
            if (AutoConfigurationPackages.has(applicationContext.getAutowireCapableBeanFactory())) {
                packages.addAll(AutoConfigurationPackages.get(applicationContext.getAutowireCapableBeanFactory()));
            }
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(ViewController.class));
            for (String basePackage : packages) {
                for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
                    String className = definition.getBeanClassName();
                    String id = (String) ((org.springframework.beans.factory.annotation.AnnotatedBeanDefinition) definition)
                            .getMetadata().getAnnotationAttributes(ViewController.class.getName()).get("value");
                    views.putIfAbsent(id, new ViewInfo(id, className));
                }
            }
        }
        return views.values();
    }

    public ViewInfo getViewInfo(String id) {
        getViewInfos();
        ViewInfo info = views.get(id);
        if (info == null) {
            throw new IllegalArgumentException("View not found: " + id);
        }
        return info;
    }

    /**
     * The detail view of an entity class: the only one for it, or the one whose id ends with
     * ".detail".
     */
    public ViewInfo getDetailViewInfo(Class<?> entityClass) {
        return findFor(entityClass, StandardDetailView.class, ".detail");
    }

    /**
     * The list view of an entity class that has a lookup component.
     */
    public ViewInfo getLookupViewInfo(Class<?> entityClass) {
        return findFor(entityClass, StandardListView.class, ".list");
    }

    protected ViewInfo findFor(Class<?> entityClass, Class<?> viewType, String idSuffix) {
        List<ViewInfo> found = getViewInfos().stream()
                .filter(info -> {
                    Class<?> controller = info.getControllerClass();
                    return viewType.isAssignableFrom(controller)
                            && (viewType != StandardListView.class || controller.isAnnotationPresent(LookupComponent.class))
                            && entityClass.equals(ResolvableType.forClass(controller).as(viewType).getGeneric(0).resolve());
                })
                .toList();
        // Picks the only match or the first with the id suffix; Jmix also honours
        // @PrimaryDetailView and @PrimaryLookupView.
        return found.stream()
                .filter(info -> found.size() == 1 || info.getId().endsWith(idSuffix))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No view of " + viewType.getSimpleName() + " for " + entityClass));
    }
}
