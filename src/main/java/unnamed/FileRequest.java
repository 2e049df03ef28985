/*
 * Fetches a named data file through a request queue and hands the bytes to a help screen that
 * builds its pages from them. The request writes the file name as UTF; read takes an int length,
 * where -1 means the file is absent and yields null, then passes the bytes to
 * HelpScreen.onDataLoaded. HelpScreen shows a waiting page until help2.dat arrives, parses it into
 * a main page of links and one page per link, and asks for privacy.dat or t+c.dat only when those
 * pages are opened. Its state-changing methods synchronize on the screen, so results from read do
 * not interleave with key, paint or show calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Request for data from some common data file
 */
public final class FileRequest implements Request {

    private final String fileName;
    private final HelpScreen owner;


    public FileRequest(String name, HelpScreen owner) {
        this.fileName = name;
        this.owner = owner;
    }

    public final void write(DataOutput out) throws IOException {
        out.writeUTF(fileName);
    }

    public final int getType() {
        return 9;
    }

    public final boolean isUrgent() {
        return true;
    }

    public final boolean read(DataInput in) throws IOException {
        int length = in.readInt();

        byte[] data;

        // -1 marks a missing file and reaches onDataLoaded as null, which the screen shows as the
        // no-help text; any other negative length is rejected.
        if (length == -1)
            data = null;
        else if (length < 0)
            throw new IOException("Invalid data length: " + length);
        else
            data = readBytes(in, length);

        owner.onDataLoaded(fileName, data);

        return true;
    }

    private static byte[] readBytes(DataInput in, int length) throws IOException {
        // Reads in chunks of at most 4096 bytes, so the buffer grows only as bytes arrive; a
        // length of 10000 is read as 4096, 4096 and 1808 bytes. A length of 0 gives a zero-length
        // chunk, skips the loop and returns an empty array, and a stream that ends early makes
        // readFully throw EOFException.
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        int left = length;
        while (left > 0) {
            int n = Math.min(left, chunk.length);
            in.readFully(chunk, 0, n);
            buf.write(chunk, 0, n);
            left -= n;
        }
        return buf.toByteArray();
    }



