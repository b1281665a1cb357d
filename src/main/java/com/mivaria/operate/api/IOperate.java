package com.mivaria.operate.api;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The contract between the SDK and its impl module: a call by method name with its arguments.
 */
public interface IOperate {
    Object invoke(Args args);

    /** Hears the asynchronous result of a call. */
    interface Callback {
        void onResult(Object result);
    }

    /** A call: the method's name, the activity it runs in, JSON arguments and a callback. */
    class Args {
        private final String method;
        private final JSONObject args = new JSONObject();
        private Activity activity;
        private Callback callback;

        public Args(String method) {
            this.method = method;
        }

        public Args activity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Args callback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public String method() {
            return method;
        }

        public Activity activity() {
            return activity;
        }

        public JSONObject args() {
            return args;
        }

        public Callback callback() {
            return callback;
        }

        @Override
        public String toString() {
            return "Args{method=" + method + ", args=" + args + ", activity=" + activity + "}";
        }
    }
}
