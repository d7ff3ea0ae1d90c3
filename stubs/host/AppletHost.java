/*
 * Stand-in for a browser's applet host, which cannot be had here: a window
 * that holds the applet, with the stub and context that the applet calls.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.galnotec.player.PlayerApplet;

public class AppletHost extends Frame implements AppletStub, AppletContext {
    public final Applet applet;
    private final URL documentBase;
    private final Map<String, String> parameters = new HashMap<>();

    /** args: the presentation file, then name=value parameters ("=value" is the parameter with the empty name) */
    public AppletHost(Applet applet, String... args) throws Exception {
        this.applet = applet;
        File file = new File(args[0]).getAbsoluteFile();
        documentBase = file.toURI().toURL();
        parameters.put("presentation", file.getName());
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        new AppletHost(new PlayerApplet(), args).open();
    }

    public void open() {
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(parameters.getOrDefault("width", "400")),
                Integer.parseInt(parameters.getOrDefault("height", "300"))));
        add(applet);
        applet.init();
        pack();
        setVisible(true);
        applet.start();
    }

    public void close() {
        applet.stop();
        applet.destroy();
        dispose();
    }

    public boolean isActive() {
        return isShowing();
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return documentBase;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        // Only prints in this stub, where a browser would show the document in the target frame.
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public AudioClip getAudioClip(URL url) {
        // Always null in this stub, where a browser's AppletContext gives the audio clip at the
        // URL.
        return null;
    }

    public Image getImage(URL url) {
        return getToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    /**
     * Stores nothing in this stub, so getStream gives null and getStreamKeys nothing for any key,
     * unlike AppletContext, which keeps the stream under its key.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
