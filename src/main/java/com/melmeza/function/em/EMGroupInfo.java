/*
 * Immutable group id and name. It is Serializable so it can travel as an Intent extra.
 */
package com.melmeza.function.em;

import java.io.Serializable;

/**
 * Id and name of a group, handed to the group summary screen in the "groupinfo" extra.
 */
public class EMGroupInfo implements Serializable {

    /**
     * The fixed version keeps serialized instances readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String groupId;
    private final String groupName;

    public EMGroupInfo(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
