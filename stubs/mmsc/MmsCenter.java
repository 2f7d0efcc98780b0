/*
 * Stands in for the operator's MMS centre (MMSC) and its WAP/HTTP proxy, which can't be had
 * here. A small HTTP/1.1 server on 127.0.0.1 (an ephemeral port) that takes the POST of an
 * m-send-req, whether sent to it directly or as a proxy request (absolute-URI request line),
 * decodes it with PduReader, keeps it (getReceived) and answers 200 with a binary m-send-conf:
 * X-Mms-Message-Type m-send-conf, the request's transaction ID and version, X-Mms-Response-Status
 * Ok and a new Message-ID. A PDU it cannot decode gets 400. One request per connection
 * (Connection: close).
 */

package mmsc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one daemon thread that accepts a connection, handles it and closes it, one at a time, until
 * stop closes the server socket; that makes accept throw and ends the loop. start must run before
 * getPort. Every m-send-req that decodes is stored and answered with the same response status, so
 * this server never rejects a message for its content or addresses.
 */
public class MmsCenter {

	private ServerSocket mServer;
	private Thread mThread;
	private final List<SendRequest> mReceived = new ArrayList<SendRequest>();
	private int mMessageCounter;

	public synchronized void start() throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		final ServerSocket server = mServer;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						try {
							handle(s);
						} finally {
							s.close();
						}
					} catch (IOException e) {
						// closed by stop(), or a broken connection
					}
				}
			}
		}, "mmsc-stand-in");
		mThread.setDaemon(true);
		mThread.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			try {
				mServer.close();
			} catch (IOException e) {
				// already closed
			}
		}
		if (mThread != null) {
			try {
				mThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** The m-send-reqs accepted so far, oldest first. */
	public List<SendRequest> getReceived() {
		synchronized (mReceived) {
			return new ArrayList<SendRequest>(mReceived);
		}
	}

	private void handle(Socket s) throws IOException {
		s.setSoTimeout(10000);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();

		String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		String[] rl = requestLine.split(" ");
		String length = null;
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = line.substring(line.indexOf(':') + 1).trim();
			}
		}
		// A GET of a stored message's content location, which an operator MMSC would serve for
		// retrieval, also gets 405 here.
		if (rl.length != 3 || !rl[0].equals("POST")) {
			answer(out, 405, "Method Not Allowed", null, null);
			return;
		}
		if (length == null) {
			answer(out, 411, "Length Required", null, null);
			return;
		}
		byte[] body = new byte[Integer.parseInt(length)];
		int read = 0;
		while (read < body.length) {
			int n = in.read(body, read, body.length - read);
			if (n < 0) {
				throw new IOException("body ends after " + read + " of " + body.length + " octets");
			}
			read += n;
		}

		SendRequest decoded;
		try {
			decoded = PduReader.readSendRequest(body);
		} catch (RuntimeException e) {
			answer(out, 400, "Bad Request", null, null);
			return;
		}
		decoded.requestTarget = rl[1];
		answer(out, 200, "OK", "application/vnd.wap.mms-message",
				sendConf(decoded, "mmsc-stand-in-" + (++mMessageCounter)));
		synchronized (mReceived) {
			mReceived.add(decoded);
		}
	}

	/** m-send-conf: message type, transaction ID, version, response status Ok, Message-ID. */
	private static byte[] sendConf(SendRequest req, String messageId) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0x8C);
		b.write(0x81);
		b.write(0x98);
		text(b, req.transactionId);
		b.write(0x8D);
		b.write(0x80 | req.version);
		b.write(0x92);
		b.write(0x80);
		b.write(0x8B);
		text(b, messageId);
		return b.toByteArray();
	}

	private static void text(ByteArrayOutputStream b, String s) {
		byte[] t = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		b.write(t, 0, t.length);
		b.write(0);
	}

	private static void answer(OutputStream out, int status, String reason, String type, byte[] body)
			throws IOException {
		StringBuilder h = new StringBuilder();
		h.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
		if (type != null) {
			h.append("Content-Type: ").append(type).append("\r\n");
		}
		h.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
		h.append("Connection: close\r\n\r\n");
		out.write(h.toString().getBytes("ISO-8859-1"));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}
}
