/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.model;

public enum CollectionChangeType {
    REFRESH, ADD_ITEMS, REMOVE_ITEMS, SET_ITEM
}
