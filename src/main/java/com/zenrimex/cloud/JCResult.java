/*
 * Carries an engine call's outcome: a success flag with an optional cookie, error code, string and
 * long value. Every constructor sets succ; cookie is 0 except in the two forms that take it, and
 * error is 0 except in the (succ, cookie, error) form. JCStorageImpl reads longValue as a transfer
 * session id and cookie as its item key.
 */
package com.zenrimex.cloud;

class JCResult {
    public boolean succ;
    public int cookie;
    public int error;
    public String strValue;
    public long longValue;

    public JCResult(boolean succ) {
        this.succ = succ;
        cookie = 0;
        error = 0;
    }

    public JCResult(boolean succ, long longValue) {
        this.succ = succ;
        cookie = 0;
        error = 0;
        this.longValue = longValue;
    }

    public JCResult(boolean succ, String strValue) {
        this.succ = succ;
        cookie = 0;
        error = 0;
        this.strValue = strValue;
    }

    public JCResult(boolean succ, long longValue, String strValue) {
        this.succ = succ;
        cookie = 0;
        error = 0;
        this.longValue = longValue;
        this.strValue = strValue;
    }

    public JCResult(boolean succ, int cookie, int error) {
        this.succ = succ;
        this.cookie = cookie;
        this.error = error;
    }

    /**
     * An int literal as the third argument picks the (succ, cookie, error) form instead, so new
     * JCResult(true, 1, 5) sets error; this one needs a long such as 5L.
     */
    public JCResult(boolean succ, int cookie, long longValue) {
        this.succ = succ;
        this.cookie = cookie;
        error = 0;
        this.longValue = longValue;
    }
}
