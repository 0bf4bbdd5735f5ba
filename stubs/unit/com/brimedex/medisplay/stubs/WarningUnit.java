/*
 * Stand-in for the in-car warning unit, a Bluetooth device that is not rebuilt here. It sits
 * behind Robolectric's Bluetooth shadows: it enables the adapter and bonds a device named
 * "Brimedex ...", then serves the socket that the app's own BTConnection opens, writing the
 * unit's frames through ShadowBluetoothSocket's input-stream feeder and reading what the app
 * writes from its output-stream sink. Framing is the project's own: 0x7E ends, 0x7D stuffing and
 * the Checksum check byte. Every reply is computed from the unit's state (speed units, country
 * code, serial, firmware, the seven settings and the last channel records) and from its input:
 * one event frame per line, four numbers per channel record (channel data supp1 supp2).
 * It does not check the check byte of what it receives.
 */
package com.brimedex.medisplay.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brimedex.medisplay.protocol.Checksum;
import com.brimedex.medisplay.utils.BTManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

public class WarningUnit {

	public static final String NAME = "Brimedex 560";
	public static final String MAC = "00:1A:7D:DA:71:13";
	private static final int FLAG = 0x7E, ESCAPE = 0x7D;

	private final boolean kph;
	private final int countryCode;
	private final String serial = "A1B2C3";
	private final String firmware = "5.2.14";
	private final long keepAliveMs;
	/** Settings 0-6 (vol, hmw, ldw, ped, sli, fla, vb): factor, current factored value, ticks. */
	private final int[] factors = {1, 10, 1, 1, 1, 1, 10};
	private final int[] values = {3, 12, 1, 1, 5, 1, 10};
	private final int[][] ticks = {{0, 1, 2, 3, 4, 5}, {6, 10, 12, 15, 20, 25}, {0, 1, 2}, {0, 1, 2},
			{0, 5, 10, 15, 20}, {0, 1}, {5, 10, 15}};
	private final Map<Integer, int[]> records = new TreeMap<>();
	private final LinkedBlockingQueue<int[]> input = new LinkedBlockingQueue<>();
	private final List<int[]> received = Collections.synchronizedList(new ArrayList<int[]>());
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private OutputStream toApp;
	private InputStream fromApp;
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	private volatile boolean streaming, running;
	private long lastSent;

	public WarningUnit(boolean kph, int countryCode, long keepAliveMs) {
		this.kph = kph;
		this.countryCode = countryCode;
		this.keepAliveMs = keepAliveMs;
		record(new int[] {0, 0, 0, 0});
		record(new int[] {11, 0, 0, 0});
		record(new int[] {13, 0, 0, 0});
	}

