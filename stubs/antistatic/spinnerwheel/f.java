// Stand-in for the wheel-picker library antistatic.spinnerwheel (obfuscated names): the scrolling
// listener of a wheel.
package antistatic.spinnerwheel;

public interface f {

    // Scrolling started.
    void a(a_2 wheel);

    // Scrolling finished; the wheel's current item is the new one.
    void b(a_2 wheel);
}
