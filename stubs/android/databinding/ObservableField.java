// Stand-in for the data-binding runtime's ObservableField (com.android.databinding:library, not served): a value
// holder that tells its callbacks when set to a different value.
package android.databinding;

public class ObservableField<T> extends BaseObservable {

    private T mValue;

    public ObservableField() {
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
