/*
 * Builds textured ground plates and a matching arrangement file from web map tiles, driven by a
 * line-numbered project text file. The static main reads and checks the settings and shows a Swing
 * progress window. It then downloads or reuses cached tiles for the chosen x/y/zoom range and
 * decodes every cached tile once. For each plate it stitches the needed tiles, rotates and crops
 * them, scales the result to 2144 pixels, and writes the image, a DDS texture, a copied .3dm model
 * and a renamed .ini. It also appends one XML entry per plate to the .anl3 arrangement file and
 * writes four BMP grid files that this file refers to. All state lives in static fields shared
 * with the helpers; the error flag fehler, once set, makes every later stage guarded by it skip
 * and leaves the window showing the abort status.
 */
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class Bodenbilder {
	
	/**
	 * fw and writer are reused by every file-writing step; each helper opens, writes and closes
	 * them within one call, so no writer stays open between calls.
	 */
	static FileWriter fw, writer;
	static  DataInputStream dis;
	/**
	 * Output streams shared by the jpg tile download, the fixed-byte image writer, the OTM BMP
	 * export and the four grid BMP files written at the end.
	 */
	static  FileOutputStream fos=null, HoehenFile=null,FarbenFile=null,TexturenFile=null,TextureBinFile=null;
	static  Graphics g = null; 
	/**
	 * g2d_groesse draws scaled copies (tile upscaling and final 2144-pixel scaling); g2d_drehen
	 * draws the rotated merge canvas for each plate.
	 */
	static Graphics2D g2d_groesse, g2d_drehen; 
	static JLabel Textfeld01, Textfeld02, Textfeld03, Textfeld04,Textfeld05,Textfeld06,Textfeld07,Textfeld08,Textfeld09,Textfeld10,Textfeld11,Textfeld12,Textfeld13,Textfeld14;
	/**
	 * One progress bar per stage, in order: tile loading, tile file check, plate creation and grid
	 * files; only the active stage shows its percentage text.
	 */
	static JProgressBar FortschrittLaden, FortschrittPlatten, FortschrittAnlage, FortschrittDateiPruefung;
	static JButton OKKnopf;
	static FileReader ProjektLesen;
	static BufferedReader ZeileLesen; 
	static String projekt="",GrafikTyp="",Overlay1="",Overlay2="",Overlay3="",PlattenTyp="", PlattenName="", EEPOrdner="", iotext="",zeile="", TestDateiName="",urlText="",Location="",Zeile="",Zeile255="";
	/**
	 * fehler is the shared abort flag: any stage or helper may set it, and each later guarded
	 * stage is skipped. Dateifehler marks download failures that may succeed on a later run (503,
	 * timeout, unreadable image) and is folded into fehler after loading. GM, OSM, ORM and OTM
	 * select the tile source; IM and LS select the plate folder kind.
	 */
	static boolean fehler=false, GM=false,OSM=false,ORM=false,OTM=false,LS=false,IM=false, Dateifehler=false ;
	/**
	 * KachelGroesse is the edge in pixels of cached tiles (256 for the jpg source, 512 for png
	 * sources); newImageSize is the edge of every output plate image. HundertMeter is the
	 * map-pixel length of one plate edge, read as pixels per 100 m.
	 */
	static int Zoom=0, geladen=0, vorhanden=0, summe=0, tauschen=0, HundertMeter=0, PositionX, PositionY, KachelGroesse=256, newImageSize=2144, ErsteSpalte=0,LetzteSpalte=0;
	static int ErsteZeile=0,LetzteZeile=0,VersionsAngabe=0;
	/**
	 * Loop counters are static and reused by every stage, and some are read after a loop body
	 * (plate names use SchleifenZaehler1 and SchleifenZaehler2 of the current plate); BildHaelfte,
	 * BildMitte and BildGroesseX/Y size the per-plate merge canvas.
	 */
	static int SchleifenZaehler1, SchleifenZaehler2, SchleifenZaehler3, SchleifenZaehler4, BildHaelfte, BildMitte ,BildGroesseX, BildGroesseY,BodenPlattenHoch=-1;
	static int BodenPlattenBreit=-1, RasterBreit=0, RasterHoch=0, ServerZufall=0;
	static int PixelBreite=0, PixelHoehe=0, DateiGroesse=0, BildByte=0, NullBytes=0, Farbe=0, OffsetOben=0, OffsetLinks=0, OffsetUnten=0, OffsetRechts=0;
	/**
	 * MaxRasterdichte caps the landscape grid at 800000 points, counted as
	 * (RasterBreit+1)*(RasterHoch+1). KachelVersatz shifts plate coordinates by 1000 tiles so they
	 * stay positive for floor and remainder.
	 */
	static int Rasterdichte=0, MaxRasterdichte=800000, KoordinateX2=0, KoordinateY2=0, KoordinateX3=0, KoordinateY3=0, KachelVersatz=0, Versatz=0, ContentLength=-1, Anpassung=0, Zaehler=0, responseCode=0;
	static int geloescht=0,DateifehlerAnzahl=0,AktuelleZeile=0;
	static double WinkelAlphaGrad=0, WinkelAlphaRad, WinkelAlphaSin, WinkelAlphaCos, hoehe=0, breite=0,KoordinateX0, KoordinateY0, KoordinateX1=0, KoordinateY1=0;
	/**
	 * ZielOrdner caches downloaded tiles in a folder named like the project in the working
	 * directory; PlattenOrdner is the template folder whose projekt subfolder receives the
	 * generated plates.
	 */
	static File ProjektDatei=null, ZielOrdner, bilddatei=null,AnlagenDatei, PlattenOrdner, LogDatei;
	static URL url=null;
	/**
	 * Source and target of the per-plate model copy; both are replaced for every plate.
	 */
	static Path copySourcePath = Paths.get("src/" );
	static Path copyTargetPath = Paths.get( "src/" );
	static URLConnection con;
	static ImageWriteParam param;
	static ImageTypeSpecifier its;
	static Iterator<ImageWriter> iterator;
	static ImageWriter imageWriter;
	static IIOMetadata iiomd;
	static int dotsPerMeter;
	/**
	 * Header fields of a 301 answer; only the Location entry is read.
	 */
	static Map<String, List<String>> responseFields=null;
	static HttpURLConnection huc=null;
	static String ProjektDateiName = "Projektdaten.txt", LogDateiName = "";
	/**
	 * Timestamp format for log entries, in the default locale.
	 */
	static DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	/**
	 * Image buffers reused across tiles and plates; mergeImage and the rotation and output buffers
	 * are created anew for each plate.
	 */
	static BufferedImage mergeImage=null,KachelLaden=null,RotatedImage=null,AusgabeGrafik=null,GedrehteGrafik=null,resizedImage=null,Overlay=null,combined=null;
	/**
	 * Raw bytes of one downloaded jpg tile.
	 */
	static byte[] fileData = null;
	
	/**
	 * Runs the whole job in order on the calling thread: settings, window, tile loading, tile
	 * check, plate generation, arrangement file and grid BMPs. Each stage is entered only while
	 * fehler is false, so the first failure leaves the window with the abort status and the OK
	 * button.
	 */
	public static void main(String[] args)  {
		ProjektDatei = new File(ProjektDateiName);
		if(ProjektDatei.exists()) {
			// Text mode turns spaces into underscores, so a name like Berlin Hbf becomes
			// Berlin_Hbf before it names any folder or file.
			projekt=ProjektDatei_lesen(ProjektDateiName,"Text",1);
			if(projekt=="") {
				projekt="Unbekanntes_Projekt";
				fehler=true;
			}
		}else {projektdatei_erstellen(ProjektDatei);
			projekt="Unbekanntes_Projekt";
		}
		// The tile cache folder and, until the plate type is known, the plate folder both start as
		// the project name relative to the working directory.
		ZielOrdner = new File(projekt);
		PlattenOrdner= new File(projekt);
		LogDateiName=projekt+"_log.txt";
		LogDatei= new File(LogDateiName);
		AnlagenDatei=new  File(projekt+".anl3");
		// A fallback name means nothing can be generated: an empty name line logs a read error,
		// while a freshly written sample file logs that and also sets fehler, so the user edits
		// the sample and restarts.
		if(projekt=="Unbekanntes_Projekt") {
			if(fehler) {
				TextDatei_erweitern(LogDatei,df.format(new Date())+" Fehler beim lesen des Projektnamens."); 
				}else {
					TextDatei_erweitern(LogDatei,df.format(new Date())+" Eine Muster-Projektdatei wurde erstellt.");
					fehler=true;
					}
			}
		// Settings are read only from an existing file with a usable name; on fehler every value
		// keeps its default and only the window and log are produced.
		if(ProjektDatei.exists()&&!fehler) {
			if(LogDatei.exists()) {
			TextDatei_erweitern(LogDatei,df.format(new Date())+" Neustart des Projekts");
			}else {
			// A new log starts with a timestamp line; an existing log is appended to, so several
			// runs share one file.
			try {
				writer = new FileWriter(LogDatei);
				writer.write(df.format(new Date())+"\r\n");
				writer.write("Neues Log für Projekt "+projekt+" erstellt");
				writer.close();
				}catch (IOException e1) {e1.printStackTrace();}
			}	

///*************************************************************************************************
///                       Auslesen und Prüfen der Projektdatei Korrigieren oder Abbrechen         **
///*************************************************************************************************** 

			HundertMeter=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",8));
			if(HundertMeter<=0||HundertMeter>9999) {TextDatei_erweitern(LogDatei,"Fehler beim Wert Laengenangabe, der Wert "+HundertMeter+" liegt nicht in den Grenzen von 1 bis 9999."); fehler=true;}

			if(ProjektDatei_lesen(ProjektDateiName,"Text",2).length()>=3){
				if(ProjektDatei_lesen(ProjektDateiName,"Text",2).substring(0,3).equals("OSM")){
					// png sources are stored as 512-pixel tiles (PNGladen and the upscaling below
					// scale downloads to 512), so the 100 m length is doubled with the tile size:
					// 536 becomes 1072. Versatz is 1000 tiles, 512000 pixels.
					OSM=true; GrafikTyp="png";KachelGroesse=512; KachelVersatz=1000; Versatz=KachelVersatz*KachelGroesse; HundertMeter=HundertMeter*2;
				}else if(ProjektDatei_lesen(ProjektDateiName,"Text",2).substring(0,3).equals("OTM")){
					OTM=true; System.out.println("OTM = true"); GrafikTyp="png";KachelGroesse=512; KachelVersatz=1000; Versatz=KachelVersatz*KachelGroesse; HundertMeter=HundertMeter*2;
				}else if(ProjektDatei_lesen(ProjektDateiName,"Text",2).substring(0,3).equals("ORM")){
					// ORM presets Overlay1 to N, so a bare ORM uses the standard railway overlay.
					ORM=true; GrafikTyp="png"; Overlay1="N"; KachelGroesse=512; KachelVersatz=1000; Versatz=KachelVersatz*KachelGroesse; HundertMeter=HundertMeter*2;
					// Characters four to six become the overlays in stacking order; ORMSG gives
					// Overlay1 S and Overlay2 G, and S is drawn first with G on top.
					if(ProjektDatei_lesen(ProjektDateiName,"Text",2).length()>=4) {Overlay1=ProjektDatei_lesen(ProjektDateiName,"Text",2).substring(3,4);System.out.println(Overlay1);
						if(ProjektDatei_lesen(ProjektDateiName,"Text",2).length()>=5) {Overlay2=ProjektDatei_lesen(ProjektDateiName,"Text",2).substring(4,5);System.out.println(Overlay2);
						  if(ProjektDatei_lesen(ProjektDateiName,"Text",2).length()>=6) {Overlay3=ProjektDatei_lesen(ProjektDateiName,"Text",2).substring(5,6);System.out.println(Overlay3);}}}
				 }else if(Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",2))>0&&Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",2))<9999){
					 VersionsAngabe=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",2));GM=true;GrafikTyp="jpg"; KachelGroesse=256; KachelVersatz=1000; Versatz=KachelVersatz*KachelGroesse;
				 }
			}
			if(!OSM&&!ORM&&!OTM&&!GM) {TextDatei_erweitern(LogDatei,"Fehler beim Wert \"Karte\", der Wert "+ProjektDatei_lesen(ProjektDateiName,"Text",2)+" ist nicht bekannt.");fehler=true;}
			// Each overlay slot may be empty or one of N, S, G; any other letter aborts.
			if(ORM&&!Overlay1.equals("")&&!Overlay1.equals("N")&&!Overlay1.equals("S")&&!Overlay1.equals("G")) {TextDatei_erweitern(LogDatei,"Fehler beim Wert Overlay1, der Parameter "+Overlay1+" ist ungueltig");fehler=true;}
			if(ORM&&!Overlay2.equals("")&&!Overlay2.equals("N")&&!Overlay2.equals("S")&&!Overlay2.equals("G")) {TextDatei_erweitern(LogDatei,"Fehler beim Wert Overlay2, der Parameter "+Overlay2+" ist ungueltig");fehler=true;}
			if(ORM&&!Overlay3.equals("")&&!Overlay3.equals("N")&&!Overlay3.equals("S")&&!Overlay3.equals("G")) {TextDatei_erweitern(LogDatei,"Fehler beim Wert Overlay3, der Parameter "+Overlay3+" ist ungueltig");fehler=true;}
			ErsteSpalte=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",3));
			if(ErsteSpalte<=0||ErsteSpalte>9999999) {TextDatei_erweitern(LogDatei,"Fehler beim Wert x=, der Wert "+ErsteSpalte+" liegt nicht in den Grenzen von 1 bis 9999999."); fehler=true;}
			LetzteSpalte=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",4));
			if(LetzteSpalte<=0||LetzteSpalte>9999999) {TextDatei_erweitern(LogDatei,"Fehler beim Wert x=, der Wert "+LetzteSpalte+" liegt nicht in den Grenzen von 1 bis 9999999."); fehler=true;}
			// Reversed bounds are swapped, so the order of left and right, and of top and bottom
			// below, does not matter.
			if(LetzteSpalte<ErsteSpalte) {tauschen=LetzteSpalte; LetzteSpalte=ErsteSpalte; ErsteSpalte=tauschen;}
			ErsteZeile=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",5));
			if(ErsteZeile<=0||ErsteZeile>9999999) {TextDatei_erweitern(LogDatei,"Fehler beim Wert y=, der Wert "+ErsteZeile+" liegt nicht in den Grenzen von 1 bis 9999999."); fehler=true;}
			LetzteZeile=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",6));
			if(LetzteZeile<=0||LetzteZeile>9999999) {TextDatei_erweitern(LogDatei,"Fehler beim Wert y=, der Wert "+LetzteZeile+" liegt nicht in den Grenzen von 1 bis 9999999."); fehler=true;}
			if(LetzteZeile<ErsteZeile) {tauschen=LetzteZeile; LetzteZeile=ErsteZeile; ErsteZeile=tauschen;}
			// Zoom must be 1 to 25; higher zooms are reduced below for sources that do not serve
			// them.
			Zoom=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",7));
			if(Zoom<=0||Zoom>25) {TextDatei_erweitern(LogDatei,"Fehler beim Wert z=, der Wert "+Zoom+" liegt nicht in den Grenzen von 1 bis 25."); fehler=true;}
			// Above zoom 17 the range is widened to whole zoom-17 tiles. Example z=19: factor 4,
			// first column 281602 becomes 281600, last column 281631 stays 281631 (281628+3), and
			// HundertMeter 1072 stays a multiple of 4.
			if(Zoom>17) {Anpassung=(int)Math.pow(2, Zoom-17); ErsteZeile=ErsteZeile/Anpassung*Anpassung; ErsteSpalte=ErsteSpalte/Anpassung*Anpassung; LetzteZeile=LetzteZeile/Anpassung*Anpassung+Anpassung-1; LetzteSpalte=LetzteSpalte/Anpassung*Anpassung+Anpassung-1; HundertMeter=HundertMeter/Anpassung*Anpassung;}
			// Sources other than jpg are capped at zoom 19: z=20 halves all bounds and the 100 m
			// length and sets zoom 19.
			if(Zoom>19&&GM==false) {Anpassung=(int)Math.pow(2, Zoom-19); ErsteZeile=ErsteZeile/Anpassung; ErsteSpalte=ErsteSpalte/Anpassung; LetzteZeile=LetzteZeile/Anpassung; LetzteSpalte=LetzteSpalte/Anpassung; Zoom=19;HundertMeter=HundertMeter/Anpassung;}
			// OTM is capped at zoom 17. Example z=19 after the step above: factor 4, columns
			// 281600..281631 become 70400..70407, and HundertMeter 1072 becomes 268.
			if(Zoom>17&&OTM) {Anpassung=(int)Math.pow(2, Zoom-17); ErsteZeile=ErsteZeile/Anpassung; ErsteSpalte=ErsteSpalte/Anpassung; LetzteZeile=LetzteZeile/Anpassung; LetzteSpalte=LetzteSpalte/Anpassung; HundertMeter=HundertMeter/Anpassung; Zoom=17;}
			Rasterdichte=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",9));
			if(Rasterdichte<=0||Rasterdichte>1000){ TextDatei_erweitern(LogDatei,"Fehler beim Wert Rasterdichte, der Wert "+Rasterdichte+" liegt nicht in den Grenzen von 1 bis 1000."); fehler=true;}
			
			PlattenTyp=ProjektDatei_lesen(ProjektDateiName,"Text",10);
			if(!PlattenTyp.equals("0IM")&&!PlattenTyp.equals("20IM")&&!PlattenTyp.equals("0LS")&&!PlattenTyp.equals("20LS")) {TextDatei_erweitern(LogDatei,"Fehler beim Wert Bodenplattentyp, der Wert "+PlattenTyp+" ist nicht bekannt."); fehler=true;}
			EEPOrdner=ProjektDatei_lesen(ProjektDateiName,"Pfad",11);
			if(!EEPOrdner.endsWith(File.separator)){EEPOrdner=EEPOrdner+File.separator;}
			// Each type sets the template name, its folder under Resourcen, and the IM or LS flag
			// used for arrangement entries and the collection ID.
			if(PlattenTyp.equals("0IM")) {PlattenName="BD_Platte_H-0_IM_KL1";  PlattenOrdner= new File(EEPOrdner+"Resourcen"+File.separator+"Immobilien"+File.separator+"Ausstattung"); AnlagenDatei_erweitern(AnlagenDatei,"<Gebaeudesammlung GebaudesammlungID=\"4\">");IM=true;
			}else if(PlattenTyp.equals("20IM")) {PlattenName="BD_Platte_H-20_IM_KL1";  PlattenOrdner= new File(EEPOrdner+"Resourcen"+File.separator+"Immobilien"+File.separator+"Ausstattung"); AnlagenDatei_erweitern(AnlagenDatei,"<Gebaeudesammlung GebaudesammlungID=\"4\">");IM=true;
			}else if(PlattenTyp.equals("0LS")) {PlattenName="BD_Platte_H-0_LS_KL1";   PlattenOrdner= new File(EEPOrdner+"Resourcen"+File.separator+"Lselemente"+File.separator+"Bodenplatten");      AnlagenDatei_erweitern(AnlagenDatei,"<Gebaeudesammlung GebaudesammlungID=\"5\">");LS=true;
			}else if(PlattenTyp.equals("20LS")) {PlattenName="BD_Platte_H-20_LS_KL1";  PlattenOrdner= new File(EEPOrdner+"Resourcen"+File.separator+"Lselemente"+File.separator+"Bodenplatten");     AnlagenDatei_erweitern(AnlagenDatei,"<Gebaeudesammlung GebaudesammlungID=\"5\">");LS=true;}
			//*** Wenn Bodenplatte oder Pfad nicht gefunden wurden *****************************************************************************************************************************
			if(!(new File(PlattenOrdner+File.separator+PlattenName+".3dm")).exists()) {TextDatei_erweitern(LogDatei,"Die Bodenplatte "+PlattenName+" ist nicht installiert oder der Ordner "+PlattenOrdner+"\\ ist falsch."); TextDatei_erweitern(LogDatei,PlattenOrdner+"\\"+PlattenName+".3dm");fehler=true;}
			// Output subfolders are created only when the template check passed; a folder that
			// still does not exist after mkdir aborts.
			if(!fehler) {
				//** Falls der Bodenplatten-Unterordner des Projekts fehlt, wird er hier erstellt ***
				if((new File(PlattenOrdner+File.separator)).exists()&&!(new File(PlattenOrdner+File.separator+projekt)).exists()) {(new File(PlattenOrdner+File.separator+projekt)).mkdir(); 
					if(!(new File(PlattenOrdner+File.separator+projekt)).exists()) {TextDatei_erweitern(LogDatei,"Bodenplattenunterordner konnte nicht erstellt werden."); fehler=true;}else{TextDatei_erweitern(LogDatei,"Bodenplattenunterordner wurde erstellt.");}
				}
				//** einen Unterordner ...\\Projektname\\JPGs_PNGs für JPG's oder PNG's Erstellen **************************************************************
					if(!fehler&&!(new File(PlattenOrdner+File.separator+projekt+File.separator+"JPGs_PNGs")).exists()) {(new File(PlattenOrdner+File.separator+projekt+File.separator+"JPGs_PNGs")).mkdir();
					if(!(new File(PlattenOrdner+File.separator+projekt+File.separator+"JPGs_PNGs")).exists()) {TextDatei_erweitern(LogDatei,"Ordner fuer JPGs/PNGs konnte nicht erstellt werden."); fehler=true;}
					else {TextDatei_erweitern(LogDatei,"Ordner fuer JPGs/PNGs wurde erstellt.");}}
				}
			

			WinkelAlphaGrad=Double.parseDouble(ProjektDatei_lesen(ProjektDateiName,"Winkel",12));
			System.out.println("WinkelAlphaGrad nach lesen "+WinkelAlphaGrad);
			// The angle is folded into 0 up to below 90 degrees: -30 becomes 330 and then 60; 135
			// becomes 45. Only the remainder modulo 90 affects the plates.
			while(WinkelAlphaGrad<0) {WinkelAlphaGrad=WinkelAlphaGrad+360; }
			while(WinkelAlphaGrad>=90) {WinkelAlphaGrad=WinkelAlphaGrad-90; }
			System.out.println("WinkelAlphaGrad nach neu berechnen "+WinkelAlphaGrad);
			// Top and left offsets are given in output-plate pixels and converted to map pixels
			// below; bottom and right are used as read.
			OffsetOben=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",13));
			OffsetLinks=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",14));
			System.out.println("OffsetOben alt "+OffsetOben);
			System.out.println("OffsetLinks alt "+OffsetLinks);
			// A bottom or right value from 1 to 999 is not an offset but the plate count in that
			// direction.
			OffsetUnten=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",15));
			OffsetRechts=Integer.valueOf(ProjektDatei_lesen(ProjektDateiName,"Zahl",16));
			// Conversion with a 1.4 bias before truncation: top 10 with HundertMeter 1072 gives
			// 10*1072/2144+1.4 = 6.4, so 6; a zero offset becomes 1.
			OffsetOben=(int)((double)OffsetOben*HundertMeter/newImageSize+1.4);
			OffsetLinks=(int)((double)OffsetLinks*HundertMeter/newImageSize+1.4);
			System.out.println("OffsetOben neu "+OffsetOben);
			System.out.println("OffsetLinks neu "+OffsetLinks);
			}
		
