/*
 * Runs the Bodenbilder program end to end as a separate JVM per test, with its HTTP and HTTPS
 * proxy set to a KachelServer process that is started once for the whole class, and checks the
 * files and log the program leaves. Each end-to-end test builds a scratch folder with ordner,
 * which first wipes all earlier runs. It then starts the program there with starten, polls
 * konsole.txt and the *_log.txt with warten until main has finished, and inspects tiles, plate
 * images, models and the layout file. Two tests click into the program's window with Robot, so
 * they need a real display. The last three tests call Bodenbilder's static members in this JVM,
 * assigning the static fields they pass in beforehand.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import org.junit.jupiter.api.*;

// Each job runs as a user runs it: a fresh java process of Bodenbilder in a scratch folder, stubs/KachelServer.java as its proxy.
class BodenbilderTest {
	/**
	 * The java launcher of the JVM running the tests, so the tile server and every program run use
	 * the same Java.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * LAEUFE holds every scratch folder. SCHLUESSEL is the PKCS12 store that the tile server uses
	 * as its key store and each program run uses as its trust store, with the same password in
	 * both places.
	 */
	static final Path LAEUFE = Paths.get("target", "laeufe").toAbsolutePath(), SCHLUESSEL = Paths.get("target", "kachelserver.p12").toAbsolutePath();
	/**
	 * Shared by all tests; port is taken from the first line this process prints.
	 */
	static Process kachelServer;
	static int port;

	@BeforeAll
	static void kachelServerStarten() throws Exception {
		// Port 0 lets the server pick a free port. Its stderr goes to the test console, while its
		// stdout is kept so the port can be read from it.
		kachelServer = new ProcessBuilder(JAVA, "stubs/KachelServer.java", "0", SCHLUESSEL.toString(), "kachelserver").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its port after loading or creating the key store. If the
		// server exits first, readLine returns null and trim throws.
		port = Integer.parseInt(new BufferedReader(new InputStreamReader(kachelServer.getInputStream())).readLine().trim());
	}

	@AfterAll
	static void kachelServerBeenden() {kachelServer.destroy();}

	/**
	 * Runs after every test so the plate files do not pile up under target.
	 */
	@AfterEach
	void nachDemTest() throws Exception {aufraeumen();}

	static void aufraeumen() throws Exception { // the plates' DDS files are large
		// Reverse order puts each file before the folder holding it, so every folder is already
		// empty when its delete runs. File.delete returns false instead of throwing, so a file
		// that cannot be removed is simply left behind.
		if (Files.exists(LAEUFE)) try (Stream<Path> s = Files.walk(LAEUFE)) {s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());}
	}

	// A scratch folder with a copy of stubs/EEP and a Projektdaten.txt of the given lines ("EEP" on line 11 becomes the copy).
	static Path ordner(String name, String... zeilen) throws Exception {
		// Wiping first means leftovers of an earlier or failed test never show up here, and only
		// one scratch folder exists at a time.
		aufraeumen();
		Path o = Files.createDirectories(LAEUFE.resolve(name));
		try (Stream<Path> s = Files.walk(Paths.get("stubs", "EEP"))) {
			// Paths are taken relative to stubs, so stubs/EEP/a/b lands at <o>/EEP/a/b. The cast
			// to Iterable allows a plain for loop, letting the checked IOException of Files.copy
			// escape.
			for (Path p : (Iterable<Path>) s::iterator) {if (Files.isRegularFile(p)) {Path z = o.resolve(Paths.get("stubs").relativize(p)); Files.createDirectories(z.getParent()); Files.copy(p, z);}}
		}
		// With no lines, no Projektdaten.txt is written, which is the first-start case. The
		// replace only matches a line that is exactly EEP with a newline on both sides, so that
		// line can never be the first one; projekt puts it at index 10.
		if (zeilen.length > 0) Files.writeString(o.resolve("Projektdaten.txt"), String.join("\n", zeilen).replace("\nEEP\n", "\n" + o.resolve("EEP") + "\n") + "\n");
		return o;
	}

	/**
	 * Both proxies point at proxyPort, and the trust store lets the program accept the tile
	 * server's certificate. The classpath is this JVM's, so the compiled Bodenbilder is found. o
	 * is the working directory, where the tests look for the project file, the log and all output.
	 */
	static Process starten(Path o, int proxyPort) throws Exception {
		return new ProcessBuilder(JAVA, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort, "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + proxyPort,
			"-Djavax.net.ssl.trustStore=" + SCHLUESSEL, "-Djavax.net.ssl.trustStorePassword=kachelserver", "-cp", System.getProperty("java.class.path"), "Bodenbilder")
			.directory(o.toFile()).redirectErrorStream(true).redirectOutput(o.resolve("konsole.txt").toFile()).start();
	}

	/**
	 * Returns the first file in o whose name ends in _log.txt, or an empty string before one
	 * exists, so callers can poll and take lengths before the program has written anything.
	 */
	static String log(Path o) throws Exception {
		try (Stream<Path> s = Files.list(o)) {
			Optional<Path> l = s.filter(p -> p.toString().endsWith("_log.txt")).findFirst();
			return l.isPresent() ? Files.readString(l.get()) : "";
		}
	}

	// Waits until the program's main has run through (its last console line "0x<plates>"), and with bisEnde for "Ende des Logs".
	static void warten(Path o, boolean bisEnde) throws Exception {
		// Three-minute limit, checked once every 200 ms; on timeout the assertion message carries
		// the whole log.
		long ende = System.currentTimeMillis() + 180_000;
		// The pattern needs a newline both before "0x" and after its digits, so a half-written
		// last line does not count. konsole.txt exists as soon as starten returns, because the
		// output redirect creates it.
		while (!(Files.readString(o.resolve("konsole.txt")).matches("(?s).*\\n0x\\d+\\r?\\n.*") && (!bisEnde || log(o).contains("Ende des Logs")))) {
			assertTrue(System.currentTimeMillis() < ende, "Zeit abgelaufen: " + log(o));
			Thread.sleep(200);
		}
	}

	// One run; returns what it added to the log.
	static String lauf(Path o, boolean bisEnde) throws Exception {
		// The old length lets a second run in the same folder return only its own lines. This
		// relies on the log only growing between runs; a shorter log would make substring throw.
		int vorher = log(o).length();
		Process p = starten(o, port);
		// The program is killed once warten returns, even if its window is still open. waitFor
		// ensures it has exited before the log is read again.
		try {warten(o, bisEnde);} finally {p.destroyForcibly().waitFor();}
		return log(o).substring(vorher);
	}

	static void klicken() throws Exception { // on the button in the window's last row
		// Gives the window time to appear before the click.
		Thread.sleep(1000);
		java.awt.Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Robot r = new Robot();
		// Assumes a centred window 305 px high with the button 297 px below its top. On a 1080 px
		// screen that is (1080 - 305) / 2 = 387, plus 297 = 684.
		r.mouseMove(d.width / 2, (d.height - 305) / 2 + 297);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	/**
	 * Builds the 16 project lines in the order the tests rely on: name with a comment, map, x1,
	 * x2, y1, y2, zoom, 536, 150, plate type, the EEP line that ordner replaces, angle, two zeros,
	 * then unten and rechts.
	 */
	static String[] projekt(String name, String karte, int x1, int x2, int y1, int y2, int z, String typ, String winkel, int unten, int rechts) {
		return new String[] {name + " // Name", karte, "" + x1, "" + x2, "" + y1, "" + y2, "" + z, "536", "150", typ, "EEP", winkel, "0", "0", "" + unten, "" + rechts};
	}

	/**
	 * Fails with the path in the message, rather than letting ImageIO.read throw on a missing
	 * file.
	 */
	static BufferedImage bild(Path p) throws Exception {
		assertTrue(Files.exists(p), p + " fehlt");
		return ImageIO.read(p.toFile());
	}

	// The tiles by their own fill colour (taken away from label and border), to tell which tile a plate pixel shows.
	static Map<Integer, String> kacheln(Path o, String projekt) throws Exception {
		Map<Integer, String> m = new HashMap<>();
		// Each tile is sampled at (256, 400). If two tiles share a fill colour, the one listed
		// later overwrites the earlier one in the map.
		try (Stream<Path> s = Files.list(o.resolve(projekt))) {for (Path k : (Iterable<Path>) s::iterator) m.put(bild(k).getRGB(256, 400), k.getFileName().toString());}
		return m;
	}

	@Test
	void ersterStartSchreibtMusterdateiUndOkSchliesst() throws Exception {
		// No project lines are given, so the test expects the program to write a sample file and
		// wait in its window for OK.
		Path o = ordner("erster_start");
		Process p = starten(o, port);
		try {
			warten(o, false);
			klicken();
			assertTrue(p.waitFor(20, TimeUnit.SECONDS), "OK schliesst das Programm");
		} finally {p.destroyForcibly();}
		List<String> muster = Files.readAllLines(o.resolve("Projektdaten.txt"));
		assertEquals("Berlin_Hbf", muster.get(0).substring(0, 10));
		assertTrue(muster.subList(0, 16).stream().allMatch(z -> z.contains("//")) && muster.get(16).isEmpty() && muster.get(17).startsWith("//"));
		assertTrue(log(o).contains("Eine Muster-Projektdatei wurde erstellt."));
		// With no project name known, the log takes the fallback name and no tile folder is made.
		assertTrue(Files.exists(o.resolve("Unbekanntes_Projekt_log.txt")));
		assertFalse(Files.exists(o.resolve("Unbekanntes_Projekt")));
	}

	@Test
	void programmAbbrechenImFensterBeendetDenLauf() throws Exception {
		Path o = ordner("abbrechen", projekt("Abbruch", "OSM", 281600, 281600, 171928, 171928, 19, "20IM", "0", 0, 0));
		// A listener that accepts the program's first request but never answers, so the program is
		// still waiting for a tile when the click lands.
		try (ServerSocket stumm = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Process p = starten(o, stumm.getLocalPort());
			try (Socket anfrage = stumm.accept()) { // the program waits for its first tile
				klicken();
				assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			} finally {p.destroyForcibly();}
		}
		assertTrue(log(o).contains("Programmabbruch durch Benutzer"));
	}

	@Test
	void projektdateiWirdGeprueft() throws Exception {
		// Every value is wrong in a way the log must name. The EEP line points at a folder without
		// the base plate, and each expected message is checked only as a substring.
		Path o = ordner("pruefung", "Fehler Test", "OS", "0", "281603", "171928", "0", "30", "0", "0", "30IM", ohnePlatte(), "0", "0", "0", "0", "0");
		String log = lauf(o, false);
		for (String m : new String[] {"Laengenangabe", "\"Karte\", der Wert OS", "x=, der Wert 0", "y=, der Wert 0", "z=, der Wert 30", "Rasterdichte, der Wert 0", "Bodenplattentyp, der Wert 30IM", "ist nicht installiert"})
			assertTrue(log.contains(m), m);
		assertFalse(Files.exists(o.resolve("Fehler_Test")));

		// reversed borders, z 20 read at 19, a bad overlay, 50 x 50 plates given as offsets with a Rasterdichte too large for them
		o = ordner("pruefung2", "Zweiter", "ORMNX", "563207", "563200", "343863", "343856", "20", "536", "1000", "20IM", ohnePlatte(), "0", "0", "0", "50", "50");
		log = lauf(o, false);
		// At zoom 20, x 563207 and 563200 halve to 281603 and 281600 at zoom 19 and are swapped
		// into order; y 343863 and 343856 become 171931 and 171928.
		assertTrue(log.contains("x1=281600, x2=281603, y1=171928, y2=171931, z=19"), log);
		assertTrue(log.contains("Overlay2, der Parameter X ist ungueltig"));
		assertTrue(log.contains("Rasterdichte auf 178 reduziert."));
		assertFalse(Files.exists(o.resolve("Zweiter")));
	}

	static String ohnePlatte() {return LAEUFE.resolve("leer").toString();} // an EEP folder without the base plate

	@Test
	void osmGanzerWeg() throws Exception {
		// A 4 x 4 block of zoom-19 tiles, x 281600..281603 and y 171928..171931. The test expects
		// 16 saved tiles and 2 x 2 plates.
		Path o = ordner("osm", projekt("Berlin Hbf", "OSM", 281600, 281603, 171928, 171931, 19, "20IM", "0", 0, 0));
		String log = lauf(o, true);
		assertTrue(log.contains("0 vorhandene Dateien uebersprungen, 16 Dateien gespeichert."), log);
		// Saved tiles are 512 px wide, although the tile server draws 256 px images. Tile file
		// names are zoom_y_x.
		assertEquals(512, bild(o.resolve("Berlin_Hbf/19_171931_281603.png")).getWidth());
		Path bp = o.resolve("EEP/Resourcen/Immobilien/Ausstattung/Berlin_Hbf");
		String modell = Files.readString(o.resolve("EEP/Resourcen/Immobilien/Ausstattung/BD_Platte_H-20_IM_KL1.3dm"));
		for (String n : new String[] {"001X001", "001X002", "002X001", "002X002"}) {
			String name = "BP_Berlin_Hbf_0.0_" + n;
			assertEquals(2144, bild(bp.resolve("JPGs_PNGs/" + name + ".png")).getHeight());
			// Each plate is 2144 px square, and its DDS must take more than one byte per pixel,
			// that is more than 4,596,736 bytes.
			assertTrue(Files.size(bp.resolve(name + ".dds")) > 2144 * 2144);
			assertEquals(modell, Files.readString(bp.resolve(name + ".3dm")));
			String ini = Files.readString(bp.resolve(name + ".ini"));
			// The plate name must replace the name in each language, and the model's own label
			// must be gone.
			assertTrue(ini.contains("Name_GER = " + name) && ini.contains("Name_POL = " + name) && !ini.contains("Bodenplatte H 20cm KL1"), ini);
		}
		Map<Integer, String> kacheln = kacheln(o, "Berlin_Hbf");
		// The centre pixel (1072, 1072) of plate 001X001 must show tile x 281601, y 171929, and
		// plate 002X002 must show the last tile in both directions.
		assertEquals("19_171929_281601.png", kacheln.get(bild(bp.resolve("JPGs_PNGs/BP_Berlin_Hbf_0.0_001X001.png")).getRGB(1072, 1072)));
		assertEquals("19_171931_281603.png", kacheln.get(bild(bp.resolve("JPGs_PNGs/BP_Berlin_Hbf_0.0_002X002.png")).getRGB(1072, 1072)));
		String anlage = Files.readString(o.resolve("Berlin_Hbf.anl3"));
		// split yields one more part than there are separators, so subtracting one counts the
		// Immobile elements: one per plate.
		assertEquals(4, anlage.split("<Immobile ").length - 1);
		assertTrue(anlage.contains("BP_Berlin_Hbf_0.0_001X001.3dm\" Smoke=\"0\" Fire=\"0\" Light=\"1\" ImmoIdx=\"1\"><Dreibein><Vektor x=\"-5001\" y=\"5001\""));
		assertTrue(anlage.contains("ImmoIdx=\"2\"><Dreibein><Vektor x=\"-5000\" y=\"-5000\""));
		assertTrue(anlage.contains("<Schandlaft extX=\"30\" extY=\"30\"") && anlage.contains("TextureBinFile=\"\\Berlin_HbfB.bmp\"/><Beschreibung>") && anlage.endsWith("</sutrackp>"));
		// Four BMPs, each 30 x 30 to match extX and extY in the layout file.
		for (String b : new String[] {"H", "F", "T", "B"}) {
			BufferedImage bmp = bild(o.resolve("Berlin_Hbf" + b + ".bmp"));
			assertEquals(30, bmp.getWidth());
			assertEquals(30, bmp.getHeight());
		}
	}

	@Test
	void googleSatellitMitJpegUndLsPlatten() throws Exception {
		// A numeric map value is logged as v=999. 0LS plates go under Lselemente/Bodenplatten
		// instead of Immobilien.
		Path o = ordner("google", projekt("Satellit", "999", 281600, 281601, 171928, 171929, 19, "0LS", "0", 0, 0));
		assertTrue(lauf(o, true).contains("v=999, x1=281600"));
		byte[] kachel = Files.readAllBytes(o.resolve("Satellit/19_171929_281601.jpg"));
		// The bytes FF D8 are the JPEG start-of-image marker.
		assertEquals(0xFFD8, ((kachel[0] & 255) << 8) | (kachel[1] & 255));
		Path bp = o.resolve("EEP/Resourcen/Lselemente/Bodenplatten/Satellit");
		assertEquals(2144, bild(bp.resolve("JPGs_PNGs/BP_Satellit_0.0_001X001.jpg")).getWidth());
		assertTrue(Files.exists(bp.resolve("BP_Satellit_0.0_001X001.3dm")) && Files.exists(bp.resolve("BP_Satellit_0.0_001X001.dds")));
	}

	@Test
	void ormMitDreiOverlays() throws Exception {
		// The three letters after ORM select three overlay layers, each saved with its letter
		// after the zoom, as in 19N_171928_281600.png.
		Path o = ordner("orm", projekt("Bahn", "ORMNSG", 281600, 281600, 171928, 171928, 19, "20IM", "0", 0, 0));
		lauf(o, true);
		BufferedImage platte = bild(o.resolve("EEP/Resourcen/Immobilien/Ausstattung/Bahn/JPGs_PNGs/BP_Bahn_0.0_001X001.png"));
		Set<Integer> farben = new HashSet<>();
		// Every second pixel in both directions, a quarter of the plate, keeps the colour set
		// small.
		for (int x = 0; x < 2144; x += 2) for (int y = 0; y < 2144; y += 2) farben.add(platte.getRGB(x, y));
		for (String ebene : new String[] {"N", "S", "G"}) {
			BufferedImage overlay = bild(o.resolve("Bahn/19" + ebene + "_171928_281600.png"));
			int marke = 0;
			// Keeps the last fully opaque overlay pixel, which is part of the drawn mark. That
			// exact colour must appear on the plate, so each overlay has to be drawn over the map.
			for (int x = 0; x < 512; x++) for (int y = 0; y < 512; y++) if ((overlay.getRGB(x, y) >>> 24) == 255) marke = overlay.getRGB(x, y);
			assertTrue(marke != 0 && farben.contains(marke), ebene);
		}
	}

	@Test
	void otmLiestZoom19AlsZoom17UndSchreibtBmp() throws Exception {
		Path o = ordner("otm", projekt("Topo", "OTM", 281600, 281603, 171928, 171931, 19, "20IM", "0", 0, 0));
		String log = lauf(o, true);
		// Zoom 19 divided by 4 gives zoom 17: 281600/4 = 70400 and 281603/4 = 70400.75, which
		// truncates to 70400; 171928 and 171931 both give 42982. So one tile covers the whole
		// area.
		assertTrue(log.contains("x1=70400, x2=70400, y1=42982, y2=42982, z=17"), log);
		assertTrue(log.contains("2 x 2 (4) Bodenplatten erstellt"));
		assertTrue(Files.exists(o.resolve("Topo/17T_42982_70400.png")));
		Path jp = o.resolve("EEP/Resourcen/Immobilien/Ausstattung/Topo/JPGs_PNGs");
		BufferedImage png = bild(jp.resolve("BP_Topo_0.0_001X001.png")), bmp = bild(jp.resolve("BP_Topo_0.0_001X001.bmp"));
		assertEquals(2144, bmp.getWidth());
		// The BMP must carry the PNG's pixel at the sampled point.
		assertEquals(png.getRGB(500, 700), bmp.getRGB(500, 700));
		assertTrue(Files.exists(jp.resolve("BP_Topo_0.0_002X002.bmp")));
		// 268 px per plate: the one 512 px tile reaches into the second column
		assertEquals("17T_42982_70400.png", kacheln(o, "Topo").get(bild(jp.resolve("BP_Topo_0.0_001X002.png")).getRGB(1072, 1072)));
	}

	@Test
	void gedrehtePlatte() throws Exception {
		// The plate file names carry 60.0 rather than the -30 given.
		Path o = ordner("gedreht", projekt("Schraeg", "OSM", 281600, 281603, 171928, 171931, 19, "20IM", "-30", 1, 1));
		lauf(o, true);
		BufferedImage platte = bild(o.resolve("EEP/Resourcen/Immobilien/Ausstattung/Schraeg/JPGs_PNGs/BP_Schraeg_60.0_001X001.png"));
		Map<Integer, String> kacheln = kacheln(o, "Schraeg");
		List<String> reihe = new ArrayList<>();
		// Samples row 1200 every 16 px and skips colours that match no tile, such as borders and
		// labels. The names have equal length, so string order follows y first; an empty row would
		// make get(0) throw.
		for (int x = 0; x < 2144; x += 16) {String k = kacheln.get(platte.getRGB(x, 1200)); if (k != null) reihe.add(k);}
		// turned clockwise by 60 degrees: from left to right along one row of the plate the map goes up
		assertTrue(reihe.get(0).compareTo(reihe.get(reihe.size() - 1)) > 0, reihe.toString());
	}

	@Test
	void vorhandeneKachelnGeprueft() throws Exception {
		Path o = ordner("vorhanden", projekt("Da", "OSM", 281600, 281601, 171928, 171928, 19, "20IM", "0", 0, 0));
		Files.createDirectories(o.resolve("Da"));
		// A readable but only 256 px PNG, and a 512 px PNG cut after 60 bytes. Both must be
		// counted as present, the cut one reported as broken and deleted, and the run must stop
		// before the log's end.
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB), "png", o.resolve("Da/19_171928_281600.png").toFile());
		ByteArrayOutputStream ganz = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB), "png", ganz);
		Files.write(o.resolve("Da/19_171928_281601.png"), Arrays.copyOf(ganz.toByteArray(), 60));
		String log = lauf(o, false);
		assertTrue(log.contains("2 vorhandene Dateien uebersprungen, 14 Dateien gespeichert.") && log.contains("19_171928_281601.png ist defekt."), log);
		assertFalse(log.contains("Ende des Logs"));
		assertFalse(Files.exists(o.resolve("Da/19_171928_281601.png")));
		assertEquals(512, bild(o.resolve("Da/19_171928_281600.png")).getWidth());
		// The second run in the same folder finds 15 files and fetches only the deleted one.
		log = lauf(o, true);
		assertTrue(log.contains("15 vorhandene Dateien uebersprungen, 1 Dateien gespeichert."), log);
	}

	@Test
	void projektdateiLesen() throws Exception {
		Path datei = Files.createDirectories(LAEUFE).resolve("lesen.txt");
		Files.writeString(datei, "  Mein Pro\tjekt{}  // Kommentar\n12,5 // Winkel\nabc\nC:\\Trend\\EEP14\\   // Pfad\n");
		assertEquals("Mein_Projekt", Bodenbilder.ProjektDatei_lesen(datei.toString(), "Text", 1));
		assertEquals("12.5", Bodenbilder.ProjektDatei_lesen(datei.toString(), "Winkel", 2));
		assertEquals("0", Bodenbilder.ProjektDatei_lesen(datei.toString(), "Zahl", 3));
		assertEquals("C:\\Trend\\EEP14\\", Bodenbilder.ProjektDatei_lesen(datei.toString(), "Pfad", 4));
	}

	@Test
	void pngLadenAntwortcodes() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The request path is the status code to answer with, so /503 answers 503; length -1 sends
		// no body.
		server.createContext("/", t -> {t.sendResponseHeaders(Integer.parseInt(t.getRequestURI().getPath().substring(1)), -1); t.close();});
		server.start();
		try {
			Path o = Files.createDirectories(LAEUFE.resolve("codes"));
			String adresse = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// PNGladen runs in this JVM, so its static log file and Swing fields are set first;
			// they stay set for the rest of the JVM.
			Bodenbilder.LogDatei = o.resolve("codes_log.txt").toFile();
			Bodenbilder.Textfeld03 = new JLabel();
			Bodenbilder.OKKnopf = new JButton();
			// A 500 answer must still leave a 512 px image and set neither flag.
			Bodenbilder.PNGladen(adresse + "500", o.resolve("leer.png").toFile(), false);
			assertEquals(512, ImageIO.read(o.resolve("leer.png").toFile()).getWidth());
			assertFalse(Bodenbilder.fehler || Bodenbilder.Dateifehler);
			Bodenbilder.PNGladen(adresse + "503", o.resolve("x.png").toFile(), false);
			// 503 sets Dateifehler with a count of 1 but not fehler, while 404 sets fehler and is
			// logged with its code.
			assertTrue(Bodenbilder.Dateifehler && Bodenbilder.DateifehlerAnzahl == 1 && !Bodenbilder.fehler);
			Bodenbilder.PNGladen(adresse + "404", o.resolve("x.png").toFile(), false);
			assertTrue(Bodenbilder.fehler);
			assertTrue(log(o).contains("HTTP-Fehlercode 404"));
		} finally {server.stop(0);}
	}

	@Test
	void writeBmpSchreibtDieAufloesung() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 3 x 2 image at 300 dpi gives 300 / 0.0254 = 11811 pixels per metre. This is written
		// little-endian at header bytes 38 (horizontal) and 42 (vertical), and only the low three
		// bytes are compared.
		new Bodenbilder().writeBMP(out, new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), 300);
		byte[] b = out.toByteArray();
		assertEquals('B', b[0]);
		assertEquals(11811, (b[38] & 255) | (b[39] & 255) << 8 | (b[40] & 255) << 16);
		assertEquals(11811, (b[42] & 255) | (b[43] & 255) << 8 | (b[44] & 255) << 16);
	}
}
