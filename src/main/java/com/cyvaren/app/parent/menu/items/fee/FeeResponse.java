/*
 * Holds a fee record's term and session ids, which Gson fills from JSON.
 */
package com.cyvaren.app.parent.menu.items.fee;

class FeeResponse {
    String termId;
    String sessionId;

    public String getTermId() {
        return termId;
    }
}
