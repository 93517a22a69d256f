/*
 * Turns controllers whose names start with "Wiimote" into keyboard and mouse input. The Wiimote
 * and WiiStick objects register pre() and draw() with the applet, so each frame they first read
 * buttons and sticks and send press, release or pointer moves through java.awt.Robot. The applet's
 * draw then renders each controller and runs the binding UI: click a controller, hold a button or
 * tilt a stick, and press a keyboard key. Bindings live in per-Wiimote maps keyed by names such as
 * "BTN.A" or "JS1.NE", with -1 meaning unbound. Stick keys are mirrored into each WiiStick's own
 * map. They are loaded from and saved to a text file of "key=value" lines grouped under "Wiimote
 * N" headers.
 */
import controlP5.ControlP5;
import controlP5.Slider;
import controlP5.Textlabel;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

import procontroll.ControllButton;
import procontroll.ControllDevice;
import procontroll.ControllIO;
import procontroll.ControllStick;

import sojamo.drop.DropEvent;
import sojamo.drop.SDrop;

public class WiiControll extends PApplet {
  ControllIO controll;
  /**
   * Grown one entry at a time in setup; entry i is shown as "#(i+1)" and saved under the header
   * "Wiimote (i+1)".
   */
  Wiimote wiimotes[] = new Wiimote[0];
  /**
   * Parallel to wiimotes: one sequence watcher per controller, built right after it.
   */
  WiimoteEasterEgg wiimoteEggs[] = new WiimoteEasterEgg[0];
  String fileName = "settings.txt";
  /**
   * Raw lines of the last loaded settings file; getSettings rewrites them in place while parsing
   * them.
   */
  String[] settings = new String[0];
  PFont font;
  Robot robot;
  SplashScreen sScreen;
  /**
   * Last frame's mousePressed, so a click counts once, in the frame the button goes up.
   */
  boolean pMousePressed = false;
  ControlP5 cp5;
  Textlabel statusBar;
  Textlabel testLabel;
  Slider tSlider;

  public void setup() {
    size(400, 300);
    // The GUI must exist before the settings load, because getSettings and saveSettings write to
    // statusBar.
    guiSetup();
    //##############################
    try {
      // If creation fails, robot stays null and no Robot output can be sent.
      robot = new Robot();
    } 
    catch (AWTException e) {
      e.printStackTrace();
    }
    //##############################
    wiimotes = new Wiimote[0];                                    //Clear the array of old Wiimotes
    controll = ControllIO.getInstance(this);                      //Get an instance of ControllIO
    for (int i=0; i<controll.getNumberOfDevices(); i++) {         //Loop through all connected devices =================================================
      ControllDevice device = controll.getDevice(i);
      // The name must be longer than 7 characters and begin with "Wiimote", so a device named
      // exactly "Wiimote" is skipped.
      if (device.getName().length()>7&&device.getName().substring(0, 7).equals("Wiimote")) {
        wiimotes = (Wiimote[])append(wiimotes, new Wiimote(this, device.getName()));
        // wiimotes[wiimotes.length-1] is the Wiimote appended on the line above, so each watcher
        // is paired with its own controller.
        wiimoteEggs = (WiimoteEasterEgg[])append(wiimoteEggs, new WiimoteEasterEgg(this, wiimotes[wiimotes.length-1]));
      }
    }                                                               ///==================================================================================
    try {                                                           //Load settings file
      // Runs only after every Wiimote exists, because sections of the file are matched to wiimotes
      // by position.
      getSettings(fileName);
    } 
    catch (Exception e) {
      // If loading throws, the current defaults are written to the file instead.
      saveSettings(fileName);
    }
    //Setup status messages
    if (wiimotes.length>0) {
      statusBar.setText("Found "+wiimotes.length+" connected Wiimote(s)");
    } else {
      statusBar.setText("No Wiimotes are connected");
    }
    font = createFont("Monaco", 14);
    textFont(font);
  }

  public void draw() {
    background(0xffffffff);
    cursor(ARROW);
    textFont(createFont("Monaco", 12));
    //Loop through all Wiimotes============================================
    for (int i=0; i < wiimotes.length; i++) {
      stroke(0xff000000);
      // A cyan fill marks a controller that is in binding mode.
      if (wiimotes[i].setKey) {
        fill(0xff00ffff, 128);
      }
      else {
        noFill();
      }
      rect(20+70*i, 20, 65, 120);
      //Draw Wiimote
      wiimotes[i].drawWiimote(55+70*i, 20);
      wiimotes[i].drawNunchuk(22+70*i, 40);

      //Draw Wiimote number
      fill(0xff000000);
      textAlign(LEFT);
      text("#"+str(i+1), 25+70*i, 35);
      //check if the Wiimote is clicked
      if (mousePressed==false&&pMousePressed==true&&mouseButton==LEFT&&10+i*70<mouseX&&mouseX<10+i*70+60&&10<mouseY&&mouseY<120) {
        // Turning binding mode off here saves the file. A key bound in binding mode also turns
        // setKey off, through the branches below.
        wiimotes[i].setKey = !wiimotes[i].setKey;
        if (wiimotes[i].setKey) {
          if (wiimotes[i].wiiSticks[0].setThreshold==true) {
            statusBar.setText("Ready to set threshold for joystick 0 of Wiimote#"+str(i+1));
          }
          else {
            statusBar.setText("Ready to set a key for Wiimote#"+str(i+1));
          }
          fill(0xffffffff);
        }
        else {
          saveSettings(fileName);
          if (wiimotes[i].wiiSticks[0].setThreshold==true) {
            statusBar.setText("Saved threshold for joystick 0 of Wiimote#"+str(i+1));
          }
          else {
            statusBar.setText("Canceled key assignment for Wiimote#"+str(i+1));
          }
          fill(0xff0000ff);
        }
      }
      // In binding mode, stick output is suspended (Wiimote.pre sets the sticks inactive) and the
      // first matching event below takes effect.
      if (wiimotes[i].setKey) {
        // buttonReleased is true only in the frame a held button goes up, and pButton still names
        // that button then. Releasing with no keyboard key pressed meanwhile unbinds it to -1.
        if (wiimotes[i].buttonReleased) {
          wiimotes[i].buttonKeyBind(wiimotes[i].pButton, -1);
          wiimotes[i].setKey = false;
          saveSettings(fileName);
          statusBar.setText("Cleared button "+wiimotes[i].pButton+" of Wiimote#"+str(i+1));
        }
        for (int j=0; j<wiimotes[i].wiiSticks.length; j++) {
          // The index 28+j*9+dir maps a stick and direction onto settingKeys. For example, stick 0
          // leaving NE (dir 3) gives 31, "JS.NE", and stick 1 leaving NW (dir 1) gives 38,
          // "JS1.NW".
          if (wiimotes[i].wiiSticks[j].dir==5&&wiimotes[i].wiiSticks[j].pDir!=5&&!wiimotes[i].wiiSticks[j].setThreshold) { //stick returned to center: clear the position it left
            wiimotes[i].setSetting(wiimotes[i].settingKeys[28+j*9+wiimotes[i].wiiSticks[j].pDir], -1);
            // Mode is derived again from the bindings in the stick's next pre().
            wiimotes[i].wiiSticks[j].settings.put("Mode", -1);
            wiimotes[i].setKey = false;
            saveSettings(fileName);
            statusBar.setText("Cleared position "+(wiimotes[i].wiiSticks[j].pDir+1)+" of stick "+j+" of joystick 2 of Wiimote#"+str(i+1));
          }
        }
        // pButton is set from the second frame a Wiimote button is held. keyPressed is true while
        // any keyboard key is down, and pKeyCode holds the last key from keyPressed().
        if (wiimotes[i].pButton!=-1&&keyPressed) {                 //If button has been pressed
          wiimotes[i].buttonKeyBind(wiimotes[i].pButton, pKeyCode);
          wiimotes[i].setKey = false;
          saveSettings(fileName);
          statusBar.setText("Set button "+wiimotes[i].pButton+" of Wiimote#"+str(i+1)+" to key "+KeyEvent.getKeyText(pKeyCode));
        }
        else if (wiimotes[i].wiiSticks[0].dir==5&&wiimotes[i].wiiSticks[1].dir==5&&wiimotes[i].wiiSticks[2].dir==5) { //no stick is tilted: nothing to bind
        }
        else {
          // Only the first tilted stick is bound, because the break stops after one binding.
          for (int j=0; j<wiimotes[i].wiiSticks.length; j++) {
            if (wiimotes[i].wiiSticks[j].dir!=5&&keyPressed) {
              wiimotes[i].setSetting(wiimotes[i].settingKeys[28+j*9+wiimotes[i].wiiSticks[j].dir], pKeyCode);
              wiimotes[i].setKey = false;
              saveSettings(fileName);
              statusBar.setText("Set position "+(wiimotes[i].wiiSticks[j].dir+1)+" of joystick "+j+" of Wiimote#"+str(i+1)+" to key "+KeyEvent.getKeyText(pKeyCode));
              break;
            }
          }
        }
      }
    }

    testKonami();
    // Must stay last, so every click test in this frame compared against the previous frame.
    pMousePressed = mousePressed;
  }

