/*
 * One process-wide holder of the users waiting to be deleted from the WSP scale, reached through
 * getInstance.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.List;

/**
 * The users the app wants deleted from the WSP scale; sent, and then cleared, once the next
 * connection is ready.
 */
public class WspUserDeleteConfig {
    private static final WspUserDeleteConfig INSTANCE = new WspUserDeleteConfig();
    /**
     * Null until set. The caller's list is stored by reference, so later changes the caller makes
     * are seen here.
     */
    private List<VisitUser> deleteUser;

    public static WspUserDeleteConfig getInstance() {
        return INSTANCE;
    }

    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }
}