/*****************************************************************************************************************************************************************************************************
*************************************  *** Erstellen  / Löschen und Erweitern der "fertigen" Anlagendatei  ** ****************************************************************************************
******************************************************************************************************************************************************************************************************/
		
		//*** Eine vorhandene Anlagendatei wird gelöscht und neu angelegt ********************************
		if(AnlagenDatei.exists()&&!fehler){AnlagenDatei.delete(); if(AnlagenDatei.exists()){TextDatei_erweitern(LogDatei,"Die alte Anlagendatei konnte nicht geloescht werden"); fehler=true;}}//*** Wenn sie nicht gelöscht werden konnte ***
		// The arrangement file is rebuilt each run: XML declaration and root element, then the
		// open collection tag for the plate kind; entries are appended without line breaks.
		if(!AnlagenDatei.exists()&&!fehler) {try {
			fw = new FileWriter(AnlagenDatei);
			fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\r\n");
			fw.write("<sutrackp>");   //*** Xml Standard Einleitung bei neu erstellter Anlagendatei *****************
			fw.close();
			} catch (IOException e) {e.printStackTrace();}
			if(IM){AnlagenDatei_erweitern(AnlagenDatei,"<Gebaeudesammlung GebaudesammlungID=\"4\">");} // *** Immobilie in Anlagendatei ***
			else if(LS){AnlagenDatei_erweitern(AnlagenDatei,"<Gebaeudesammlung GebaudesammlungID=\"5\">");} // *** Lselemente in Anlagendatei ***
			if(!AnlagenDatei.exists()) {TextDatei_erweitern(LogDatei,"Die Anlagendatei konnte nicht erstellt werden"); fehler=true;}}            //*** Wenn sie nicht erstellt werden konnte ***

/*********************************************************************************************************************************************************************************************************
***************  ** Errechnen der beiden Ersten Koordinaten (X0 und Y0) welche später mit den Vom User eingegebenen Koordinaten synchronisiert werden ***********************************************
*********************************************************************************************************************************************************************************************************/
		WinkelAlphaRad=Math.toRadians(WinkelAlphaGrad);
		WinkelAlphaSin=Math.sin(WinkelAlphaRad); WinkelAlphaCos=Math.cos(WinkelAlphaRad);
		if(WinkelAlphaGrad==90) {WinkelAlphaCos=0; WinkelAlphaSin=1;}
		System.out.println(KachelGroesse);
		// Per-plate merge canvas in tiles: BildHaelfte tiles on each side of the pivot column and
		// enough rows for the rotated plate's diagonal. Example HundertMeter 1072, tile 512:
		// BildHaelfte 3, BildMitte 1536, BildGroesseX 6, BildGroesseY 1072*1.414/512+2 truncated
		// to 4, so a 3072 x 2048 canvas.
		BildHaelfte=(HundertMeter/KachelGroesse)+1; BildMitte=BildHaelfte*KachelGroesse; BildGroesseX=BildHaelfte*2; BildGroesseY=(int)(((double)HundertMeter*Math.sqrt(2))/KachelGroesse+2);
		// X0 and Y0 place the rotated plate grid in map pixels measured from the top-left corner
		// of the first tile, plus Versatz. At angle 0 they reduce to Versatz plus left offset and
		// Versatz plus top offset, for example 512001 each with zero offsets.
		KoordinateX0=((WinkelAlphaCos*WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse*-1))+Versatz; System.out.println(WinkelAlphaCos*WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse*-1);
		KoordinateX0=KoordinateX0+(WinkelAlphaSin*(OffsetOben)); KoordinateX0=KoordinateX0+(WinkelAlphaCos*OffsetLinks);
		// For an angle a, Y0 moves down by sin²a times the map height in pixels while X0 moves
		// left by sin a times cos a times it; the offsets are then added along the rotated axes.
		KoordinateY0=(WinkelAlphaSin*WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse)+Versatz; System.out.println(WinkelAlphaSin*WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse);
		KoordinateY0=KoordinateY0+(WinkelAlphaCos*OffsetOben);KoordinateY0=KoordinateY0-(WinkelAlphaSin*OffsetLinks);
//**********************************************************************************************************************************************************************************************************
//***************  ** Bestimmen der Anzahl der Bodenplatten (hoch und Breit) ********************************************************************************************************************************
//**********************************************************************************************************************************************************************************************************
		if(OffsetUnten<1000&&OffsetUnten!=0) {BodenPlattenHoch=OffsetUnten;
		}else {BodenPlattenHoch=(int) Math.round(((WinkelAlphaCos*(LetzteZeile-ErsteZeile+1)*KachelGroesse)+(WinkelAlphaSin*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse)-OffsetOben-OffsetUnten)/HundertMeter);}
		// Without a direct count, the count is the rotated map extent minus both offsets divided
		// by the plate length, rounded, and at least 1. Example angle 0, 12 rows of 512 px, top
		// offset 1, bottom 0, HundertMeter 1072: (6144-1)/1072 = 5.73, so 6 plates high.
		BodenPlattenHoch=Math.max(BodenPlattenHoch, 1);
		// Width the same way: 32 columns give (16384-1)/1072 = 15.28, so 15 plates wide.
		if(OffsetRechts<1000&&OffsetRechts!=0) {BodenPlattenBreit=OffsetRechts;
		}else {BodenPlattenBreit=(int) Math.round(((WinkelAlphaCos*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse)+(WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse)-OffsetLinks-OffsetRechts)/HundertMeter);}
		BodenPlattenBreit=Math.max(BodenPlattenBreit, 1);
		// Grid points per edge are plates times density divided by 10, rounded: 15 plates at
		// density 150 give 225, 6 plates give 90.
		RasterBreit=(int)Math.floor(((double)BodenPlattenBreit*Rasterdichte)/10+0.5);
		RasterHoch=(int)Math.floor(((double)BodenPlattenHoch*Rasterdichte)/10+0.5);
