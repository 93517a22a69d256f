// Stand-in for a procontroll device: a Wiimote with 29 buttons (the indexes 0-28 that WiiControll
// names as BTN. and BTN2. keys) and 3 sticks, changed only through ControllIO's input lines.
package procontroll;

public class ControllDevice {
  String name;
  ControllButton[] buttons = new ControllButton[29];
  ControllStick[] sticks = new ControllStick[3];

  ControllDevice(String name) {
    this.name = name;
    for (int i = 0; i < buttons.length; i++) {
      buttons[i] = new ControllButton();
    }
    for (int i = 0; i < sticks.length; i++) {
      sticks[i] = new ControllStick();
    }
  }

  public String getName() {
    return name;
  }

  public int getNumberOfButtons() {
    return buttons.length;
  }

  public ControllButton getButton(int index) {
    return buttons[index];
  }

  public int getNumberOfSticks() {
    return sticks.length;
  }

  public ControllStick getStick(int index) {
    return sticks[index];
  }
}
