/*
 * Holds the status and msg fields common to every reply. Reply classes extend it and add their own
 * data field and nested data classes.
 */
package com.dordera.yunniunet.store.base;

import java.io.Serializable;

/**
 * The envelope every server reply shares: status "1" on success, or a code, and a message.
 * Subclasses declare their own data.
 */
public class BaseEntity implements Serializable {

    /**
     * Kept fixed so serialized replies stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 1L;
    private String status;
    private String msg;

    public BaseEntity() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
