package io.jmix.bpm.entity;

import java.io.Serializable;

/**
 * A user reduced to its username, the only property held.
 */
public class UserModel implements Serializable {

    protected String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