  public void hadoken() {
    // While button 4 is held, sends Meta+R with 50 ms pauses between the steps, so the target sees
    // a held modifier.
    if (wiimotes[0].buttons[4].pressed()) {
      robot.keyPress(KeyEvent.VK_META);
      delay(50);
      robot.keyPress('R');
      delay(50);
      robot.keyRelease('R');
      delay(50);
      robot.keyRelease(KeyEvent.VK_META);
    }
  }

  /**
   * Sleeps 100 ms on the calling thread and ignores an interruption.
   */
  public void delay() {
    try {
      Thread.sleep(100);
    } 
    catch (InterruptedException e) {
    }
  }

  /**
   * Constructed with the applet, so it registers itself and checks the system date on every frame.
   */
  FireworkDay eeWiiDay = new FireworkDay(this, 11, 19);
  /**
   * A burst of LineParticles that start from one point. Each particle registers its own draw and
   * removes itself when it has slowed down enough.
   */
  public class Firework {
    PApplet applet;
    LineParticle LineParticles[];
    /**
     * One streak of a firework. The pos, vel and acc vectors change each frame, while iPos and
     * iVel keep the start values for the fade and the trail length.
     */
    public class LineParticle {
      PApplet applet;
      int LineParticleColor;
      PVector pos = new PVector(0, 0);
      PVector iPos = new PVector(0, 0);
      PVector vel = new PVector(0, 0);
      PVector iVel = new PVector(0, 0);
      PVector acc = new PVector(0, 0);
      LineParticle(PApplet applet, PVector position, PVector velocity, PVector acceleration, int color_) {
        this.applet = applet;
        // Registering here means the particle is drawn every frame with no list kept by its
        // firework.
        this.applet.registerDraw(this);
        LineParticleColor = color_;
        pos.set(position);
        iPos.set(position);
        vel.set(velocity);
        iVel.set(velocity);
        acc.set(acceleration);
      }
      public void draw() {
        // Acceleration is a negative multiple of the starting velocity, so particles slow down. A
        // particle stops drawing, and unregisters, once acceleration outweighs its speed, and the
        // random test makes slower particles drop out earlier.
        if (acc.mag()<vel.mag()&&random(iVel.mag()/4)<vel.mag()) {
          vel.add(acc);
          pos.add(vel);
          stroke(LineParticleColor, 255*vel.mag()/iVel.mag());
          stroke(LineParticleColor, 255);
          strokeWeight(1);
          // The streak runs from the current position back by five times the starting velocity, so
          // faster particles draw longer lines.
          line(pos.x, pos.y, PVector.sub(pos, PVector.mult(iVel, 5)).x, PVector.sub(pos, PVector.mult(iVel, 5)).y);
        }
        else if (acc.mag()>=vel.mag()) {
          applet.unregisterDraw(this);
        }
      }
    };
    Firework(PApplet applet, float x, float y, int decay, int particleCount) {
      LineParticles = new LineParticle[particleCount];
      // The hue is picked in HSB with range 0-360, so any colour is possible at full saturation
      // and brightness.
      colorMode(HSB);
      int color_ = color(random(360), 255, 255);
      PVector v;
      for (int p = 0; p<LineParticles.length; p++) {
        // Random direction with a speed from 0 to 2 pixels per frame.
        v=PVector.mult(PVector.random2D(), random(0, 2));
        // Acceleration is v times a factor from -0.05/decay to -1. With decay 3 that is about
        // -0.017 to -1, so some particles stop within a frame or two and others coast on.
        LineParticles[p] = new LineParticle(applet, new PVector(x, y), v, PVector.mult(v, random(-0.05f/decay, -1)), color_);
        // Puts the colour mode back to RGB so later colour calls elsewhere read RGB values. The
        // colour was fixed before the loop.
        colorMode(RGB);
      }
      this.applet = applet;
      this.applet.registerDraw(this);
    }
    public void draw() {
      // Only the particles draw; the firework unregisters on its first frame, so it is not kept.
      applet.unregisterDraw(this);
    }
  };

  public void guiSetup() {
    // ControlP5 and the splash screen both attach to the applet; the splash registers its own
    // draw.
    cp5 = new ControlP5(this);
    sScreen = new SplashScreen(this);
    // A black status line along the bottom 20 pixels; setup, draw and the settings code post their
    // messages here.
    statusBar = cp5.addTextlabel("statusLabel")
      .setPosition(0, height-20)
      .setColorValue(0xff000000)
        .setFont(createFont("Monaco", 12))
          ;
  }

