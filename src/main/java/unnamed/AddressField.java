/*
 * Wraps one text field in its own form and relays every command from either the field or the form
 * to the listener given at construction, always passing null as the source. Callers show it with
 * focus, read or set the text, and leave through showAndReturn, which resets the field before
 * switching displays.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class AddressField implements ItemCommandListener, CommandListener {

    private final CommandListener listener;
    private final TextField inputField;
    private final Form form;

    public AddressField(CommandListener listener, String fieldCaption) {

        this.listener = listener;

        // No initial text, at most 50 characters, any input allowed.
        inputField = new TextField(fieldCaption, null, 50, TextField.ANY);

        form = new Form("");
        form.append(inputField);

        inputField.addCommand(Commands.cancelCmd);
        inputField.addCommand(Commands.acceptCmd);

        inputField.setItemCommandListener(this);
        // MicroEmulator puts no item command on a soft key, so the form offers them too.
        form.addCommand(Commands.cancelCmd);
        form.addCommand(Commands.acceptCmd);
        form.setCommandListener(this);
    }

    /**
     * Shows the form first: some hosts (MicroEmulator) leave setCurrentItem unimplemented.
     */
    public final void focus(Display display) {
        display.setCurrent(form);
        display.setCurrentItem(inputField);
    }

    public final void commandAction(Command command, Item item) {
        // Item and form commands arrive as the same cancelCmd and acceptCmd objects, so the
        // listener reacts only to the command, never to where it was pressed.
        listener.commandAction(command, null);
    }

    public final void commandAction(Command command, Displayable d) {
        listener.commandAction(command, null);
    }
    
    public final String getText() {
        return inputField.getString();
    }
    
    public final void setText(String text) {
        inputField.setString(text);
    }
    
    /**
     * Clears text, constraints and input mode before showing next.
     */
    public final void showAndReturn(Display display, Displayable next) {
                
        inputField.setString("");
        // Text is cleared before the constraints go back to ANY, so the next use starts as the
        // constructor left the field.
        inputField.setConstraints(TextField.ANY);
        inputField.setInitialInputMode(null);

        display.setCurrent(next);
    }
}
