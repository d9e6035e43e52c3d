/*
 * Draws the heads-up layer of a 240 by 320 game canvas: a play-time clock, a status strip with
 * portrait, life and energy bars, level and experience percentage, a dialogue box that replaces
 * that strip while a dialogue is open, a yes/no choice box, and two timed bars, and it also starts
 * and stops MIDI music. Every drawing method works on the shared graphics context, narrows its
 * clip to a small window, and most reset it to the full screen afterwards. Images and sprite
 * sheets are loaded the first time the method that needs them runs. The timed bars share flags
 * that decide which of them takes the upper of two screen slots.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Área de pantalla, basado en MIDP 2.0
public final class GameScreen extends GameCanvas {

	// ~ Atributos.

	// Tiempo de juego en milisegundos, mostrado como 00'00 (min/seg).
	private long animStartTime = -1L;

	// Atributos del jugador (el índice 7 elige el retrato mostrado).
	private byte[] playerState;
	/**
	 * Entries 0 and 1 must be 1 before the first and second portraits in power.png can be shown;
	 * otherwise the third portrait is drawn.
	 */
	private byte[] unlockFlags;
	// Contadores del jugador (0 experiencia, 1 nivel, 2 vida, 4 energía).
	private short[] counters;

	// Flags de las barras de estado dinámicas.
	private boolean boostedAttack;
	/**
	 * dodging and escapeTried record which timed bar holds the upper slot; each is cleared when
	 * its own timer reaches 200.
	 */
	private boolean attacking;
	private boolean dodging;
	private boolean escapeTried;

	// Estado de diálogo
	private String[][] dialogLines;
	/**
	 * Per stage and dialogue line, a code from -103 to -100 that chooses the speaker's portrait
	 * quarter and name.
	 */
	private byte[][] dialogueTypes;
	/**
	 * Starts at -1; it must point at a valid line of dialogLines[stage] whenever stage is not -1,
	 * because drawStatus indexes with it.
	 */
	private short dialogueIndex = -1;
	// Cuadro de animación del cuadro de selección.
	private byte charIndex = 0;

	// Control de música
	private final String[] musicFiles = {
		"main.mid", "out.mid", "door.mid", "road.mid", "boss.mid", "dead.mid"
	};

	/**
	 * Fuente para dibujo.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Imágenes de las barras de estados.
	// Retrato del jugador en la barra de estado.
	private Image barFrameImage;

	// Inicio y longitud del texto de diálogo visible.
	private short hudX;
	/**
	 * Also serves as the reveal counter: at 20 the box is full, which is two lines of 10
	 * characters.
	 */
	private short hudY;

	// Sprites de la barra de estado y de la ventana del diálogo.
	private SpriteSheet hudEntity;
	// Imagen de hp de estado de barra.
	private Image hpImage;
	// Imagen de mp de estado de barra.
	private Image glowImage;
		
	// Imagen numérica de nivel y de experiencia de estado de barra.
	private Image iconImage;
	// Imagen numérica de estado de barra.
	private Image digitImage;
	// Retratos de los personajes del diálogo.
	private Image barImage;
	
	// Contadores de la animación
	private int animFrame2 = 0;
	/**
	 * Timers for the HP and MP timed bars; a bar is shown only while its timer is below 200, and
	 * it shrinks by one pixel for every 2 counts.
	 */
	private int dimTimerA = 0;
	private int dimTimerB = 0;
	
	// Imágenes de las barras dinámicas.
	private Image blankImage = null;
	/**
	 * Holds both overlay strips stacked: rows 0 to 5 for the HP bar and rows 6 to 11 for the MP
	 * bar.
	 */
	private Image overlayBlank = null;

	// Ventana de selección personalizada
	private SpriteSheet menuSprite;

	// Reproductor de música.
	private Player player;
	/**
	 * Only updated after start() succeeds, so a failed start leaves the old index and the next
	 * request tries again.
	 */
	private byte currentTrack;

	// ~ Declaración de funciones [área de pantalla].

	/**
	 * Imprime 00'00 por minutos / segundos.
	 */
	private final void drawTimer() {
		// The field is used as elapsed milliseconds; for 125000 the minutes are 2 and the seconds
		// 5, giving "02'05", from which the substrings "02" and "05" are taken.
		long time = this.animStartTime;
		StringBuffer sbTime = new StringBuffer();
		long minutes = 0, seconds = 0;
		// ¿Tiempo de juego menor a 10'?
		if ((minutes = time / 60000) < 10) {
			// Anexa 0 a 00'00, luego minutos.
			sbTime.append(0).append(minutes).append("'");
		}
		else {
			// Anexa minutos a 00'00.
			sbTime.append(minutes).append("'");
		}
		// The remainder of a minute divided by 1000 yields whole seconds, always between 0 and 59.
		if ((seconds = (time % 60000) / 1000) < 10) {
			// Anexa 0 a 00'00, luego segundos.
			sbTime.append(0).append((time % 60000) / 1000);
		}
		else {
			// Anexa segundos a 00'00.
			sbTime.append((time % 60000) / 1000);
		}
		// Convertir.
				String strTime = sbTime.toString();
		// Color blanco.
		graphics.setColor(0xFFFFFF);
		// Recorte del texto del tiempo de juego.
		graphics.setClip(120, 160, 120, 160);
		// Imprimir los dos puntos del separador.
		for (int i = 0; i < 2; i++) {
			// Two 2 by 2 dots at y 307 and 312 form the separator between the minute and second
			// digits.
			graphics.fillRect(211, 307 + i * 5, 2, 2);
		}
		// Imprimir minutos.
		this.drawDigits(strTime.substring(0, 2), 188, 305, "1234567890/+", digitImage);
		// Imprimir segundos.
		this.drawDigits(strTime.substring(3, 5), 218, 305, "1234567890/+", digitImage);
	}

	/**
	 * Imprime valores numéricos.
	 * 
	 * @param filename texto a imprimir
	 * @param originX posición horizontal
	 * @param originY posición vertical
	 * @param availableNumeral caracteres de la imagen, en su orden
	 * @param map imagen con los caracteres
	 */
	private final void drawDigits(String filename, int originX,
		int originY, String availableNumeral, Image map) {
		// Each glyph occupies a cell of the strip image, so offset is the glyph index times the
		// cell width.
		int offset = 0;
		// Modificar múltiplo de tamaño de medida de visualización.
		int multiple = 0;
		int multipleBubble = 0;
		// Modificar la medida del eje vertical de visualización.
		if (availableNumeral.equals("1234567890/+")) {
			// The num1 strip uses 9-pixel wide, 11-pixel high cells; the other strip uses 10 by
			// 13.
			multiple = 9;
			multipleBubble = 11;
		}
		else {
			// Imprimir 100%.
			multiple = 10;
			// For '3' in the num1 strip the index is 2, the offset 18, and the image is drawn 18
			// pixels to the left so only that cell shows through the clip.
			multipleBubble = 13;
		}
		// Imprimir cada carácter.
		for (int i = 0; i < filename.length(); i++) {
			// Recortar.
			graphics.setClip(originX + i * multiple, originY,
				multiple, multipleBubble);
			// Encontrar la posición del valor en el mapa de bits.
			offset = availableNumeral.indexOf(filename.charAt(i)) * multiple;
			// Dibujo.
			graphics.drawImage(map, originX + i * multiple - offset, originY,
				Graphics.LEFT | Graphics.TOP);
		}
	}

	// ~ Declaración de función [sección de estado].

	/**
	 * Imprimir estado de barra.
	 */
	private final void drawStatus() {
		// Inicializar entorno del estado.
		if (hudEntity == null) {
			// All status images are loaded together on the first call, so later calls assume every
			// one of them is non-null.
			hudEntity = new SpriteSheet(GameCanvas.loadImage("status.png", null), new DataInputStream(
				new ByteArrayInputStream(GameCanvas.loadResource("status.dat"))));
			hpImage = GameCanvas.loadImage("hp.png", null);
			glowImage = GameCanvas.loadImage("mp.png", null);
			barFrameImage = GameCanvas.loadImage("power.png", null);
			iconImage = GameCanvas.loadImage("num2.png", null);
			digitImage = GameCanvas.loadImage("num1.png", null);
		}
		// Recorte de la barra de estado.
		graphics.setClip(
			0, 0, 240, 64);

		// Fondo de estado de barra cuando no hay diálogo.
		if (stage == -1) {
			// A stage of -1 means no dialogue is open, so the normal status strip is drawn instead
			// of the dialogue window.
			hudEntity.drawFrame(graphics,
				hudEntity.getFrame(0, 0),
				120, 32, false, false);

			// Imprimir retrato.
			if (
				playerState[7] == (byte) 0xE3 && unlockFlags[0] == 1) {
				// Each portrait is a 56-pixel square in power.png, taken at x 0, 56 or 112 and
				// centred at (32, 32).
				graphics.drawRegion(barFrameImage,
					0, 0, 56, 56, 0,
					32, 32,
					Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (
				playerState[7] == (byte) 0xE2 &&
				unlockFlags[1] == 1) {
				graphics.drawRegion(barFrameImage,
					56, 0, 56, 56, 0,
					32, 32,
					Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				graphics.drawRegion(barFrameImage,
					112, 0, 56, 56, 0,
					32, 32,
					Graphics.HCENTER | Graphics.VCENTER);
			}

			// Resets the clip that drawRegion left narrowed before the bars set their own.
			graphics.setClip(
				0, 0, 240, 64);

			// Barra interior de estado de barra.
			if (getStatTotal((byte) 1) > 0) {
				// The clip width is proportional to life over the total; with life 30 of 120 and a
				// 100-pixel image, 25 pixels of the bar show.
				graphics.setClip(
					82, 24,
					counters[2] * hpImage.getWidth() / getStatTotal((byte) 1),
					hpImage.getHeight());
				graphics.drawImage(
					hpImage,
					82, 24,	Graphics.LEFT | Graphics.TOP);
			}
			// The guard against a zero total keeps the division below from failing.
			if (getStatTotal((byte) 2) > 0) {
				graphics.setClip(
					82, 46,
					counters[4] * glowImage.getWidth() / getStatTotal((byte) 2),
					glowImage.getHeight());
				// Energy uses counters[4], drawn at y 46 below the life bar.
				graphics.drawImage(
					glowImage,
					82, 46, Graphics.LEFT | Graphics.TOP);
			}
			// Imprimir vida actual / HP total (máxima).
			String hpStr = new StringBuffer().append("").append(
					// ¿Vida mayor que 0?
					counters[2] > 0 ?
					// Vida actual del jugador.
					(int) counters[2] : 0
					).append("/").append(
					// HP total del jugador.
					getStatTotal((byte) 1)
					).toString();

			// Imprimir.
			drawDigits(hpStr, 82 + (hpImage.getWidth() - hpStr.length() * 10) / 2,
				25, "1234567890/+", digitImage);
			// Número de nivel.
			drawDigits(new StringBuffer().append("").append(
				counters[1]
				).toString(),
				96, 6, "1234567890%", iconImage);

			// Barra de progreso. ¿Menor que el nivel requerido?
			if (counters[0] < levelTable[counters[1] - 1][0]) {
				// Imprimir porcentaje de experiencia.
				drawDigits(new StringBuffer().append("").append(
					counters[0]*100/levelTable[counters[1]-1][0]
				).append("%").toString(),
					// Coordenadas de la fuente de porcentaje de experiencia.
					198, 6, "1234567890%", iconImage);
			}
			// Restaurar el recorte de toda la pantalla.
			graphics.setClip(0, 0, 240, 320);
		}
		else {
			// Con un diálogo activo se abre la ventana del diálogo.
			hudEntity.drawFrame(graphics,
				hudEntity.getFrame(0, 1),
				120, 32, false, false);
			
				// Indicador de continuar cuando el texto visible está completo.
				if(hudY == 20 || hudX + hudY == dialogLines[stage][dialogueIndex].length())
					hudEntity.drawFrame(graphics,
						hudEntity.getFrame(1, animFrame2),
						210,
						20, false, false);

			// Impresión de retratos de personajes.
			// Recorte a un cuarto del ancho de la imagen de retratos.
			graphics.setClip(4, 4, barImage.getWidth()/4, barImage.getHeight());
			// barImage holds four portraits side by side; the clip shows one quarter at x 4, and
			// the image is shifted left by 3, 2, 1 or 0 quarters for codes -103 to -100. Any other
			// code draws no portrait or name.
			switch (dialogueTypes[stage][dialogueIndex]) {
				// Imprimir retrato y nombre del personaje que habla.
				case -103:
					graphics.drawImage(
						barImage,
						4 - barImage.getWidth()*3/4,
						4, Graphics.LEFT | Graphics.TOP);
					// The name is drawn next to the portrait at x 68, in the same grey for every
					// speaker.
					drawText("\u9a91\u58eb", 68,
						2,
						font, 0x999999, 0x0,	2);
					break;
				case -102:
					graphics.drawImage(
						barImage,
						4 - (barImage.getWidth() << 1)/4,
						4, Graphics.LEFT | Graphics.TOP);
					drawText("\u5a01\u9510", 68,
						2,
						font, 0x999999, 0x0,	2);
					break;
				case -101:
					graphics.drawImage(
						barImage,
						4 - barImage.getWidth()/4,
						4, Graphics.LEFT | Graphics.TOP);
					drawText("\u5df4\u7279", 68,
						2,
						font, 0x999999, 0x0,	2);
					break;
				case -100:
					graphics.drawImage(
						barImage,
						4,
						4, Graphics.LEFT | Graphics.TOP);
					drawText("\u5929\u5b87", 68,
							2,
							font, 0x999999, 0x0,	2);
					break;			}
			
			// Restaurar.
			graphics.setClip(0, 0, 240, 320);
			// Visible text runs from hudX for hudY characters and is split into at most two lines
			// of 10.
			short line = 0;
			short beginIndex = hudX;
			short endIndex = (short) (hudX + (
					// Hasta 10 caracteres por línea.
					hudY > 10 ? 10 : hudY
					));
			// Compruebe el recuadro. ¿Fin de texto de diálogo? ¿Dos líneas?
			while (endIndex > beginIndex && line < 2) {
				// Imprimir cada línea del texto.
				drawText(dialogLines[stage][dialogueIndex].substring(beginIndex, endIndex),
						68, 21 + (font.getHeight() + 1)*line,
					font, 0x0,
						0xffffff,
					2);
				// With hudX 0 and hudY 14, the first line is 0 to 10; after line becomes 1 the end
				// grows by 14 - 10 = 4 to 14, the second line is 10 to 14, and the loop stops at
				// two lines.
				line++;
				beginIndex = endIndex;
				endIndex = (short) (endIndex + (
								hudY - line * 10 > 10 ?
						10 : hudY - line * 10));
			}
		}// Fin de creación de sección de estado de barra.
	}// Fin de creación de sección.
	
	/**
	 * Dibuja el cuadro de selección con su cursor.
	 */
	private void drawChoice() {		
		// Cuando se muestra la selección.
		if (showChoice) {
			// Dibuje la animación del cuadro de selección.
			menuSprite.drawFrame(graphics, menuSprite.getFrame(12, charIndex), 120, 192, false, false);
			// Advances one animation frame per call and then stays on the last frame; nothing here
			// resets charIndex for a new choice.
			if (charIndex < menuSprite.frameCounts[12] - 1) {
				++charIndex;
			}
			// The cursor and the two options appear only once the box animation has passed frame
			// 4; choiceIndex 0 puts the cursor at x 95, any other value at x 144.
			if (charIndex > 4) {
				// Cursor sobre la opción elegida.
				menuSprite.drawFrame(graphics, menuSprite.getFrame(13, 0), choiceIndex == 0 ? 95 : 144, 192, false, false);

				// Imprimir opciones.
				graphics.setColor(0x0);
				drawText("\u662f", 87, 183, font, 0x0, 0x0, 5);
				drawText("\u5426", 136, 183, font, 0x0, 0x0, 5);
			}
		}
	}
	
	/**
	 * Barra de estado dinámica (mitad superior de stateBar.png).
	 */
	private void drawHpBar() {
		// Both bar images are loaded lazily here or in drawMpBar, whichever runs first.
		if (blankImage == null) {
			blankImage = GameCanvas.loadImage("stateBar.png", null);
			overlayBlank = GameCanvas.loadImage("stateBarT.png", null);
		}
		if (200-dimTimerA > 0) {
			// The HP bar claims the upper slot (y 66) only when the MP bar does not already hold
			// it; otherwise it is drawn in the lower slot (y 86).
			if (!escapeTried) {
				dodging = true;
			}

			int imageY0 = dodging ? 66 : 86;
			int imageY1 = dodging ? 74 : 94;
			// The clip spans y 66 to 172, which covers both slots.
			graphics.setClip(10, 66, blankImage.getWidth(), 106);
			graphics.drawRegion(blankImage, 0, 0, blankImage.getWidth(),
				blankImage.getHeight() / 2, 0,
				10, imageY0,
				Graphics.LEFT | Graphics.TOP);

			// Recorta la barra según el temporizador.
			graphics.setClip(30, imageY1, 100-dimTimerA/2, 16);
			// The overlay width is 100 - dimTimerA / 2: 100 pixels at timer 0, 50 at 100, and 1 at
			// 199.
			graphics.drawRegion(overlayBlank,
				0, 0, 100,
				6,
				0,
				30,
				imageY1,
				Graphics.LEFT | Graphics.TOP);
			graphics.setClip(
				0, 0, 240, 320);
		}
		else {
			// At timer 200 or more the bar disappears and its slot flag and boostedAttack are
			// cleared.
			dodging = false;
			boostedAttack = false;
		}
	}
	
	/**
	 * Barra de estado dinámica (mitad inferior de stateBar.png).
	 */
	private void drawMpBar() {
		if(blankImage == null) {
			blankImage = GameCanvas.loadImage("stateBar.png", null);
			overlayBlank = GameCanvas.loadImage("stateBarT.png", null);
		}
		if (200-dimTimerB > 0) {
			// The mirror of drawHpBar: the MP bar takes the upper slot only if the HP bar has not
			// claimed it.
			if (!dodging) {
				escapeTried = true;
			}
			int imageY0 = escapeTried ? 66 : 86;
			int imageY1 = escapeTried ? 74 : 94;
			graphics.setClip(10, 66,
				blankImage.getWidth(), 106);
			// Uses the lower half of stateBar.png, while drawHpBar uses the upper half.
			graphics.drawRegion(blankImage,
				0, blankImage.getHeight()/2,
				blankImage.getWidth(), blankImage.getHeight()/2,
				0,
				10, imageY0,
				Graphics.LEFT | Graphics.TOP);

			// Recorta la barra según el temporizador.
			graphics.setClip(30, imageY1, 100-dimTimerB/2, 16);
			// Source row 6 selects the MP strip of the overlay image.
			graphics.drawRegion(overlayBlank,
				0, 6, 100,
				6,
				0,
				30,
				imageY1,
				Graphics.LEFT | Graphics.TOP);
			graphics.setClip(
				0, 0, 240, 320);
		}
		else {
			// Clearing escapeTried frees the upper slot so a later HP bar can take it.
			escapeTried = false;
			attacking = false;
		}
	}
	
	// ~ Otra función de definición
	
	/**
	 * Efecto musical
	 * @param play Método de reproducción, 0 reproducción, 1 fin
	 * @param track Índice de la canción, -1 para ninguna
	 * @param repeat Veces que se reproducirá
	 */
	private final void playMusic(byte play, byte track, byte repeat) {
		// Mode 1 stops and releases the current player and never starts another; any mode other
		// than 0 or 1 does nothing.
		if (play == 1) {
			// ¿Está activo?
			try {
				// Cierra esta sección sonora.
				if (player != null) {
					// Stopping and closing release the player's resources; the reference is set to
					// null so the next request creates a new player.
					player.stop();
					player.close();
					player = null;
				}
				// Sale de esta sección de sonido.
				return;
			}
			catch (Exception e) {
				// Any failure while stopping is ignored, so the method still returns.
				return;
			}
		}
		else if (play != 0) {
			return;
		}
		// ¿Sonido habilitado?
		if (soundEnabled && track != -1) {
			// No reinicia la canción que ya está sonando.
			if ((currentTrack != track ||
				player == null ||
				player.getState() != Player.STARTED)) {
				// A new player is only built when the track differs or the current one is not
				// running, so repeated calls for the playing track cost nothing.
				try {
					if (player != null) {
						try {
							player.stop();
							player.close();
							player = null;
						}
						catch (Exception e) { }
					}
					// Crea un reproductor para el archivo MIDI.
					player = Manager.createPlayer(
						getClass().getResourceAsStream(new StringBuffer().append("/").append(musicFiles[track]).toString()),
						"audio/midi");
					// realize and prefetch prepare the player before start, which lowers the delay
					// when playback begins.
					player.realize();
					player.prefetch();
					// Establecer veces que se reproducirá.
					player.setLoopCount(repeat);
					// Any exception from creating or starting the player is swallowed, which
					// leaves the music silent for this request.
					player.start();
					// Recordar la canción actual.
					currentTrack = track;
				}
				catch (Exception e) { }
			}
		}
	}

} // Termina la clase.