  /**
   * Covers the window for a short time after start; a mouse press ends it early.
   */
  public class SplashScreen {
    PApplet applet;
    /**
     * Seconds to show the splash; 0 means it has been dismissed.
     */
    float time = 8f;
    String copyleftNotice = "Copyright (C) 2013 Sam Rivers\n"+"This program comes with ABSOLUTELY NO WARRANTY;\n"+"This is free software, and you are welcome to redistribute it under certain conditions; More details are provided in the \"README.txt\" file";
    SplashScreen(PApplet applet) {
      this.applet = applet;
      this.applet.registerDraw(this);
    }
    public void draw() {
      // frameRate*time turns seconds into frames at the current rate, so at 60 fps the splash
      // lasts to frame 480.
      if (time != 0&&frameCount<frameRate*time) {
        if (mousePressed) {
          time = 0;
        }
        drawSplashScreen();
      }
    }
    public void drawSplashScreen() {
      background(0xffffffff);
      textAlign(CENTER, CENTER);
      fill(0xff000000);
      textFont(createFont("Monaco", 18, false));
      text("WiiControll v0.7b", 0, -50, width, height-50);
      textFont(createFont("Monaco", 8, false));
      imageMode(CENTER);
      image(loadImage("icon.png"), width/2, height/2, 100, 100);
      textAlign(LEFT, BOTTOM);
      textFont(createFont("Monaco", 8, false));
      text(copyleftNotice, 0, 0, width, height);
    }
  }

  /**
   * A hover box that registers its own draw and shows msg next to the pointer while the pointer is
   * inside the rectangle x, y, w, h. Wiimote keeps one per button and refreshes its text with the
   * bound key name.
   */
  public class Tooltip {
    PApplet applet;
    int x; 
    int y;
    int w; 
    int h;
    /**
     * The box is drawn 8 pixels right of and 30 pixels below the pointer.
     */
    int xOff = 8;
    int yOff = 30;
    String msg;
    Tooltip(PApplet applet, String msg, int x, int y, int w, int h) {
      this.x=x;
      this.y=y;
      this.w=w;
      this.h=h;
      this.msg=msg;
      this.applet=applet;
      this.applet.registerDraw(this);
    }
    public void draw() {
      noStroke();
      // Unbound buttons, whose text is what KeyEvent.getKeyText gives for -1, show no tooltip.
      if (x<mouseX&&mouseX<x+w&&y<mouseY&&mouseY<y+h&&msg.equals(KeyEvent.getKeyText(-1))==false) {
        stroke(0xff000000);
        strokeWeight(1);
        fill(0xffffffff);
        // The width assumes about 8 pixels per character, plus padding: "Space" gives 46 pixels.
        rect(mouseX+xOff-1, mouseY+yOff-13, msg.length()*8+6, 18);
        fill(0xff000000);
        textAlign(LEFT);
        text(msg, mouseX+xOff, mouseY+yOff);
      }
    }
    /**
     * The setters return this, so calls can be chained.
     */
    public Tooltip setText(String msg) {
      this.msg=msg;
      return this;
    }
    public Tooltip setPosition(int x, int y) {
      this.x=x;
      this.y=y;
      return this;
    }
    public Tooltip setSize(int w, int h) {
      this.w=w;
      this.h=h;
      return this;
    }
  }

