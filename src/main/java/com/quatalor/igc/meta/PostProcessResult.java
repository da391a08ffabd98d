/*
 * Mutable result holder that starts unsuccessful, with code 0 and a null result.
 */
package com.quatalor.igc.meta;

public class PostProcessResult {

    public boolean success = false;
    public int code = 0;
    public Object result = null;
    /** why the call failed */
    public String message;

    public PostProcessResult() {
        this.success = false;
        this.code = 0;
        this.result = null;
    }
}
