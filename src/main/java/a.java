import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames of one size, a reference point, animation and collision boxes. Its art comes from the sprite index /sprites.txt, one line a resource:
 * "id frames width height colour [label:l0,l1,...] [ref:x,y] [box:x,y,w,h;...]". Each frame is a
 * plain placeholder in the colour, each frame a shade darker, with the frame's label on it ("_" in a
 * label stands for a space); a frame with an empty label is blank. The reference point is at the middle of the bottom edge unless ref gives it. Boxes are
 * relative to the reference point and hold for every frame.
 */
public final class a {
    /**
     * Milliseconds a frame is shown while animating.
     */
    private static final int FRAME_MS = 120;

    private static Hashtable index;
    private static final Hashtable loaded = new Hashtable();

    private Image[] frames;
    private short[] boxes;
    private int refX;
    private int refY;
    private boolean loop;
    private int frame;
    private int time;

    private a(Image[] frames, short[] boxes, int refX, int refY) {
        this.frames = frames;
        this.boxes = boxes;
        this.refX = refX;
        this.refY = refY;
    }

    /**
     * A sprite that plays the frames of the given sprite data.
     *
     * @param data Sprite data from a.a(id) or a.a(ids).
     * @param loop Whether the animation starts over after the last frame.
     */
    public a(a data, boolean loop) {
        this(data.frames, data.boxes, data.refX, data.refY);
        this.loop = loop;
    }

    /**
     * Reads the sprite index, once.
     */
    public static void b_3() throws IOException {
        if (index != null) {
            return;
        }
        String all = e.readUtf8("/sprites.txt");
        if (all.length() == 0) {
            throw new IOException("/sprites.txt");
        }
        index = new Hashtable();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end).trim();
            int space = line.indexOf(' ');
            if (space > 0 && line.charAt(0) != '#') {
                index.put(Integer.valueOf(line.substring(0, space)), line);
            }
            start = end + 1;
        }
    }

    /**
     * @return The sprite data of a resource.
     */
    public static a a(int id) {
        Integer key = new Integer(id);
        a data = (a) loaded.get(key);
        if (data == null) {
            data = build((String) index.get(key));
            loaded.put(key, data);
        }
        return data;
    }

    /**
     * @return Sprite data whose frames are the first frames of the given resources.
     */
    public static a a(int[] ids) {
        Image[] frames = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            frames[i] = a(ids[i]).frames[0];
        }
        a first = a(ids[0]);
        return new a(frames, first.boxes, first.refX, first.refY);
    }

    /**
     * @return n frames of a resource from the given one, side by side in one image; n -1 takes all.
     */
    public static Image a(int id, int frame, int n) {
        Image[] frames = a(id).frames;
        if (n < 0) {
            n = frames.length - frame;
        }
        int w = frames[0].getWidth();
        Image image = Image.createImage(w * n, frames[0].getHeight());
        Graphics g = image.getGraphics();
        for (int i = 0; i < n; i++) {
            g.drawImage(frames[frame + i], w * i, 0, Graphics.TOP | Graphics.LEFT);
        }
        return image;
    }

    private static a build(String line) {
        String[] parts = split(line, ' ');
        int count = Integer.parseInt(parts[1]);
        int w = Integer.parseInt(parts[2]);
        int h = Integer.parseInt(parts[3]);
        int colour = Integer.parseInt(parts[4], 16);
        int refX = w / 2;
        int refY = h;
        String[] labels = new String[0];
        short[] boxes = null;
        for (int i = 5; i < parts.length; i++) {
            if (parts[i].startsWith("label:")) {
                labels = split(parts[i].substring(6).replace('_', ' '), ',');
            } else if (parts[i].startsWith("ref:")) {
                String[] xy = split(parts[i].substring(4), ',');
                refX = Integer.parseInt(xy[0]);
                refY = Integer.parseInt(xy[1]);
            } else if (parts[i].startsWith("box:")) {
                String[] list = split(parts[i].substring(4), ';');
                boxes = new short[1 + list.length * 5];
                boxes[0] = (short) list.length;
                for (int b = 0; b < list.length; b++) {
                    String[] xywh = split(list[b], ',');
                    for (int v = 0; v < 4; v++) {
                        boxes[2 + b * 5 + v] = Short.parseShort(xywh[v]);
                    }
                }
            }
        }
        Image[] frames = new Image[count];
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (int f = 0; f < count; f++) {
            boolean labelled = f < labels.length;
            if (labelled && labels[f].length() == 0) {
                frames[f] = Image.createRGBImage(new int[w * h], w, h, true);
                continue;
            }
            frames[f] = Image.createImage(w, h);
            Graphics g = frames[f].getGraphics();
            int shade = m.mix(colour, 0, f, count * 2);
            g.setColor(shade);
            g.fillRect(0, 0, w, h);
            g.setColor(shade >> 1 & 0x7F7F7F);
            g.drawRect(0, 0, w - 1, h - 1);
            if (labelled) {
                g.setColor(m.luminance(shade) > 140 ? 0x000000 : 0xFFFFFF);
                g.setFont(font);
                g.drawString(labels[f], w / 2, (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        return new a(frames, boxes, refX, refY);
    }

    private static String[] split(String text, char by) {
        int n = 1;
        for (int i = text.indexOf(by); i >= 0; i = text.indexOf(by, i + 1)) {
            n++;
        }
        String[] out = new String[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = text.indexOf(by, start);
            if (end < 0) {
                end = text.length();
            }
            out[i] = text.substring(start, end);
            start = end + 1;
        }
        return out;
    }

    /**
     * Shows the given frame and restarts its time.
     */
    public void b(int frame) {
        this.frame = frame;
        time = 0;
    }

    /**
     * Draws the current frame with its reference point at x, y.
     */
    public void a(Graphics g, int x, int y) {
        g.drawImage(frames[frame], x - getRefX(), y - e(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Moves the animation on; a sprite that does not loop stays on its last frame.
     */
    public void update(int delta) {
        time += delta;
        while (time >= FRAME_MS) {
            time -= FRAME_MS;
            if (frame + 1 < frames.length) {
                frame++;
            } else if (loop) {
                frame = 0;
            }
        }
    }

    /**
     * @return Width.
     */
    public int f() {
        return frames[0].getWidth();
    }

    /**
     * @return Height above the reference point.
     */
    public int e() {
        return refY;
    }

    /**
     * @return Height.
     */
    public int g() {
        return frames[0].getHeight();
    }

    /**
     * Frees the frames.
     */
    public void dispose() {
        frames = null;
        boxes = null;
    }

    /**
     * @return Distance of the reference point from the left edge.
     */
    public int getRefX() {
        return refX;
    }

    /**
     * @return The collision data: for the current frame, a count, then per box one unused value, x,
     * y, width and height.
     */
    public short[] getFrameData() {
        return boxes;
    }

    /**
     * @return Where the current frame's boxes start in getFrameData, or -1 when it has none.
     */
    public int getFrameStart() {
        return boxes == null ? -1 : 0;
    }
}
