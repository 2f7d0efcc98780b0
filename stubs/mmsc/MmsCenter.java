package mmsc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the operator's MMS centre (MMSC) and its WAP/HTTP proxy, which can't be had
 * here. A small HTTP/1.1 server on 127.0.0.1 (a given or an ephemeral port) that takes the POST
 * of an m-send-req, whether sent to it directly or as a proxy request (absolute-URI request
 * line), decodes it with PduReader, keeps it (getReceived, awaitMessages) and answers 200 with a
 * binary m-send-conf: X-Mms-Message-Type m-send-conf, the request's transaction ID and version,
 * X-Mms-Response-Status Ok and a new Message-ID. A PDU it cannot decode gets 400 (the reason is
 * kept in getErrors); setHttpStatus makes it answer another status instead, as a failing centre.
 * One request per connection (Connection: close).
 */
public class MmsCenter {

	private final int mRequestedPort;
	private ServerSocket mServer;
	private Thread mThread;
	private final List<SendRequest> mReceived = new ArrayList<SendRequest>();
	private final List<String> mErrors = new ArrayList<String>();
	private volatile int mHttpStatus = 200;
	private int mMessageCounter;

	/** A centre on an ephemeral port. */
	public MmsCenter() {
		this(0);
	}

	public MmsCenter(int port) {
		mRequestedPort = port;
	}

	public synchronized void start() throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mRequestedPort));
		final ServerSocket server = mServer;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket s = server.accept();
						try {
							handle(s);
						} catch (IOException e) {
							addError("connection: " + e);
						} finally {
							s.close();
						}
					} catch (IOException e) {
						// closed by stop()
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

	/** The HTTP status to answer from now on; 200 (the default) answers with an m-send-conf. */
	public void setHttpStatus(int status) {
		mHttpStatus = status;
	}

	/** The m-send-reqs accepted so far, oldest first. */
	public List<SendRequest> getReceived() {
		synchronized (mReceived) {
			return new ArrayList<SendRequest>(mReceived);
		}
	}

	/** Why requests were refused (undecodable PDU, bad HTTP). */
	public List<String> getErrors() {
		synchronized (mReceived) {
			return new ArrayList<String>(mErrors);
		}
	}

	/** Waits until at least count messages were accepted; false on timeout. */
	public boolean awaitMessages(int count, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (mReceived) {
			while (mReceived.size() < count) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				mReceived.wait(left);
			}
			return true;
		}
	}

	private void addError(String error) {
		synchronized (mReceived) {
			mErrors.add(error);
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
		SendRequest req = new SendRequest();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				req.httpHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		if (rl.length != 3 || !rl[0].equals("POST")) {
			addError("not a POST: " + requestLine);
			answer(out, 405, "Method Not Allowed", null, null);
			return;
		}
		req.requestTarget = rl[1];
		String length = req.getHttpHeader("Content-Length");
		if (length == null) {
			addError("no Content-Length: " + requestLine);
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

		int status = mHttpStatus;
		if (status != 200) {
			answer(out, status, "Stand-in Failure", null, null);
			return;
		}

		SendRequest decoded;
		try {
			decoded = PduReader.readSendRequest(body);
		} catch (RuntimeException e) {
			addError("undecodable m-send-req: " + e.getMessage());
			answer(out, 400, "Bad Request", null, null);
			return;
		}
		decoded.requestTarget = req.requestTarget;
		decoded.httpHeaders.putAll(req.httpHeaders);
		synchronized (mReceived) {
			decoded.assignedMessageId = "mmsc-stand-in-" + (++mMessageCounter);
		}
		decoded.confirmation = sendConf(decoded);
		answer(out, 200, "OK", "application/vnd.wap.mms-message", decoded.confirmation);
		synchronized (mReceived) {
			mReceived.add(decoded);
			mReceived.notifyAll();
		}
	}

	/** m-send-conf: message type, transaction ID, version, response status Ok, Message-ID. */
	private static byte[] sendConf(SendRequest req) {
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
		text(b, req.assignedMessageId);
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
