package io.jmix.bpm.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A Spring bean method by bean name and method name, with its parameters. The parameter list has
 * no default and may be null.
 */
public class BeanMethodModel implements Serializable {

    protected String beanName;
    protected String methodName;
    protected List<BeanMethodParamModel> methodParams;

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public List<BeanMethodParamModel> getMethodParams() {
        return methodParams;
    }

    public void setMethodParams(List<BeanMethodParamModel> methodParams) {
        this.methodParams = methodParams;
    }
}
