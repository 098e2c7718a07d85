/*
 * Wraps a single e-ticket voucher record in a data field on top of BaseEntity, for the
 * consumption-verification screens. The record keeps the ticket id and name, a phone number, the
 * voucher id, the consume window and a state, all as plain strings with no parsing or checks, so
 * callers must interpret formats themselves.
 */
package com.dordera.yunniunet.store.Submenu.menu.consumptionverification.entity;

import com.dordera.yunniunet.store.base.BaseEntity;

public class VerificationEntity extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /**
     * The payload record. It stays null until setData is called or a deserializer fills it.
     */
    private VerificationInfo data;

    public VerificationInfo getData() {
        return data;
    }

    public void setData(VerificationInfo data) {
        this.data = data;
    }

    /**
     * A non-static inner class, so each instance holds a reference to an enclosing
     * VerificationEntity and cannot be built without one.
     */
    public class VerificationInfo {
        private String eTicketId;
        private String eTicketName;
        private String tel;
        private String eTicketVoucherId;
        /**
         * Begin and end of the consume window are kept as raw text. No ordering between them is
         * enforced here.
         */
        private String consumeBegin;
        private String consumeEnd;
        private String state;

        public String geteTicketId() {
            return eTicketId;
        }

        public void seteTicketId(String eTicketId) {
            this.eTicketId = eTicketId;
        }

        public String geteTicketName() {
            return eTicketName;
        }

        public void seteTicketName(String eTicketName) {
            this.eTicketName = eTicketName;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public String geteTicketVoucherId() {
            return eTicketVoucherId;
        }

        public void seteTicketVoucherId(String eTicketVoucherId) {
            this.eTicketVoucherId = eTicketVoucherId;
        }

        public String getConsumeBegin() {
            return consumeBegin;
        }

        public void setConsumeBegin(String consumeBegin) {
            this.consumeBegin = consumeBegin;
        }

        public String getConsumeEnd() {
            return consumeEnd;
        }

        public void setConsumeEnd(String consumeEnd) {
            this.consumeEnd = consumeEnd;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }
}
