package com.evralix.sdk.util;

import com.evralix.common.error.GDUError;

/**
 * Callback types shared by the components. For CompletionCallback, a null error means success. The
 * CompletionCallbackWith variants split the result into onSuccess or onFailure.
 */
public class CommonCallbacks {
    /**
     * Common callback for none value from a task.
     */
    public interface CompletionCallback<T extends GDUError> {

        /**
         * Called when a complete
         *
         * @param error If empty represents success, otherwise failed.
         */
        void onResult(T error);
    }

    /**
     * Default callback for once off operation.
     */
    public interface CompletionCallbackWith<T> {

        /**
         * Called when an operation completed successfully.
         *
         * @param t Result value, null indicates no return value.
         */
        void onSuccess(T t);

        /**
         * Called when operation has Failed.
         *
         * @param error Error describing reason.
         */
        void onFailure(GDUError error);
    }

    /**
     * Default callback for once off operation.
     */
    public interface CompletionCallbackWithTwoParam<X, Y> {

        /**
         * Called when an operation completed successfully.
         *
         * @param x Result value, null indicates no return value.
         */
        void onSuccess(X x, Y y);

        /**
         * Called when operation has Failed.
         *
         * @param error Error describing reason.
         */
        void onFailure(GDUError error);
    }
}