  /**
   * Reads one analog stick each frame, turns its position into a direction from 1 to 9 and, while
   * active, acts on it. It moves the pointer in mode 1 or holds bound keys in modes 4 and 8. Its
   * map uses short keys ("NE", "Mode", "Threshold") that Wiimote.setSetting fills by stripping the
   * "JS." or "JS1." prefix.
   */
  public class WiiStick {
    ControllStick stick;
    PApplet applet;
    /**
     * dir is this frame's direction and pDir the last frame's; 5 is centre.
     */
    int dir = 5;
    int pDir = 5;
    int[] bindings = new int[9];
    PVector values = new PVector(0, 0);
    /**
     * Pointer speed in pixels per frame at full tilt.
     */
    int mouseMaxV = 25;
    /**
     * Set false by Wiimote.pre while its controller is in binding mode, so no keys or pointer
     * moves are sent then.
     */
    boolean active = true;
    boolean setThreshold = false;
    HashMap<String, Integer> settings = new HashMap<String, Integer>();
    /**
     * Ordered so that settingKeys[dir-1] is the key for dir; the 4-way mode also indexes it by row
     * and column.
     */
    String[]  settingKeys = new String[] { 
      "NW", "NN", "NE", "WW", "CTR", "EE", "SW", "SS", "SE", 
      "Mode", "Threshold"
    };
    WiiStick(PApplet applet, ControllStick stick) {
      this.applet = applet;
      this.stick = stick;
      applet.registerPre(this);
      applet.registerDraw(this);
    }
    public void pre() {
      values.set(stick.getX(), stick.getY());
      // In effect, pDir always takes the previous frame's dir before dir is computed again.
      if (pDir!=dir) {
        pDir = dir;
      }
      //1=NW 2=NN 3=NE 4=WW 5=CENTER 6=EE 7-SW 8=SS 9=SE
      dir = 5;
      updateMode();
      // A direction counts when the tilt in percent exceeds the stored threshold (if it is 15 or
      // more) or exceeds 66 in any case. With threshold 40, a tilt of 0.5 counts. With threshold
      // 80, a tilt of 0.7 still counts, since 70>66.
      if ((values.mag()*100>settings.get("Threshold")&&settings.get("Threshold")>=15) || values.mag()*100>66) {
        // Heading in degrees picks ±3 for the row and ±1 for the column. Heading 0 gives 8, 90
        // gives 6, -90 gives 4, 180 gives 2, and 45 gives 9.
        if (-67.5f<values.heading()*180/PI && values.heading()*180/PI<67.5f) {
          dir = dir+3;
        }
        if (112.5f<values.heading()*180/PI || values.heading()*180/PI<-112.5f) {
          dir = dir-3;
        }
        if (22.5f<values.heading()*180/PI && values.heading()*180/PI<157.5f) {
          dir++;
        }
        if (-157.5f<values.heading()*180/PI && values.heading()*180/PI<-22.5f) {
          dir--;
        }
      }
      // Mode was just set by updateMode, so the behaviour always follows the current bindings.
      if (settings.get("Mode")!=null&&active) {
        switch(settings.get("Mode")) {
        case 1:
          mouseControl();
          break;
        case 4:
          chukStick4DirMode();
          break;
        case 8:
          chukStick8DirMode();
          break;
        }
      }
    }
    /**
     * No bound directions gives mode 1 (pointer). Only the four straight directions bound gives
     * mode 4. Any diagonal bound gives mode 8. Missing keys read as -1 through getIntSetting.
     */
    public void updateMode() {
      if (getIntSetting("NW")==-1&&getIntSetting("NE")==-1&&getIntSetting("SE")==-1&&getIntSetting("SW")==-1) {
        if (getIntSetting("NN")==-1&&getIntSetting("EE")==-1&&getIntSetting("SS")==-1&&getIntSetting("WW")==-1) {
          settings.put("Mode", 1);
        } else {
          settings.put("Mode", 4);
        }
      } else {
        settings.put("Mode", 8);
      }
    }
    public void draw() {
      switch(getIntSetting("Mode")) {
      case 1:
        break;
      case 4:
        break;
      case 8:
        break;
      }
    }
    /**
     * Draws the stick panel that appears beside the pointer when it hovers over the nunchuk stick.
     * Red fill shows that threshold editing is on.
     */
    public void drawSettings(int x, int y) {
      pushMatrix();
      translate(x, y);
      stroke(0xff000000);
      strokeWeight(1);
      fill(0xffffffff, 221);
      ellipse(0, 0, 60, 60);
      if (setThreshold==true) {
        fill(0xffff0000, 68);
      } else {
        fill(0xff222222, 68);
      }
      noStroke();
      if (settings.get("Threshold")>=15) {
        // The 60-pixel circle stands for 100 percent, so threshold T draws a disc of T*0.6 pixels.
        // Threshold 50 gives 30.
        ellipse(0, 0, settings.get("Threshold")*0.6f, settings.get("Threshold")*0.6f);
      }
      fill(0xff000000, 255);
      textAlign(TOP, RIGHT);
      textFont(createFont("Monaco", 12));
      if (settings.get("Threshold")>=15) {
        text("Threshold: "+settings.get("Threshold")/100f, -30, 50);
      } else {
        text("Threshold: Default", -30, 50);
      }
      // Shows tilt in percent and the heading rounded to 5 degrees, plus 180. Heading 90 gives
      // round(18+36)*5 = 270.
      text(round(values.mag()*100)+" "+round(values.heading()*180/PI/5+36)*5+"\u00B0", -30, 70);
      textAlign(CENTER, CENTER);
      stroke(0xff000000, 255);
      switch(getIntSetting("Mode")) {
      case 1:
        break;
      // Case 8 has no break and falls into case 4, so 8-way mode draws both the diagonal and the
      // straight labels.
      case 8:
        fill(0xff000000);
        line(-7, -7, 7, 7);
        line(-7, 7, 7, -7);
        // Only keys above 0 are labelled, so unbound (-1) positions stay blank.
        if (getIntSetting("NE")>0)
          text(KeyEvent.getKeyText(getIntSetting("NE")), 14, -14);
        if (getIntSetting("NW")>0)
          text(KeyEvent.getKeyText(getIntSetting("NW")), -14, -14);
        if (getIntSetting("SE")>0)
          text(KeyEvent.getKeyText(getIntSetting("SE")), 14, 14);
        if (getIntSetting("SW")>0)
          text(KeyEvent.getKeyText(getIntSetting("SW")), -14, 14);
      case 4:
        fill(0xff000000);
        line(0, -10, 0, 10);
        line(-10, 0, 10, 0);
        if (getIntSetting("NN")>0)
          text(KeyEvent.getKeyText(getIntSetting("NN")), 0, -20);
        if (getIntSetting("SS")>0)
          text(KeyEvent.getKeyText(getIntSetting("SS")), 0, 20); 
        if (getIntSetting("EE")>0)
          text(KeyEvent.getKeyText(getIntSetting("EE")), 20, 0);
        if (getIntSetting("WW")>0)
          text(KeyEvent.getKeyText(getIntSetting("WW")), -20, 0);
        break;
      }
      popMatrix();
    }
    /**
     * The stick's y drives the pointer's x and its x drives the pointer's y, matching the swapped
     * axes in drawNunchuk. The dead zone is the threshold if it is 15 or more, otherwise 15.
     */
    public void mouseControl() {
      float vy = values.y;
      float vx = values.x;
      int newX = MouseInfo.getPointerInfo().getLocation().x;
      int newY = MouseInfo.getPointerInfo().getLocation().y;
      int pointerX = newX;
      int pointerY = newY;
      if ((abs(vy)*100>settings.get("Threshold")&&settings.get("Threshold")>=15)||(abs(vy)*100>15&&settings.get("Threshold")<15)) {
        // Clamps to the screen edge when the step would go past it. Otherwise it moves by 25*vy
        // pixels; for example vy=0.5 gives 12.5, truncated to 12.
        if (MouseInfo.getPointerInfo().getLocation().x<-PApplet.parseInt(mouseMaxV*vy)) {
          newX = 0;
        } else if (MouseInfo.getPointerInfo().getLocation().x+PApplet.parseInt(mouseMaxV*vy)>displayWidth-1) {
          newX = displayWidth-1;
        } else {
          // settings.get returns an Integer, so Threshold/100 is integer division and is 0 for
          // values from -1 to 99. The divisor is then 1.
          newX =PApplet.parseInt(MouseInfo.getPointerInfo().getLocation().x+mouseMaxV*(vy/(1-settings.get("Threshold")/100)));
        }
      }
      if ((abs(vx)*100>settings.get("Threshold")&&settings.get("Threshold")>=15)||(abs(vx)*100>15&&settings.get("Threshold")<15)) {
        if (MouseInfo.getPointerInfo().getLocation().y<-PApplet.parseInt(mouseMaxV*vx)) {
          newY = 0;
        } else if (MouseInfo.getPointerInfo().getLocation().y+PApplet.parseInt(mouseMaxV*vx)>displayHeight-1) {
          newY = displayHeight-1;
        } else {
          newY =PApplet.parseInt(MouseInfo.getPointerInfo().getLocation().y+mouseMaxV*(vx/(1-settings.get("Threshold")/100)));
        }
      }
      // Only calls the Robot when the position changed, so a centred stick leaves the pointer
      // alone.
      if (newX!=pointerX||newY!=pointerY) {
        robot.mouseMove(newX, newY);
      }
    }
    /**
     * Splits dir into a column, (dir-1)%3, and a row, (dir-1)/3. Column 0, 1, 2 map to WW, CTR, EE
     * and row 0, 1, 2 to NN, CTR, SS, and each axis releases its old key and presses its new one
     * only when it changes. Example: NE to EE changes only the row, so NN is released and CTR
     * (usually -1) is skipped. A diagonal therefore holds two keys.
     */
    public void chukStick4DirMode() {
      if (dir%3 != pDir%3) {
        if (getIntSetting(settingKeys[3+(pDir-1)%3])!=-1) {
          robot.keyRelease(getIntSetting(settingKeys[3+(pDir-1)%3]));
        }
        if (getIntSetting(settingKeys[3+(dir-1)%3])!=-1) {
          robot.keyPress(getIntSetting(settingKeys[3+(dir-1)%3]));
        }
      }
      if ((dir-1)/3 != (pDir-1)/3) {
        if (getIntSetting(settingKeys[1+3*((pDir-1)/3)])!=-1) {
          robot.keyRelease(getIntSetting(settingKeys[1+3*((pDir-1)/3)]));
        }
        if (getIntSetting(settingKeys[1+3*((dir-1)/3)])!=-1) {
          robot.keyPress(getIntSetting(settingKeys[1+3*((dir-1)/3)]));
        }
      }
    }
    /**
     * On any change of direction, releases the key of the last position and presses the key of the
     * new one; an unbound key (-1) is skipped.
     */
    public void chukStick8DirMode() {
      if (dir != pDir) {
        if (getIntSetting(settingKeys[pDir-1])!=-1) {
          robot.keyRelease(getIntSetting(settingKeys[pDir-1]));
        }
        if (getIntSetting(settingKeys[dir-1])!=-1) {
          robot.keyPress(getIntSetting(settingKeys[dir-1]));
        }
      }
    }
    public int getIntSetting(String key) {
      try {
        // A missing key unboxes null and throws; the catch stores -1, so the next lookup succeeds.
        return settings.get(key);
      } 
      catch (Exception e) {
        println("\""+settings.get(key)+"\" cannot be converted to an integer and was set to the default value of -1");
        println("Value: \""+settings.get(key)+"\" was set to the default value of -1");
        settings.put(key, -1);
        return -1;
      }
    }
  };

