package io.jmix.bpm.multitenancy;

/**
 * Gives the tenant of the current user. A bean of this type is present only where multitenancy
 * support is installed.
 */
public interface BpmTenantProvider {

    boolean isMultitenancyActive();

    /**
     * The tenant id of the user who is currently signed in.
     */
    String getCurrentUserTenantId();
}
