// Stand-in for OnWheelScrollListener of the wheel-picker library android-spinnerwheel
// (antistatic.spinnerwheel): the scrolling listener of a wheel.
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {

    // Scrolling started.
    void onScrollingStarted(AbstractWheel wheel);

    // Scrolling finished; the wheel's current item is the new one.
    void onScrollingFinished(AbstractWheel wheel);
}
