// Stand-in for the data-binding runtime's DataBinderMapper (com.android.databinding:library, not served): what the
// app's generated com.pelnenix.bearing.DataBinderMapperImpl implements, turning layout ids and tags into bindings.
package android.databinding;

import android.view.View;

public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId);

    /** The layout id for a root view tag "layout/name_0", 0 if it is not a binding layout. */
    public abstract int getLayoutId(String tag);
}
