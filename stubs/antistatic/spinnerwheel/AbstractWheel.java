// Stand-in for AbstractWheel of the wheel-picker library android-spinnerwheel (antistatic.spinnerwheel):
// the base class of its wheel views, which holds the current item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbstractWheel extends View {

    protected int currentItem;

    public AbstractWheel(Context context) {
        super(context);
    }

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentItem() {
        return currentItem;
    }
}
