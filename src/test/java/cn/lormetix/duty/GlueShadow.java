package cn.lormetix.duty;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A WebView whose class loader holds the support-library glue stand-in. */
@Implements(WebView.class)
public class GlueShadow extends PageShadow {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
