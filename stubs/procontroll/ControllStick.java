// Stand-in for a procontroll stick of a stand-in Wiimote: X and Y from -1 to 1.
package procontroll;

public class ControllStick {
  volatile float x;
  volatile float y;

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }

  public void set(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