    public static final class HelpScreen extends Screen
            implements SelectionListener, Callback {

        private final NavigationCanvas app;
        private final RequestWorker loader;
        private final AppContext pageFactory;

        /**
         * Page name asked for by showPage before the pages exist; buildPages opens it once they
         * do.
         */
        private String pendingPage;
        /**
         * When true, the left soft key leaves the screen from any page instead of returning to the
         * main page; startLoad clears it unless a page is pending.
         */
        private boolean canGoBack;

        /**
         * Set while help2.dat is in flight, so repeated shows send one request and invoke keeps
         * the cache during a load.
         */
        private volatile boolean dataRequested = false;
        private boolean privacyRequested = false;
        private boolean termsRequested = false;

        private boolean ready;
        private boolean aboutJustOpened = false;
        public int textWidth;

        /**
         * Cached contents of help2.dat; it survives onHide, so showing again rebuilds the pages
         * without a new request.
         */
        private volatile byte[] helpData;

        private Hashtable pagesByName;

        private Link aboutLink;
        private Link eraseLink;
        private WidgetScreen mainPage;
        private WidgetScreen currentPage;
        private WidgetScreen privacyPage;
        private WidgetScreen termsPage;

        private boolean active;
        private final boolean hasGps;


        public HelpScreen(NavigationCanvas app, boolean hasGps, RequestWorker loader, AppContext pageFactory) {

            this.app = app;
            this.hasGps = hasGps;

            this.loader = loader;
            this.pageFactory = pageFactory;

            PreferenceStore.addListener(this);
        }

        private synchronized void startLoad() {

            if (pendingPage == null) canGoBack = false;

            if (helpData == null) {

                // placeholder page shown while help data is loading
                mainPage = pageFactory.createWidgetScreen(false);
                mainPage.secondaryKey = Keys.rightSoftKey;
                mainPage.fitHeight = false;

                // Text wraps 11 narrower than the page, so a page width of 240 gives a textWidth
                // of 229; buildPages reuses this value.
                textWidth = mainPage.width - 11;

                addText(mainPage, Strings.translate("HLP"), 13);
                addText(mainPage, Strings.translate("WAIT"), 8);

                currentPage = mainPage;

                if (!dataRequested) {
                    dataRequested = true;
                    requestFile("help2.dat");
                }
            }
            else {
                buildPages();
            }
        }

        private void addText(WidgetScreen page, String text, int flags) {
            page.addRightItem(AppContext.createText(text, textWidth, page, flags));
        }

        /**
         * Does nothing on an empty page.
         */
        private static void dropLastItem(WidgetScreen page) {
            int cnt = page.size();
            if (cnt > 0) page.removeItem(cnt - 1);
        }

        /**
         * On the placeholder page the last item is the WAIT text, so it is replaced by the NO_HLP
         * text.
         */
        private void showNoHelp(WidgetScreen page) {

            dropLastItem(page);
            addText(page, Strings.translate("NO_HLP"), 8);
        }

        private void buildPages() {

            byte[] hlpData = helpData;

            WidgetScreen blankPage = pageFactory.createWidgetScreen(false);
            blankPage.secondaryKey = Keys.rightSoftKey;
            blankPage.fitHeight = false;

            pagesByName = new Hashtable();

            aboutLink = AppContext.createLink(Strings.translate("ABOUT"), 2);

            // Records read before the first link code land on this page, under the HLP title.
            WidgetScreen mainPage = pageFactory.createWidgetScreen(this, false);
            mainPage.resetFocus(false);

            addText(mainPage, Strings.translate("HLP"), 13);

            DataInput in = new DataInputStream(new ByteArrayInputStream(hlpData));

            WidgetScreen curPage = mainPage;
            WidgetScreen erasePage = null;
            int flags;
            String caption;

            String eraseCaption = null;
            boolean framed = false;

            try {

                int len = in.readUnsignedShort();

                for(int i = 0; i < len; i++) {

                    char code = in.readChar();

                    boolean link = "HEZpt".indexOf(code) >= 0;

                    caption = in.readUTF();

                    flags = 18;

                    if (link) {

                        // Only the first link finds curPage on the main page, so one spacer
                        // separates the title text from the list of links.
                        if (curPage == mainPage)
                            curPage.addRightItem(AppContext.spacer);

                        curPage = pageFactory.createWidgetScreen(false);
                        curPage.secondaryKey = Keys.rightSoftKey;
                        curPage.setScrollMode(true);

                        // Captions are the keys that showPage and onItemSelected look pages up by.
                        pagesByName.put(caption, curPage);

                        mainPage.addItemWithFlags(AppContext.createLink(caption, 2), 2);

                        if (code == 'E') {
                            eraseCaption = caption;
                            erasePage = curPage;
                        }
                        else if (code == 'p') {
                            privacyPage = curPage;
                            curPage.fitHeight = false;
                        }
                        else if (code == 't')  {
                            termsPage = curPage;
                            curPage.fitHeight = false;
                        }

                    }


                    // 'G'/'g' and 'N'/'n' records are kept only when they match
                    // the build flags, and are then shown as paragraphs


                    if (code == 'G' || code == 'g') {

                        // With hasGps false, for example, a 'G' record is skipped and a 'g' record
                        // becomes a paragraph.
                        if ((code == 'G') != hasGps)
                            continue;
                        else
                            code = 'P';
                    }
                    else if (code == 'N' || code == 'n') {

                        if ((code == 'N') != Keys.useNativeCommands)
                            continue;
                        else
                            code = 'P';
                    }
                    else if (!link && "PI".indexOf(code) < 0)
                        continue;


                    // framed is true when the previous record added body text rather than a
                    // heading, so consecutive paragraphs get a spacer between them but the first
                    // one under a heading does not; the records H, P, P give heading, text,
                    // spacer, text.
                    if (code == 'P') {

                        if (framed)
                            curPage.addRightItem(AppContext.spacer);
                    }
                    else if (code == 'I') {
                        flags = 20;
                        curPage.addRightItem(AppContext.infoMarker);
                    }

                    // Headings use flags 9 and body text 8. Info items use flags 20 instead of 18.
                    curPage.addItemWithFlags(AppContext.createText(caption, textWidth, curPage, link ? 9 : 8), flags);

                    framed = !link;

                } //~ for each item


                if (erasePage != null) {

                    // For example, a caption "Help" becomes the link "[Help]". Selecting it calls
                    // app.requestExit.
                    eraseLink = AppContext.createLink('[' + eraseCaption + ']', 4);
                    eraseLink.setListener(this);

                    erasePage.addItemWithFlags(eraseLink, 32);
                    erasePage.setScrollMode(false);
                    erasePage.setFocusIndex(0);
                }

            }
            catch (IOException ioe) {
                // A truncated or malformed file keeps the records parsed so far, and the main page
                // is still finished below.
                Logger.logError("UI", ioe);
            }


            // Index 0 holds the HLP title and index 1 the spacer placed before the first link, so
            // focus moves on from there toward the links.
            mainPage.setFocusIndex(1);
            mainPage.focusNext();
            mainPage.focusDefault();


            // The About link always comes last, after every link defined by the file.
            mainPage.addItemWithFlags(aboutLink, 2);

            this.mainPage = mainPage;
            ready = true;

            // A page named by showPage during loading is opened now, with the back flag given at
            // that time.
            if (pendingPage != null) {
                showPage(pendingPage, canGoBack);
                pendingPage = null;
            }
            else {
                currentPage = mainPage;
            }
        }

        /**
         * Before the pages are built the name is only remembered. Unknown names leave the current
         * page unchanged.
         */
        public final synchronized void showPage(String name, boolean canGoBack) {

            this.canGoBack = canGoBack;

            if (pagesByName != null) {

                WidgetScreen page = (WidgetScreen) pagesByName.get(name);

                if (page != null) {
                    currentPage = page;
                }
            }
            else {
                pendingPage = name;
            }
        }

        /**
         * ready is set only by buildPages and cleared by every paint. onFrame reports it.
         */
        public final synchronized void paint(Graphics g) {

            ready = false;
            AppContext.drawScreen(g, currentPage);
        }

        public final synchronized int handleKey(int key, int action) {


            // When the page consumes the key, the result is 1 once right after the About link was
            // selected, otherwise 3.
            if (currentPage.handleKey(key)) {

                if (aboutJustOpened) {
                    aboutJustOpened = false;
                    return 1;
                }
                else return 3;
            }

            else if (key == Keys.leftSoftKey) {

                // From the main page, or when the caller allowed going back, the key is passed out
                // as 2; from a sub-page it returns to the main page instead.
                if (currentPage == mainPage || canGoBack)
                    return 2;

                currentPage = mainPage;

                return 3;
            }

            else if (key == Keys.selectKey || key == Keys.rightSoftKey) {
                return 2;
            }

            else
                return 3;
        }

        public final Command getLeftCommand() {
            return Commands.backCmd;
        }

        public final Command getRightCommand() {
            // selectCmd appears only on the loaded main page, whose items are links.
            return currentPage == mainPage && helpData != null ? Commands.selectCmd : Commands.okCmd;
        }

        public final synchronized void onItemSelected(InputEvent item) {

            aboutJustOpened = false;

            // The About link only raises a flag; the next key the page consumes makes handleKey
            // return 1 and clear it.
            if (item == aboutLink) {
                aboutJustOpened = true;
                return;
            }

            if (item == eraseLink) {
                app.requestExit();
                return;
            }

            String name = item.text;

            WidgetScreen page = (WidgetScreen) pagesByName.get(name);

            if (page == null)
                throw new RuntimeException("Unknown page: " + name);
            else {
                currentPage = page;
            }

            // privacy and terms texts are requested when their page is first opened
            if (currentPage == privacyPage && !privacyRequested) {
                privacyRequested = true;
                requestFile("privacy.dat");
            }
            else if (currentPage == termsPage && !termsRequested) {
                termsRequested = true;
                requestFile("t+c.dat");
            }
        }

        public final synchronized void onShow() {

            active = true;
            startLoad();

            // Both branches of startLoad set mainPage, to the placeholder or to the built page.
            mainPage.focusDefault();
        }

        public final synchronized void onHide() {

            active = false;

            // Page objects are dropped but helpData is kept, so the next onShow rebuilds from the
            // cached bytes.
            pagesByName = null;

            termsPage = null;
            privacyPage = null;

            currentPage = null;
            mainPage = null;

            eraseLink = null;
            aboutLink = null;
        }

        public final boolean onFrame(boolean newTick) {
            return ready;
        }

        private void requestFile(String name) {
            loader.addRequest(new FileRequest(name, this));
        }

        public final synchronized void onDataLoaded(String name, byte[] data) {

            // A result arriving while the screen is hidden is only cached and built on the next
            // show; null data replaces the WAIT text with the no-help text.
            if ("help2.dat".equals(name)) {

                helpData = data;

                if (active) {
                    if (data != null) buildPages();
                    else showNoHelp(mainPage);
                }

                dataRequested = false;
            }
            else if ("privacy.dat".equals(name)) {
                populatePage(data, privacyPage);
                privacyRequested = false;
                // With the reference cleared, later visits neither request nor fill this page
                // again until the pages are rebuilt.
                privacyPage = null;
            }
            else if ("t+c.dat".equals(name)) {
                populatePage(data, termsPage);
                termsRequested = false;
                termsPage = null;
            }
        }

        /**
         * Uses the same layout as help2.dat, a record count and then a char code and UTF caption
         * each; every caption becomes body text, and a 'P' record adds a spacer before it. The
         * page's last item is removed first, and nothing happens once the screen is hidden or the
         * page reference is cleared.
         */
        private void populatePage(byte[] data, WidgetScreen page) {

            if (!active || page == null)
                return;

            if (data == null) {
                showNoHelp(page);
                return;
            }

            DataInput in = new DataInputStream(new ByteArrayInputStream(data));

            try {
                int len = in.readUnsignedShort();

                dropLastItem(page);

                for(int i = 0; i < len; i++) {

                    char code = in.readChar();
                    String caption = in.readUTF();

                    if (code == 'P')
                        page.addRightItem(AppContext.spacer);

                    addText(page, caption, 8);
                }
            }
            catch (IOException ioe) {
                Logger.logError("UI", ioe);
            }
        }

        public final synchronized void invoke() {
            // Drops the cached help data unless a load is in flight, so the next show requests
            // help2.dat again.
            if (!dataRequested)
                helpData = null;
        }
    } //~ class HelpScreen
}
