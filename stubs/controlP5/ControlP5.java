// Small replacement for the controlP5 library, which no registry serves: only the members that
// WiiControll calls. It keeps the text labels it made and draws them after each frame.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class ControlP5 {
  PApplet applet;
  List<Textlabel> labels = new ArrayList<Textlabel>();

  public ControlP5(PApplet applet) {
    this.applet = applet;
    applet.registerMethod("draw", this);
  }

  public Textlabel addTextlabel(String name) {
    Textlabel label = new Textlabel(applet);
    labels.add(label);
    return label;
  }

  public void draw() {
    for (Textlabel label : labels) {
      label.draw();
    }
  }
}
