// Stand-in for the map tile servers (OpenStreetMap, OpenTopoMap, OpenRailwayMap, Google satellite), which this machine cannot reach.
// It is the proxy that Bodenbilder's JVM is pointed at (http.proxyHost/https.proxyHost = 127.0.0.1): a plain GET with the full URL
// for http, CONNECT, then TLS, then the GET for https. Each tile is drawn from its request; nothing is canned.
// Start: java stubs/KachelServer.java <port, 0 = free one> <key store .p12> <password>; it prints the port it listens on.
// A missing key store is made by keytool; the same file serves Bodenbilder as its trust store.
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class KachelServer {
	static SSLSocketFactory tls;

	public static void main(String[] args) throws Exception {
		File speicher = new File(args[1]);
		if (!speicher.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", speicher.getPath(), "-storetype", "PKCS12",
				"-storepass", args[2], "-alias", "kachelserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=KachelServer",
				"-ext", "san=dns:*.tile.openstreetmap.org,dns:*.tile.opentopomap.org,dns:*.tiles.openrailwaymap.org,dns:*.google.com")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(speicher)) {ks.load(in, args[2].toCharArray());}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		tls = ssl.getSocketFactory();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println(server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> bedienen(s)).start();
		}
	}

	static void bedienen(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String[] anfrage = kopfLesen(in);
			if (anfrage[0].equals("CONNECT")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				out.flush();
				SSLSocket t = (SSLSocket) tls.createSocket(s, anfrage[1], 443, true);
				t.setUseClientMode(false);
				in = t.getInputStream();
				out = t.getOutputStream();
				String[] innen = kopfLesen(in);
				antworten(out, "https://" + anfrage[1].split(":")[0] + innen[1]);
				t.close();
			} else {
				antworten(out, anfrage[1]);
			}
		} catch (Exception e) {
			System.err.println("KachelServer: " + e);
		}
	}

	// Reads the request line and skips the header lines; returns the request line's words.
	static String[] kopfLesen(InputStream in) throws Exception {
		String erste = null, zeile;
		do {
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {if (c != '\r') sb.append((char) c);}
			if (c == -1 && sb.length() == 0) throw new java.io.EOFException("keine Anfrage");
			zeile = sb.toString();
			if (erste == null) erste = zeile;
		} while (!zeile.isEmpty());
		return erste.split(" ");
	}

	static void antworten(OutputStream out, String adresse) throws Exception {
		URI uri = new URI(adresse);
		String host = uri.getHost(), pfad = uri.getPath();
		if (uri.getScheme().equals("http") && host.endsWith(".tile.openstreetmap.org")) {
			senden(out, "301 Moved Permanently", "Location: https://" + host + pfad + "\r\n", "text/plain", new byte[0]);
			return;
		}
		String[] teile = pfad.split("/");
		String ebene = "", format = "png";
		int z, x, y;
		if (host.endsWith(".google.com")) {
			String[] werte = uri.getQuery().split("&");
			x = Integer.parseInt(werte[0].substring(2));
			y = Integer.parseInt(werte[1].substring(2));
			z = Integer.parseInt(werte[2].substring(2));
			format = "jpg";
		} else {
			if (host.endsWith(".tiles.openrailwaymap.org")) ebene = teile[1];
			z = Integer.parseInt(teile[teile.length - 3]);
			x = Integer.parseInt(teile[teile.length - 2]);
			y = Integer.parseInt(teile[teile.length - 1].replace(".png", ""));
		}
		if (x < 0 || y < 0 || x >= (1L << z) || y >= (1L << z)) {
			senden(out, "404 Not Found", "", "text/plain", new byte[0]);
			return;
		}
		BufferedImage bild = new BufferedImage(256, 256, ebene.isEmpty() ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bild.createGraphics();
		if (ebene.isEmpty()) {
			// base map: a colour that follows x and y, a border and the label "z/x/y"
			g.setColor(new Color((x * 40) & 255, (y * 40) & 255, 128));
			g.fillRect(0, 0, 256, 256);
			g.setColor(Color.BLACK);
			g.setStroke(new BasicStroke(2));
			g.drawRect(1, 1, 254, 254);
			g.drawString(z + "/" + x + "/" + y, 80, 132);
		} else if (ebene.equals("standard")) {
			g.setColor(Color.RED);
			g.fillRect(24, 24, 40, 40);
		} else if (ebene.equals("signals")) {
			g.setColor(Color.BLUE);
			g.fillOval(192, 24, 40, 40);
		} else {
			g.setColor(Color.GREEN);
			g.fillRect(24, 192, 40, 40);
		}
		g.dispose();
		ByteArrayOutputStream daten = new ByteArrayOutputStream();
		ImageIO.write(bild, format, daten);
		senden(out, "200 OK", "", format.equals("jpg") ? "image/jpeg" : "image/png", daten.toByteArray());
	}

	static void senden(OutputStream out, String status, String kopf, String typ, byte[] daten) throws Exception {
		out.write(("HTTP/1.1 " + status + "\r\n" + kopf + "Content-Type: " + typ + "\r\nContent-Length: " + daten.length + "\r\nConnection: close\r\n\r\n").getBytes());
		out.write(daten);
		out.flush();
	}
}