  /**
   * One controller: its buttons, its sticks as WiiSticks and one settings map that gets saved. Its
   * pre() tracks which button is held and sends bound keys. Its draw methods render the controller
   * and handle threshold editing on stick 0.
   */
  public class Wiimote {
    ControllDevice device = null;
    String name;
    PApplet applet;
    boolean setKey = false;
    /**
     * Button index i is bound through settingKeys[i].
     */
    ControllButton[] buttons;
    /**
     * Latched down-state per button: pressed() and released() use it to report each edge once, and
     * fillButton uses it for colour.
     */
    boolean[] buttonsPressed;
    /**
     * Robot mouse-button masks per button, -1 for none.
     */
    int[] buttonMouseBindings;
    boolean buttonReleased = false;
    boolean buttonPressed = false;
    boolean pButtonPressed = false;
    /**
     * button is the button held now and pButton the one before. Both are -1 when nothing is held.
     */
    int button = -1;
    int pButton = -1;
    Tooltip[] tooltips;
    boolean pMousePressed;
    WiiStick[] wiiSticks;
    ControllStick[] sticks;
    /**
     * Indexes 0-28 are buttons. 29-37, 38-46 and 47-55 are the nine positions of sticks 0, 1 and 2
     * (28+j*9+dir in the applet's draw). 56-58 are modes and 59-61 thresholds.
     */
    String[] settingKeys = new String[] { 
      "BTN.LT", "BTN.RT", "BTN.UP", "BTN.DN", "BTN.A", "BTN.B", 
      "BTN.+", "BTN.-", "BTN.HOME", "BTN.1", "BTN.2", "BTN.C", "BTN.Z", 
      "BTN2.A", 
      "BTN2.B", 
      "BTN2.-", 
      "BTN2.HOME", 
      "BTN2.+", 
      "BTN2.B", 
      "BTN2.X", 
      "BTN2.Y", 
      "BTN2.UP", 
      "BTN2.DN",  
      "BTN2.LT", 
      "BTN2.RT", 
      "BTN2.L", 
      "BTN2.R", 
      "BTN2.ZL", 
      "BTN2.ZR", 
      "JS.NW", 
      "JS.NN", 
      "JS.NE", 
      "JS.WW", 
      "JS.CTR", 
      "JS.EE", 
      "JS.SW", 
      "JS.SS", 
      "JS.SE", 
      "JS1.NW", 
      "JS1.NN", 
      "JS1.NE", 
      "JS1.WW", 
      "JS1.CTR", 
      "JS1.EE", 
      "JS1.SW", 
      "JS1.SS", 
      "JS1.SE", 
      "JS2.NW", 
      "JS2.NN", 
      "JS2.NE", 
      "JS2.WW", 
      "JS2.CTR", 
      "JS2.EE", 
      "JS2.SW", 
      "JS2.SS", 
      "JS2.SE", 
      "JS.Mode", "JS1.Mode", "JS2.Mode", "JS.Threshold", "JS1.Threshold", "JS2.Threshold"
    };
    String[][] stickSettingKeys = new String[][] { 
      new String[] { "JS.Mode", "JS.Threshold" }, 
      new String[] { "JS1.Mode", "JS1.Threshold" }, 
      new String[] { "JS2.Mode", "JS2.Threshold" }
    };
    /**
     * Every saved value, keyed by settingKeys names; it is filled with -1 before saving.
     */
    HashMap<String, Integer> settings = new HashMap<String, Integer>();
    Wiimote(PApplet applet, String name) {
      this.applet = applet;
      this.name = name;
      applet.registerPre(this);
      applet.registerDraw(this);
      try {
        // If the lookup throws, device stays null and the arrays stay unset. pre() and the draw
        // methods then check device first.
        device = controll.getDevice(name);
        buttons = new ControllButton[device.getNumberOfButtons()];
        buttonsPressed = new boolean[device.getNumberOfButtons()];
        buttonMouseBindings = new int[device.getNumberOfButtons()];
        tooltips = new Tooltip[device.getNumberOfButtons()];
        for (int i=0; i<device.getNumberOfButtons(); i++) {
          buttonsPressed[i] = false;
          buttonMouseBindings[i] = -1;
          buttons[i] = device.getButton(i);
        }
        wiiSticks = new WiiStick[device.getNumberOfSticks()];
        sticks = new ControllStick[device.getNumberOfSticks()];
        for (int i=0; i<device.getNumberOfSticks(); i++) {
          sticks[i] = device.getStick(i);
          wiiSticks[i] = new WiiStick(this.applet, device.getStick(i));
        }
        //Clear all joystick settings
        for (int i=29; i<62; i++) {
          setSetting(settingKeys[i], -1);
        }
      } 
      catch (Exception e) {
        println("No device with name: \""+name+"\"");
      }
    }
    public void drawWiimote(int x, int y) {
      // Tooltips are created once, on the first frame, at absolute positions from this x and y;
      // later frames only update their text.
      if (frameCount==1) {
        setupTooltips(x, y);
      }
      textAlign(LEFT);
      if (device!=null) {
        pushMatrix();
        translate(x, y);
        stroke(0xff000000);
        noFill();
        rect(0, 0, 30, 120);
        noStroke();
        // fillButton(i) must come before the shape of button i. The order here shows the
        // index-to-shape map: 0-3 are the pad, 4 A, 5 B, 6 +, 7 -, 8 HOME, 9 and 10 "1" and "2".
        fillButton(0);
        rect(6, 18, 7, 7);
        tooltips[0].setText(KeyEvent.getKeyText(getIntSetting("BTN.LT")));
        fillButton(1);
        rect(18, 18, 7, 7);
        tooltips[1].setText(KeyEvent.getKeyText(getIntSetting("BTN.RT")));
        fillButton(2);
        rect(12, 12, 7, 7);
        tooltips[2].setText(KeyEvent.getKeyText(getIntSetting("BTN.UP")));
        fillButton(3);
        rect(12, 24, 7, 7);
        tooltips[3].setText(KeyEvent.getKeyText(getIntSetting("BTN.DN")));
        noFill();
        stroke(0xff000000);
        beginShape();
        vertex(12, 12); 
        vertex(18, 12); 
        vertex(18, 18); 
        vertex(24, 18); 
        vertex(24, 24); 
        vertex(18, 24); 
        vertex(18, 30); 
        vertex(12, 30); 
        vertex(12, 24); 
        vertex(6, 24); 
        vertex(6, 18); 
        vertex(12, 18);
        endShape(CLOSE);
        fillButton(4);
        ellipse(15, 45, 10, 10);
        tooltips[4].setText(KeyEvent.getKeyText(getIntSetting("BTN.A")));
        fillButton(5);
        rect(21, 30, 6, 9);
        tooltips[5].setText(KeyEvent.getKeyText(getIntSetting("BTN.B")));
        fillButton(7);
        ellipse(8, 60, 6, 6);
        tooltips[7].setText(KeyEvent.getKeyText(getIntSetting("BTN.-")));
        fillButton(8);
        ellipse(15, 60, 6, 6);
        tooltips[8].setText(KeyEvent.getKeyText(getIntSetting("BTN.HOME")));

        fillButton(6);
        ellipse(22, 60, 6, 6);
        tooltips[6].setText(KeyEvent.getKeyText(getIntSetting("BTN.+")));
        fillButton(9);
        ellipse(15, 81, 8, 8);
        tooltips[9].setText(KeyEvent.getKeyText(getIntSetting("BTN.1")));
        fillButton(10);
        ellipse(15, 93, 8, 8);
        tooltips[10].setText(KeyEvent.getKeyText(getIntSetting("BTN.2")));
        popMatrix();
      }
    }
    public void setupTooltips(int x, int y) {
      if (device!=null) {
        // Each rectangle matches the drawn shape offset by x and y. For the round buttons it is
        // the bounding square: A is centred at 15,45 with diameter 10, so it starts at x+10, y+40.
        tooltips[0]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.LT")), x+6, y+18, 7, 7);
        tooltips[1]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.RT")), x+18, y+18, 7, 7);
        tooltips[2]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.UP")), x+12, y+12, 7, 7);
        tooltips[3]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.DN")), x+12, y+24, 7, 7);
        tooltips[4]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.A")), x+10, y+40, 10, 10);
        tooltips[5]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.B")), x+21, y+30, 6, 9);
        tooltips[7]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.-")), x+5, y+57, 6, 6);
        tooltips[8]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.HOME")), x+12, y+57, 6, 6);
        tooltips[6]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.+")), x+18, y+57, 6, 6);
        tooltips[9]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.1")), x+12, y+78, 8, 8);
        tooltips[10]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.2")), x+12, y+90, 8, 8);
      }
    }
    public void drawNunchuk(int x, int y) {
      textAlign(LEFT);
      if (device!=null) {
        pushMatrix();
        translate(x, y);
        stroke(0xff000000);
        noFill();
        ellipse(15, 50, 30, 100);
        stroke(0xff000000);
        // The stick dot moves 4 pixels per unit, with the stick's Y on the horizontal axis.
        ellipse(15+sticks[0].getY()*4, 30+sticks[0].getX()*4, 8, 8);
        fillButton(11);
        ellipse(17, 10, 8, 8);
        // C and Z tooltips are rebuilt every frame; removing the old one first keeps only one
        // registered.
        applet.unregisterDraw(tooltips[11]);
        tooltips[11]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.C")), x+13, y+6, 8, 8);
        fillButton(12);
        rect(11, 15, 10, 6);
        applet.unregisterDraw(tooltips[12]);
        tooltips[12]=new Tooltip(applet, KeyEvent.getKeyText(getIntSetting("BTN.Z")), x+11, y+15, 10, 6);
        // Points from the stick centre toward dir. Column (dir+2)%3 gives x 11, 15 or 19 and row
        // (dir-1)/3 gives y 26, 30 or 34, so centre (5) draws a point at 15,30.
        line(15, 30, 11+(wiiSticks[0].dir+2)%3*4, 26+(wiiSticks[0].dir-1)/3*4);

        popMatrix();
        // Threshold editing ends once binding mode is off, which happens on the next click in the
        // applet's draw.
        if (setKey==false&&wiiSticks[0].setThreshold==true) {
          wiiSticks[0].setThreshold = false;
        }
        if (x+10<mouseX&&mouseX<x+20&&y+25<mouseY&&mouseY<y+35) {
          // Shift plus click on the stick area, outside binding mode, starts threshold editing.
          // The same click then turns setKey on in the applet's draw, which keeps the sticks from
          // sending keys while the user tilts.
          if (pMousePressed==true&&mousePressed==false&&keyPressed==true&&keyCode==SHIFT&&setKey==false) {
            wiiSticks[0].setThreshold = true;
          }
          // The step period is 11-|x|*10 frames, so a full tilt changes the value every frame and
          // a tilt of 0.3 every 8 frames. Tilting the other way past 0.25 lowers it.
          if (wiiSticks[0].setThreshold==true&&frameCount%(PApplet.parseInt(11-abs(wiiSticks[0].values.x)*10))==0) {//stick tilted one way raises the threshold
            // A tilt past -0.25 raises the threshold by 1 up to 100, and a value below 15 jumps
            // straight to 15.
            if (wiiSticks[0].values.x<-0.25f&&wiiSticks[0].settings.get("Threshold")<100) {
              if (wiiSticks[0].settings.get("Threshold")<15) {
                wiiSticks[0].settings.put("Threshold", 15);
              }
              else {
                wiiSticks[0].settings.put("Threshold", wiiSticks[0].settings.get("Threshold")+1);
              }
            }
          }
          if (wiiSticks[0].setThreshold==true&&frameCount%(PApplet.parseInt(11-abs(wiiSticks[0].values.x)*10))==0) {//stick tilted the other way lowers the threshold
            // Lowering stops at -1. Anything below 15 reads as "Default" in drawSettings.
            if (wiiSticks[0].values.x>0.25f&&wiiSticks[0].settings.get("Threshold")>-1) {
              wiiSticks[0].settings.put("Threshold", wiiSticks[0].settings.get("Threshold")-1);
            }
          }

          drawWiiStick(0, mouseX, mouseY);
        }
        pMousePressed=mousePressed;
      }
    }
    public void drawWiiStick(int stick, int x, int y) {
      wiiSticks[stick].drawSettings(x+30, y+30);
    }
    public void drawClassic(int x, int y) {
      pushMatrix();
      translate(x, y);
      stroke(0xff000000);
      fill(0xffffffff);
      rect(0, 0, 60, 30, 15);
      popMatrix();
    }
    /**
     * White means unbound and idle, and green bound and idle. Held buttons are grey when unbound
     * and dark green when bound.
     */
    public void fillButton(int index) {
      fill(0xffffffff);
      if (buttonsPressed[index]) {
        fill(0xff808080);
        if (getIntSetting(settingKeys[index])!=-1) {
          fill(0xff40d040);
        }
      } else if (getIntSetting(settingKeys[index])!=-1) {
        fill(0xff00ff00);
      }
    }
    public void pre() {
      if (device!=null) {
        buttonPressed = false;                        //Check for button input
        for (int i=0; i<device.getNumberOfButtons(); i++) {
          if (buttons[i].pressed()) {
            buttonPressed = true;
            // On the first frame of a press, pButton takes the old button (often -1) and button
            // becomes i. On the next frame both equal i, so pButton!=-1 marks a held button for
            // binding.
            if (pButton!=i||pButtonPressed==false) {
              pButton = button;
              button  = i;
            }
          }
        }
        if (buttonPressed == false) {
          button = -1;
        }
        // When pButton was -1, this frame is the first with a new button held.
        if (button!=pButton&&pButton==-1) {
          buttonPressed = true;
        }
        // The held button just went up; this is the one-frame signal the applet's draw uses to
        // clear a binding.
        if (button!=pButton&&button==-1) {
          buttonReleased = true;
        }
        if (setKey == false) {
          for (int i=0; i<wiiSticks.length; i++) {
            wiiSticks[i].active = true;
          }
          // Edge-triggered output: each physical press sends one Robot press and each release one
          // Robot release.
          buttonKeystroke();
          // In pointer mode, Z acts as left click and C as right click through
          // buttonMouseBindings.
          if (wiiSticks[0].settings.get("Mode")==1) {
            //In mouse mode Z clicks the left and C the right mouse button
            buttonMouseBindings[12]=InputEvent.BUTTON1_MASK;
            buttonMouseBindings[11]=InputEvent.BUTTON3_MASK;
          }
        }
        else {
          for (int i=0; i<wiiSticks.length; i++) {
            wiiSticks[i].active = false;
          }
        }
        // Threshold edits go straight into the stick maps in drawNunchuk, so they are copied back
        // here each frame to be written out on save.
        settings.put("JS.Threshold", wiiSticks[0].settings.get("Threshold"));
        settings.put("JS1.Threshold", wiiSticks[1].settings.get("Threshold"));
        settings.put("JS2.Threshold", wiiSticks[2].settings.get("Threshold"));
        pButtonPressed = buttonPressed;
      }
    }
    public void draw() {
      // Once the release has been seen, pButton goes back to -1, so the next press is treated as
      // new.
      if (button != pButton && button == -1) {
        pButton = -1;
      }
      // Clears the flags set in pre, so each lasts only the frame in which it was set.
      buttonPressed  = false;
      buttonReleased = false;
    }
    public void buttonKeystroke() {
      for (int i=0; i<device.getNumberOfButtons(); i++) {
        if (pressed(i)==true) {
          if (getIntSetting(settingKeys[i])!=-1) {
            robot.keyPress(getIntSetting(settingKeys[i]));
          }
          if (buttonMouseBindings[i] != -1) {
            robot.mousePress ( buttonMouseBindings[i] );
          }
        }
        if (released(i)==true) {
          if (getIntSetting(settingKeys[i])!=-1) {
            robot.keyRelease(getIntSetting(settingKeys[i]));
          }
          if (buttonMouseBindings[i] != -1) {
            robot.mouseRelease ( buttonMouseBindings[i] );
          }
        }
      }
    }
    /**
     * True only in the first frame the button is found down; it latches buttonsPressed so the same
     * press is not reported again.
     */
    public boolean pressed(int index) {
      if (device!=null) {
        if (buttons[index].pressed()) {
          if (buttonsPressed[index] == false) {
            buttonsPressed[index] = true;
            return true;
          } 
          else {
            return false;
          }
        } 
        else {
          return false;
        }
      } 
      else {
        return false;
      }
    }
    /**
     * Mirror of pressed(): true only in the first frame after the latched button is found up.
     */
    public boolean released(int index) {
      if (buttons[index].pressed() == false) {
        if (buttonsPressed[index] == true) {
          buttonsPressed[index] = false;
          return true;
        } 
        else {
          return false;
        }
      } 
      else {
        return false;
      }
    }
    public void buttonKeyBind(int index, int key) {
      setSetting(settingKeys[index], key);
    }
    /**
     * A key starting with "JS." is mirrored into stick 0, and "JS1."/"JS2." into sticks 1 and 2,
     * with the prefix removed. "JS1.NE" becomes "NE" in wiiSticks[1]. The Wiimote's Mode entry
     * takes whatever mode that stick holds now.
     */
    public void setSetting(String key, int value) {
      settings.put(key, value);
      if (key.substring(0, 3).equals("JS.")) {
        wiiSticks[0].settings.put(key.substring(3), value);
        settings.put("JS.Mode", wiiSticks[0].settings.get("Mode"));
      }
      else if (key.substring(0, 4).equals("JS1.")) {
        wiiSticks[1].settings.put(key.substring(4), value);
        settings.put("JS1.Mode", wiiSticks[1].settings.get("Mode"));
      }
      else if (key.substring(0, 4).equals("JS2.")) {
        wiiSticks[2].settings.put(key.substring(4), value);
        settings.put("JS2.Mode", wiiSticks[2].settings.get("Mode"));
      }
    }
    /**
     * Derives each of the three sticks' modes again from their bindings, so they are correct right
     * after a file load.
     */
    public void updateStickModes() {
      for (int i=0; i<3; i++) {
        wiiSticks[i].updateMode();
      }
    }
    /**
     * Parses "key = value". A value that is not a number stores -1 for the key. A line with no '='
     * makes substring(0, -1) throw in both attempts and is reported as not parsable.
     */
    public void setSetting(String line) {
      try {
        if (!Float.isNaN(parseFloat(trim(line.substring(line.indexOf('=')+1))))) {
          setSetting(trim(line.substring(0, line.indexOf('='))), parseInt(trim(line.substring(line.indexOf('=')+1, line.length()))));
        } 
        else {
          println("Invalid value assignment: \""+line+"\"");
          setSetting(trim(line.substring(0, line.indexOf('='))), -1);
        }
      } 
      catch (Exception e) {
        try {
          println("Invalid value assignment: \""+line+"\"");
          setSetting(trim(line.substring(0, line.indexOf('='))), -1);
        } 
        catch (Exception e1) {
          println("Could not parse: \""+line+"\"");
        }
      }
    }
    /**
     * Applies each line, then gives every key that is still missing -1.
     */
    public void setSettings(String[] lines) {
      for (int i=0; i<lines.length; i++) {
        setSetting(lines[i]);
      }
      fillBlanks();
    }
    public int getIntSetting(String key) {
      try {
        // A missing key throws when the null is unboxed; the catch stores -1 through setSetting,
        // so stick maps get it too.
        return settings.get(key);
      } 
      catch (Exception e) {
        println(key+"\" cannot be converted to an integer and was set to the default value of -1");
        println("Value: \""+key+"\" was set to the default value of -1");
        setSetting(key, -1);
        return -1;
      }
    }
    /**
     * Gives every known key a value, so getSettings never writes "null".
     */
    public void fillBlanks() {
      for (int i=0; i<settingKeys.length; i++) {
        if (settings.containsKey(settingKeys[i])==false) {
          setSetting(settingKeys[i], -1);
        }
      }
    }
    /**
     * One "key=value" line per settingKeys entry, in that array's order, so saved files always
     * share the same layout.
     */
    public String[] getSettings() {
      String[] result = new String[0];
      for (int i=0; i<settingKeys.length; i++) {
        result = append(result, settingKeys[i]+"="+settings.get(settingKeys[i]));
      }
      return result;
    }
  }

