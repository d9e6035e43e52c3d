import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GMIDlet in MicroEmulator 2.0.4 (headless, 240x320, in-memory RMS) in the test JVM; the game's classes come from
 * target/classes through the emulator's MIDlet class loader, keys go through its DisplayAccess like the keypad's.
 * One emulator per JVM; each start() destroys the previous MIDlet and loads a new one (new class loader, fresh statics).
 * Never name GMIDlet/GameScreen in a test (that would be a second copy of the class): use get()/set().
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Paints a key is held, then left released, by press(). GameView paints twice per ~90 ms frame. */
    public static int holdPaints = 4;
    /** Emulator errors, game System.err lines and uncaught exceptions since the last start(). */
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger paints = new AtomicInteger();
    private static Common emulator;
    private static NoUiDisplayComponent screen;
    private static volatile MIDlet midlet;
    private static volatile Thread gameThread;

    private GameHarness() {}

    /** Canvas.KEY_NUM0..KEY_NUM9. */
    public static int num(int digit) { return '0' + digit; }
    /** Starts GMIDlet with empty record stores. */
    public static void start() { start(false); }
    /** Starts GMIDlet again keeping the record stores, like quitting and relaunching it on the phone. */
    public static void restart() { start(true); }

    public static synchronized void start(boolean keepRecordStores) {
        if (emulator == null) init();
        stop();
        errors.clear();
        if (!keepRecordStores) emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        emulator.initMIDlet(true);                 // new MIDletClassLoader, new GMIDlet, startApp() on this thread
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals("GMIDlet")) throw new AssertionError("GMIDlet did not start: " + errors);
        midlet = m;
        onGameThread(() -> gameThread = Thread.currentThread());
        paints(2);
    }

    private static void init() {
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();        // what org.microemu.app.Headless.main does, minus startMIDlet
        emulator = (Common) get(headless, "emulator");
        screen = (NoUiDisplayComponent) ((EmulatorContext) get(headless, "context")).getDisplayComponent();
        screen.addDisplayRepaintListener(image -> paints.incrementAndGet());
        Logger.removeAllAppenders();               // own appender: records errors, skips debug and per-class noise
        Logger.addAppender(e -> {
            Throwable t = e.getThrowable();
            if (e.getLevel() < 2 && t == null || e.getMessage().startsWith("Loading MIDlet class")) return;
            if (e.getLevel() >= 4 || t != null) errors.add(e.getMessage() + (t == null ? "" : ": " + t));
            System.err.println("[emulator] " + e.getMessage());
            if (t != null) t.printStackTrace();
        });
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            errors.add("uncaught in " + t.getName() + ": " + e);
            e.printStackTrace();
        });
        List<String> args = new ArrayList<>(List.of("--rms", "memory", "--resizableDevice", "240", "320", "GMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Destroys the MIDlet (destroyApp(true) between two frames) and waits for its event thread to end. */
    public static synchronized void stop() {
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        midlet = null;
        if (c != null) {
            MIDletAccess access = c.getMIDletAccess();
            Runnable destroy = () -> { try { access.destroyApp(true); } catch (Exception e) { throw new RuntimeException(e); } };
            DisplayAccess da = access.getDisplayAccess();
            if (gameThread == null || !gameThread.isAlive() || da == null || !runOn(da, destroy, 3000)) destroy.run();
        }
        try { if (gameThread != null) gameThread.join(3000); } catch (InterruptedException e) { throw new AssertionError(e); }
        gameThread = null;
    }

    /** False once the started GMIDlet is destroyed (notifyDestroyed, destroyApp, stop). */
    public static boolean alive() { MIDlet m = midlet; return m != null && MIDletBridge.getMIDletContext(m) != null; }
    public static MIDlet midlet() { return midlet; }
    /** Waits for the title menu (screen 2) after its intro. */
    public static void waitForTitleMenu() {
        waitFor("screen", 2, 15000);
        waitFor("title sprites", () -> get("titleSprites") != null, 5000);
        short[] lengths = (short[]) get(get("titleSprites"), "frameCounts");
        waitFor("title intro", () -> getInt("titleFrame") == lengths[0] + lengths[1], 10000);
    }

    /** From the title menu after its intro: entry 0, a new game, until play (screen 3). */
    public static void newGame() {
        waitForTitleMenu();
        press(FIRE);
        waitFor("screen", 3, 15000);
    }

    /** Between two frames: startLevel(chapter) as the loading screen calls it, dropping the dialog of the scene it interrupts. */
    public static void startLevel(int chapter) { startLevel(chapter, null); }

    /** The same, then scene script `script` (-1 none) played from its start in place of the chapter's own. */
    public static void startLevel(int chapter, Integer script) {
        Object canvas = canvas();
        onGameThread(() -> {
            call(canvas, "startLevel", (byte) chapter);
            set(canvas, "scene", (short) -1);
            if (script != null) set(canvas, "currentRoom", (byte) (int) script);
        });
    }

    /** Calls the method `name` of target (declared in its class or a superclass) that takes this many arguments. */
    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                m.setAccessible(true);
                try { return m.invoke(target, args); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
            }
        }
        throw new AssertionError("no method " + name + " in " + target.getClass().getName());
    }

    /** The current Displayable: the GameScreen. */
    public static Object canvas() { return display().getCurrent(); }

    private static DisplayAccess display() {
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        if (c == null) throw new AssertionError("GMIDlet is not running; errors: " + errors);
        return c.getMIDletAccess().getDisplayAccess();
    }

    public static void keyDown(int keyCode) { display().keyPressed(keyCode); }
    public static void keyUp(int keyCode) { display().keyReleased(keyCode); }
    /** Each key in turn: down, holdPaints paints, up, holdPaints paints. Fails if the game dies meanwhile. */
    public static void press(int... keyCodes) { for (int k : keyCodes) hold(k, holdPaints); }
    public static void hold(int keyCode, int n) { keyDown(keyCode); paints(n); keyUp(keyCode); paints(n); }
    /** Paints (calls of the canvas' paint) since the emulator started. */
    public static int paintCount() { return paints.get(); }

    /** Waits until the game has painted n more times. */
    public static void paints(int n) {
        int target = paints.get() + n;
        waitFor(n + " paints", () -> paints.get() >= target, 2000L + 200L * n);
    }

    /** Polls cond every 10 ms; fails on timeout, or at once if the MIDlet or its event thread dies. */
    public static void waitFor(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            String why = !alive() ? "GMIDlet died" : gameThread != null && !gameThread.isAlive() ? "game event thread died"
                    : System.currentTimeMillis() > end ? "timeout" : null;
            if (why != null) throw new AssertionError(why + " while waiting for " + what + "; errors: " + errors);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until canvas field name equals value; numbers compare by value (waitFor("stage", 3, ms) for a byte). */
    public static void waitFor(String name, Object value, long timeoutMs) {
        waitFor(name + " == " + value, () -> same(get(name), value), timeoutMs);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    /** A field of the canvas, declared in its class or any superclass (private, protected, static...). */
    public static Object get(String name) { return get(canvas(), name); }
    public static int getInt(String name) { Object v = get(name); return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue(); }
    /** Sets a canvas field on the game's event thread, between two frames; an Integer fits a byte/short field. */
    public static void set(String name, Object value) { Object c = canvas(); onGameThread(() -> set(c, name, value)); }

    /** Runs r on the game's event thread, between two frames, and waits for it. */
    public static void onGameThread(Runnable r) {
        if (!runOn(display(), r, 5000)) throw new AssertionError("game event thread is stuck or dead; errors: " + errors);
    }

    private static boolean runOn(DisplayAccess da, Runnable r, long timeoutMs) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        da.getDisplay().callSerially(() -> { try { r.run(); } catch (Throwable t) { failure[0] = t; } finally { done.countDown(); } });
        try { if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) return false; } catch (InterruptedException e) { throw new AssertionError(e); }
        if (failure[0] != null) throw new AssertionError(failure[0]);
        return true;
    }

    public static Object get(Object target, String name) {
        try { return field(target, name).get(target); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field f = field(target, name);
            if (value instanceof Number && f.getType().isPrimitive()) {
                Number n = (Number) value;
                value = switch (f.getType().getName()) {
                    case "byte" -> n.byteValue(); case "short" -> n.shortValue(); case "int" -> n.intValue();
                    case "long" -> n.longValue(); case "char" -> (char) n.intValue(); default -> value;
                };
            }
            f.set(target, value);
        } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { continue; }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass().getName() + " or its superclasses");
    }

    /** Writes the last painted screen (240x320) as PNG, to look at a failing test. */
    public static void saveScreen(String file) {
        try { ImageIO.write((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(), "png", new File(file)); }
        catch (Exception e) { throw new AssertionError(e); }
    }
}
