/*
 * Links a coupon to a participating business and also holds the publishing business; the only
 * constructor sets just joinedBsId.
 */
package com.dordera.yunniunet.store.Submenu.menu.coupon.entity;

public class ETicketJoinedBs {
    private String id;
    private String eTicketId;
    private String publishBsId;//发行机构
    private String publishBsName;
    private String joinedBsId;//参与机构
    private String joinedBsName;
    private String state;

    public ETicketJoinedBs(String joinedBsId){
        this.joinedBsId = joinedBsId;
    }
}
