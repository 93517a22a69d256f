// Small replacement for controlP5's Textlabel: a line of text drawn at its position, in its
// colour (a Processing colour, as fill() takes it) and its font.
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

public class Textlabel {
  PApplet applet;
  float x;
  float y;
  int color;
  PFont font;
  String text = "";

  Textlabel(PApplet applet) {
    this.applet = applet;
  }

  public Textlabel setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public Textlabel setColorValue(int color) {
    this.color = color;
    return this;
  }

  public Textlabel setFont(PFont font) {
    this.font = font;
    return this;
  }

  public Textlabel setText(String text) {
    this.text = text;
    return this;
  }

  void draw() {
    applet.pushStyle();
    if (font != null) {
      applet.textFont(font);
    }
    applet.fill(color);
    applet.textAlign(PApplet.LEFT, PApplet.TOP);
    applet.text(text, x, y);
    applet.popStyle();
  }
}
