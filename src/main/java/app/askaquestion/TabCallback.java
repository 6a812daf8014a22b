/*
 * Declares a callback contract of fifteen lifecycle-style notifications. Most pass one untyped
 * Object, onRangeChanged passes an int start and end, and onFinish passes nothing.
 */
package app.askaquestion;

public interface TabCallback {
    void onAccept(Object value);

    void onRemove(Object value);

    void onUpdate(Object value);

    void onSelect(Object value);

    void onCancel(Object value);

    void onClose(Object value);

    void onStart(Object value);

    void onStop(Object value);

    void onBind(Object value);

    void onUnbind(Object value);

    void onRangeChanged(int start, int end);

    void onReset(Object value);

    void onSubmit(Object value);

    void onDone(Object value);

    void onFinish();
}
