// Small replacement for controlP5's Slider: WiiControll only declares a field of this type.
package controlP5;

public class Slider {
}
