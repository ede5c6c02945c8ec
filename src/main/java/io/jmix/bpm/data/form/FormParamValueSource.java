package io.jmix.bpm.data.form;

/**
 * Says how FormParam.value is read: as the value itself or as a variable name.
 */
public enum FormParamValueSource {
    DIRECT_VALUE,
    PROCESS_VARIABLE
}