//**********************************************************************************************************************************************************************************************************
//***************  ** Bestimmen der Rasterdichte ***********************************************************************************************************************************************************	
//**********************************************************************************************************************************************************************************************************
		Reduzieren: if((RasterBreit+1)*(RasterHoch+1)>MaxRasterdichte) {    // *** Rasterdichte testen und bei zu groß reduzieren ***
			// Density drops by one until (RasterBreit+1)*(RasterHoch+1) fits 800000; once it
			// reaches 12 the labeled break leaves the whole block, skipping the log line, and the
			// check below aborts.
			do { if(Rasterdichte>12) {
				Rasterdichte--;
				System.out.println(Rasterdichte+"  "+(Math.ceil(((double)BodenPlattenBreit*Rasterdichte)/10+0)*Math.ceil(((double)BodenPlattenHoch*Rasterdichte)/10+0)));
				RasterBreit=(int)Math.floor(((double)BodenPlattenBreit*Rasterdichte)/10+0.5);
				RasterHoch=(int)Math.floor(((double)BodenPlattenHoch*Rasterdichte)/10+0.5);
			}else{break Reduzieren;}} while ((RasterBreit+1)*(RasterHoch+1)>MaxRasterdichte);
			TextDatei_erweitern(LogDatei,"Rasterdichte auf "+Rasterdichte+" reduziert.");         //  *** Nachricht in die Log-Datei ***
		}
		// Still too many points is only possible when the density reached 12.
		if((RasterBreit+1)*(RasterHoch+1)>MaxRasterdichte) {TextDatei_erweitern(LogDatei,"Rasterdichte kleiner 12 ist nicht zulaessig."); fehler=true;} 
//********************************************************************************************************************************************************************************************************
// *******  Ausgabe der Projektwerte in die Log-Datei *****************************************************************************************************************************************
//********************************************************************************************************************************************************************************************************
		if(GM){TextDatei_erweitern(LogDatei,"v="+VersionsAngabe+", x1="+ErsteSpalte+", x2="+LetzteSpalte+", y1="+ErsteZeile+", y2="+LetzteZeile+", z="+Zoom);
		}else{TextDatei_erweitern(LogDatei,"x1="+ErsteSpalte+", x2="+LetzteSpalte+", y1="+ErsteZeile+", y2="+LetzteZeile+", z="+Zoom);}
		TextDatei_erweitern(LogDatei,"Rasterdichte="+Rasterdichte+", Winkel="+WinkelAlphaGrad+" Grad, Offsets: Oben="+OffsetOben+", Unten="+OffsetUnten+", Links="+OffsetLinks+", Rechts="+OffsetRechts);

	
