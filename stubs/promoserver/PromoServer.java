package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stand-in for the promotion SDK's ad service, on 127.0.0.1. It answers the SDK's two posts:
 * /smartlist.php with a config in ConfigParser's format (two screen ads, three apps, the first with
 * a market link, one key/value pair) and /mbstph.php with a plist in PlistParser's format (two
 * items); it serves every image they name under /img/ as a solid PNG and any other page as a short
 * HTML page. The config and plist fields may be replaced; an empty one is answered with status 500.
 * Run alone: java -cp target/classes promoserver.PromoServer [port]
 */
public class PromoServer {
	private final HttpServer server;
	public final String base;
	public volatile String config;
	public volatile String plist;

	public PromoServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		config = "<config tj=\"" + base + "/tj.php\">"
				+ "<s id=\"1\" jump=\"1\" pic=\"" + base + "/img/screen1.png\" url=\"" + base + "/screen1.html\"/>"
				+ "<s id=\"2\" jump=\"2\" pic=\"" + base + "/img/screen2.png\" url=\"" + base + "/screen2.html\"/>"
				+ "<a id=\"11\" jump=\"1\" pic=\"" + base + "/img/app1.png\" url=\"" + base + "/app1.html\""
				+ " package=\"com.example.photos\" name=\"Photo Editor\" desc=\"Edit|photos\" label=\"3\" extra=\"111\">"
				+ "<m url=\"market://details?id=com.example.photos\" market=\"google\" p=\"com.android.vending\"/></a>"
				+ "<a id=\"12\" jump=\"3\" pic=\"" + base + "/img/app2.png\" url=\"" + base + "/app2.html\""
				+ " package=\"com.example.music\" name=\"Music\" desc=\"Play songs\" label=\"1\" extra=\"010\"/>"
				+ "<a id=\"13\" jump=\"4\" pic=\"" + base + "/img/app3.png\" url=\"market://details?id=com.example.notes\""
				+ " package=\"com.example.notes\" name=\"Notes\" desc=\"Write\" label=\"7\" extra=\"001\"/>"
				+ "<k key=\"welcome\" value=\"Hello\"/>"
				+ "</config>";
		plist = "<plist htime=\"24\" ptime=\"1\" ftime=\"0\" tj=\"" + base + "/tj.php\">"
				+ "<v id=\"21\" jump=\"1\" pic=\"" + base + "/img/note1.png\" url=\"" + base + "/note1.html\""
				+ " name=\"Daily tips\" desc=\"Read|today\" ptype=\"11111\"/>"
				+ "<a id=\"22\" jump=\"2\" pic=\"" + base + "/img/note2.png\" url=\"" + base + "/note2.html\""
				+ " package=\"com.example.radio\" name=\"Radio\" desc=\"Listen\" ptype=\"00001\"/>"
				+ "</plist>";
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		InputStream in = exchange.getRequestBody();
		while (in.read() != -1) {
			// the posted form is read and left: every client gets the same lists
		}
		byte[] body;
		if (path.endsWith("/smartlist.php")) {
			body = config.getBytes("UTF-8");
		} else if (path.endsWith("/mbstph.php")) {
			body = plist.getBytes("UTF-8");
		} else if (path.startsWith("/img/")) {
			BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
			Color color = new Color(path.hashCode() & 0xFFFFFF);
			for (int x = 0; x < 120; x++) {
				for (int y = 0; y < 120; y++) {
					image.setRGB(x, y, color.getRGB());
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
		} else {
			body = ("<html><body>" + path + "</body></html>").getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public PromoServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PromoServer server = new PromoServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
		System.out.println("promotion stand-in on " + server.base);
	}
}
