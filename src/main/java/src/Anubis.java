/*
 * Acts as the MIDlet entry point: it reads the saved record into static fields that the game
 * shares, sets PyramidCanvas.menuMode from the two saved strings, then shows the game canvas,
 * starts its music and runs it on a new thread. The record holds two strings, the sound and
 * vibration flags and five scores. toBytes writes it and fromBytes parses it, and destroyApp
 * writes it back to record 1. The constructor and destroyApp each open, use and close the store
 * within the one call.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.PyramidCanvas;

public class Anubis extends MIDlet {
	public static String[] savedStrings = new String[2];
	public static byte soundState;
	public static byte vibrationState;
	public static short[] savedScores = new short[]{0, 0, 0, 0, 0};
	public Display display;
	public PyramidCanvas game;

	public Anubis() {
		RecordStore store = openStore();
		loadStore(store);
		closeStore(store);
		// menuMode is 0 only when both strings still hold the twelve dashes that loadStore writes
		// as defaults; any other saved value gives 1. It is set before the canvas is constructed.
		if (savedStrings[0].equals("------------") && savedStrings[1].equals("------------")) {
			PyramidCanvas.menuMode = 0;
		} else {
			PyramidCanvas.menuMode = 1;
		}

		this.display = Display.getDisplay(this);
		this.game = new PyramidCanvas(this);
		this.display.setCurrent(this.game);
		// play() does nothing unless soundState is 1, so loading the store first decides whether
		// music starts.
		this.game.backgroundMusic.play();
		(new Thread(this.game)).start();
	}

	public final void startApp() {
		// Clears both input flags on start or resume while screenState is 0, so a key that was
		// down when the MIDlet was paused is not still treated as held.
		if (this.game.screenState == 0) {
			this.game.isKeyHeld = false;
			this.game.isActionPressed = false;
		}

	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		RecordStore store = openStore();
		saveStore(store);
		closeStore(store);
	}

	/**
	 * Returns null when the store cannot be opened. loadStore then falls into its default branch,
	 * and the exceptions from the null store are caught there and in closeStore.
	 */
	public static final RecordStore openStore() {
		try {
			return RecordStore.openRecordStore("Anubis", true);
		} catch (Exception e) {
			return null;
		}
	}

	public final void loadStore(RecordStore store) {
		byte[] record;
		try {
			record = store.getRecord(1);
		} catch (Exception e) {
			// no saved data yet: write defaults
			savedStrings[0] = "------------";
			savedStrings[1] = "------------";
			soundState = 1;
			vibrationState = 1;
			record = this.toBytes();

			try {
				// In a newly created store the first record added gets ID 1, the ID that getRecord
				// and setRecord use. The two one-byte records that follow take IDs 2 and 3.
				store.addRecord(record, 0, record.length);
				store.addRecord(record, 0, 1);
				store.addRecord(record, 0, 1);
			} catch (Exception ignored) {
			}
			return;
		}

		this.fromBytes(record);
	}

	public final void saveStore(RecordStore store) {
		byte[] data = this.toBytes();

		try {
			store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
		}

	}

	public static final void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * The layout is two UTF strings, a sound byte, a vibration byte, then five shorts. fromBytes
	 * reads the same order, so change both together. Returns null if writing fails.
	 */
	public final byte[] toBytes() {
		byte[] data = null;

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			out.writeUTF(savedStrings[0]);
			out.writeUTF(savedStrings[1]);
			out.writeByte(soundState);
			out.writeByte(vibrationState);

			for(int i = 0; i < savedScores.length; ++i) {
				out.writeShort(savedScores[i]);
			}

			data = byteStream.toByteArray();
			out.close();
			byteStream.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		return data;
	}

	public final void fromBytes(byte[] data) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(byteStream);

		try {
			savedStrings[0] = in.readUTF();
			savedStrings[1] = in.readUTF();
			soundState = in.readByte();
			vibrationState = in.readByte();

			for(int i = 0; i < savedScores.length; ++i) {
				savedScores[i] = in.readShort();
			}

			in.close();
			byteStream.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}
}
