/*
 * Stand-in for the authoring tool that writes presentations, which cannot be
 * had here: it writes the stream that Core.loadGame and Wob.load read.
 */
package authoring;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Presentation {
    public String language = "en";
    /** the licence value stored in the presentation; empty means unlicensed */
    public String storedValue = "";
    public boolean tryout, skipTryoutSleep, ownSkipTryoutSleep;
    public int licenseType = 2;
    public long frameTime = 8;
    public final List<String> preload = new ArrayList<>();
    private final List<Wob> wobs = new ArrayList<>();

    /** One wob of the tree; the first one added is the root. */
    public class Wob {
        final int index = wobs.size();
        final String className;
        final byte[] data;
        public String name = "";
        short[] target;
        public float opacity = 100;
        public boolean visible = true, stamp;
        public short fixPoint = 1;
        final Map<String, String> resources = new LinkedHashMap<>();
        final List<Object[]> refs = new ArrayList<>(), wires = new ArrayList<>();
        final List<Wob> children = new ArrayList<>();

        Wob(String className, byte[] data) {
            this.className = className;
            this.data = data;
        }

        public Wob at(int x, int y, int width, int height) {
            target = new short[] {(short) x, (short) y, (short) width, (short) height};
            return this;
        }

        public Wob resource(String name, String mappedName) {
            resources.put(name, mappedName);
            return this;
        }

        public Wob ref(int id, Wob wob) {
            refs.add(new Object[] {id, wob});
            return this;
        }

        /** value: null, or a Double, Boolean, String, Integer (colour) or double[] {x, y} that the wire sends instead */
        public Wob wire(int fromPort, Wob to, int toPort, Object value) {
            wires.add(new Object[] {fromPort, to, toPort, value});
            return this;
        }

        public Wob wire(int fromPort, Wob to, int toPort) {
            return wire(fromPort, to, toPort, null);
        }

        public int id() {
            return index;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeUTF(name);
            out.writeFloat(resources.size());
            for (Map.Entry<String, String> e : resources.entrySet()) put(out, e.getKey(), e.getValue());
            out.writeBoolean(target != null);
            if (target != null) {
                put(out, target[0], target[1], target[2], target[3], opacity, visible, stamp, fixPoint, (short) 14);
            }
            out.writeShort(refs.size());
            for (Object[] r : refs) put(out, (short) (int) (Integer) r[0], (short) ((Wob) r[1]).index);
            out.writeShort(wires.size());
            for (Object[] w : wires) {
                put(out, (short) (int) (Integer) w[0], (short) ((Wob) w[1]).index, (short) (int) (Integer) w[2], w[3] != null);
                Object v = w[3];
                if (v instanceof double[]) put(out, (byte) 4, ((double[]) v)[0], ((double[]) v)[1]);
                else if (v != null) put(out, (byte) (v instanceof Double ? 0 : v instanceof Boolean ? 1 : v instanceof String ? 2 : 3), v);
            }
            out.write(data);
            out.writeShort(children.size());
            for (Wob child : children) {
                out.writeShort(child.index);
                child.write(out);
            }
        }
    }

    /** Adds a wob of the class under parent (null for the root), with the bytes its readData reads. */
    public Wob add(Wob parent, String className, byte[] data) {
        Wob wob = new Wob(className, data);
        wobs.add(wob);
        if (parent != null) parent.children.add(wob);
        return wob;
    }

    public Wob scene(Wob parent, int width, int height, int fillColor, int renderMode, boolean sendOnPresent) {
        return add(parent, "wobs.scene.player.SceneWob", bytes(sendOnPresent, (short) width, (short) height, fillColor, (short) renderMode));
    }

    public Wob number(Wob parent, double value, boolean pushOnStart) {
        return add(parent, "wobs.number.player.NumberWob", bytes(value, pushOnStart));
    }

    public Wob bool(Wob parent, boolean value, boolean pushOnStart) {
        return add(parent, "wobs.bool.player.BoolWob", bytes(value, pushOnStart));
    }

    public Wob text(Wob parent, String value, boolean pushOnStart) {
        return add(parent, "wobs.text.player.TextWob", bytes(value, pushOnStart));
    }

    public Wob color(Wob parent, int color, boolean pushOnStart) {
        return add(parent, "wobs.color.player.ColorWob", bytes(color, pushOnStart));
    }

    public Wob number2D(Wob parent, double x, double y, boolean pushOnStart) {
        return add(parent, "wobs.number2d.player.Number2DWob", bytes(x, y, pushOnStart));
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        put(out, language, storedValue, tryout, skipTryoutSleep, (byte) licenseType, (short) preload.size());
        for (String name : preload) out.writeUTF(name);
        put(out, frameTime, wobs.size());
        for (Wob wob : wobs) out.writeUTF(wob.className);
        wobs.get(0).write(out);
        if (tryout) out.writeBoolean(ownSkipTryoutSleep);
        return bytes.toByteArray();
    }

    public File write(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(toBytes());
        }
        return file;
    }

    /** The values in the stream's encoding, each by its type. */
    public static byte[] bytes(Object... values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            put(new DataOutputStream(bytes), values);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(DataOutputStream out, Object... values) throws IOException {
        for (Object v : values) {
            if (v instanceof String) out.writeUTF((String) v);
            else if (v instanceof Boolean) out.writeBoolean((Boolean) v);
            else if (v instanceof Byte) out.writeByte((Byte) v);
            else if (v instanceof Short) out.writeShort((Short) v);
            else if (v instanceof Integer) out.writeInt((Integer) v);
            else if (v instanceof Long) out.writeLong((Long) v);
            else if (v instanceof Float) out.writeFloat((Float) v);
            else out.writeDouble((Double) v);
        }
    }

    public Wob root() {
        return wobs.get(0);
    }

    /**
     * The sample: a root scene with two child scenes, each with a small scene inside;
     * a press on the red one moves the blue one there; a number pushed into a text and a colour.
     */
    public static Presentation sample() {
        Presentation p = new Presentation();
        Wob root = p.scene(null, 400, 300, 0x203040, 0, false);
        Wob red = p.scene(root, 160, 120, 0xcc3333, 0, false).at(20, 20, 160, 120);
        p.scene(red, 60, 40, 0xffcc00, 1, false).at(10, 10, 60, 40);
        Wob blue = p.scene(root, 120, 100, 0x3366cc, 0, false).at(240, 170, 120, 100);
        p.scene(blue, 40, 40, 0x33cc66, 1, false).at(10, 10, 40, 40);
        red.wire(29105, blue, 29004);
        Wob number = p.number(root, 42, true);
        number.wire(1, p.text(root, "", false), 3);
        number.wire(1, p.color(root, 0, false), 3);
        return p;
    }

    /** Writes the sample presentation into the folder given as the first argument. */
    public static void main(String[] args) throws IOException {
        File file = sample().write(new File(args.length > 0 ? args[0] : "sample", "sample.pres"));
        System.out.println("wrote " + file);
    }
}
