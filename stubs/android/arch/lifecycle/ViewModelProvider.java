/*
 * Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served): ViewModelProvider, which hands out the
 * ViewModel of a class from a ViewModelStore, creating it with its Factory the first time and caching it under a
 * key made from the class name. Called by support-fragment 28 (LoaderManagerImpl) and the app's screens;
 * NewInstanceFactory is extended by the app's factories (AttendeeListViewModelFactory).
 */
package android.arch.lifecycle;

public class ViewModelProvider {

    private static final String KEY_PREFIX = "android.arch.lifecycle.ViewModelProvider.DefaultKey:";

    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    /** Creates models through their public no-argument constructor. */
    public static class NewInstanceFactory implements Factory {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            try {
                // A constructor that throws is wrapped in a RuntimeException here. The library
                // calls Class.newInstance, which lets it through unwrapped.
                return modelClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
        }
    }

    private final ViewModelStore store;
    private final Factory factory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        this.store = store;
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        String key = KEY_PREFIX + canonicalName;
        ViewModel viewModel = store.get(key);
        if (modelClass.isInstance(viewModel)) {
            return (T) viewModel;
        }
        T created = factory.create(modelClass);
        store.put(key, created);
        return created;
    }
}
