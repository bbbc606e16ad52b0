// Stand-in for the applet host (a browser's Java plug-in or the JDK's appletviewer, gone
// since JDK 11): reads the <applet> tag and its <param> tags from the page named on the
// command line, creates the applet, hands it the params, and shows it in a window.

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFrame;

/**
 * Builds the applet named by the code attribute of the page's first applet tag and hands it the
 * page's param tags. It then calls init, shows the applet at the tag's size, and calls start.
 * Unlike a real applet host, its AppletContext is null and appletResize does nothing.
 */
public class AppletViewer {
    public static void main(String[] args) throws Exception {
        Path page = Path.of(args[0]);
        String html = Files.readString(page);
        Matcher tag = Pattern.compile("<applet([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        tag.find();
        String attrs = tag.group(1);
        Map<String, String> params = new HashMap<>();
        Matcher param = Pattern.compile("<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"",
                Pattern.CASE_INSENSITIVE).matcher(html);
        while (param.find()) {
            params.put(param.group(1), param.group(2));
        }
        URL base = page.toAbsolutePath().getParent().toUri().toURL();

        Applet applet = (Applet) Class.forName(attribute(attrs, "code")).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();

        JFrame frame = new JFrame(page.getFileName().toString());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        applet.setPreferredSize(new Dimension(Integer.parseInt(attribute(attrs, "width")),
                Integer.parseInt(attribute(attrs, "height"))));
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.start();
    }

    private static String attribute(String attrs, String name) {
        Matcher m = Pattern.compile(name + "\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(attrs);
        m.find();
        return m.group(1);
    }
}
