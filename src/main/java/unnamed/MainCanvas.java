/*
 * Runs a MIDP game's screen. One thread loops forever in run: it ticks the level engine or cycles
 * the menu messages, then repaints at a target of one frame per 60 ms. Meanwhile the platform's
 * event thread calls keyPressed and keyReleased. The integer state set by setState decides which
 * input branch handles a key and which screen paint draws. Key handlers do not load levels or post
 * scores themselves; they set loadRequested or submitRequested, and the loop acts on these at the
 * top of its next pass. Settings persist as one 8-byte record, and form-encoded HTTP POSTs to a
 * remote score server fill the hiscore lines of the scrolling message list.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import lir.LirMain;

/**
 * The MIDlet creates this canvas and runs it as a Runnable. The first pass of run does the real
 * setup through initGame, so the engine, menus and hud stay null until then.
 */
public class MainCanvas extends GameCanvas implements Runnable 
{
    public LirMain midlet;
        
    // state queries
    public boolean showStatus = false;
    /**
     * Drawn above the loading indicator on the STATE_MID screen, and only when showStatus is true.
     */
    public String statusText = " ";

    // state modifiers
    private int state = State.STATE_PRELOAD;
    /**
     * When false, paint returns without drawing anything.
     */
    private boolean active = true;
    
    // resources
    public Options settings;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Created in initGame with a viewport capped at 170 by 140. It stays null if that setup
     * throws. The running, menu and cursor drawing paths all call into it.
     */
    public LevelEngine engine;

    // options
    public int maxLevel = 2;    
    /**
     * Loaded from byte 1 of the settings record and saved back to it.
     */
    public boolean musicOn = true;
    /**
     * Byte 2 of the settings record. It is stored as 2 when on and read back as on for any
     * positive value.
     */
    public boolean sfxOn = false;
    
    // custom states
    public String levelFile = "0-0.level";        
    /**
     * Set by loadSettings when the record store was empty. It swaps the first two main menu
     * entries so the intro level comes first. loadLevel clears it after the first successful load.
     */
    public boolean firstRun = false;    
    /**
     * Once a level has loaded, buildMessages shows the latest score instead of the intro text, and
     * loadLevel stops reading the auth record.
     */
    public boolean gameStarted = false;    
    /**
     * Set from the submit screen on the event thread and cleared by run before it posts the score,
     * so each request makes at most one submission attempt.
     */
    public boolean submitRequested = false;
    
    public Hud hud;
    public Menu mainMenu;
    /**
     * The STATE_LEVELCOMPLETE screen reads its items and cursor position from this menu.
     */
    public Menu pauseMenu;
    public Menu submitMenu;
    public Menu levelMenu;
    
    public boolean optionsOpen = false;
     
    /**
     * Makes paint black out the whole screen before the engine draws the next running frame. It is
     * set after the canvas is hidden or shown again.
     */
    public boolean needsClear = false;
    /**
     * Makes the loading screen clear fully once; after that only its bottom 20-pixel strip is
     * redrawn.
     */
    public boolean needsRepaint = true;
    /**
     * Lets setState rebuild the message list when play returns to the menu, so the latest score
     * appears.
     */
    public boolean levelLoaded = false;
    
    /**
     * Set by key handlers and consumed by run, which calls loadLevel on the game thread rather
     * than inside the key event.
     */
    private boolean loadRequested = false;
      
    /**
     * Each settings call reopens and closes this store rather than holding it open.
     */
    public RecordStore recordStore;    
    
    /* busyscreen vars */
    public int loadingDots = 0;

    /**
     * Loaded on the first title screen paint and kept for later paints.
     */
    public Image frontImage;
    
    /**
     * Start time of the current frame. It is used to subtract the time spent painting from the 60
     * ms frame target.
     */
    private static long lastFrameTime;
    
    /**
     * run clears this after its single call to initGame.
     */
    public boolean needsInit = true;
    
