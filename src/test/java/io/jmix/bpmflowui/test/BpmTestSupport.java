package io.jmix.bpmflowui.test;

import com.vaadin.flow.component.UI;

import io.jmix.bpm.BpmConfiguration;
import io.jmix.bpmflowui.BpmFlowuiConfiguration;
import io.jmix.bpmflowui.processform.ProcessFormViewsImpl;
import io.jmix.bpmflowui.processform.ProcessFormWindowCache;
import io.jmix.bpmflowui.processform.ProcessStartingImpl;
import io.jmix.bpmflowui.processform.TaskClaimingImpl;
import io.jmix.bpmflowui.processform.TaskCompletionImpl;
import io.jmix.bpmflowui.processform.viewcreator.impl.CustomProcessFormViewCreator;
import io.jmix.bpmflowui.processform.viewcreator.impl.DefaultProcessFormViewCreator;
import io.jmix.bpmflowui.processform.viewcreator.impl.InputDialogProcessFormViewCreator;
import io.jmix.bpmflowui.processform.viewcreator.impl.JmixViewProcessFormViewCreator;
import io.jmix.core.HostConfiguration;
import io.jmix.core.security.UserRepository;
import io.jmix.flowui.Dialogs;
import io.jmix.flowui.Notifications;

import java.util.ArrayList;
import java.util.List;

import org.flowable.engine.RepositoryService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * Base of the tests: one Spring context of the host stand-in, the core and the UI module's beans,
 * with the nine beans that carry expiry checks created behind their checks (injected, their
 * {@code @PostConstruct} not run). Each test gets a fresh UI and its deployments are removed after it.
 */
public abstract class BpmTestSupport {

    protected static AnnotationConfigApplicationContext context;

    protected final List<String> deployments = new ArrayList<>();

    @Configuration
    @Import({HostConfiguration.class, BpmConfiguration.class})
    @ComponentScan(basePackages = "io.jmix.bpmflowui", excludeFilters = @ComponentScan.Filter(
            type = FilterType.ASSIGNABLE_TYPE, classes = {BpmFlowuiConfiguration.class, ProcessStartingImpl.class,
            TaskClaimingImpl.class, TaskCompletionImpl.class, ProcessFormViewsImpl.class, ProcessFormWindowCache.class,
            DefaultProcessFormViewCreator.class, CustomProcessFormViewCreator.class,
            InputDialogProcessFormViewCreator.class, JmixViewProcessFormViewCreator.class}))
    static class TestConfiguration {
    }

    protected static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
            ctx.registerBean("dataSource", SimpleDriverDataSource.class, () -> new SimpleDriverDataSource(
                    new org.h2.Driver(), "jdbc:h2:mem:bpmtest;DB_CLOSE_DELAY=-1", "sa", ""));
            AutoConfigurationPackages.register(ctx, "io.jmix.bpmflowui.test");
            ctx.register(TestConfiguration.class);
            ctx.refresh();
            ConfigurableListableBeanFactory bf = ctx.getBeanFactory();
            for (Object bean : List.of(new DefaultProcessFormViewCreator(), new CustomProcessFormViewCreator(),
                    new InputDialogProcessFormViewCreator(), new JmixViewProcessFormViewCreator(),
                    new ProcessFormWindowCache(), new ProcessFormViewsImpl())) {
                bf.autowireBean(bean);
                bf.registerSingleton(bean.getClass().getSimpleName(), bean);
            }
            for (Class<?> type : List.of(ProcessStartingImpl.class, TaskClaimingImpl.class, TaskCompletionImpl.class)) {
                bf.registerSingleton(type.getAnnotation(Component.class).value(), inItsScope(type, bf));
            }
            context = ctx;
        }
        return context;
    }

    /**
     * Creates the bean on each request or once, as its own {@code @Scope} says.
     */
    private static FactoryBean<Object> inItsScope(Class<?> type, ConfigurableListableBeanFactory bf) {
        Scope scope = type.getAnnotation(Scope.class);
        return new FactoryBean<>() {
            @Override
            public Object getObject() {
                Object bean = BeanUtils.instantiateClass(type);
                bf.autowireBean(bean);
                return bean;
            }

            @Override
            public Class<?> getObjectType() {
                return type;
            }

            @Override
            public boolean isSingleton() {
                return scope == null || !"prototype".equals(scope.value());
            }
        };
    }

    protected <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    @BeforeEach
    void setUpUi() {
        context();
        UI.setCurrent(null);
        bean(Notifications.class).getShown().clear();
        bean(Dialogs.class).getOpened().clear();
        login("admin");
    }

    @AfterEach
    void removeDeployments() {
        deployments.forEach(id -> bean(RepositoryService.class).deleteDeployment(id, true));
        UI.setCurrent(null);
    }

    /**
     * Authenticates the user, adding it to the user repository first.
     */
    protected UserDetails login(String username, String... authorities) {
        UserDetails user = User.withUsername(username).password("").authorities(authorities).build();
        UserRepository users = bean(UserRepository.class);
        users.addUser(user);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
        return user;
    }

    protected String deploy(String bpmnXml) {
        String id = bean(RepositoryService.class).createDeployment()
                .addString("process.bpmn20.xml", bpmnXml).deploy().getId();
        deployments.add(id);
        return id;
    }
}
