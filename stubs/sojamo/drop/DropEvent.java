// Small working replacement for sDrop's DropEvent: one file dropped on the sketch.
package sojamo.drop;

import java.io.File;

public class DropEvent {
  File file;

  public DropEvent(File file) {
    this.file = file;
  }

  public String filePath() {
    return file.getAbsolutePath();
  }

  public File file() {
    return file;
  }
}
