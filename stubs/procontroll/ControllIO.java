// Stand-in for the procontroll library and the Wiimotes it reads (a device: no Wiimote or native
// driver is here). getInstance makes one stand-in device for each name in the system property
// procontroll.devices (comma-separated), and a daemon thread applies lines typed on standard
// input: "press D B", "release D B" and "stick D S X Y" (D device index, B button index,
// S stick index, X and Y from -1 to 1).
package procontroll;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class ControllIO {
  List<ControllDevice> devices = new ArrayList<ControllDevice>();

  public static ControllIO getInstance(PApplet applet) {
    ControllIO io = new ControllIO();
    String names = System.getProperty("procontroll.devices");
    if (names != null) {
      for (String name : names.split(",")) {
        io.devices.add(new ControllDevice(name.trim()));
      }
    }
    Thread reader = new Thread(io::readLines, "procontroll stand-in input");
    reader.setDaemon(true);
    reader.start();
    return io;
  }

  public int getNumberOfDevices() {
    return devices.size();
  }

  public ControllDevice getDevice(int index) {
    return devices.get(index);
  }

  public ControllDevice getDevice(String name) {
    for (ControllDevice device : devices) {
      if (device.getName().equals(name)) {
        return device;
      }
    }
    throw new RuntimeException("No device with name " + name);
  }

  void readLines() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        try {
          apply(line.trim().split("\\s+"));
        } catch (RuntimeException e) {
          System.err.println("Can't read \"" + line + "\": type press D B, release D B or stick D S X Y");
        }
      }
    } catch (IOException e) {
      System.err.println("Standard input closed: " + e);
    }
  }

  void apply(String[] words) {
    ControllDevice device = getDevice(Integer.parseInt(words[1]));
    if (words.length == 3 && (words[0].equals("press") || words[0].equals("release"))) {
      device.getButton(Integer.parseInt(words[2])).setPressed(words[0].equals("press"));
    } else if (words.length == 5 && words[0].equals("stick")) {
      float x = Float.parseFloat(words[3]);
      float y = Float.parseFloat(words[4]);
      if (Math.abs(x) > 1 || Math.abs(y) > 1) {
        throw new IllegalArgumentException("X and Y run from -1 to 1");
      }
      device.getStick(Integer.parseInt(words[2])).set(x, y);
    } else {
      throw new IllegalArgumentException(words[0]);
    }
  }
}
