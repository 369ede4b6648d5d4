import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base of the game MIDlet. It owns the canvas and the frame thread, and routes keys, commands and
 * system events to the game: keyPressed as keyEvent(key, 0), keyReleased as keyEvent(key, 1), a
 * command as keyEvent(commandId, 3), and the events 2 (first start), 0 (hidden or paused), 1 (shown
 * or resumed) and 4 (screen size changed) to systemEvent(int).
 */
public abstract class d extends MIDlet implements Runnable, CommandListener {
    /**
     * Frame length in milliseconds while the game animates, and while it rests.
     */
    private static final int FRAME_MS = 40;
    private static final int REST_MS = 80;

    private static d instance;

    /**
     * Set to request exit. The frame loop then destroys the MIDlet.
     */
    public boolean exitRequested;

    /**
     * The canvas everything is drawn on. It keeps the normal screen mode, so the soft keys show the
     * MIDP commands.
     */
    final Canvas canvas = new GameCanvas();

    /**
     * Lock shared by the frame update, painting and input.
     */
    final Object lock = new Object();

    /**
     * Set while a record is written (feature 10); painting waits until it is cleared.
     */
    boolean hold;

    /**
     * Whether the game was last told that it is shown.
     */
    boolean visible;

    private volatile Thread loop;
    private boolean started;
    private boolean rest;
    private long lastFrame;
    private int delta;
    private int lastWidth;
    private int lastHeight;

    protected d() {
        instance = this;
        canvas.setCommandListener(this);
    }

    /**
     * @return The running MIDlet.
     */
    public static d a() {
        return instance;
    }

    /**
     * Creates a menu panel.
     */
    public abstract m a_3();

    /**
     * Runs one frame of the game.
     *
     * @param tick Milliseconds since the previous frame.
     */
    public abstract void update(int tick);

    /**
     * Draws the game.
     */
    public abstract void render(Graphics graphics);

    /**
     * Handles a key or command: type 0 press, 1 release, 3 command.
     */
    public abstract void keyEvent(int key, int type);

    /**
     * Handles a system event.
     */
    public abstract void systemEvent(int evt);

    /**
     * @return The names of the score boards.
     */
    public abstract String[][] boardNames();

    /**
     * @return A score as text.
     */
    public abstract String scoreText(int value);

    /**
     * @return Milliseconds between the previous frame and the current one.
     */
    public int b_3() {
        return delta;
    }

    /**
     * Restarts the frame clock, so the next frame does not count the time spent loading.
     */
    public void b() {
        lastFrame = System.currentTimeMillis();
    }

    /**
     * The current frame needs no fast update: the loop rests longer before the next one.
     */
    public void c() {
        rest = true;
    }

    protected void startApp() throws MIDletStateChangeException {
        onStart();
    }

    protected void pauseApp() {
        onPause();
    }

    protected void destroyApp(boolean unconditional) {
        e.d_3();
        loop = null;
    }

    /**
     * Start or resume.
     */
    public void onStart() throws MIDletStateChangeException {
        startGame();
    }

    /**
     * Pause.
     */
    public void onPause() {
        pauseGame();
    }

    /**
     * Sends event 2 on the first call, later ones 1, then shows the canvas, so that no paint or key
     * reaches the game before event 2 has set it up, and starts the frame thread.
     */
    protected void startGame() throws MIDletStateChangeException {
        if (!started) {
            started = true;
            lastWidth = canvas.getWidth();
            lastHeight = canvas.getHeight();
            visible = true;
            event(2);
        } else {
            shown();
        }
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        if (loop == null) {
            b();
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * Sends event 0 and stops the frame thread until the MIDlet is resumed.
     */
    protected void pauseGame() {
        hidden();
        loop = null;
    }

    /**
     * Sends event 0 unless the game already knows it is hidden.
     */
    private void hidden() {
        if (started && visible) {
            visible = false;
            event(0);
        }
    }

    /**
     * Sends event 1 unless the game already knows it is shown.
     */
    private void shown() {
        if (started && !visible) {
            visible = true;
            event(1);
        }
    }

    private void event(int evt) {
        synchronized (lock) {
            systemEvent(evt);
        }
    }

    /**
     * The frame loop: update, paint, sleep. It ends when the MIDlet is paused or asked to exit.
     */
    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self && !exitRequested) {
            long now = System.currentTimeMillis();
            delta = (int) (now - lastFrame);
            lastFrame = now;
            synchronized (lock) {
                update(delta);
            }
            canvas.repaint();
            canvas.serviceRepaints();
            int sleep = rest ? REST_MS : FRAME_MS;
            rest = false;
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException ignored) {
            }
        }
        if (exitRequested) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        int id = e.a(command);
        if (id >= 0) {
            synchronized (lock) {
                keyEvent(id, 3);
            }
        }
    }

    /**
     * The game's canvas: it paints through the backbuffer when there is one and passes keys and
     * visibility changes on.
     */
    private final class GameCanvas extends Canvas {
        protected void paint(Graphics g) {
            if (hold) {
                return;
            }
            synchronized (lock) {
                if (DCCarnival.backBuffer != null) {
                    render(DCCarnival.backBuffer.getGraphics());
                    g.drawImage(DCCarnival.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    render(g);
                }
            }
        }

        protected void keyPressed(int keyCode) {
            synchronized (lock) {
                keyEvent(keyCode, 0);
            }
        }

        protected void keyReleased(int keyCode) {
            synchronized (lock) {
                keyEvent(keyCode, 1);
            }
        }

        protected void hideNotify() {
            hidden();
        }

        protected void showNotify() {
            shown();
        }

        protected void sizeChanged(int w, int h) {
            if (started && (w != lastWidth || h != lastHeight)) {
                lastWidth = w;
                lastHeight = h;
                event(4);
            }
        }
    }
}
