package com.company.bpmexample;

import io.jmix.core.HostConfiguration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * An application that has the add-on on its class path, started with the host stand-in.
 */
@SpringBootApplication
@Import(HostConfiguration.class)
public class BpmExampleApplication {

    /**
     * Runs the example application with the beans of HostConfiguration imported on the class
     * above.
     */
    public static void main(String[] args) {
        SpringApplication.run(BpmExampleApplication.class, args);
    }
}
