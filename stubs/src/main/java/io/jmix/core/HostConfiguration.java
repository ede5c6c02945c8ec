/*
 * Stand-in of the host framework (not its real code): its Spring configuration, which provides the
 * host's beans to the application and the add-on.
 */
package io.jmix.core;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
@ComponentScan({"io.jmix.core", "io.jmix.flowui", "io.jmix.security", "io.jmix.securityflowui"})
public class HostConfiguration {

    @Bean
    public LocalValidatorFactoryBean validator() {
        return new LocalValidatorFactoryBean();
    }
}
