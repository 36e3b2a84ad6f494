package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's drawer layout, the root of the document view (layout documentview), holding the
 * navigation drawer. It behaves as DrawerLayout.
 */
public class SIGNificantDrawerLayout extends DrawerLayout {

    public SIGNificantDrawerLayout(Context context) {
        super(context);
    }

    public SIGNificantDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SIGNificantDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
