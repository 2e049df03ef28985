package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * The rules of the screens the program draws itself: focus and scrolling in a box of links, the
 * menu's keys and the size of a label.
 */
public class WidgetTest {
    private static AppContext context;

    @BeforeClass
    public static void emulator() {
        Phone.server();
        // the JAD's keys, as GoogleNav loads them
        Keys.leftSoftKey = -6;
        Keys.rightSoftKey = -7;
        Keys.menuKey = -7;
        Keys.selectKey = -5;
        Keys.useNativeCommands = true;
        context = new AppContext(null, 176, 176);
    }

    private static Slot focused(WidgetScreen s) {
        return s.getItem(s.focusIndex);
    }

    private static boolean shown(WidgetScreen s, Slot slot) {
        return s.isTopVisible(slot) && s.isBottomVisible(slot);
    }

    @Test
    public void focusSkipsTextRowsScrollsIntoViewAndSelectReachesTheListener() throws Exception {
        final List<InputEvent> selected = new ArrayList<InputEvent>();
        WidgetScreen s = context.createWidgetScreen(item -> selected.add(item), false);
        for (int i = 0; i < 12; i++) {
            s.addRightItem(AppContext.createText("Row " + i, 160, s, 0));
            s.addItem(AppContext.createLink("Link " + i, 4));
        }
        Graphics g = Image.createImage(176, 176).getGraphics(); // painting lays the screen out
        s.paint(g);
        assertEquals("focus starts on the first link", 1, s.focusIndex);
        for (int link = 1; link < 12; link++) {
            s.keyPressed(s.getKeyCode(Canvas.DOWN));
            s.paint(g);
            assertEquals("text rows are skipped", 2 * link + 1, s.focusIndex);
            assertTrue("link " + link + " scrolled into view", shown(s, focused(s)));
            if (link < 11 && !s.isTopVisible(s.getItem(1))) {
                assertFalse("the view moves down no further than needed",
                        s.isBottomVisible(s.getItem(2 * link + 2)));
            }
        }
        assertFalse("the view has moved down", s.isTopVisible(s.getItem(1)));

        s.keyPressed(-5);
        assertEquals(1, selected.size());
        assertSame(s.getWidget(23), selected.get(0));

        for (int link = 10; link >= 0; link--) {
            s.keyPressed(s.getKeyCode(Canvas.UP));
            s.paint(g);
            assertEquals(2 * link + 1, s.focusIndex);
            assertTrue("link " + link + " scrolled into view", shown(s, focused(s)));
        }

        s.setScrollMode(true);
        ItemPaintInfo view = (ItemPaintInfo) Phone.field(s, "viewport");
        int top = view.y;
        s.keyPressed(s.getKeyCode(Canvas.DOWN));
        assertEquals("scroll mode moves the view a fifth of its height", top + view.height / 5, view.y);
        assertEquals("and no focus", -2, s.focusIndex);

        WidgetScreen padded = context.createWidgetScreen(null, false);
        padded.padding = 4;
        for (int i = 0; i < 24; i++) {
            padded.addItem(AppContext.createLink("Link " + i, 4));
        }
        padded.paint(g);
        padded.setFocusIndex(23);
        for (int i = 0; i < 40 && !padded.isBottomVisible(focused(padded)); i++) {
            padded.focusNext();
        }
        assertTrue("with padding the view still reaches the last link", padded.isBottomVisible(focused(padded)));

        WidgetScreen empty = context.createWidgetScreen(null, false);
        empty.focusDefault();
        assertEquals("an empty screen has no focus", -1, empty.focusIndex);

        final List<Command> commands = new ArrayList<Command>();
        Command back = new Command("Back", Command.BACK, 1);
        Command ok = new Command("OK", Command.OK, 1);
        empty.setCommands(back, ok);
        empty.setCommandListener((c, d) -> commands.add(c));
        empty.keyPressed(-6);
        empty.keyPressed(-7);
        assertEquals("the soft keys hand on their commands", Arrays.asList(back, ok), commands);
    }

    @Test
    public void menuDigitPicksByPositionArrowsMoveFocusSelectPicksItLeftSoftKeyResets() throws Exception {
        int errors = Phone.log("error").size();
        final NavigationCanvas canvas = Phone.start();
        try {
            Phone.press(ButtonName.KEY_NUM0); // closes About
            final MenuScreen menu = (MenuScreen) Phone.field(canvas, "menu");
            Phone.press(ButtonName.SOFT2);
            Phone.waitFor("the menu", () -> canvas.stateStack.current().isExpanded() && menu.focusIndex == 0);
            Phone.press(ButtonName.DOWN);
            Phone.press(ButtonName.DOWN);
            assertEquals(2, menu.focusIndex);
            Phone.press(ButtonName.SOFT1);
            assertFalse(canvas.stateStack.current().isExpanded());
            assertEquals("left soft key resets the focus", 0, menu.focusIndex);

            Phone.press(ButtonName.SOFT2);
            Phone.press(ButtonName.DOWN); // on "2 Directions"
            Phone.digit(3);
            assertSame("digit 3 is the third entry, whatever the focus",
                    Phone.field(canvas, "placesState"), canvas.stateStack.current());
            assertEquals(0, menu.focusIndex);

            Phone.press(ButtonName.SOFT1);
            Phone.waitFor("the map", () -> canvas.stateStack.current().provider == null);
            Phone.press(ButtonName.SOFT2);
            Phone.press(ButtonName.DOWN);
            Phone.press(ButtonName.SELECT);
            assertSame("SELECT picks the focused entry",
                    Phone.field(canvas, "routeState"), canvas.stateStack.current());
        } finally {
            Phone.stop();
        }
        assertEquals("errors the program reported", errors, Phone.log("error").size());
    }

    @Test
    public void labelMeasuresAgainOnNewTextAndABorderAddsTwoPixels() {
        LabelWidget plain = AppContext.createLabel("Go", 1);
        LabelWidget bordered = AppContext.createLabel("Go", 1);
        bordered.setStyle(2);
        assertEquals(plain.getWidth() + 2, bordered.getWidth());

        int before = plain.getWidth();
        plain.setText("Go to place");
        bordered.setText("Go to place");
        assertNotEquals(before, plain.getWidth());
        assertEquals(plain.font.stringWidth("Go to place"), plain.getWidth());
        assertEquals(plain.getWidth() + 2, bordered.getWidth());

        Vector<InputEvent> entries = new Vector<InputEvent>();
        entries.add(AppContext.createLabel("Go", 1));
        entries.add(plain);
        MenuScreen menu = new MenuScreen("Menu", entries, 176, 176, null);
        assertTrue("a menu is as wide as its last entry", menu.getContentWidth() > plain.getWidth());
    }
}