  /**
   * Writes, for each controller in order, a "Wiimote N" header and then all its key lines.
   * fillBlanks runs first so every key has a value.
   */
  public void saveSettings(String path) {
    statusBar.setText("Saving. . .");
    String[] lines = new String[0];
    for (int i=0; i<wiimotes.length; i++) {
      wiimotes[i].fillBlanks();
      lines = concat(append(lines, "Wiimote "+(i+1)), wiimotes[i].getSettings());
    }
    saveStrings(path, lines);
    statusBar.setText("Saved");
  }
    
  public void getSettings(String path) {
    // loadStrings returns null for a missing file; then nothing is loaded and nothing is written.
    settings = loadStrings(path); //load settings
    if ( settings != null ) { //skip if this load failed
      int i = -1;
      for (int k=0; k < settings.length; k++ ) {
        if (settings[k].indexOf('=') != -1) {
          // Trims spaces around '=' so "JS.NE = 65" is stored as "JS.NE=65".
          settings[k]=trim(settings[k].substring(0, settings[k].indexOf('=')))+"="+trim(settings[k].substring(settings[k].indexOf('=')+1, settings[k].length()));
        }
        // Any line longer than 7 characters that begins with "Wiimote" starts the next section,
        // whatever number it shows. Sections go to wiimotes[0], [1] and so on in file order.
        if (settings[k].length()>7&&settings[k].substring(0, 7).equals("Wiimote")) {
          i++;
          settings[k]="Wiimote "+str(i+1);
        }
        // Lines before the first header, and sections beyond the number of connected controllers,
        // are skipped.
        if (i !=-1&&i<wiimotes.length&&settings[k].indexOf('=') != -1) {
          try {
            String valueText = settings[k].substring(settings[k].indexOf('=')+1, settings[k].length());
            // A value that parses to 0 both ways, such as "0", is reported and not applied; "-1"
            // passes.
            if (parseInt(valueText) == 0 && parseFloat(valueText) == 0) {
              println("Invalid setting at line "+k+": \""+settings[k]+"\"");
            } 
            else {
              wiimotes[i].setSetting(settings[k]);
            }
          } 
          catch (Exception e) {
            println("An unknown error has occurred at line "+k);
          }
        }
      }
      for (int k=0; k<wiimotes.length; k++) {
        wiimotes[k].updateStickModes();
      }
      // Rewrites the file that was read in the normalized layout, with any missing keys added as
      // -1.
      saveSettings(path);
    } 
    else {
      statusBar.setText("\""+path+"\""+"could not be found");
    }
  }

