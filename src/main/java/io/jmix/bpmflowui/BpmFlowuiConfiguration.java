package io.jmix.bpmflowui;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The add-on's UI module: its beans.
 */
@Configuration
@ComponentScan("io.jmix.bpmflowui")
public class BpmFlowuiConfiguration {
}
