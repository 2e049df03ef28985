/*
 * A screen showing one Entry. It shows the entry's title, its two text parts and its url as a
 * note, followed by call, directions-to and directions-from links. setPlace must be called before
 * the screen is shown, because onShow throws when no place is set and onHide clears it. Choosing a
 * link records a pendingAction code: 1 for call, 2 for directions to, 3 for directions from.
 * handleKey turns that code into its return value.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class PlaceScreen extends Screen implements SelectionListener {
  private final WidgetScreen contentArea;
  private final TextWidget addressLabel;
  private final TextWidget phoneLabel;
  private final TextWidget hoursLabel;
  private final LabelWidget noteField;
  private final Link directionsToLink, directionsFromLink;
  private final Link callLink;
  private Entry place = null;

  public int pendingAction = 0;

  public PlaceScreen(AppContext context) {
    super(null, null, context);
    contentArea = context.createWidgetScreen(this, false);
    contentArea.resetFocus(false);
    int w = contentArea.width-11;
    addressLabel = AppContext.createText("", w, contentArea, 12);
    contentArea.addRightItem(addressLabel);
    phoneLabel = AppContext.createText("", w, contentArea, 11);
    contentArea.addRightItem(phoneLabel);
    hoursLabel = AppContext.createText("", w, contentArea, 11);
    contentArea.addRightItem(hoursLabel);
    noteField = new LabelWidget("",null);
    contentArea.addRightItem(noteField);
    callLink = createLink("CALL");
    directionsToLink = createLink("DIRECTIONSTO");
    directionsFromLink = createLink("DIRECTIONSFROM");
  }
  
  private Link createLink(String key) {
    Link res = AppContext.createLink(Strings.translate(key), 4);
    contentArea.addItem(res);
    return res;
  }

  public final void paint(final Graphics g) {
    AppContext.drawScreen(g, contentArea);
  }
  
  public final void setPlace(final Entry result) {
    place = result;
    addressLabel.setText(result.title);
    phoneLabel.setText(result.getFirstPart());
    hoursLabel.setText(result.getSecondPart());
    String comment = result.url;
    noteField.setText(comment);
    // The call link can take focus only when the entry's url is non-empty.
    callLink.focusable = comment != null && comment.length() > 0;
    // The label texts have changed length, so the content area must lay itself out again before
    // the next paint.
    contentArea.markLayoutDirty();
  }

  public final int handleKey(final int key, final int gameAction) {
    // Reset before the key is dispatched, so pendingAction only reflects a selection made during
    // this key.
    pendingAction = 0;
    contentArea.handleKey(key);
    // The left soft key is checked first, so it returns 2 even if a link was chosen during the
    // same key.
    if (key == Keys.leftSoftKey) {
      return 2;
    } else if (pendingAction != 0) {
      return 1;
    } else {
      return 3;
    }
  }

  public final Command getLeftCommand() {
    return Commands.cancelCmd;
  }

  public final Command getRightCommand() {
    return Commands.selectCmd;
  }

  public final void onItemSelected(final InputEvent selected) {
    if (selected == directionsToLink) {
      pendingAction = 2;
    } else if (selected == directionsFromLink) {
      pendingAction = 3;
    } else if (selected == callLink) {
      pendingAction = 1;
    }
  }

  public final void onHide() {
    // clean up
    place = null;
    pendingAction = 0;
  }

  public final void onShow() {
    controller.showWidget(contentArea, false);
    contentArea.focusDefault();
    // The widget is shown and focused before this check, so a missing place fails only after those
    // calls have run.
    if (place == null) throw new NullPointerException("result");
  }
}