  /**
   * On the month and day given at construction, launches fireworks at random spots and where the
   * mouse is pressed.
   */
  public class FireworkDay {
    PApplet applet;
    Firework f;
    boolean pMousePressed = false;
    int m;
    int d;
    FireworkDay(PApplet applet, int m, int d) {
      this.applet = applet;
      applet.registerPre(this);
      applet.registerDraw(this);
      this.m = m;
      this.d = d;
    }
    public void pre() {
    }
    public void draw() {
      if (month()==m && day()==d) {
        // A 1 in (frameRate*2) chance each frame, about one 120-particle burst every two seconds.
        if (PApplet.parseInt(random(0, frameRate*2))==0) {
          f = new Firework(applet, random(10, width-10), random(10, height-10), 3, 120);
        }
        if (mousePressed==true&&pMousePressed==false) {
          // A new press spawns three 40-particle bursts at the pointer. Each burst registers
          // itself, so replacing f does not remove the earlier ones.
          f = new Firework(applet, mouseX, mouseY, 3, 40);
          f = new Firework(applet, mouseX, mouseY, 3, 40);
          f = new Firework(applet, mouseX, mouseY, 3, 40);
        }
        pMousePressed = mousePressed;
      }
    }
  }

  /**
   * Watches a controller for a fixed sequence of new button presses and raises a one-shot flag
   * when the sequence is complete.
   */
  public class WiimoteEasterEgg {
    Wiimote wiimote;
    WiimoteEasterEgg(PApplet applet, Wiimote wiimote) {
      applet.registerPre(this);
      this.wiimote = wiimote;
    }
    boolean triggered = false;
    /**
     * Button indexes; by the order of Wiimote.settingKeys they are UP UP DN DN LT RT LT RT B A.
     */
    int[] trigger = new int[] {
      2, 2, 3, 3, 0, 1, 0, 1, 5, 4
    };
    int progress = 0;
    public void pre() {
      // Counts only the frame a button first shows up in button; holding it adds nothing.
      if (wiimote.button != wiimote.pButton && wiimote.button != -1) {
        if (trigger[progress] == wiimote.button) {
          progress++;
          if ( progress == trigger.length ) {
            println("Happy Easter");
            triggered = true;
            progress = 0;
          }
        } else {
          // A wrong button resets progress to 0, even if it would be the first of the sequence, so
          // the sequence has to be started again with a new press.
          progress = 0;
        }
      }
    }
    /**
     * Returns true once for each completed sequence and clears the flag as it does.
     */
    public boolean triggered() {
      if (triggered) {
        triggered = false;
        return true;
      } 
      else {
        return false;
      }
    }
  }