    /**
     * Called once per loop pass in the menu states, and every 31st call moves to the next message.
     * Example: at about 60 ms a pass, each line stays up for roughly 1.9 seconds. When the index
     * wraps past the last message, it refreshes hiscores from the server, ignoring any failure. It
     * then rebuilds the list so new scores show in the next cycle.
     */
    private void advanceMessages() {
        tickCounter++;
        if (tickCounter > 30) {
            tickCounter = 0;
            messageIndex++;
            
            if (messageIndex >= messages.size()) {
                messageIndex = 0;
                try {
                    fetchHiscores();
                } catch (Exception e) {
                    
                }
                buildMessages();
            }
        }
    }    
    /**
     * Replaces the list outright, so messageIndex must point inside the new list before the next
     * paint. Each caller has it at 0 or resets it to 0 alongside this call.
     */
    private void buildMessages() {        
        messages = new Vector();                
        if (gameStarted) {
            messages.addElement(new String("Your latest score:"));  
            messages.addElement(engine.gameState.score + "");
        } else {
            messages.addElement(new String("Intergalactic Kung Fu"));  
            messages.addElement(new String("Episode 1"));  
            messages.addElement(new String("Basic help: "));  
            messages.addElement(new String("Move and attack w D-pad"));
            messages.addElement(new String("Press (*) to pause"));
            messages.addElement(new String("Visit Mobile Space"));
            messages.addElement(new String("to see your hiscores"));
            messages.addElement(new String("and a lot more!"));
        }
        // The hiscore block appears only after a fetch has filled the first name slot. Each filled
        // slot adds a name line followed by a score line.
        if (names[0] != null) {
            messages.addElement(new String("Mobile Space Hiscores:"));
            for (int i=0; i<10; i++) {
                if (names[i] != null) messages.addElement(names[i]);
                if (scores[i] != null) messages.addElement(scores[i]);
            }        
        }
        messages.addElement(new String("v1.1m"));
        messages.addElement(new String("(C) 2006 Sample Studio"));   
        messages.addElement(new String("www.studio.example"));            
    }  
    /* hi-score vars */
    public String gameId = "YOUR_GAME_ID";
    /**
     * Read from the auth record store by loadAuth and sent with page requests and score
     * submissions. Null when that store or its comma is missing.
     */
    public String subId;
    public String hash;
    /**
     * fetchHiscores fills these in rank order with display-ready lines such as "#1) Score: 500".
     */
    public String[] scores = new String[10];
    public String[] names = new String[10];

    public Vector messages = new Vector();    
    /**
     * Index into messages of the line shown at the top left of the menu screens.
     */
    public int messageIndex = 0;
    public int tickCounter = 0;    
            
    /* access */
    public final int getState() { return state; }
           
    /* helpers */
    public final void flushRepaint() { repaint(); serviceRepaints();}
        
    /* MENU CLASS */
    private static class Menu {
        /**
         * Width in pixels used to centre the submit menu; the other menus are placed by getMenuX
         * instead.
         */
        public int width;
        
        /**
         * Number of entries the cursor can reach. next stops at visibleCount - 1 and previous
         * stops at 0, so the selection never wraps.
         */
        public int visibleCount;
        public int selected = 0;
        public String[] items;
        
        public final void setItem(String item, int id) {items[id] = new String(item); }        
        public final String getItem(int id) { return items[id]; }
        
        public final void next() {
            if (selected + 1 < visibleCount) selected++;
        }
        public final void previous() {
            if (selected > 0) selected--;
        }
    }
        
    /* INITIALIZATION */
    public MainCanvas(LirMain midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them for polling.
        super(false);
        this.midlet = midlet;
    } 

    /**
     * Runs on the game thread during the first STATE_MID pass. Settings must load before the main
     * menu is built, because firstRun decides the order of its first two entries.
     */
    private void initGame() {
        Display.getDisplay(midlet).setCurrent(this);
        this.setCommandListener(midlet);     
        
        loadSettings();
        settings = new Options();        
        hud = new Hud(this);
        
        // Each menu is an anonymous subclass whose instance initializer sizes items and sets width
        // and visibleCount before setItem fills the slots.
        mainMenu = new Menu() {{ items = new String[5]; width=20;visibleCount = 5; }};
        if (firstRun) {
            mainMenu.setItem("Intro level", 0);
            mainMenu.setItem("Start game", 1);
        }
        else {
            mainMenu.setItem("Start game", 0);
            mainMenu.setItem("Intro level", 1);        
        }
        mainMenu.setItem("Goto Mobile Space", 2);        
        mainMenu.setItem("Help/About", 3);
        mainMenu.setItem("Exit", 4);        
        
        submitMenu = new Menu() {{ items = new String[2]; width=30;
        visibleCount = 2; }};
        submitMenu.setItem("YES", 0);
        submitMenu.setItem("NO", 1); 
        
        levelMenu = new Menu() {{ items = new String[3]; width=20;visibleCount = 3; }};
        levelMenu.setItem("1: Alien attack!", 0);
        levelMenu.setItem("2: Uranium mine", 1);
        levelMenu.setItem("3: Enter the elk", 2);

                
        buildMessages();
        
        // Shows the loading screen while the engine is being built.
        setState(State.STATE_MID);
        
        // switch to fullscreen
        try {
            this.setFullScreenMode(true);
            // Caps the engine viewport at 170 by 140 pixels; a smaller screen passes its own size.
            int height = this.getHeight() > 140 ? 140 : this.getHeight();
            int width = this.getWidth() > 170 ? 170 : this.getWidth();            
            this.engine = new LevelEngine(width,height,this);
            
        } catch (Exception e) {
            // If setup fails, engine is left null and the method still moves on to the title
            // screen.
            engine = null;
            new String(new StringBuffer().append("preload: ").
                    append(e.getMessage()).toString());                   
        }
        setState(State.STATE_TITLESCREEN);
        flushRepaint();                 
                
    }
    
