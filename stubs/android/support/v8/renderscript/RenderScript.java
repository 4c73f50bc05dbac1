// Stand-in for the support RenderScript context (android.support.v8.renderscript): scripts run on the CPU in Java
// here, so the context holds nothing but the Android context it was made for.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private Context context;

    private RenderScript(Context context) {
        this.context = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }

    public void destroy() {
        context = null;
    }
}
