/*
 * Outcome of a call, made only through the static factories: a nullable response code plus an
 * abort flag. success stores code 0, withResult stores any code, and empty and abort leave the
 * code null. Nothing changes a result after it is created.
 */
package com.m123.chat.android.library.bean;

public final class CallResult {

    private Integer responseCode;
    private boolean abort = false;

    private CallResult(Integer responseCode) {
        this.responseCode = responseCode;
    }

    private CallResult() {
    }

    public static CallResult abort() {
        CallResult result = new CallResult();
        result.abort = true;
        return result;
    }

    public static CallResult empty() {
        return new CallResult();
    }

    public static CallResult success() {
        return new CallResult(0);
    }

    public static CallResult withResult(Integer responseCode) {
        return new CallResult(responseCode);
    }

    public Integer getResponseCode() {
        return this.responseCode;
    }

    /**
     * Returns false when no code is stored, so empty() and abort() results never match, 0
     * included.
     */
    public boolean is(int responseCode) {
        return this.responseCode != null && this.responseCode == responseCode;
    }

    public boolean isAbort() {
        return this.abort;
    }

    public boolean isSuccess() {
        return this.responseCode != null && this.responseCode == 0;
    }

}