    /**
     * Called only from run when loadRequested is set. Before the first level, it reads the auth
     * record if the sub id or hash is still missing. After a successful load, the first run ends
     * and the main menu returns to its usual order with Start game first. Any exception sends the
     * player back to the menu.
     */
    private void loadLevel() {
        try {
            if (!gameStarted && (subId == null || hash == null))
                loadAuth();            
            engine.loadLevel(levelFile);
            engine.gameState.startLevel();
            levelLoaded = true;
            gameStarted = true;
            if (firstRun) {
                firstRun = false;
                mainMenu.setItem("Start game", 0);
                mainMenu.setItem("Intro level", 1);
            }            
        } catch (Exception e) {
            new String(new StringBuffer().append("error: ").
                    append(e.getMessage()).toString());                   
            setState(State.STATE_MENU);
        }        
    }
    
    /* SETTINGS */
    private boolean loadSettings() {
        
        try {
            // Passing true creates the store on first launch. An empty store then gets the default
            // record, and the first run is marked.
            recordStore = RecordStore.openRecordStore("IKFEP1", true);
            // Record layout: byte 0 is a record version, byte 1 is music, byte 2 is sound effects,
            // and bytes 3 to 7 are zero.
            byte[] settings = new byte[8];
            settings[0] = 0; // record version
            settings[1] = (byte)(musicOn ? 1 : 0);
            settings[2] = (byte)(sfxOn ? 2 : 0);                        
            for (int i=3; i<8; i++)
                settings[i] = 0;            
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(settings, 0, 8);
                firstRun = true;
            }
            // Record IDs start at 1, so this is the single record added here or on an earlier run.
            byte[] record = recordStore.getRecord(1);
            // version is not used for now, valid at all times
            record[0] = 7;
                
            // Any positive byte counts as on.
            musicOn     = record[1] > 0 ? true : false;
            sfxOn       = record[2] > 0 ? true : false;      
                      
            recordStore.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); return false; }
        // Returns false on any record store error, leaving the current field values in place.
        return true;
    }
    /**
     * Overwrites record 1 with the current music and sound flags. It relies on loadSettings having
     * created that record; otherwise setRecord fails and false is returned.
     */
    public final boolean saveSettings() {
                
        try {
            recordStore = RecordStore.openRecordStore("IKFEP1", true);
            byte[] settings = new byte[8];
            settings[0] = 0;
            settings[1] = (byte)(musicOn ? 1 : 0);
            settings[2] = (byte)(sfxOn ? 2 : 0);
                        
            recordStore.setRecord(1, settings, 0, 8);
            recordStore.closeRecordStore();
        } catch (Exception e) { e.printStackTrace(); return false; }
        return true;
    }

    
    /**
     * Stores the state first, so the switch below and every later paint and key event see it.
     * Returning to the menu from a level rebuilds the messages and restarts their cycle. Entering
     * STATE_MID forces full screen and a full clear of the loading screen.
     */
    public final void setState(int state) {        
        this.state = state;        
        switch(state) {
            case State.STATE_MENU: 
                if (levelLoaded) {
                    buildMessages();
                    levelLoaded = false;
                    messageIndex = 0;
                    tickCounter = 0; 
                }                
                break; 
            case State.STATE_RUNNING: 
                break;         
            case State.STATE_MID:  
                this.setFullScreenMode(true);
                needsRepaint = true;
                break;
            case State.STATE_SUBMIT:
                break;
        }                
    }       
        
    /**
     * Called on the event thread. Apart from the engine input calls while running, only flags and
     * menu selections change here.
     */
    public final void keyPressed(int keyCode) {
        switch (getState()) {
            
            // MENU CONTROLS       
            
            case State.STATE_MENU:
                switch(getGameAction(keyCode)) {
                    case Canvas.UP: mainMenu.previous(); break;                    
                    case Canvas.DOWN: mainMenu.next(); break;                    
                    // The result depends on firstRun, because entries 0 and 1 swap labels. On the
                    // first run entry 0 is Intro level and loads the tutorial directly; otherwise
                    // it is Start game and opens level select.
                    case Canvas.FIRE: 
                        switch (mainMenu.selected) {
                            case 0: 
                                levelFile = "1-1a.level";
                                if (firstRun) {
                                    levelFile = "0-0.level";
                                    loadRequested = true;
                                } else 
                                    setState(State.STATE_LEVELSELECT);
                                break; 
                            // Mirrors entry 0: on the first run this is Start game and opens level
                            // select; otherwise it is Intro level and loads directly.
                            case 1: 
                                levelFile = "0-0.level";
                                if (firstRun) { 
                                    setState(State.STATE_LEVELSELECT);
                                } else loadRequested = true;
                                break; 
                            case 2:
                                try {
                                    openHovrPage();
                                } catch (Exception e) {
                                }
                                break;                            
                            case 3: 
                                try {
                                    midlet.platformRequest("http://wap.studio.example/kfhelpmspace.htm");
                                } catch (Exception e) {
                                }
                                break;
                            // After a successful exit request, control falls through to default; a
                            // thrown exception just breaks out.
                            case 4:                             
                                try {
                                    midlet.destroyApp(false);  
                                    midlet.notifyDestroyed();
                                } catch (Exception e) {
                                    break;
                                }                                
                            default:  
                                break;
                            
                        }
                    default: break;
                }                
                break;
            
            // PAUSED CONTROLS
            case State.STATE_PAUSED:
                // Any key resumes play; 0 also asks the engine to quit before play resumes.
                if (keyCode == Canvas.KEY_NUM0) {
                    engine.quitRequested = true;
                    setState(State.STATE_RUNNING);
                } else setState(State.STATE_RUNNING);
                    
                break;
                
            // GAME CONTROLS            
            case State.STATE_RUNNING:
                // raw key codes first, then the device's game actions
                switch (keyCode) {
                    // Press codes pair with the release codes in keyReleased: left is 0 and 10,
                    // right is 1 and 9, down is 3 and 12. Up and fire have no release code.
                    case Canvas.UP: case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3:
                        engine.handleInput(6); break;              
                    case Canvas.LEFT: case Canvas.KEY_NUM4:
                        engine.handleInput(0); break;                 
                    case Canvas.RIGHT: case Canvas.KEY_NUM6:
                        engine.handleInput(1); break;
                    case Canvas.DOWN: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                        engine.handleInput(3);  break;               
                    case Canvas.FIRE: case Canvas.KEY_NUM5:
                        engine.handleInput(4); break;         
                    // Returns straight away so the star key never reaches the engine.
                    case Canvas.KEY_STAR:
                        if (getState() == State.STATE_RUNNING) {
                            setState(State.STATE_PAUSED);
                            return;
                        }
                        break;
                    default:
                        switch (getGameAction(keyCode)) {      
                            case Canvas.UP: engine.handleInput(6); break;
                            case Canvas.LEFT: engine.handleInput(0); break; 
                            case Canvas.RIGHT: engine.handleInput(1); break;  
                            case Canvas.DOWN: engine.handleInput(3); break;                    
                            case Canvas.FIRE: engine.handleInput(4); break;                            
                            default: break;
                        }
                }
                break;
            
            case State.STATE_LEVELSELECT:
                switch(getGameAction(keyCode)) {
                    case Canvas.UP: 
                        levelMenu.previous(); 
                        break;                    
                    case Canvas.DOWN: 
                        // With maxLevel at 2, the cursor can reach entries 0 to 2. A lower
                        // maxLevel stops it at that index, matching the entries paint shows.
                        if (maxLevel > levelMenu.selected) 
                            levelMenu.next(); 
                        break;                    
                    case Canvas.FIRE: 
                        switch (levelMenu.selected) {
                            case 0: 
                                levelFile = "1-1a.level";
                                break;
                                
                            case 1: 
                                levelFile = "1-2a.level";
                                break;
                                
                            case 2: 
                                levelFile = "1-3a.level";
                                break;
                            default: 
                                return;
                        }
                        // Only reached for entries 0 to 2; run does the actual loading.
                        loadRequested = true;
                        break;
                }
                break;
            // Any key leaves the title screen.
            case State.STATE_TITLESCREEN:
                setState(State.STATE_MENU);
                break;
                
            case State.STATE_SUBMIT:
                switch(getGameAction(keyCode)) {
                    case Canvas.UP: 
                        submitMenu.previous(); 
                        break;                    
                    case Canvas.DOWN: 
                        submitMenu.next(); 
                        break;     
                    case Canvas.FIRE: 
                        switch (submitMenu.selected) {
                            // YES sets the flag and then falls through into NO's break, so both
                            // choices return to the menu.
                            case 0: 
                                submitRequested = true;
                            case 1: 
                                break;
                            default: 
                                return;
                        }                          
                        setState(State.STATE_MENU);
                        break;
                }
                break;
            
        }
    }
    /**
     * Only the running state reacts. Releasing left, right or down sends the engine the code
     * paired with that key's press; other keys are ignored.
     */
    public final void keyReleased(int keyCode) {
        if (state == State.STATE_RUNNING) {
            switch (keyCode) {                
                case Canvas.LEFT: case Canvas.KEY_NUM4:
                    engine.handleInput(10); break;              
                case Canvas.RIGHT: case Canvas.KEY_NUM6:
                    engine.handleInput(9); break;                 
                case Canvas.DOWN: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:  
                    engine.handleInput(12);  break;               
                default:
                    switch (getGameAction(keyCode)) {          
                    case Canvas.LEFT: 
                        engine.handleInput(10); break;
                    case Canvas.RIGHT: 
                        engine.handleInput(9); break;
                    case Canvas.DOWN: 
                        engine.handleInput(12); break;                    
                    default: return;
                    }                
            }
        }
    }
             
    public final void refresh() { flushRepaint(); }
    
    /**
     * Fixed sample text that sets the menu column width, so menus with items of different lengths
     * share the same left edge.
     */
    private int getSampleWidth() { return font.stringWidth("bla bla bla blaa bla"); }
    /**
     * Left edge that centres the sample width. Example: a 176-pixel-wide screen with a 100-pixel
     * sample gives 88 - 50 = 38.
     */
    private int getMenuX() { return (this.getWidth()/2) - (getSampleWidth() / 2); }        
    /**
     * Top edge that centres five font lines vertically, matching the main menu's five entries.
     */
    private int getMenuY() { return (this.getHeight()/2) - (5*font.getHeight() / 2); }        
    
    
    /* RENDERING */    
    
    public final void paint(Graphics g) {
        // Each branch picks its own background and draws only its own screen; the running state
        // draws nothing but the engine's frame.
        if (!active) return;        
        g.setFont(font);
        int w = 0; int h = 0;
        switch (state) {
            case State.STATE_MENU: 
                g.setColor(0x1133); g.fillRect(0, 0, this.getWidth() , this.getHeight()); 
                g.setColor(0x8800bb);
                // advanceMessages cycles these lines, and the current one sits at the top left.
                g.drawString((String)messages.elementAt(messageIndex), 3, 3, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xaabb);
                for (int i = 0; i < mainMenu.visibleCount; i++) {                
                    g.drawString(mainMenu.getItem(i), getMenuX(), getMenuY()+i*font.getHeight(), Graphics.TOP | Graphics.LEFT);                                
                }              
                // align cursor
                engine.drawSprite(g, 32, 0,
                        getMenuX() - 15,                        
                        getMenuY() + mainMenu.selected*font.getHeight() + 3
                );
                break;
                
            // An image load failure only prints a trace and leaves the screen as it was.
            case State.STATE_TITLESCREEN:
                try {
                    if (frontImage == null)
                        frontImage = Image.createImage("/grafik/rilfront.png");
                    
                    w = frontImage.getWidth(); h = frontImage.getHeight();
                    g.setColor(0x1133); g.fillRect(0, 0, this.getWidth() , this.getHeight()); 
                    g.drawImage(frontImage, this.getWidth()/2 - w/2, this.getHeight()/2 - h/2, Graphics.TOP | Graphics.LEFT);
                    
                } catch (Exception e) { e.printStackTrace(); }

                break;
            case State.STATE_SUBMIT:
                g.setColor(0x1133); g.fillRect(0, 0, getWidth(), getHeight()); 
                g.setColor(0xaabb);    
                g.drawString("Your score: " + engine.gameState.score, getWidth() / 2, getMenuY(), Graphics.BASELINE | Graphics.HCENTER);
                g.drawString("Submit to Mobile Space?", getWidth() / 2, getMenuY() + 20, Graphics.BASELINE | Graphics.HCENTER);
                
                for (int i = 0; i < submitMenu.visibleCount; i++) {
                    g.drawString(submitMenu.getItem(i), getWidth() / 2 - submitMenu.width / 2, getMenuY() + 40 + i*font.getHeight(), Graphics.TOP | Graphics.LEFT);                                
                }        
                engine.drawSprite(g, 32, 0,
                        getWidth() / 2 - submitMenu.width / 2 - 15,
                        getMenuY() + 40 + submitMenu.selected*font.getHeight() + 3
                );
                break;
            case State.STATE_LEVELCOMPLETE:                
                g.setColor(0x1133); g.fillRect(0, 0, this.getWidth() , this.getHeight()); 
                g.setColor(0x8800bb);
                g.drawString((String)messages.elementAt(messageIndex), 3, 3, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xaabb);
                for (int i = 0; i < pauseMenu.visibleCount; i++) {
                    g.drawString(pauseMenu.getItem(i), getMenuX(), getMenuY()+i*font.getHeight(), Graphics.TOP | Graphics.LEFT);                                
                }        
                engine.drawSprite(g, 32, 0,
                        getMenuX() - 15,                        
                        getMenuY() + pauseMenu.selected*font.getHeight() + 3
                );
                break;       
                
            case State.STATE_LEVELSELECT:                
                g.setColor(0x1133); g.fillRect(0, 0, this.getWidth() , this.getHeight());
                g.setColor(0xaabb);                 
                g.drawString("Begin at...", getWidth() / 2, getMenuY(), Graphics.BASELINE | Graphics.HCENTER);
                for (int i = 0; i < 3; i++) {
                    // Hides levels above maxLevel, using the same bound that limits the cursor in
                    // keyPressed.
                    if (i >= 0 && i < maxLevel+1)                    
                        g.drawString(levelMenu.getItem(i), getMenuX(), getMenuY() + 20 + i*font.getHeight(), Graphics.TOP | Graphics.LEFT);                                
                }        
                engine.drawSprite(g, 32, 0,
                        getMenuX() - 15,
                        getMenuY() + 20 + levelMenu.selected*font.getHeight() + 3
                );
                break;
            
            case State.STATE_MID:
                g.setColor(0x1133);
                
                // The first paint after entering STATE_MID clears everything; later paints redraw
                // only the bottom band.
                if (needsRepaint) {
                    g.fillRect(0, 0, getWidth(), getHeight());
                    needsRepaint = false;
                } else 
                    g.fillRect(0, getHeight()-20, getWidth(), 20);
                    
                g.setColor(0x77cc);
                if (showStatus) g.drawString(statusText, 10, getHeight()-30, Graphics.BASELINE | Graphics.LEFT);
                g.drawString("Loading ", getWidth()-30, getHeight()-10, Graphics.BASELINE|Graphics.RIGHT);
                for (int i = 0; i < loadingDots; i++)
                    g.drawString(".", getWidth()-30+3*i, getHeight()-10, Graphics.BASELINE|Graphics.LEFT);
                
                // The dots grow by one per paint from 0 to 8, then restart at 0.
                loadingDots = loadingDots > 7 ? 0 : loadingDots + 1;
                
                break;
                
            // Drawn over whatever frame is already on screen, with no background fill.
            case State.STATE_PAUSED:                 
                
                // paint pause screen
                g.setColor(0xff5555); g.drawString("- PAUSED -", getWidth()/2, this.getHeight()/2 - 20, Graphics.BASELINE  | Graphics.HCENTER);
                g.setColor(0xff5555); g.drawString("Press a key to play", getWidth()/2, this.getHeight()/2, Graphics.BASELINE  | Graphics.HCENTER);
                g.setColor(0xff5555); g.drawString("Or press 0 to quit", getWidth()/2, this.getHeight()/2 + 20, Graphics.BASELINE  | Graphics.HCENTER);
                break;
            case State.STATE_RUNNING:
                
                // After a hide or show, the screen is cleared once so stale contents do not linger
                // around the engine's area.
                if (needsClear) { g.setColor(0x0); g.fillRect(0, 0, getWidth(), getHeight()); needsClear = false; }    
                engine.draw(g);
                
                break;
        }
        
    }          
    /**
     * Pauses the game when the canvas leaves the screen during play, and flags a full clear for
     * its return.
     */
    public final void hideNotify() { 
		super.hideNotify(); 
		if (state == State.STATE_RUNNING || state == State.STATE_PAUSED) { 
			setState(State.STATE_PAUSED); 
			needsClear = true; 
		}        
	}    
    /**
     * Coming back to the screen during play only flags a clear; a paused game stays paused until a
     * key is pressed.
     */
    public final void showNotify() { 
		super.showNotify(); 
		if (state == State.STATE_RUNNING || state == State.STATE_PAUSED) { 
			needsClear = true;
		}        
    }
    /* GAME LOOP */
    public final void run()    {						
        // Runs until the application exits. Requests from key handlers are handled first, so a
        // load or submit happens before this pass's state work.
        while (true) {                
            
            // load level, if needed
            if (loadRequested) {
                loadLevel();
                // Cleared after loading, so a request made during the load is dropped.
                loadRequested = false;
            }
            
            // submit scores, if requested
            if (submitRequested) {
                // Cleared before posting, so a failed submission is not retried on the next pass.
                submitRequested = false;
                
                try {
                    submitScore(engine.gameState.score);   
                } catch (Exception e) {}
            }
            
            switch(state) {
                
                case State.STATE_LEVELCOMPLETE:      
                    advanceMessages();
                    break;
                    
                case State.STATE_MENU:                
                    advanceMessages();
                    break;       
                    
                // STATE_MID has the same value as STATE_PRELOAD, the initial state, so the first
                // pass lands here and runs initGame once.
                case State.STATE_MID:
                    // initialize the core
                    if (needsInit) {
                        initGame();
                        needsInit = false;
                    }break;
                    
                case State.STATE_RUNNING:
                    engine.tick();
                    break;
            }
        
            // The loading state gets no repaint or sleep from this loop, so its passes run back to
            // back.
            if (state != State.STATE_MID) {
                lastFrameTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();           
                try {
                    long wait = System.currentTimeMillis();
                    // The sleep is 60 ms minus the time spent painting. Example: a 15 ms paint
                    // sleeps 45 ms. A paint over 60 ms gives a negative value, so sleep throws;
                    // the exception is ignored and the next pass starts at once.
                    wait = 60 - wait + lastFrameTime;                                 
                    Thread.sleep(wait);
                } catch (Exception e) {
                    
                }
            }        
        }
    }
    
    /**
     * These values are shared by setState, keyPressed, paint and run. STATE_PRELOAD equals
     * STATE_MID, so both names select the same branches.
     */
    public class State {
        public static final int STATE_MENU = 0;
        public static final int STATE_PAUSED = 1;
        public static final int STATE_RUNNING = 2;
        public static final int STATE_MID  = 3;
        public static final int STATE_LEVELCOMPLETE  = 4;
        public static final int STATE_LEVELSELECT = 6;
        public static final int STATE_TITLESCREEN = 7;
        public static final int STATE_SUBMIT = 8;
        public static final int STATE_PRELOAD = 3;       

    }    
    
    /* HOVR SUBMISSION CODE */    
    private void loadAuth() {
        // Both values come from the same auth record, which is read twice.
        subId = readSubId();
        hash = readHash();
    }    
    /**
     * Returns the text before the first comma of record 1 in the auth store. It returns null if
     * the store is missing or unreadable, or if the record has no comma. Opening with false never
     * creates the store; a missing store throws and the exception is caught.
     */
    private static String readSubId() {
        RecordStore hovrauth = null;
        String subId = null;
        try {
            hovrauth = RecordStore.openRecordStore("hovrauth", false);
            if (hovrauth != null) {
                byte[] b = hovrauth.getRecord(1);
                String h = new String(b);
                int l = h.indexOf(',');
                if (l < 0) {
                    return null;
                }
                subId = h.substring(0, l);
            }
        } catch (RecordStoreException e) {
        } finally {
            if (hovrauth != null) {
                try {
                    hovrauth.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return subId;
    }    
    private static String readHash() {
        RecordStore hovrauth = null;
        String hash = null;
        try {
            hovrauth = RecordStore.openRecordStore("hovrauth", false);
            if (hovrauth != null) {
                byte[] b = hovrauth.getRecord(1);
                String h = new String(b);
                int l = h.indexOf(',');
                if (l < 0) {
                    return null;
                }
                // Skips the comma and the one character after it. Example: the record "123, abcd"
                // gives sub id "123" and hash "abcd".
                hash = h.substring(l + 2, h.length());
            }
        } catch (RecordStoreException e) {
        } finally {
            if (hovrauth != null) {
                try {
                    hovrauth.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
        return hash;
    }    
    /**
     * Loads credentials if needed and asks the platform to open a page with them in the query
     * string. Failures of that request are ignored.
     */
    private void openHovrPage() throws MIDletStateChangeException {
        String hovrAuthURL;
        if (subId == null || hash == null)
            loadAuth();
        hovrAuthURL = "http://hovr.com/Phone/index.asp?sub_id=" + subId + "&hash="+ hash;
        try {
            midlet.platformRequest(hovrAuthURL);
        } catch (Exception e) {
        }
    }       
    
    /**
     * Posts the game id and reads the reply as whitespace-separated name and score tokens, ten
     * pairs in rank order. Example: "alice 500\nbob 300" fills slot 1 with alice and 500 and slot
     * 2 with bob and 300. The appended padding then gives a third name "kk" with an empty score,
     * and the remaining slots get empty tokens. A null reply makes append throw, leaving the
     * earlier names and scores in place.
     */
    private void fetchHiscores() throws IOException {
        String url = "http://hovr.com/Phone/topscores.asp";
        String entity = "game_id=" + gameId;
        StringBuffer response = httpPost(url, entity);
        
        String s = response.append("  kk  ").toString();
        int index=0;
        int start=0;
        // Each pass reads a name token, skips separators, reads a score token and skips separators
        // again. index never passes the end, so missing tokens become empty strings.
        for (int i=0; i<10; i++) {
            while (index < s.length() && s.charAt(index) != '\n' && s.charAt(index) != '\r'
            && s.charAt(index) != '\t' && s.charAt(index) != ' ')
                index++;
            names[i] = new String("#"+(i+1)+") Name: " +
                    s.substring(start, index));            
            while (index < s.length() && (s.charAt(index) == '\n' || s.charAt(index) == '\r'
            || s.charAt(index) == '\t' || s.charAt(index) == ' '))
                index++;
            start = index;
            while (index < s.length() && s.charAt(index) != '\n' && s.charAt(index) != '\r'
            && s.charAt(index) != '\t' && s.charAt(index) != ' ')
                index++;
            scores[i] = new String("#"+(i+1)+") Score: " +
                    s.substring(start, index));
            while (index < s.length() && (s.charAt(index) == '\n' || s.charAt(index) == '\r'
            || s.charAt(index) == '\t' || s.charAt(index) == ' '))
                index++;
            start = index;
            
        }
    }    
    /**
     * Sends the game id, sub id and score as a form body and prints the reply.
     */
    private void submitScore(int score) throws IOException {
        String url = "http://hovr.com/Phone/submitscore.asp";
        String entity = "gameID=" + gameId
                + "&subid=" + subId
                + "&score=" + score;
        StringBuffer response = httpPost(url, entity);                
        System.out.println(response);
    }    
    /**
     * Returns the whole reply body, or null on a non-200 status or any exception. The connection
     * and streams are closed in finally however the method returns.
     */
    private static StringBuffer httpPost(String url, String entity) {
        HttpConnection query = null;
        InputStream textStream = null;
        OutputStream outStream = null;
        
        try {
            // Open a connection to the hovr.com server using the HTTP Post method
            query = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            query.setRequestMethod(HttpConnection.POST);
            query.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            
            // Stream the entity information
            outStream = query.openOutputStream();
            // The body is encoded with the platform's default character encoding.
            byte[] info = entity.getBytes();
            outStream.write(info);
            
            // Confirm the connection was made
            int responseCode = query.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                System.out.println(responseCode + ":"
                        + query.getResponseMessage());
                return null;
            }
            
            // read the result html from hovr.com.
            textStream = query.openInputStream();
            query.getLength();
            StringBuffer html = new StringBuffer();
            int ch;
            // Each byte becomes one char, so multi-byte characters in the reply are not decoded.
            while ((ch = textStream.read()) != -1) {
                html.append((char) ch);
            }

            return html;
        } catch (Exception e) {
            e.printStackTrace();
        }  finally {
            if (query != null)
                try { query.close(); } catch (Exception e) {}
            if (outStream != null)
                try { outStream.close(); } catch (Exception e) {}
            if (textStream != null)
                try { textStream.close(); } catch (Exception e) {}
        }
        
        return null;
    }  

}
