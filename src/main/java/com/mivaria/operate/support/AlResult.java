package com.mivaria.operate.support;

/**
 * The outcome of a step: a code (0 ok, 1 cancelled, 2 processing, 3 failed, ...), whether it
 * succeeded, a message and an optional value.
 */
public class AlResult<T> {
    /** Code of a request that did not reach the server or got no answer. */
    public static final int CODE_NETWORK_ERROR = 4;
    public static final AlResult OK = new AlResult(0, true, "ok");
    public static final AlResult BAD = new AlResult(3, false, "failed");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int messageRes) {
        this(code, success, Res.getString(messageRes), null);
    }

    /** A copy of the code, state and message of another result, without its value. */
    public AlResult(AlResult<?> base) {
        this(base.code, base.success, base.message, null);
    }

    /** The code, state and message of another result with the given value. */
    public AlResult(AlResult<?> base, T data) {
        this(base.code, base.success, base.message, data);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
