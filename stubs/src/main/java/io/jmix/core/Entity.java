/*
 * Stand-in of the host framework (not its real code): marker type of entities.
 */
package io.jmix.core;

/**
 * Empty, unlike the Jmix interface with its entity-entry methods.
 */
public interface Entity {
}
