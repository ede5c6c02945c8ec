/**
 * Declares that APIs in this package are non-null unless marked nullable.
 */
@NonNullApi
package io.jmix.bpmflowui.processform.viewcreator;

import org.springframework.lang.NonNullApi;
