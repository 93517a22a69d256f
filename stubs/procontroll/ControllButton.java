// Stand-in for a procontroll button of a stand-in Wiimote.
package procontroll;

public class ControllButton {
  volatile boolean pressed;

  public boolean pressed() {
    return pressed;
  }

  public void setPressed(boolean pressed) {
    this.pressed = pressed;
  }
}
