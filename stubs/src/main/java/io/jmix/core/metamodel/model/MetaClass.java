/*
 * Stand-in of the host framework (not its real code): metadata of one entity class.
 */
package io.jmix.core.metamodel.model;

public interface MetaClass extends MetadataObject {

    Class<?> getJavaClass();
}
