/*
 * Holds one package content entry that is identified only by a participating business id, with a
 * getter and a setter.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

public class ETicketPackageContent {
    /**
     * Package-private, so classes in this entity package can also read it directly.
     */
    String joinedBsId;

    public String getJoinedBsId() {
        return joinedBsId;
    }

    public void setJoinedBsId(String joinedBsId) {
        this.joinedBsId = joinedBsId;
    }
}
