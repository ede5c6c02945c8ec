/*
 * Stand-in of the host framework (not its real code): a named element of the metadata.
 */
package io.jmix.core.metamodel.model;

public interface MetadataObject {

    String getName();
}
