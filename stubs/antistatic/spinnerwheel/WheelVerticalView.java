// Stand-in for WheelVerticalView of the wheel-picker library android-spinnerwheel
// (antistatic.spinnerwheel): a vertical wheel that shows its adapter's items as text rows, the current
// one in the middle, and changes the current item by a vertical drag. No fling or animation.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

public class WheelVerticalView extends AbstractWheel {

    private static final int VISIBLE_ROWS = 5;

    private final List<OnWheelScrollListener> listeners = new ArrayList<OnWheelScrollListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private final int touchSlop;
    private Adapter adapter;
    private float downY;
    private int downItem;
    private boolean dragging;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        rowHeight = paint.getTextSize() * 2;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(Adapter adapter) {
        this.adapter = adapter;
        if (currentItem >= count()) {
            currentItem = 0;
        }
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        listeners.add(listener);
    }

    // Sets the current item at once (no animation) and tells the listeners; an index out of range
    // keeps the current item.
    public void setCurrentItem(int index, boolean animated) {
        if (index < 0 || index >= count() || index == currentItem) {
            return;
        }
        currentItem = index;
        invalidate();
        for (OnWheelScrollListener l : listeners) {
            l.onScrollingStarted(this);
        }
        for (OnWheelScrollListener l : listeners) {
            l.onScrollingFinished(this);
        }
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (VISIBLE_ROWS * rowHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f;
        float textOffset = -(paint.ascent() + paint.descent()) / 2;
        for (int i = currentItem - VISIBLE_ROWS / 2; i <= currentItem + VISIBLE_ROWS / 2; i++) {
            if (i < 0 || i >= count()) {
                continue;
            }
            paint.setColor(i == currentItem ? Color.BLACK : Color.GRAY);
            paint.setFakeBoldText(i == currentItem);
            canvas.drawText(String.valueOf(adapter.getItem(i)), x, centerY + (i - currentItem) * rowHeight + textOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            downItem = currentItem;
            dragging = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                dragging = true;
                for (OnWheelScrollListener l : listeners) {
                    l.onScrollingStarted(this);
                }
            }
            if (dragging) {
                // Dragging up brings the later items into the middle.
                int item = downItem + Math.round((downY - event.getY()) / rowHeight);
                item = Math.max(0, Math.min(count() - 1, item));
                if (item != currentItem) {
                    currentItem = item;
                    invalidate();
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                dragging = false;
                for (OnWheelScrollListener l : listeners) {
                    l.onScrollingFinished(this);
                }
            }
            break;
        }
        return true;
    }
}
