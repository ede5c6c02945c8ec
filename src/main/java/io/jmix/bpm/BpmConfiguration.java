package io.jmix.bpm;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.flowable.engine.HistoryService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.spring.ProcessEngineFactoryBean;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.variable.api.types.VariableType;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * The add-on's core: its beans and the Flowable process engine on the application's data source.
 */
@Configuration
@ComponentScan("io.jmix.bpm")
public class BpmConfiguration {

    /**
     * The engine configuration; the add-on's own variable types come before the engine's.
     */
    @Bean
    public SpringProcessEngineConfiguration bpmProcessEngineConfiguration(DataSource dataSource,
                                                                          List<VariableType> variableTypes) {
        SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
        configuration.setDataSource(dataSource);
        // The engine's transactions run on the same data source as the application's own.
        configuration.setTransactionManager(new DataSourceTransactionManager(dataSource));
        // "true" makes the engine create or update its tables on startup rather than fail on a
        // missing or older schema.
        configuration.setDatabaseSchemaUpdate("true");
        // With the async executor off, this engine does not pick up asynchronous jobs or timers by
        // itself.
        configuration.setAsyncExecutorActivate(false);
        // The list is copied. Pre types are tried before Flowable's built-in types, so an add-on
        // type wins for a value both could store.
        configuration.setCustomPreVariableTypes(new ArrayList<>(variableTypes));
        return configuration;
    }

    /**
     * The factory bean exposes the built ProcessEngine, which each service bean below takes as its
     * parameter.
     */
    @Bean
    public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration configuration) {
        ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setProcessEngineConfiguration(configuration);
        return factoryBean;
    }

    @Bean
    public RuntimeService runtimeService(ProcessEngine processEngine) {
        return processEngine.getRuntimeService();
    }

    @Bean
    public TaskService taskService(ProcessEngine processEngine) {
        return processEngine.getTaskService();
    }

    @Bean
    public RepositoryService repositoryService(ProcessEngine processEngine) {
        return processEngine.getRepositoryService();
    }

    @Bean
    public HistoryService historyService(ProcessEngine processEngine) {
        return processEngine.getHistoryService();
    }
}