//********************************************************************************************************************************************************************************************************
//***************  ** Erstelle ein Fenster mit 19 Zeilen inklusive Progressbars ****************************************************************************************************************************
//********************************************************************************************************************************************************************************************************
		final JFrame Fenster = new JFrame();
		Fenster.setTitle("Bodenplatten-Generator");
		Fenster.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Fenster.setSize(600, 305);
		Fenster.setMinimumSize(new Dimension(350, 305));
		Fenster.setLocationRelativeTo(null);
		Fenster.setVisible(true);
		Container ZeichenFlaeche = Fenster.getContentPane();
		// 19 single-column rows, filled in the add order below: eight info labels, the four stage
		// labels each with its bar, the status line, a spare label and the button.
		Fenster.getContentPane().setLayout(new GridLayout(19, 1));
		Textfeld04 = new JLabel(" Projekt: "+projekt);
		Textfeld05 = new JLabel(" X = "+ ErsteSpalte+" - "+LetzteSpalte);
		Textfeld06 = new JLabel(" Y = "+ ErsteZeile+" - "+LetzteZeile);
		Textfeld07 = new JLabel("");
		if(GM){Textfeld07 = new JLabel(" Zoom = "+Zoom+";  Version = "+VersionsAngabe+";  100m = "+HundertMeter+" Pixel;  Winkel = "+WinkelAlphaGrad);}
		else {Textfeld07 = new JLabel(" Zoom = "+Zoom+";  100m = "+HundertMeter+" Pixel;  Winkel = "+WinkelAlphaGrad+" Grad.");}
		Textfeld08 = new JLabel(" Offset links: "+OffsetLinks+" Pixel;  Offset oben: "+OffsetOben+" Pixel");
		Textfeld09 = new JLabel(" ");
		if(OffsetRechts!=0&&OffsetRechts<1000) {Textfeld09.setText(Textfeld09.getText() + "Vorgabe: "+OffsetRechts+" Bodenplatten breit.");
		}else{Textfeld09.setText(Textfeld09.getText() + "Offset rechts: "+OffsetRechts+" Pixel."); }
		if(OffsetUnten!=0&&OffsetUnten<1000) {Textfeld09.setText(Textfeld09.getText()+ ";  Vorgabe: "+OffsetUnten+" Bodenplatten hoch.");
		}else{Textfeld09.setText(Textfeld09.getText()+ ";  Offset unten: "+OffsetUnten+" Pixel."); }
		Textfeld01 = new JLabel(" Fortschritt Bilder laden"); Textfeld02 = new JLabel(" Fortschritt Bodenplatten erstellen"); Textfeld03 = new JLabel(" Status: OK ");
		Textfeld13 = new JLabel(" Fortschritt Anlage erstellen"); Textfeld10 = new JLabel(" " + BodenPlattenBreit + " x " + BodenPlattenHoch+" Bodenplatten."); Textfeld11 = new JLabel(" "); 
		Textfeld12 = new JLabel(" "); Textfeld14 = new JLabel(" Fortschritt Dateien überprüfenen");
		// The window appears even after a settings error and names the log to look in.
		if(fehler) {Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt");}
		Textfeld01.setHorizontalAlignment(JLabel.CENTER); Textfeld02.setHorizontalAlignment(JLabel.CENTER); Textfeld03.setHorizontalAlignment(JLabel.CENTER);
		Textfeld13.setHorizontalAlignment(JLabel.CENTER); Textfeld14.setHorizontalAlignment(JLabel.CENTER);FortschrittLaden = new JProgressBar();  FortschrittPlatten = new JProgressBar(); FortschrittAnlage = new JProgressBar();  FortschrittDateiPruefung = new JProgressBar(); 
		// The button text doubles as state: it reads Programm abbrechen while work runs, and every
		// error or the end switches it to OK.
		OKKnopf = new JButton("Programm abbrechen");if(fehler) {OKKnopf.setText(" OK");}
		// The listener runs on the event thread while main keeps working; it compares the text by
		// reference with the literal the button was created with, logs a user abort only in that
		// state, then always closes the window and exits.
		OKKnopf.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){
			System.out.println("Knopf gedrückt "+e);System.out.println("OK-Knopf= ");System.out.println("OK-Knopf= "+OKKnopf.getText());
			if(OKKnopf.getText()=="Programm abbrechen"){TextDatei_erweitern(LogDatei,"Programmabbruch durch Benutzer"); TextDatei_erweitern(LogDatei,df.format(new Date())+" Ende des Logs"+"\r\n"+"\r\n"); }
			Fenster.dispose(); System.exit(0);
			}});FortschrittLaden.setValue(0); FortschrittLaden.setStringPainted(true);  FortschrittDateiPruefung.setValue(0); FortschrittDateiPruefung.setStringPainted(false); FortschrittPlatten.setValue(0); FortschrittPlatten.setStringPainted(false); FortschrittAnlage.setValue(0); FortschrittAnlage.setStringPainted(false); 
		ZeichenFlaeche.add(Textfeld04);ZeichenFlaeche.add(Textfeld05);ZeichenFlaeche.add(Textfeld06);ZeichenFlaeche.add(Textfeld07);ZeichenFlaeche.add(Textfeld08);ZeichenFlaeche.add(Textfeld09);ZeichenFlaeche.add(Textfeld10);ZeichenFlaeche.add(Textfeld11);
		ZeichenFlaeche.add(Textfeld01);ZeichenFlaeche.add(FortschrittLaden); ZeichenFlaeche.add(Textfeld14); ZeichenFlaeche.add(FortschrittDateiPruefung); ZeichenFlaeche.add(Textfeld02); ZeichenFlaeche.add(FortschrittPlatten); ZeichenFlaeche.add(Textfeld13);ZeichenFlaeche.add(FortschrittAnlage); 
		ZeichenFlaeche.add(Textfeld03);ZeichenFlaeche.add(Textfeld12); ZeichenFlaeche.add(OKKnopf); Fenster.validate();
		System.out.println(BodenPlattenBreit+" x "+BodenPlattenHoch+" ("+BodenPlattenBreit*BodenPlattenHoch+") Bodenplatten"); System.out.println(""); 
		System.out.println("BodenPlattenHoehe = "+(((WinkelAlphaCos*(LetzteZeile-ErsteZeile+1)*KachelGroesse)+(WinkelAlphaSin*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse)-OffsetOben-OffsetUnten)/HundertMeter));
		System.out.println("BodenPlattenBreite = "+(((WinkelAlphaCos*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse)+(WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse)-OffsetLinks-OffsetRechts)/HundertMeter));
		System.out.println(Math.round(1.30)); System.out.println(Math.round(1.495)); System.out.println(Math.round(1.6));
		// The tile cache folder is created once; failure to create it aborts before any download.
		if(!fehler) {ZielOrdner = new File(projekt);if (!ZielOrdner.exists()) {ZielOrdner.mkdir(); if (ZielOrdner.exists()){TextDatei_erweitern(LogDatei,"Ordner fuer Karten-Stuecke erstellt.");
		}else{TextDatei_erweitern(LogDatei,"Ordner fuer Karten-Stuecke konnte nicht erstellt werden.");fehler=true;}}}
		// Number of base tiles; 32 columns by 12 rows give 384.
		summe=(LetzteSpalte-ErsteSpalte+1)*(LetzteZeile-ErsteZeile+1); 
		// Columns outer, rows inner. Base tile files are named zoom_row_column, with a T after the
		// zoom for OTM, so OTM tiles stay apart from OSM and ORM tiles of the same zoom.
		if(!fehler) {for (SchleifenZaehler1 = ErsteSpalte; SchleifenZaehler1 <= LetzteSpalte; SchleifenZaehler1++){for (SchleifenZaehler2 = ErsteZeile; SchleifenZaehler2 <= LetzteZeile; SchleifenZaehler2++) {
			if(GM) {bilddatei = new File(ZielOrdner, Zoom + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp);
			}else if(ORM||OSM) {bilddatei = new File(ZielOrdner, Zoom + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp);
			}else if(OTM) {bilddatei = new File(ZielOrdner, Zoom + "T_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp);}
			// An existing file is never downloaded again; it counts as vorhanden, which lets a
			// rerun resume after a partial download.
			if (bilddatei.exists()) {vorhanden++;
				// Cached png tiles of 256 x 256 are upscaled to 512 and rewritten in place, so
				// every png tile matches KachelGroesse 512 before stitching.
				if(GrafikTyp.equals("png")) {try (ImageInputStream in = ImageIO.createImageInputStream(bilddatei)) {
					// *** vorhandene 256x256-Kacheln werden auf 512x512 vergrößert ***
					 Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				        if (readers.hasNext()) {
				            ImageReader reader = readers.next();
				            try {
				               reader.setInput(in);
				               // Only the size is read from the header first; full decoding
				               // happens only for small tiles.
				               if (reader.getWidth(0) == 256 && reader.getHeight(0) == 256) {System.out.println("kleines Bild");       
				            	   KachelLaden = ImageIO.read(bilddatei);
					               resizedImage = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
					               g2d_groesse = resizedImage.createGraphics();
					               g2d_groesse.drawImage(KachelLaden, 0, 0, 512, 512,  null);
					               g2d_groesse.dispose();
				            	   ImageIO.write(resizedImage,"png", bilddatei);
				               }
				            } finally {
				               reader.dispose();
				            }
				         }
				} catch (IOException e1) {e1.printStackTrace();}
			}
			} else if(GM) { ServerZufall=(int)((Math.random()*4)+0);
						// URL carries the version, column, row and zoom; the response body is
						// stored as is with the jpg extension.
						try { urlText="https://khms"+ServerZufall+".google.com/kh/v="+VersionsAngabe+"?x="+SchleifenZaehler1+"&y="+SchleifenZaehler2+"&z="+Zoom;
							url = new URL(urlText);
							con = url.openConnection();
							ContentLength=con.getContentLength();
							dis = new DataInputStream(con.getInputStream());  
							// With a known Content-Length exactly that many bytes are read one by
							// one; with -1 all bytes are read at once and the counter starts at
							// the array end, so the loop does nothing.
							fileData = ContentLength<0 ? dis.readAllBytes() : new byte[ContentLength];
							Zaehler=ContentLength<0 ? fileData.length : 0;
							while(Zaehler < fileData.length) {fileData[Zaehler] = dis.readByte();Zaehler++;} 
							dis.close();
							// Written under the same name the existence check used, so the next
							// run counts it as present.
							fos = new FileOutputStream(new  File(ZielOrdner, Zoom + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp));  
							fos.write(fileData); 
							fos.close(); 
							geladen++; 
						} catch (MalformedURLException m) {
							System.out.println(m); System.out.println("URL-Fehler");
							Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");
							// Setting both counters to their last values ends both loops after
							// this pass; overlays for this tile still run, but fehler stops the
							// progress display.
							SchleifenZaehler1 = LetzteSpalte; SchleifenZaehler2 = LetzteZeile;
							TextDatei_erweitern(LogDatei,"URL-Fehler "+m); fehler=true;
						} catch (IOException io) {iotext=io.toString(); System.out.println("Datei fehler");
							System.out.println("Abbruch durch Fehlercode: "+iotext);
							Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");
							System.out.println("Nun sollte OK da stehen ");
							SchleifenZaehler1 = LetzteSpalte; SchleifenZaehler2 = LetzteZeile;
							TextDatei_erweitern(LogDatei,"Abbruch durch HTTP-Fehlercode: "+iotext); fehler=true;
						} finally {try {dis.close();} catch (Exception ex) {} try {fos.close();} catch (Exception ex) {}}
			}else if(ORM||OSM) {ServerZufall=(int)((Math.random()*3)+97);       
			urlText=("http://"+(char)ServerZufall+".tile.openstreetmap.org/"+Zoom+"/"+SchleifenZaehler1+"/"+ SchleifenZaehler2+"."+GrafikTyp);
			PNGladen(urlText, bilddatei,false);
			}else if(OTM) {ServerZufall=(int)((Math.random()*3)+97);       
			urlText=("https://"+(char)ServerZufall+".tile.opentopomap.org/"+Zoom+"/"+SchleifenZaehler1+"/"+ SchleifenZaehler2+"."+GrafikTyp);
			PNGladen(urlText, bilddatei,false);
			}

			// Each requested overlay letter is fetched once per tile into its own file, zoom plus
			// N, S or G, from the matching OpenRailwayMap layer; existing files are kept. Overlays
			// are not counted in geladen, so summe compares base tiles only.
			if((Overlay1.equals("N"))||(Overlay2.equals("N"))||(Overlay3.equals("N"))) {ServerZufall=(int)((Math.random()*3)+97);       
				bilddatei = new File(ZielOrdner, Zoom + "N_"+SchleifenZaehler2+"_"+SchleifenZaehler1+".png");
				if(!bilddatei.exists()) {urlText=("https://"+(char)ServerZufall+".tiles.openrailwaymap.org/standard/"+Zoom+"/"+SchleifenZaehler1+"/"+ SchleifenZaehler2+".png");
					PNGladen(urlText, bilddatei,true);}
				}
			if((Overlay1.equals("S"))||(Overlay2.equals("S"))||(Overlay3.equals("S"))) {ServerZufall=(int)((Math.random()*3)+97);       
				bilddatei = new File(ZielOrdner, Zoom + "S_"+SchleifenZaehler2+"_"+SchleifenZaehler1+".png");
				if(!bilddatei.exists()) {urlText=("https://"+(char)ServerZufall+".tiles.openrailwaymap.org/signals/"+Zoom+"/"+SchleifenZaehler1+"/"+ SchleifenZaehler2+".png");
					PNGladen(urlText, bilddatei,true);}     
				}
			if((Overlay1.equals("G"))||(Overlay2.equals("G"))||(Overlay3.equals("G"))) {ServerZufall=(int)((Math.random()*3)+97);       
				bilddatei = new File(ZielOrdner, Zoom + "G_"+SchleifenZaehler2+"_"+SchleifenZaehler1+".png");
				if(!bilddatei.exists()) {urlText=("https://"+(char)ServerZufall+".tiles.openrailwaymap.org/maxspeed/"+Zoom+"/"+SchleifenZaehler1+"/"+ SchleifenZaehler2+".png");
					PNGladen(urlText, bilddatei,true);}     
				}
// *** Update der Fortschrittanzeige und Kommunikation mit dem Anwender ***************************************************************************************************************************************	
if(!fehler) {FortschrittLaden.setValue((int) ((((SchleifenZaehler1-ErsteSpalte)*(LetzteZeile-ErsteZeile+1)+SchleifenZaehler2-ErsteZeile+1)/((double) (LetzteSpalte-ErsteSpalte+1)*(LetzteZeile-ErsteZeile+1))*100))); 
// Progress is the 1-based tile index over all tiles (the 96th of 384 gives 25 percent); the status
// shows tiles done, loaded plus present, over summe, or the count of retryable failures.
if(Dateifehler) {Textfeld03.setText(" Status: "+DateifehlerAnzahl+" Dateifehler " +" ( "+(geladen+vorhanden)+" / "+summe+" )");
}else{Textfeld03.setText(" Status: OK " + " ( "+(geladen+vorhanden)+" / "+summe+" )");}}
}}
// Runs only if loading started without error; reports skipped and saved tile counts.
TextDatei_erweitern(LogDatei,vorhanden+" vorhandene Dateien uebersprungen, "+geladen+" Dateien gespeichert.");
// Retryable download failures still stop the run here; tiles that did load stay cached for the
// next start.
if(Dateifehler) {fehler=true;};
if(fehler) {Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");}
if(!fehler) {FortschrittLaden.setStringPainted(false); FortschrittDateiPruefung.setStringPainted(true);}
// Every base tile must be present or freshly loaded; an early loop exit after a failure shows up
// as a shortfall and aborts.
if(summe==geladen+vorhanden) {TextDatei_erweitern(LogDatei,"Ueberpruefung beendet, alle "+summe+" benoetigten Dateien sind vorhanden.");
}else{Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK"); TextDatei_erweitern(LogDatei,"nach "+(geladen+vorhanden)+" von "+summe+" Dateien abgebrochen");fehler=true;};
}
// Check pass: every base and overlay tile is decoded once in full, so damaged files are found
// before any plate is built.
if(!fehler) {Dateifehler=false;
for (SchleifenZaehler1 = ErsteSpalte; SchleifenZaehler1 <= LetzteSpalte; SchleifenZaehler1++) { 
	for (SchleifenZaehler2 = ErsteZeile; SchleifenZaehler2 <= LetzteZeile; SchleifenZaehler2++) {
		try {
			TestDateiName="";
			if(GM) {TestDateiName = Zoom + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp;
			}else if(OSM||ORM) {TestDateiName = Zoom + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp;
			}else if(OTM) {TestDateiName=Zoom + "T_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp;}
			// Overlay files are checked under zoom plus letter names with GrafikTyp, which matches
			// the png names the overlay download writes.
			KachelLaden = (ImageIO.read(new File(ZielOrdner,TestDateiName)));
			if (!Overlay1.equals("")){
				TestDateiName = Zoom +Overlay1 + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp;
				KachelLaden = (ImageIO.read(new File(ZielOrdner,TestDateiName)));}
			if (!Overlay2.equals("")){
				TestDateiName =Zoom + Overlay2 + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp;
				KachelLaden = (ImageIO.read(new File(ZielOrdner,TestDateiName)));}
			if (!Overlay3.equals("")){
				TestDateiName = Zoom+ Overlay3 + "_"+SchleifenZaehler2+"_"+SchleifenZaehler1+"."+GrafikTyp;
				KachelLaden = (ImageIO.read(new File(ZielOrdner,TestDateiName)));}
			FortschrittDateiPruefung.setValue((int) ((((SchleifenZaehler1-ErsteSpalte)*(LetzteZeile-ErsteZeile+1)+SchleifenZaehler2-ErsteZeile+1)/((double) (LetzteSpalte-ErsteSpalte+1)*(LetzteZeile-ErsteZeile+1))*100))); 
			if(!fehler) {if(Dateifehler) {Textfeld03.setText(" Status: "+geloescht+" Dateifehler"+ " ( "+(((SchleifenZaehler1-ErsteSpalte)*(LetzteZeile-ErsteZeile+1)+SchleifenZaehler2-ErsteZeile+1))+" / "+((LetzteSpalte-ErsteSpalte+1)*(LetzteZeile-ErsteZeile+1))+" )");
			}else{Textfeld03.setText(" Status: OK "+ " ( "+(((SchleifenZaehler1-ErsteSpalte)*(LetzteZeile-ErsteZeile+1)+SchleifenZaehler2-ErsteZeile+1))+" / "+((LetzteSpalte-ErsteSpalte+1)*(LetzteZeile-ErsteZeile+1))+" )");}}
			} 
			catch (IndexOutOfBoundsException io) {
				// A decoding failure deletes the file named by TestDateiName, the one just read,
				// so the next run downloads it again; the run still aborts after the pass.
				TextDatei_erweitern(LogDatei,"Datei "+ZielOrdner+"\\"+TestDateiName+" ist defekt."); Dateifehler=true;
				new File(ZielOrdner,TestDateiName).delete(); geloescht++;
				Textfeld03.setText(" Status: "+geloescht+" Dateifehler"+ " ( "+(((SchleifenZaehler1-ErsteSpalte)*(LetzteZeile-ErsteZeile+1)+SchleifenZaehler2-ErsteZeile+1))+" / "+((LetzteSpalte-ErsteSpalte+1)*(LetzteZeile-ErsteZeile+1))+" )");
			}catch (IOException e1) {e1.printStackTrace();
				TextDatei_erweitern(LogDatei,"Datei "+ZielOrdner+"\\"+TestDateiName+" ist defekt."); Dateifehler=true;
				new File(ZielOrdner,TestDateiName).delete(); geloescht++;
				Textfeld03.setText(" Status: "+geloescht+" Dateifehler"+ " ( "+(((SchleifenZaehler1-ErsteSpalte)*(LetzteZeile-ErsteZeile+1)+SchleifenZaehler2-ErsteZeile+1))+" / "+((LetzteSpalte-ErsteSpalte+1)*(LetzteZeile-ErsteZeile+1))+" )");}}}
if(geloescht!=0){TextDatei_erweitern(LogDatei, geloescht+" defekte Bilddateien gelöscht.");} }
// Any deleted tile makes this run fail; restarting downloads only the deleted ones again.
if(Dateifehler) {fehler=true; Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");}
if(!fehler) {FortschrittDateiPruefung.setStringPainted(false); FortschrittPlatten.setStringPainted(true);}
// hoehe and breite receive the map extent measured along the rotated plate axes: sine times width
// plus cosine times height, and cosine times width plus sine times height.
if (hoehe<WinkelAlphaSin*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse+WinkelAlphaCos*(LetzteZeile-ErsteZeile+1)*KachelGroesse){
	hoehe=WinkelAlphaSin*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse+WinkelAlphaCos*(LetzteZeile-ErsteZeile+1)*KachelGroesse;}
if(breite<WinkelAlphaCos*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse+WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse){
	breite=WinkelAlphaCos*(LetzteSpalte-ErsteSpalte+1)*KachelGroesse+WinkelAlphaSin*(LetzteZeile-ErsteZeile+1)*KachelGroesse;}
System.out.println((LetzteSpalte-ErsteSpalte+1)+" x "+(LetzteZeile-ErsteZeile+1)+" Karten-Stuecke"); 
System.out.println("Winkel = "+WinkelAlphaGrad);
// Plate loop: columns i from 1 and rows j from 0; plate names use j+1 and i, each with three
// digits.
if(!fehler) {for (SchleifenZaehler1 = 1; SchleifenZaehler1 <= BodenPlattenBreit+0; SchleifenZaehler1++) {
	for (SchleifenZaehler2 = 0; SchleifenZaehler2 <= BodenPlattenHoch-1; SchleifenZaehler2++) {
		// Progress is the 1-based plate index over all plates; the status line shows the same
		// index.
		FortschrittPlatten.setValue((int) ((((double)(SchleifenZaehler1-1)*BodenPlattenHoch+SchleifenZaehler2+1)/BodenPlattenBreit/BodenPlattenHoch*100.))); 
		Textfeld03.setText(" Status: OK "+" ( "+((SchleifenZaehler1-1)*BodenPlattenHoch+SchleifenZaehler2+1)+" / "+(BodenPlattenBreit*BodenPlattenHoch)+" )");
		// X1 and Y1 step from X0 and Y0 by i plate lengths along the rotated x axis and j along
		// the rotated y axis. At angle 0 with HundertMeter 1072, i=1 and j=0 give X1 = X0+1072 and
		// Y1 = Y0; this point becomes the plate's top-right corner below, so column 1 covers X0 to
		// X0+1072.
		KoordinateX1=KoordinateX0;
		KoordinateX1=KoordinateX1+(WinkelAlphaCos*SchleifenZaehler1*HundertMeter);
		KoordinateX1=KoordinateX1+(WinkelAlphaSin*SchleifenZaehler2*HundertMeter);
		KoordinateY1=KoordinateY0; KoordinateY1=KoordinateY1-(WinkelAlphaSin*SchleifenZaehler1*HundertMeter); KoordinateY1=KoordinateY1+(WinkelAlphaCos*SchleifenZaehler2*HundertMeter);
		// X2 and Y2 are the index, relative to the first column and row, of the tile holding X1,
		// Y1; subtracting KachelVersatz undoes the 1000-tile shift added to X0 and Y0.
		KoordinateX2=(int)(Math.floor(KoordinateX1/KachelGroesse))-KachelVersatz;
		KoordinateY2=(int)(Math.floor(KoordinateY1/KachelGroesse))-KachelVersatz;
		// X3 and Y3 are minus the position of X1, Y1 inside that tile. Example X1 = 513073, tile
		// 512: 513073/512 floors to 1002, so X2 = 2, and 513073 % 512 = 49, so X3 = -49. Java's
		// remainder keeps the dividend's sign, which is why the coordinates are kept positive by
		// the shift.
		KoordinateX3=(int)Math.round((-1*KoordinateX1)%KachelGroesse);
		KoordinateY3=(int)Math.round(-1*(KoordinateY1%KachelGroesse));
		System.out.println(KoordinateX1+" "+KoordinateY1+" "+KoordinateX2+" "+KoordinateY2+" "+KoordinateX3+" "+KoordinateY3+" "+BildHaelfte);
		// png sources need alpha, which keeps areas without tiles transparent; the jpg source uses
		// plain RGB.
		if(GrafikTyp.equals("png")) {mergeImage =  new BufferedImage(KachelGroesse*BildGroesseX, KachelGroesse*BildGroesseY, BufferedImage.TYPE_INT_ARGB);
		}else if(GrafikTyp.equals("jpg")) {mergeImage =  new BufferedImage(KachelGroesse*BildGroesseX, KachelGroesse*BildGroesseY, BufferedImage.TYPE_INT_RGB);}
	// Tile columns from BildHaelfte left to BildHaelfte right of the pivot tile, rows from the
	// pivot tile down over BildGroesseY+1 tiles; tiles outside the project range are skipped and
	// leave that area empty.
	for (SchleifenZaehler3 = -1*BildHaelfte+KoordinateX2+ErsteSpalte; SchleifenZaehler3 <= BildHaelfte+KoordinateX2+ErsteSpalte-0; SchleifenZaehler3++) {
			if (SchleifenZaehler3>=ErsteSpalte&&SchleifenZaehler3<=LetzteSpalte) {
			for (SchleifenZaehler4 = 0+KoordinateY2+ErsteZeile; SchleifenZaehler4 <= BildGroesseY+KoordinateY2+ErsteZeile; SchleifenZaehler4++) {
				if(SchleifenZaehler4>=ErsteZeile&&SchleifenZaehler4<=LetzteZeile) {
					// The pivot tile row is drawn at the top shifted up by -Y3 and the pivot
					// column at BildMitte shifted left by -X3, so point X1, Y1 lands at
					// (BildMitte, 0). Example X3 = -49, BildMitte 1536: the pivot tile is drawn at
					// x 1487 and its pixel 49 lands on 1536.
					PositionY=(SchleifenZaehler4-ErsteZeile-KoordinateY2)*KachelGroesse+KoordinateY3;
					PositionX=(SchleifenZaehler3-ErsteSpalte-KoordinateX2)*KachelGroesse+BildMitte+KoordinateX3;
					if(GM) {TestDateiName = Zoom + "_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp;
					}else if(OSM||ORM) {TestDateiName = Zoom + "_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp;
					}else if(OTM) {TestDateiName=Zoom + "T_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp;}
				// Missing tiles are left blank; after the check pass all base tiles are expected
				// to exist.
				if (new File(ZielOrdner,TestDateiName).exists()) {
					try {KachelLaden = ImageIO.read(new File(ZielOrdner,TestDateiName));
						if (!Overlay1.equals("")){
							// Overlays are stacked in slot order onto a 512 x 512 ARGB copy: tile
							// first, overlay on top, then the result is drawn back over the tile.
							// The fixed 512 fits because overlays are only set for ORM, whose
							// tiles are 512.
							Overlay = ImageIO.read(new File(ZielOrdner, Zoom+ Overlay1+ "_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp));
							combined = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
							g = combined.createGraphics();
							g.drawImage(KachelLaden, 0, 0, null);
							g.drawImage(Overlay, 0, 0, null);
							KachelLaden.getGraphics().drawImage(combined, 0, 0, null);}
						if (!Overlay2.equals("")){
							Overlay = ImageIO.read(new File(ZielOrdner, Zoom+ Overlay2+ "_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp));
							combined = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
							g = combined.createGraphics();
							g.drawImage(KachelLaden, 0, 0, null);
							g.drawImage(Overlay, 0, 0, null);
							KachelLaden.getGraphics().drawImage(combined, 0, 0, null);}
						if (!Overlay3.equals("")){
							Overlay = ImageIO.read(new File(ZielOrdner, Zoom+ Overlay3 + "_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp));
							combined = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
							g = combined.createGraphics();
							g.drawImage(KachelLaden, 0, 0, null);
							g.drawImage(Overlay, 0, 0, null);
							KachelLaden.getGraphics().drawImage(combined, 0, 0, null);}
					// The composed tile goes into the merge canvas at its computed position.
					mergeImage.createGraphics().drawImage(KachelLaden, PositionX,  PositionY, null);} 
					catch (IndexOutOfBoundsException io) {iotext=io.toString(); System.out.println("Abbruch durch Fehlercode: "+iotext);System.out.print("Letzte Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp+"     ");
						Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");
						// Any failure reading or drawing a tile logs the base tile name, sets
						// fehler and switches the status to abort.
						TextDatei_erweitern(LogDatei,"Abbruch Fehlercode: "+io+" bei Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp); fehler=true;
						} 
					catch (IllegalArgumentException io) {iotext=io.toString(); System.out.println("Abbruch durch Fehlercode: "+iotext);System.out.print("Letzte Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp+"     ");
						Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");
						TextDatei_erweitern(LogDatei,"Abbruch Fehlercode: "+io+" bei Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp); fehler=true;
						} 
					catch (NullPointerException io) {iotext=io.toString(); System.out.println("Abbruch durch Fehlercode: "+iotext);System.out.print("Letzte Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp+"     ");
						Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");
						TextDatei_erweitern(LogDatei,"Abbruch Fehlercode: "+io+" bei Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp); fehler=true;
						} 
					catch (IOException io) {iotext=io.toString(); System.out.println("Abbruch durch Fehlercode: "+iotext);System.out.print("Letzte Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp+"     ");
						Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");
						TextDatei_erweitern(LogDatei,"Abbruch Fehlercode: "+io+" bei Datei: "+ZielOrdner+"\\"+Zoom+"_"+SchleifenZaehler4+"_"+SchleifenZaehler3+"."+GrafikTyp); fehler=true;
						} 
				}
			}
	}}}
	// Rotation and output buffers match the source: ARGB for png, RGB for jpg. GedrehteGrafik is
	// one plate, HundertMeter square in map pixels; the two 2144 buffers hold the scaled output.
	if(GrafikTyp.equals("png")) {RotatedImage =  new BufferedImage(KachelGroesse*BildGroesseX, KachelGroesse*BildGroesseY, BufferedImage.TYPE_INT_ARGB);
	GedrehteGrafik = new BufferedImage(HundertMeter, HundertMeter, BufferedImage.TYPE_INT_ARGB);
	AusgabeGrafik = new BufferedImage(newImageSize, newImageSize, BufferedImage.TYPE_INT_ARGB); resizedImage = new BufferedImage(newImageSize, newImageSize, BufferedImage.TYPE_INT_ARGB);
	}else if(GrafikTyp.equals("jpg")) {RotatedImage =  new BufferedImage(KachelGroesse*BildGroesseX, KachelGroesse*BildGroesseY, BufferedImage.TYPE_INT_RGB);
	GedrehteGrafik = new BufferedImage(HundertMeter, HundertMeter, BufferedImage.TYPE_INT_RGB);
	AusgabeGrafik = new BufferedImage(newImageSize, newImageSize, BufferedImage.TYPE_INT_RGB); resizedImage = new BufferedImage(newImageSize, newImageSize, BufferedImage.TYPE_INT_RGB);
	}
	//*** Erstellung Rotieren der Bodenplatten ********************************************************************************************
	g2d_drehen= (Graphics2D) RotatedImage.getGraphics();
	g2d_drehen.rotate(WinkelAlphaRad, BildMitte,0);                 // **** Bild rotieren Winkel in Radianten , Zentrum des Bildes beim Rotieren   **
	g2d_drehen.drawImage(mergeImage, 0, 0, null); 				    // **** Rotiertes Bild einsetzen ***********************                   **
	// Drawing the rotated canvas at x = HundertMeter - BildMitte moves the pivot to the plate's
	// right edge, and the plate keeps the square left of and below it. Example 1072 - 1536 = -464.
	GedrehteGrafik.getGraphics().drawImage(RotatedImage, HundertMeter-BildMitte, 0, null);// **** Gedrehtes Bild wird eingesetzt    *********                   **
    if(GrafikTyp.equals("png")){
   	}else if(GrafikTyp.equals("jpg")){
   	}
    // Scales the plate square to 2144 x 2144, a factor of 2 for 1072 map pixels.
    g2d_groesse = resizedImage.createGraphics();g2d_groesse.drawImage(GedrehteGrafik, 0, 0, newImageSize, newImageSize, null);g2d_groesse.dispose();//**** auf die Ausgabegröße skalieren ***
	g2d_drehen.dispose();AusgabeGrafik.getGraphics().drawImage(resizedImage, 0, 0, null);
	// Plate names are BP_, the project with spaces as underscores, the folded angle as a double,
	// row j+1 and column i with three digits, e.g. BP_Berlin_Hbf_0.0_001X001. An existing model of
	// that name is deleted first because Files.copy without options fails on an existing target.
	if(new File("" + PlattenOrdner +File.separator+projekt+File.separator + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".3dm").exists()) {(new File("" + PlattenOrdner +File.separator+projekt+File.separator + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".3dm")).delete();  }

	//***  Platten 3dm kopieren  **************************************************************************************************************************************************************
	copySourcePath = Paths.get(""+ PlattenOrdner+File.separator+PlattenName+".3dm");
	copyTargetPath = Paths.get("" + PlattenOrdner +File.separator+projekt+File.separator + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".3dm"); 
	// Each plate model is a copy of the template; a failed copy logs and sets fehler.
	try {Files.copy(copySourcePath, copyTargetPath);
	} catch (IOException e1) {e1.printStackTrace(); TextDatei_erweitern(LogDatei,"Abbruch durch Fehlercode: "+e1); fehler=true;}
	//*** Die erste Platte wird um 1 cm versetzt platziert *************************************************************************************
	if(SchleifenZaehler1==1&&SchleifenZaehler2==0) {
		if(IM){ AnlagenDatei_erweitern(AnlagenDatei,  "<Immobile gsbname=\"\\Immobilien\\Ausstattung\\"+projekt+"\\" + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".3dm"+"\" Smoke=\"0\" Fire=\"0\" Light=\"1\" ImmoIdx=\""+ ((SchleifenZaehler1-1)*BodenPlattenHoch+SchleifenZaehler2+1)+"\"><Dreibein><Vektor x=\""+(SchleifenZaehler1*10000-BodenPlattenBreit*5000-5001)+"\" y=\""+(BodenPlattenHoch*5000+5001-(SchleifenZaehler2+1)*10000)+"\" z=\"0\">Pos</Vektor><Vektor x=\"1\" y=\"0\" z=\"0\">Dir</Vektor><Vektor x=\"0\" y=\"1\" z=\"0\">Nor</Vektor><Vektor x=\"0\" y=\"0\" z=\"1\">Bin</Vektor></Dreibein><Modell/></Immobile>" );
		}else if (LS){AnlagenDatei_erweitern(AnlagenDatei, "<Immobile gsbname=\"\\Lselemente\\Bodenplatten\\"+projekt+"\\" + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".3dm"+"\" Smoke=\"0\" Fire=\"0\" Light=\"1\" ImmoIdx=\""+ ((SchleifenZaehler1-1)*BodenPlattenHoch+SchleifenZaehler2+1)+"\"><Dreibein><Vektor x=\""+(SchleifenZaehler1*10000-BodenPlattenBreit*5000-5001)+"\" y=\""+(BodenPlattenHoch*5000+5001-(SchleifenZaehler2+1)*10000)+"\" z=\"0\">Pos</Vektor><Vektor x=\"1\" y=\"0\" z=\"0\">Dir</Vektor><Vektor x=\"0\" y=\"1\" z=\"0\">Nor</Vektor><Vektor x=\"0\" y=\"0\" z=\"1\">Bin</Vektor></Dreibein><Modell/></Immobile>" );}
	}else{
		if(IM){ AnlagenDatei_erweitern(AnlagenDatei, "<Immobile gsbname=\"\\Immobilien\\Ausstattung\\"+projekt+"\\" + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".3dm"+"\" Smoke=\"0\" Fire=\"0\" Light=\"1\" ImmoIdx=\""+ ((SchleifenZaehler1-1)*BodenPlattenHoch+SchleifenZaehler2+1)+"\"><Dreibein><Vektor x=\""+(SchleifenZaehler1*10000-BodenPlattenBreit*5000-5000)+"\" y=\""+(BodenPlattenHoch*5000+5000-(SchleifenZaehler2+1)*10000)+"\" z=\"0\">Pos</Vektor><Vektor x=\"1\" y=\"0\" z=\"0\">Dir</Vektor><Vektor x=\"0\" y=\"1\" z=\"0\">Nor</Vektor><Vektor x=\"0\" y=\"0\" z=\"1\">Bin</Vektor></Dreibein><Modell/></Immobile>" );
		}else if (LS){AnlagenDatei_erweitern(AnlagenDatei, "<Immobile gsbname=\"\\Lselemente\\Bodenplatten\\"+projekt+"\\" + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".3dm"+"\" Smoke=\"0\" Fire=\"0\" Light=\"1\" ImmoIdx=\""+ ((SchleifenZaehler1-1)*BodenPlattenHoch+SchleifenZaehler2+1)+"\"><Dreibein><Vektor x=\""+(SchleifenZaehler1*10000-BodenPlattenBreit*5000-5000)+"\" y=\""+(BodenPlattenHoch*5000+5000-(SchleifenZaehler2+1)*10000)+"\" z=\"0\">Pos</Vektor><Vektor x=\"1\" y=\"0\" z=\"0\">Dir</Vektor><Vektor x=\"0\" y=\"1\" z=\"0\">Nor</Vektor><Vektor x=\"0\" y=\"0\" z=\"1\">Bin</Vektor></Dreibein><Modell/></Immobile>" );}
	}
	//******  Hier wird die .ini Datei erstelt *************** 	
	if(new File("" + PlattenOrdner +File.separator+projekt+ File.separator + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".ini").exists()) {(new File("" + PlattenOrdner +File.separator+projekt + File.separator + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".ini")).delete();  }
	// Both files close through try-with-resources; any failure, including a missing template .ini,
	// logs and sets fehler.
	try (BufferedReader in = new BufferedReader(new FileReader(PlattenOrdner+File.separator+PlattenName+".ini"));BufferedWriter out = new BufferedWriter(new FileWriter("" + PlattenOrdner +File.separator+projekt+ File.separator + "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1) + ".ini"))) {
		zeile="";
		while ((zeile = in.readLine()) != null) {
			// The template's display name, in each spelling listed here and for both plate
			// heights, is replaced by the plate name, so each copy shows its own name. replaceAll
			// reads the first argument as a regular expression.
			zeile=zeile.replaceAll("Base plate H 0 KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			zeile=zeile.replaceAll("Bodenplatte H 0 KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			zeile=zeile.replaceAll("Plaque de base H 0 KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			zeile=zeile.replaceAll("Plyta podstawy H 0 KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			zeile=zeile.replaceAll("Base plate H 20cm KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			zeile=zeile.replaceAll("Bodenplatte H 20cm KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			zeile=zeile.replaceAll("Plaque de base H 20cm KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			zeile=zeile.replaceAll("Plyta podstawy H 20cm KL1", "BP_" + projekt.replaceAll(" ", "_") + "_" + WinkelAlphaGrad + "_" + new DecimalFormat("#000").format(SchleifenZaehler2 + 1) + "X"+ new DecimalFormat("#000").format(SchleifenZaehler1));
			// Lines are rewritten with CRLF endings whatever the template used.
			out.append(zeile+"\r\n"); 
	}
	} catch (Exception e) {e.printStackTrace(); TextDatei_erweitern(LogDatei,"Abbruch durch Fehlercode: "+e); fehler=true;} 

//**********************************************************************************************************************************************************************************************************
// *** Hier wird die Grafik (JPG oder PNG) auf 2144 x 2144 gespeichert, dazu die DDS-Datei
//**********************************************************************************************************************************************************************************************************
		try { ImageIO.write(AusgabeGrafik,GrafikTyp,new File(PlattenOrdner  +File.separator+projekt+File.separator+"JPGs_PNGs", "BP_"+projekt.replaceAll(" ", "_")+"_"+WinkelAlphaGrad+"_"+new DecimalFormat("#000").format(SchleifenZaehler2+1)+"X"+new DecimalFormat("#000").format(SchleifenZaehler1)+"."+GrafikTyp) );
            // The same plate image also goes out as a DDS texture, DXT5-compressed through JOGL's
            // TextureIO without mipmaps, into the project plate folder beside the model.
            TextureIO.write(AWTTextureIO.newTextureData(GLProfile.getDefault(), AusgabeGrafik, GL2.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT, GL2.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT, false), new File(PlattenOrdner +File.separator+projekt, "BP_"+projekt.replaceAll(" ", "_")+"_"+WinkelAlphaGrad+"_"+new DecimalFormat("#000").format(SchleifenZaehler2+1)+"X"+new DecimalFormat("#000").format(SchleifenZaehler1)+".dds"));	
		// OTM plates are additionally written as 72-dpi BMP copies beside the jpg and png ones.
		if(OTM) {
			System.out.println("BMP schreiben");
			// Drawn into an RGB image first, so the BMP carries no alpha channel.
			combined = new BufferedImage(newImageSize, newImageSize, BufferedImage.TYPE_INT_RGB); combined.getGraphics().drawImage(AusgabeGrafik, 0, 0, null);
			// writeBMP is an instance method, hence the throwaway instance; the stream is closed
			// right after.
			fos = new FileOutputStream(new File(PlattenOrdner  +File.separator+projekt+File.separator+"JPGs_PNGs", "BP_"+projekt.replaceAll(" ", "_")+"_"+WinkelAlphaGrad+"_"+new DecimalFormat("#000").format(SchleifenZaehler2+1)+"X"+new DecimalFormat("#000").format(SchleifenZaehler1)+".bmp")); new Bodenbilder().writeBMP(fos, combined, 72); fos.close();
			
		}
		}catch (IIOException io ) {iotext=io.toString(); System.out.println("Abbruch durch Fehlercode: "+iotext); TextDatei_erweitern(LogDatei,"Abbruch durch Fehlercode: "+iotext); fehler=true;
		}catch (IOException io) {
			// An IOException from any of the writes aborts with the status and OK button set.
			iotext=io.toString(); System.out.println("Abbruch durch Fehlercode: "+iotext);
			Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");
			TextDatei_erweitern(LogDatei,"Abbruch durch Fehlercode: "+iotext); fehler=true;
		}        
}
/*
// ************************************************************************************************************************************************************************************************************
// ***************  ** Hier wird die Anlagen-Datei angehängt und bestimmt das größte X (ExtX) und das größte Y (ExtY) der Bodenplatten                                        ** 
// ************************************************************************************************************************************************************************************************************
*/
		}
// Arrangement completion runs only when the plate stage started without error: it closes the plate
// collection and appends fixed goods, camera, settings, weather and timetable blocks.
Textfeld03.setText(" Status: Anlagendatei wird erstellt");
AnlagenDatei_erweitern( AnlagenDatei, "</Gebaeudesammlung>"); AnlagenDatei_erweitern( AnlagenDatei,  "<Goods count=\"0\"/>");AnlagenDatei_erweitern( AnlagenDatei,  "<Kammerasammlung cnt=\"160\">");
// Two loops of 80 give the 160 empty camera entries the collection tag announces.
for (SchleifenZaehler1 = 1; SchleifenZaehler1 <= 80; SchleifenZaehler1++) {AnlagenDatei_erweitern( AnlagenDatei, "<Kammera name=\"Leer\"><Dreibein><Vektor x=\"6000\" y=\"-6000\" z=\"400\">Pos</Vektor><Vektor x=\"-6000\" y=\"6000\" z=\"-400\">Dir</Vektor><Vektor x=\"-0.7071068\" y=\"-0.7071068\" z=\"0\">Nor</Vektor><Vektor x=\"-3.329636E-02\" y=\"3.329636E-02\" z=\"0.9988908\">Bin</Vektor></Dreibein></Kammera>" );}
for (SchleifenZaehler1 = 1; SchleifenZaehler1 <= 80; SchleifenZaehler1++) {AnlagenDatei_erweitern( AnlagenDatei, "<Kammera name=\"Leer\"><Dreibein><Vektor x=\"6000\" y=\"-6000\" z=\"400\">Pos</Vektor><Vektor x=\"-6000\" y=\"6000\" z=\"-400\">Dir</Vektor><Vektor x=\"-0.7071068\" y=\"-0.7071068\" z=\"0\">Nor</Vektor><Vektor x=\"-3.329636E-02\" y=\"3.329636E-02\" z=\"0.9988908\">Bin</Vektor></Dreibein></Kammera>" );}
AnlagenDatei_erweitern( AnlagenDatei, "</Kammerasammlung>");
AnlagenDatei_erweitern( AnlagenDatei,  "<Settings ActCamera_POSX=\"6000\" ActCamera_POSY=\"-6000\" ActCamera_POSZ=\"400\" ActCamera_DIRX=\"-6000\" ActCamera_DIRY=\"6000\" ActCamera_DIRZ=\"-400\" ActCamera_BINX=\"-3.329636E-02\" ActCamera_BINY=\"3.329636E-02\" ActCamera_BINZ=\"0.9988908\" ActCamera_NORX=\"-0.7071068\" ActCamera_NORY=\"-0.7071068\" ActCamera_NORZ=\"0\"" );
AnlagenDatei_erweitern( AnlagenDatei,  " Plan2DZoom=\"3\" Plan2DPosX=\"4297\" Plan2DPosY=\"2148\" GREAT_CL=\"140\"");
// Hotkey attributes THotKey_A to THotKey_Z, from character codes 65 to 90, all empty.
for (SchleifenZaehler1 = 1; SchleifenZaehler1 <= 26; SchleifenZaehler1++) {AnlagenDatei_erweitern( AnlagenDatei, " THotKey_"+((char)(64+SchleifenZaehler1))+"=\"\"" );}
AnlagenDatei_erweitern( AnlagenDatei,  "/>");AnlagenDatei_erweitern( AnlagenDatei,  "<Options RouteItems=\"0\" SoundItems=\"0\"/>");
AnlagenDatei_erweitern( AnlagenDatei,  "<Weather bRandom=\"0\" bClock=\"0\" bDay=\"1\" bNight=\"0\" bRain=\"0\" bWind=\"0\" bSnow=\"0\" bSun=\"1\" bMoon=\"1\" bClouds=\"1\" bStars=\"0\" iRain=\"35\" iWind=\"10\" iSnow=\"50\" iTimeSun=\"6\" iTimeMoon=\"2\" iTimeRandom=\"1\" TimeH=\"15\" TimeM=\"25\" TimeS=\"14\" TimeInSec=\"55514\" TimeStep=\"1\" Ambient=\"16777215\" DirLight=\"16777215\"" );
AnlagenDatei_erweitern( AnlagenDatei,  " SkyColor1=\"5455679\" SkyColor2=\"5455679\" SkyColor3=\"10067077\" SkyColor4=\"15916724\" SkyColor5=\"15855584\" SkyColor6=\"14272697\" SkyColor7=\"11848949\" SkyColor8=\"8022360\"/>");
AnlagenDatei_erweitern( AnlagenDatei,  "<TimeTable TimeTableItems=\"0\" VehicleItems=\"0\"/>");
//*** <Schandlaft ***************************************************************************************************************************************************************
AnlagenDatei_erweitern( AnlagenDatei,  "<Schandlaft extX=\""+(int)(Math.floor((double)BodenPlattenBreit*Rasterdichte/10+0.5))+"\"");
// extY, like extX on the line before, repeats the grid size formula, so both equal RasterBreit and
// RasterHoch after any density reduction, for example 225 and 90.
AnlagenDatei_erweitern( AnlagenDatei,  " extY=\""+(int)(Math.floor((double)BodenPlattenHoch*Rasterdichte/10+0.5))+"\"");
// posX = -extX * 50000/density, so the grid starts half the plate area left of the origin: 225 *
// -333.33 = -75000, matching 15 plates * 10000 / 2. posY likewise gives -30000 for 90 points.
AnlagenDatei_erweitern( AnlagenDatei,  " posX=\""+(int)(Math.floor((int)(Math.floor((double)BodenPlattenBreit*Rasterdichte/10+0.5))*(-1)*(50000./Rasterdichte)))+"\"");
AnlagenDatei_erweitern( AnlagenDatei,  " posY=\""+(int)(Math.floor((int)(Math.floor((double)BodenPlattenHoch*Rasterdichte/10+0.5))*(-1)*(50000./Rasterdichte)))+"\"");
// dichte is the density divided by 100000, 0.0015 for density 150; the height limits are fixed.
AnlagenDatei_erweitern( AnlagenDatei,  " h_max=\"100000\" h_min=\"-10000\" dichte=\""+(Rasterdichte/100000.)+"\"");
// The four grid files are referenced by name; they are written below into the working directory.
AnlagenDatei_erweitern( AnlagenDatei,  " HoehenFile=\"\\"+projekt.replaceAll(" ", "_")+"H.bmp\"");
AnlagenDatei_erweitern( AnlagenDatei,  " FarbenFile=\"\\"+projekt.replaceAll(" ", "_")+"F.bmp\"");
AnlagenDatei_erweitern( AnlagenDatei,  " TexturenFile=\"\\"+projekt.replaceAll(" ", "_")+"T.bmp\"");
AnlagenDatei_erweitern( AnlagenDatei,  " TextureBinFile=\"\\"+projekt.replaceAll(" ", "_")+"B.bmp\"");
AnlagenDatei_erweitern( AnlagenDatei,  "/>");
AnlagenDatei_erweitern( AnlagenDatei, "<Beschreibung> Erstellt mit dem Bodenplattetool von JohnDoe</Beschreibung>" );
// Closes the root element, which completes the file.
AnlagenDatei_erweitern( AnlagenDatei,  "</sutrackp>");
}
// *** nur für die Konsole um sicher zu sein, das alles korrekt erstellt bzw. berechnet wurde ******************************************************************************************************************************************
System.out.println(BildMitte+" x "+BildHaelfte+" x "+BildGroesseX+" x "+BildGroesseY ); System.out.println(BildGroesseX*256+" x "+BildGroesseY*256 );System.out.println("Hier wird die Datei geschrieben");	System.out.println((int)WinkelAlphaGrad);
System.out.println(KoordinateX0+"  "+KoordinateY0);System.out.println(KoordinateX0/KachelGroesse+"  "+KoordinateY0/KachelGroesse);
System.out.println((int)(KoordinateX0/KachelGroesse)+"  "+(int)(KoordinateY0/KachelGroesse));
System.out.println(Math.ceil((KoordinateX0/KachelGroesse))+"  "+Math.ceil((KoordinateY0/KachelGroesse)));
System.out.println((int)Math.ceil((KoordinateX0/KachelGroesse))+"  "+(int)Math.ceil((KoordinateY0/KachelGroesse)));
System.out.println((KoordinateX0%KachelGroesse)+"  "+(KoordinateY0%KachelGroesse)); 
System.out.println((KoordinateX0-(int)KoordinateX0)+"  "+(KoordinateY0-(int)KoordinateY0));
 System.out.println(((WinkelAlphaCos*(LetzteZeile-ErsteZeile+1)+(WinkelAlphaSin*(LetzteSpalte-ErsteSpalte+1)))-OffsetLinks-OffsetRechts)/HundertMeter); 
System.out.println(Math.max(-1, 0)+"x"+BodenPlattenHoch);
//********************************************************************************************************************************************************************************************************
//********* Erstellung der "norm"-Dateien (bmp-Format) welche die Bodenplatten verformen werden  ****************************************************************************************************
//********************************************************************************************************************************************************************************************************
if(!fehler) {FortschrittPlatten.setStringPainted(false); FortschrittAnlage.setStringPainted(true);
	try {
		// Files are created in the working directory, named after the project with H, F, T and B
		// suffixes.
		HoehenFile = new FileOutputStream(projekt.replaceAll(" ", "_")+"H.bmp"); FarbenFile = new FileOutputStream(projekt.replaceAll(" ", "_")+"F.bmp"); TexturenFile = new FileOutputStream(projekt.replaceAll(" ", "_")+"T.bmp"); TextureBinFile = new FileOutputStream(projekt.replaceAll(" ", "_")+"B.bmp");
		NullBytes=1;
		HoehenFile.write(66);FarbenFile.write(66);TexturenFile.write(66);TextureBinFile.write(66);
		HoehenFile.write(77);FarbenFile.write(77);TexturenFile.write(77);TextureBinFile.write(77);
		// Pixel size equals the grid size written as extX and extY, so the grid files match the
		// arrangement entry.
		PixelBreite=(int)Math.floor(((double)BodenPlattenBreit*Rasterdichte)/10+0.5);
		PixelHoehe=(int)Math.floor(((double)BodenPlattenHoch*Rasterdichte)/10+0.5);
		// File size is 54 header bytes plus rows padded to a multiple of 4 bytes. Example 225 x
		// 90: a row of 675 bytes pads to 169*4 = 676, giving 54 + 4*90*169 = 60894.
		DateiGroesse=54+(4*PixelHoehe*(int)Math.ceil(((double)PixelBreite*3)/4));
		BildByte=(3*PixelHoehe*PixelBreite);
		// Padding per row, 676 - 675 = 1 in the example; BildByte, 60750 there, counts pixel bytes
		// without padding.
		NullBytes=(4*((int)Math.ceil(((double)PixelBreite*3)/4)))-(PixelBreite*3);
		// Multi-byte header fields are written little-endian by taking the value mod 256 and
		// dividing by 256, four bytes in all; every file gets the same header.
		HoehenFile.write((byte) (DateiGroesse%256));FarbenFile.write((byte) (DateiGroesse%256));TexturenFile.write((byte) (DateiGroesse%256));TextureBinFile.write((byte) (DateiGroesse%256)); 
		DateiGroesse=DateiGroesse/256;HoehenFile.write((byte) (DateiGroesse%256));FarbenFile.write((byte) (DateiGroesse%256));TexturenFile.write((byte) (DateiGroesse%256));TextureBinFile.write((byte) (DateiGroesse%256)); 
		DateiGroesse=DateiGroesse/256;HoehenFile.write((byte) (DateiGroesse%256));FarbenFile.write((byte) (DateiGroesse%256));TexturenFile.write((byte) (DateiGroesse%256));TextureBinFile.write((byte) (DateiGroesse%256)); 
		DateiGroesse=DateiGroesse/256;HoehenFile.write((byte) (DateiGroesse));FarbenFile.write((byte) (DateiGroesse));TexturenFile.write((byte) (DateiGroesse));TextureBinFile.write((byte) (DateiGroesse)); 
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		// Pixel data starts at byte 54, right after the 14-byte file header and the 40-byte info
		// header that follows.
		HoehenFile.write(54);FarbenFile.write(54);TexturenFile.write(54);TextureBinFile.write(54); 
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(40);FarbenFile.write(40);TexturenFile.write(40);TextureBinFile.write(40);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		// Width is consumed by repeated division and restored from the grid formula afterwards, as
		// is the height below.
		HoehenFile.write((byte) (PixelBreite%256));FarbenFile.write((byte) (PixelBreite%256));TexturenFile.write((byte) (PixelBreite%256));TextureBinFile.write((byte) (PixelBreite%256)); 
		PixelBreite=PixelBreite/256;HoehenFile.write((byte) (PixelBreite%256));FarbenFile.write((byte) (PixelBreite%256));TexturenFile.write((byte) (PixelBreite%256));TextureBinFile.write((byte) (PixelBreite%256));
		PixelBreite=PixelBreite/256;HoehenFile.write((byte) (PixelBreite%256));FarbenFile.write((byte) (PixelBreite%256));TexturenFile.write((byte) (PixelBreite%256));TextureBinFile.write((byte) (PixelBreite%256));
		PixelBreite=PixelBreite/256;HoehenFile.write((byte) (PixelBreite));FarbenFile.write((byte) (PixelBreite));TexturenFile.write((byte) (PixelBreite));TextureBinFile.write((byte) (PixelBreite)); 
		PixelBreite=(int)Math.floor(((double)BodenPlattenBreit*Rasterdichte)/10+0.5);
		HoehenFile.write((byte) (PixelHoehe%256));FarbenFile.write((byte) (PixelHoehe%256));TexturenFile.write((byte) (PixelHoehe%256));TextureBinFile.write((byte) (PixelHoehe%256));
		PixelHoehe=PixelHoehe/256;HoehenFile.write((byte) (PixelHoehe%256));FarbenFile.write((byte) (PixelHoehe%256));TexturenFile.write((byte) (PixelHoehe%256));TextureBinFile.write((byte) (PixelHoehe%256));
		PixelHoehe=PixelHoehe/256;HoehenFile.write((byte) (PixelHoehe%256));FarbenFile.write((byte) (PixelHoehe%256));TexturenFile.write((byte) (PixelHoehe%256));TextureBinFile.write((byte) (PixelHoehe%256)); 
		PixelHoehe=PixelHoehe/256;HoehenFile.write((byte) (PixelHoehe));FarbenFile.write((byte) (PixelHoehe));TexturenFile.write((byte) (PixelHoehe));TextureBinFile.write((byte) (PixelHoehe)); 
		PixelHoehe=(int)Math.floor(((double)BodenPlattenHoch*Rasterdichte)/10+0.5);
		// One plane, 24 bits per pixel, then no compression.
		HoehenFile.write(1);FarbenFile.write(1);TexturenFile.write(1);TextureBinFile.write(1);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(24);FarbenFile.write(24);TexturenFile.write(24);TextureBinFile.write(24);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);
		// The image size field holds the unpadded pixel byte count.
		HoehenFile.write((byte) (BildByte%256));FarbenFile.write((byte) (BildByte%256));TexturenFile.write((byte) (BildByte%256));TextureBinFile.write((byte) (BildByte%256)); 
		BildByte=BildByte/256;HoehenFile.write((byte) (BildByte%256));FarbenFile.write((byte) (BildByte%256));TexturenFile.write((byte) (BildByte%256));TextureBinFile.write((byte) (BildByte%256));
		BildByte=BildByte/256;HoehenFile.write((byte) (BildByte%256));FarbenFile.write((byte) (BildByte%256));TexturenFile.write((byte) (BildByte%256));TextureBinFile.write((byte) (BildByte%256));
		BildByte=BildByte/256;HoehenFile.write((byte) (BildByte));FarbenFile.write((byte) (BildByte));TexturenFile.write((byte) (BildByte));TextureBinFile.write((byte) (BildByte)); 
		BildByte=(3*PixelHoehe*PixelBreite);
		// Sixteen zero bytes (39 to 54) fill header bytes 38 to 53, the resolution and
		// colour-count fields, so the header has exactly 54 bytes.
		for (SchleifenZaehler1 = 39; SchleifenZaehler1 <= 54; SchleifenZaehler1++) {HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);}
		// Rows are written one after another, each followed by its padding; three bytes per pixel.
		for (SchleifenZaehler1 = 1; SchleifenZaehler1 <= PixelHoehe; SchleifenZaehler1++) {
			for (SchleifenZaehler2 = 1; SchleifenZaehler2 <= PixelBreite; SchleifenZaehler2++) {
				// Fixed pixel values per file: the height file always 0, 39, 16, the texture file
				// 100, 0, 0 and the texture-bin file 0, 100, 0; the colour file gets one random
				// grey level per pixel, repeated in all three bytes.
				Farbe=(int) ((Math.random()*256));HoehenFile.write(0);HoehenFile.write(39);HoehenFile.write(16);FarbenFile.write((byte) Farbe);FarbenFile.write((byte) Farbe);FarbenFile.write((byte) Farbe);TexturenFile.write(100);TexturenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);TextureBinFile.write(100);TextureBinFile.write(0);
				FortschrittAnlage.setValue((int) ((((SchleifenZaehler1-1.)*PixelBreite+SchleifenZaehler2)/PixelHoehe/PixelBreite*100))); }
			for (SchleifenZaehler2 = 1; SchleifenZaehler2 <= NullBytes; SchleifenZaehler2++) {HoehenFile.write(0);FarbenFile.write(0);TexturenFile.write(0);TextureBinFile.write(0);}}	
		// Closed in reverse order; the finally block closes them again and ignores errors.
		TextureBinFile.close();TexturenFile.close();FarbenFile.close();HoehenFile.close();
		TextDatei_erweitern(LogDatei,"Anlgendatei erfolgreich generiert.\r\n");
		} catch (FileNotFoundException e1) {e1.printStackTrace(); TextDatei_erweitern(LogDatei,"Abbruch durch Fehlercode: "+e1); fehler=true;
		} catch (IOException e1) {e1.printStackTrace();TextDatei_erweitern(LogDatei,"Abbruch durch Fehlercode: "+e1); fehler=true;
		} finally {try {HoehenFile.close();FarbenFile.close();TexturenFile.close();TextureBinFile.close();} catch (Exception ex) {}
}}
// Success and the plate count are logged only if no stage set fehler.
if(!fehler) {TextDatei_erweitern(LogDatei,BodenPlattenBreit+" x "+BodenPlattenHoch+" ("+(BodenPlattenHoch*BodenPlattenBreit)+")"+" Bodenplatten erstellt");
FortschrittAnlage.setStringPainted(false); Textfeld03.setText(" Status: Programm erfolgreich beendet"); TextDatei_erweitern(LogDatei,df.format(new Date())+" Ende des Logs"+"\r\n"+"\r\n"); }
// The button becomes OK in every outcome, so it then closes without an abort entry.
OKKnopf.setText(" OK"); 
} 
/**
 * Appends to a text file, opening and closing a FileWriter per call; the CRLF goes before the
 * text, so each entry starts a new line. A failed write is printed and otherwise ignored.
 */
public static void TextDatei_erweitern(File zu, String text){ try {writer = new FileWriter(zu,true);
writer.append("\r\n"+text); writer.close();}catch (IOException e1) {e1.printStackTrace();}};
/**
 * Appends text with no separator, so the arrangement file after the declaration line is one long
 * line; callers must append the XML pieces complete and in order.
 */
public static void AnlagenDatei_erweitern(File zu, String text){ try {writer = new FileWriter(zu,true);
writer.append(text); writer.close();}catch (IOException e1) {e1.printStackTrace();}}                           
/**
 * Returns line zeile (1-based) of the project file, cleaned for the requested kind; each call
 * reopens and rereads the file from the top. benoetigterWert is compared by reference, so callers
 * pass the literals Text, Pfad, Winkel or Zahl.
 */
public static String ProjektDatei_lesen(String Dateiname, String benoetigterWert, int zeile){
		// Zeile255 collects the characters that pass the filter.
		Zaehler=0;Zeile = null; Zeile255="";
			try {ProjektLesen = new FileReader(Dateiname);
			ZeileLesen = new BufferedReader(ProjektLesen);
			AktuelleZeile=1;
			// Reads exactly zeile lines; past the end readLine gives null, which yields an empty
			// result.
			while(AktuelleZeile<=zeile) {
				Zeile = ZeileLesen.readLine();
				AktuelleZeile++;}
			// Cleaning: cut at the first //, trim, then drop every character outside codes 32 to
			// 122; an umlaut or a tilde is dropped, while an inner space stays.
			if(Zeile!=null) {
				// Kommentar ab dem ersten "//" abschneiden
				if(Zeile.indexOf("//")!=-1) {Zeile=Zeile.substring(0,Zeile.indexOf("//"));}
				Zeile=Zeile.trim(); // Führendes und Endendes Leerzeichen Entfernen (Leerzeichen + Zeichen vor Kommentar)
			// *** nur Zeichen von ASCII 32 bis 122 werden übernommen ***
			Zaehler=0;
			while(Zaehler<=(Zeile.length()-1)) { if(Zeile.charAt(Zaehler)>122||Zeile.charAt(Zaehler)<32){}else{Zeile255=Zeile255+String.valueOf(Zeile.charAt(Zaehler));} Zaehler++;}
			Zeile=Zeile255; 
		}else {Zeile="";}
		ZeileLesen.close();
		// Text turns each space into an underscore. Winkel and Zahl turn a decimal comma into a
		// dot and try to parse; the parse only checks and prints, the string itself is returned.
		if(benoetigterWert=="Text") {Zeile=Zeile.replaceAll("(?i) " , "_");System.out.println(Zeile);}
		else if(benoetigterWert=="Pfad") {System.out.println(Zeile);
		}else if(benoetigterWert=="Winkel") {Zeile=Zeile.replaceAll("(?i)," , "."); System.out.println(Double.valueOf(Zeile));
		}else if(benoetigterWert=="Zahl") {Zeile=Zeile.replaceAll("(?i)," , "."); System.out.println(Integer.valueOf(Zeile));}
		} catch (IOException io) {String iotext=io.toString(); System.out.println("Abbruch durch Fehlercode: "+iotext);
		}catch(NumberFormatException N){
			// An unparsable Winkel or Zahl value returns 0, e.g. abc, or 1,5 as Zahl since 1.5 is
			// no integer, so the callers' range checks report it.
			System.out.println(N);Zeile="0";}
		return  (Zeile);}
	/**
	 * Writes a sample project file with the 16 value lines in the order ProjektDatei_lesen reads
	 * them, each followed by a // note the reader strips, plus an explanation block.
	 */
	public static void projektdatei_erstellen(File zu){
try {fw = new FileWriter(zu);
fw.write("Berlin_Hbf              //  Name des Projeks (beliebig waehlbar ASCII 32-122).\r\n");
fw.write("OSM                     // OSM / ORM / OTM (OpenStreetMap / OpenRalwayMaps / OpenTopoMap) \r\n");
fw.write("281600                  // Linke Grenze des Projekts. (x=)\r\n");
fw.write("281631                  // Rechte Grenze des Projekts.  (x=)\r\n");
fw.write("171928                  // Obere Grenze des Projekts. (y=)\r\n");
fw.write("171939                  // Untere Grenze des Projekts. (y=)\r\n");
fw.write("19                      // Zoomfaktor. (z=)\r\n");
fw.write("536                     // Laengeangabe fuer 100 Meter. (in Pixeln)\r\n");
fw.write("150                     // Rasterdichte\r\n");
fw.write("20IM                    // Bodenplattentyp\r\n");
fw.write("C:\\Trend\\EEP14\\         // Installationspfad der zu verwendenden EEP-Version.\r\n");
fw.write("0                       // Winkel. (Um den die Bodenplatten gedreht werden sollen.)\r\n");
fw.write("0                       // Oberer \"Offset\".\r\n");
fw.write("0                       // Linker \"Offset\".\r\n");
fw.write("0                       // Unterer \"Offset\".\r\n");
fw.write("0                       // Rechter \"Offset\".\r\n"); 
fw.write("\r\n");
fw.write("// Der Bereich ab den Schrägstrichen (//) wird nicht ausgewertet und kann gelöscht oder durch beliebige eigene Kommentare ersetzt werden.\r\n");
fw.write("// Die Angabe OSM / ORM / OTM gibt an, welches Kartenmaterial verwendet werden soll.\r\n");
fw.write("// Die Angabe ORM ohne weitere Buchstaben verwendet das Normale Overlay (\"Standard\").\r\n");
fw.write("// An die Angabe ORM angehängte weitere Buchstaben verwendet die Overlays in der angegebenen Reihenfolge.\r\n"); 
fw.write("// Mögliche Overlays sind N(ormal), S(ignale)  G(eschwindigkeit).\r\n");
fw.write("// ORMN, ORMS, ORMG, ORMNS, ORMNG, ORMSN, ORMSG, ORMGS, ORMGN, ORMNSG, ORMNGS, ORMSGN, ORMSNG, ORMGSN, ORMGNS.\r\n");
fw.write("// Die Angaben für x, y und z entstammen folgendem Link: \"http://a.tile.openstreetmap.org/19/281602/171938.png\" (Im Beispiel die untere linke Ecke)\r\n");
fw.write("// Aus einem Link zu den OSM-/ORM/OTM-Bildern wird sichtbar z.B. im \"Inspektor\" der bei den meisten Browsern über die Taste F12 erreichbar ist.\r\n");
fw.write("// Für OTM (maximale Zoom-Stufe 17) brauchen die Werte für X, Y und Z nicht angepasst werden dies erledigt das Tool automatisch.\r\n");
fw.write("// Die Reihenfolge von links und rechts kann vertauscht angegeben werden und wird vom Programm berichtigt.\r\n");
fw.write("// Die Reihenfolge von oben und unten kann vertauscht angegeben werden und wird vom Programm berichtigt.\r\n");
fw.write("// Die Angabe für 100 Meter ist grob ermittelt und halbiert sich mit jeder kleineren Zoomstufe (z.B. bei 18 also 268 usw.)\r\n");
fw.write("// Die Angabe für die Rasterdichte ist der gewünschte Maximalwert (12-1000), er wird bei zu großen Anlagen korrigiert.\r\n");
fw.write("// Die Angabe des Bodenplattentyps (0IM, 20IM, 0LS, 20LS) bezieht sich auf die Bodenplatten (Freemodell) von KL1.)\r\n");
fw.write("// Der Winkel kann beliebig gewählt werden, wird jedoch vom Programm auf 0-90 Grad umgerechnet. Auch Nachkommastellen sind hier möglich.\r\n");
fw.write("// Der Winkel gibt an um wieviel Grad das Projekt im Uhrzeigersinn gedreht werden soll.\r\n");
fw.write("// Der \"Offset\" gibt an um wieviele Pixel die Bodenplatten, bezogen auf die 2144 Pixel der Bodenplatte, vor ihrer Erstellung, beschnitten werden sollen.\r\n");
fw.write("// Gerade bei \"Schrägen Platten\" sinnvoll da hierdurch lästige schwarze Stellen entfernt werden können.\r\n");
fw.write("// Ein unterer bzw. rechter Offset unter 1000 wählt direkt die Anzahl der Platten aus.\r\n");
fw.write("// Alle Werte bis einschließlich des EEP-Ordners sind obligatorisch und führen, beim Fehlen oder Fehlern, zur Beendigung des Programms.\r\n");
fw.write("// Die ausgegebenen Grafiken sind automatisch auf 2144px skaliert, so dass sie zu den Bodenplatten von KL1 und MM2 kompatibel sind.\r\n");
fw.write("//\r\n");
fw.write("// Laut Nutzungsbedingungen von OpenStreetMaps ist das Das Massen-Herunterladen von Kacheln nicht erwünscht. Also wählt eure Projekte mit bedacht.\r\n");
fw.write("//\r\n");
fw.write("// Die Bodenplatten von Max Mustermann (KL1) dürfen mit seiner freundlichen Genehmigung vom Tool frei kopiert und auch weitergegeben werden.\r\n");
fw.write("// Zu finden sind die Bodenplatten unter anderem hier: https://downloads.example/bodenplatten/ \r\n");
fw.write("//\r\n");
fw.write("// Bekannte Fehler: Schwarzer Streifen in den linken Kachel, Überschneidung bzw. Lücke zwischen zwei nebeneinanderliegenden Kacheln.\r\n");
fw.write("// Bekannte Fehler: Schwarzer Streifen in den oberenn Kachel, Überschneidung bzw. Lücke zwischen zwei untereinanderliegenden Kacheln.\r\n");
fw.write("// Bei den vorgenannten Fehlern den linken bzw. oberen Offset auf 1 setzen bzw um 1 erhöhen.\r\n");
fw.write("// Die obere linke Bodenplatte darf nicht genau auf den Anlagenrand gesetzt werden sie wird darum um 1 cm versetzt platziert.\r\n");
fw.write("//\r\n");
fw.write("// Hinweis: Die X und Y Koordinaten werden aus Kompalibitaetsgruenden ab Version 4.0.3 auf ein vielfaches von Zoom = 17 angepasst.\r\n");
fw.write("//\r\n");
fw.write("// Hinweis: Ein Tool zum Berechnen der DDS-Dateien, ohne Farbfehler, findet man z.B. unter https://vvvv.org/contribution/dds-converter (Format DXT5).");
fw.close();
} catch (IOException e){e.printStackTrace();}
}
	/**
	 * Writes a fixed byte sequence, the same on every call, to the given file; PNGladen uses it
	 * when the server answers 500, and the tile then still counts as loaded.
	 */
	public static void LeeresPNG_erstellen(File Dateiname){
		Zaehler=0;
		// Uses the shared fos field; the finally block closes it and ignores a close failure.
		try {fos = new FileOutputStream(Dateiname);
			fos.write(0x89);fos.write(0x50);fos.write(0x4E);fos.write(0x47);fos.write(0x0D);fos.write(0x0A);fos.write(0x1A);fos.write(0x0A);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x0D);fos.write(0x49);fos.write(0x48);fos.write(0x44);fos.write(0x52);fos.write(0x00);fos.write(0x00);
			fos.write(0x02);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x02);fos.write(0x00);fos.write(0x08);fos.write(0x06);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0xF4);fos.write(0x78);fos.write(0xD4);fos.write(0xFA);fos.write(0x00);fos.write(0x00);
			fos.write(0x00);fos.write(0x06);fos.write(0x62);fos.write(0x4B);fos.write(0x47);fos.write(0x44);fos.write(0x00);fos.write(0xDA);fos.write(0x00);fos.write(0xD9);fos.write(0x00);fos.write(0xDE);fos.write(0xD9);fos.write(0x35);fos.write(0x2D);fos.write(0xEB);fos.write(0x00);
			fos.write(0x00);fos.write(0x00);fos.write(0x09);fos.write(0x70);fos.write(0x48);fos.write(0x59);fos.write(0x73);fos.write(0x00);fos.write(0x00);fos.write(0x0B);fos.write(0x13);fos.write(0x00);fos.write(0x00);fos.write(0x0B);fos.write(0x13);fos.write(0x01);fos.write(0x00);
			fos.write(0x9A);fos.write(0x9C);fos.write(0x18);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x07);fos.write(0x74);fos.write(0x49);fos.write(0x4D);fos.write(0x45);fos.write(0x07);fos.write(0xE1);fos.write(0x0B);fos.write(0x04);fos.write(0x13);fos.write(0x0E);
			fos.write(0x00);fos.write(0x69);fos.write(0x9D);fos.write(0xF4);fos.write(0x66);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x1D);fos.write(0x69);fos.write(0x54);fos.write(0x58);fos.write(0x74);fos.write(0x43);fos.write(0x6F);fos.write(0x6D);fos.write(0x6D);
			fos.write(0x65);fos.write(0x6E);fos.write(0x74);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x43);fos.write(0x72);fos.write(0x65);fos.write(0x61);fos.write(0x74);fos.write(0x65);fos.write(0x64);fos.write(0x20);fos.write(0x77);
			fos.write(0x69);fos.write(0x74);fos.write(0x68);fos.write(0x20);fos.write(0x47);fos.write(0x49);fos.write(0x4D);fos.write(0x50);fos.write(0x64);fos.write(0x2E);fos.write(0x65);fos.write(0x07);fos.write(0x00);fos.write(0x00);fos.write(0x04);fos.write(0x0F);fos.write(0x49);
			fos.write(0x44);fos.write(0x41);fos.write(0x54);fos.write(0x78);fos.write(0xDA);fos.write(0xED);fos.write(0xC1);fos.write(0x31);fos.write(0x01);fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0xC2);fos.write(0xA0);fos.write(0xF5);fos.write(0x4F);fos.write(0x6D);
			// The loop emits 1016 zero bytes (157 to 1172) between fixed parts.
			fos.write(0x07);fos.write(0x6F);fos.write(0xA0);for (Zaehler=157;Zaehler<=1172;Zaehler++) {fos.write(0x00);}fos.write(0xE0);fos.write(0x37);fos.write(0x02);fos.write(0xF0);fos.write(0x00);fos.write(0x01);fos.write(0x2F);fos.write(0xDA);fos.write(0xC0);fos.write(0x4B);fos.write(0x00);
			fos.write(0x00);fos.write(0x00);fos.write(0x00);fos.write(0x49);fos.write(0x45);fos.write(0x4E);fos.write(0x44);fos.write(0xAE);fos.write(0x42);fos.write(0x60);fos.write(0x82);
		} catch (FileNotFoundException e2) {e2.printStackTrace();
		} catch (IOException e1) {e1.printStackTrace();
		} finally {try {fos.close();} catch (Exception ex) {}}}
	/**
	 * Downloads one tile to ZielDatei as a 512 x 512 png. Only base tiles (IstOverlay false) raise
	 * geladen; outcomes are reported through the shared flags, not a return value.
	 */
	public static void PNGladen(String BildLink,File ZielDatei, boolean IstOverlay){ // Bild herunterladen und als 512x512-PNG speichern *****
		Location = ""; // Ziel einer Weiterleitung (HTTP 301)
		try {
			url =new URL(BildLink);
			huc = (HttpURLConnection) url.openConnection();
			// The response code is read once on the first connection.
			responseCode = huc.getResponseCode();
			// One 301 redirect is followed by hand, using the last Location header value;
			// HttpURLConnection does not follow redirects that change protocol, as from http to
			// https. A second redirect or any code not handled below ends in the fatal branch.
			if(responseCode == 301) {
				responseFields = huc.getHeaderFields();
				for (String elem : responseFields.keySet()){ 
					if(elem!=null&&elem.equals("Location")){
							for(String value : responseFields.get(elem)) {
							Location= value; 
					}}	}
				BildLink=Location;
				url =new URL(BildLink);
				huc = (HttpURLConnection) url.openConnection();
				responseCode = huc.getResponseCode();}
			// On 200 the image is fetched again by ImageIO.read(url), which opens its own
			// connection, then scaled to 512 x 512 ARGB whatever its source size, so 256-pixel
			// tiles are doubled.
			if (responseCode == 200) {
				//********************************************************* Das Bild wird heruntergeladen *****
				BufferedImage image = ImageIO.read(url);
				//********************************************************* und auf 512x512 skaliert *****
		    	 resizedImage =new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);	
			     g2d_groesse = resizedImage.createGraphics();
			     g2d_groesse.drawImage(image, 0, 0, 512, 512,  null);
			     g2d_groesse.dispose();
				 // Saved as png under the target name regardless of GrafikTyp.
				 ImageIO.write(resizedImage,"png", ZielDatei);
				if(!IstOverlay) {geladen++;}	
				} else if (responseCode == 500) {LeeresPNG_erstellen(ZielDatei); if(!IstOverlay) {geladen++;}
	  				
				} else if (responseCode == 503) {TextDatei_erweitern(LogDatei,"HTTP-Fehlercode 503 Grafik "+BildLink+" kann z.Zt. nicht geladen werden."); Dateifehler=true; DateifehlerAnzahl++;
	  				
				} else { Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");  
				// A 500 wrote the fixed file and a 503 only marked a retryable failure above; any
				// other code, e.g. 404, aborts the run.
				TextDatei_erweitern(LogDatei,"HTTP-Fehlercode "+responseCode+" Grafik "+BildLink+".png konnte nicht geladen werden."); fehler=true;}
	  			} catch (ConnectException e1) {TextDatei_erweitern(LogDatei,"Verbindung zu Datei "+BildLink+" meldet \"Connection timed out\" und kann z.Zt. nicht geladen werden."); Dateifehler=true; DateifehlerAnzahl++;
			} catch (IIOException e1) 		  {TextDatei_erweitern(LogDatei,"HTTP-Fehlercode 503 Grafik "+BildLink+" kann z.Zt. nicht geladen werden."); Dateifehler=true; DateifehlerAnzahl++;
			} catch (MalformedURLException e1) {e1.printStackTrace(); Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");  
						TextDatei_erweitern(LogDatei,"Fehlermeldung "+e1); fehler=true;
			} catch (IOException e1) 		  {e1.printStackTrace(); Textfeld03.setText(" Status: Programmabbruch. Siehe "+projekt+"_log.txt"); OKKnopf.setText(" OK");  
						// Other I/O errors abort; timeouts and image decoding errors above are
						// only retryable failures counted in DateifehlerAnzahl.
						TextDatei_erweitern(LogDatei,"Fehlermeldung "+e1); fehler=true;
			}}
	// *** Schreibt ein BMP mit der angegebenen Auflösung (dpi) in den Header ***
	public void writeBMP(OutputStream out, BufferedImage bi, int resolution) throws IOException {
  	// Writes bi as BMP through the ImageIO bmp writer and patches the resolution fields in its
  	// header; writer, parameters and metadata are kept in shared static fields.
  	its = new ImageTypeSpecifier(bi.getColorModel(), bi.getSampleModel());
  	iterator = ImageIO.getImageWritersByFormatName("bmp");
  	imageWriter = iterator.next();
  	param=imageWriter.getDefaultWriteParam();
  	iiomd = imageWriter.getDefaultImageMetadata(its, param);
  	// Resolution in dots per metre, byte-reversed because DataOutputStream.writeInt writes
  	// big-endian while BMP fields are little-endian. For 72 dpi: 72/0.0254 = 2834.6, rounded to
  	// 2835.
  	dotsPerMeter=Integer.reverseBytes(Math.round((float) (resolution / 0.0254)));
  	// Wrapper that buffers the first array writes until at least 38 bytes arrive, then passes
  	// bytes 0 to 37, the two resolution ints, and the rest from byte 46 on, so the writer's own
  	// bytes 38 to 45 are replaced; after that everything passes straight through.
  	class CorrectingOutputStream extends DataOutputStream {
  		private ByteArrayOutputStream baos = new ByteArrayOutputStream(50);

  		public CorrectingOutputStream(OutputStream out) {super(out);}
  		@Override
  		public void write(byte[] b, int off, int len) throws IOException {
  			// baos is null once the header has been patched; only the array form of write is
  			// intercepted.
  			if (baos != null) {baos.write(b, off, len);
  			// Byte 38 is where the horizontal resolution starts in a BMP header; the vertical one
  			// follows at 42.
  			if (baos.size() >= 38) {
  				b = baos.toByteArray();
  				super.write(b, 0, 38);
  				super.writeInt(dotsPerMeter);
  				super.writeInt(dotsPerMeter);
  				// Buffered bytes from 46 on belong to the rest of the file and are forwarded
  				// unchanged.
  				if (b.length > 46) {super.write(b, 46, b.length - 46);}
  				baos = null;}
  		} else {super.write(b, off, len);}}}
  	// A memory-cached image stream feeds the writer's output through the patching stream to out;
  	// the caller closes out.
  	imageWriter.setOutput(new MemoryCacheImageOutputStream(
  					new CorrectingOutputStream(out)));
  	// Writes with the default metadata and no thumbnails.
  	imageWriter.write(new IIOImage(bi, null, iiomd));}
}
