// Small working replacement for the sDrop library, which no registry serves: it makes the
// sketch's component a java.awt.dnd drop target and hands each dropped file to the sketch's
// public dropEvent(DropEvent).
package sojamo.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import processing.core.PApplet;

public class SDrop {
  public SDrop(final PApplet applet) {
    new DropTarget(applet, new DropTargetAdapter() {
      public void drop(DropTargetDropEvent event) {
        event.acceptDrop(DnDConstants.ACTION_COPY);
        try {
          List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          for (Object file : files) {
            applet.getClass().getMethod("dropEvent", DropEvent.class).invoke(applet, new DropEvent((File) file));
          }
          event.dropComplete(true);
        } catch (Exception e) {
          e.printStackTrace();
          event.dropComplete(false);
        }
      }
    });
  }
}