	/** Turns the adapter on, bonds the unit and starts serving whatever socket the app opens. */
	public WarningUnit install() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		running = true;
		Thread t = new Thread(this::serve, "warning-unit");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		running = false;
	}

	public BluetoothDevice device() {
		return device;
	}

	/** Queues one input line; it is sent once the app has asked for the channels. */
	public void send(String line) {
		List<Integer> n = new ArrayList<>();
		for (String s : line.replaceAll("#.*", "").trim().split("\\s+")) {
			if (!s.isEmpty()) n.add(Integer.parseInt(s));
		}
		if (n.size() % 4 != 0) throw new IllegalArgumentException("four numbers per record: " + line);
		int[] a = new int[n.size()];
		for (int i = 0; i < a.length; i++) a[i] = n.get(i);
		input.add(a);
	}

	/** Waits until every queued line has gone out; false after the timeout. */
	public boolean awaitSent(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!input.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		return input.isEmpty();
	}

	public boolean isStreaming() {
		return streaming;
	}

	public synchronized int setting(int index) {
		return values[index];
	}

	/** The de-stuffed frames the app wrote, flags and check byte included. */
	public List<int[]> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	private void serve() {
		while (running) {
			try {
				// Read without BTManager's lock, which the app holds while it waits for the unit.
				BluetoothSocket s = ReflectionHelpers.getStaticField(BTManager.class, "mSocket");
				if (s != null && s != socket) {
					socket = s;
					toApp = shadowOf(s).getInputStreamFeeder();
					fromApp = shadowOf(s).getOutputStreamSink();
					partial.reset();
					streaming = false;
				}
				if (socket != null) {
					drain();
					int[] line = streaming ? input.poll() : null;
					if (line != null) {
						for (int i = 0; i < line.length; i += 4) {
							if (line[i] == 12) setVolume(line[i + 1]); // the volume record is the unit's volume setting
							record(new int[] {line[i], line[i + 1], line[i + 2], line[i + 3]});
						}
						sendRecords();
					} else if (streaming && System.currentTimeMillis() - lastSent >= keepAliveMs) {
						sendRecords();
					}
				}
				Thread.sleep(20);
			} catch (IOException e) {
				socket = null; // the app dropped the link; wait for its next socket
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void drain() throws IOException {
		while (fromApp.available() > 0) {
			int b = fromApp.read();
			if (b == FLAG && partial.size() > 1) {
				handle(destuff(partial.toByteArray()));
				partial.reset();
			} else if (b == FLAG) {
				partial.reset();
			}
			partial.write(b);
		}
	}

	private static int[] destuff(byte[] raw) {
		int[] out = new int[raw.length + 1];
		int n = 0;
		for (int i = 0; i < raw.length; i++) {
			int b = raw[i] & 0xFF;
			out[n++] = (b == ESCAPE && i + 1 < raw.length) ? (raw[++i] & 0xFF) ^ 0x20 : b;
		}
		out[n++] = FLAG;
		int[] f = new int[n];
		System.arraycopy(out, 0, f, 0, n);
		return f;
	}

	private void handle(int[] f) throws IOException {
		received.add(f);
		if (f.length < 6) return;
		if (f[1] == 0x40 && f[2] == 0x03 && f[3] == 0x5E && f[5] == 0x02) {
			StringBuilder name = new StringBuilder();
			for (int i = 7; i < f.length && f[i] != 0; i++) name.append((char) f[i]);
			String content = name.toString().equals("OTP/SN.txt") ? "sn=" + serial + "\n"
					: name.toString().equals("AM_AWS_SETUP.CONF")
					? "[AWS]\nSLI_unit_Speed=" + (kph ? "kph" : "mph") + "\ncountryCode=" + countryCode + "\n"
					: null;
			if (content != null) {
				write(concat(new int[] {0x40, 0x03, 0x5E, 0x03, 0x02, 0x81}, text(content)));
			}
		} else if (f[1] == 0xC0 && f[2] == 0x05 && f[3] == 0x5E && f[5] == 0x02) {
			write(concat(new int[] {0xC0, 0x05, 0x80}, text("AWS2 " + firmware + "\n")));
		} else if (f[1] == 0xC0 && f[2] == 0x40 && f[3] == 0x5E && f[5] == 0x04) {
			write(settingsReply());
		} else if (f[1] == 0xC0 && f[2] == 0x40 && f[3] == 0x5E && f[5] == 0x03 && f.length > 8) {
			synchronized (this) {
				for (int i = 8, k = 0; k < f[7] && i + 2 < f.length - 2; i += 3, k++) {
					factors[f[i]] = f[i + 1];
					values[f[i]] = f[i + 2];
				}
			}
			if (streaming) sendRecords();
		} else if (f[1] == 0xC0 && f[2] == 0xAD && f[3] == 0x00 && f[4] == 0x00) {
			streaming = true;
		}
	}

	private synchronized int[] settingsReply() {
		List<Integer> p = new ArrayList<>(List.of(0xC0, 0x40, 0x5E, 0x40, 0x04, 0x80, 0x00));
		for (int i = 0; i < values.length; i++) {
			p.add(i);
			p.add(factors[i]);
			p.add(values[i]);
			p.add(ticks[i].length);
			for (int t : ticks[i]) p.add(t);
		}
		return p.stream().mapToInt(Integer::intValue).toArray();
	}

	private void sendRecords() throws IOException {
		List<Integer> p = new ArrayList<>(List.of(0xC0, 0xAD, 0x00, 0x01));
		synchronized (this) {
			record(new int[] {12, values[0], 0, 0});
			for (int[] r : records.values()) for (int v : r) p.add(v);
		}
		write(p.stream().mapToInt(Integer::intValue).toArray());
		lastSent = System.currentTimeMillis();
	}

	private synchronized void setVolume(int level) {
		values[0] = level;
	}

	private synchronized void record(int[] r) {
		records.put(r[0], r);
	}

	/** Frames the payload: flag, stuffed payload and check byte, flag. */
	private void write(int[] payload) throws IOException {
		int[] body = concat(new int[] {FLAG}, payload);
		int check = Checksum.FCS_Calc(body, 1, body.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(FLAG);
		for (int v : concat(payload, new int[] {check})) {
			if (v == FLAG || v == ESCAPE) {
				out.write(ESCAPE);
				out.write(v ^ 0x20);
			} else {
				out.write(v);
			}
		}
		out.write(FLAG);
		toApp.write(out.toByteArray());
		toApp.flush();
	}

	private static int[] text(String s) {
		int[] a = new int[s.length()];
		for (int i = 0; i < a.length; i++) a[i] = s.charAt(i);
		return a;
	}

	private static int[] concat(int[] a, int[] b) {
		int[] c = new int[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