  public void testKonami() {
    for (int i=0; i<wiimoteEggs.length; i++) {
      if (wiimoteEggs[i].triggered()) {
        // Each completed sequence launches one 120-particle burst in the middle of the window.
        new Firework(this, width/2, height/2, 3, 120);
      }
    }
  }

  SDrop drop = new SDrop(this);
  public void dropEvent(DropEvent event){//THE EVENT WHICH TRIGGERS THE DRAG AND DROP LISTENER
    try{
      String path = event.filePath();
      println();
      // Only paths that end in ".txt" are loaded. A loaded file is also rewritten by getSettings,
      // and any exception just prints a message.
      if(path.length()>4){
        if(path.substring(path.length()-4).equals(".txt")){//if the file is a text docment
          getSettings(path);
          println("Successfuly loaded settings from file \""+event.file().getName()+"\"");
        }else{
          println("Selection is not a \".txt\" file");
        }
      }else{
        println("Selection is not a \".txt\" file");
      }
    }catch(Exception e){
      println("Could not load dropped file");
    }
  }
  boolean keySent = false;
  int pKeyCode = -1;
  public void keyPressed(){
    // Stored for the applet's draw, which binds this key code when a button is held or a stick is
    // tilted in binding mode.
    pKeyCode = keyCode; 
    keySent = true;
  }
  
  static public void main(String args[]) {
    // Passes the sketch class name first so that PApplet.main starts this class, with any
    // command-line arguments after it.
    String allArgs[] = {"WiiControll"};
    if(args != null){
      PApplet.main(concat(allArgs, args));
    }else{
      PApplet.main(allArgs);
    }
  }
}
