/*
 * Tests a key-value command server both by calling its command handler directly and by running its
 * TCP and UDP front ends. Each network test finds a free port by binding port 0 and releasing it,
 * then launches the server on that port in a background thread. Retry loops then wait for the
 * server to come up. Entries written by one test stay visible to later ones if the store is shared
 * in the JVM.
 */
package server;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class ServerTest {
	private static void start(String mode, int port) {
		Thread t = new Thread(() -> {
			try {
				// An exception from main is swallowed, so a failed start shows up only as the
				// connect or receive timeouts below.
				Server.main(new String[]{mode, String.valueOf(port)});
			} catch(Exception e) {
			}
		});
		// A daemon thread lets the JVM exit even though the server loop never returns.
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void processCommands() {
		assertEquals("put key = pk1", Server.process("put pk1 v1"));
		Server.process("put pk2 v2");
		assertEquals("get key = pk1 get val = v1", Server.process("get pk1"));
		String store = Server.process("store");
		// contains is used because the listing may also hold keys left by other tests.
		assertTrue(store.contains("key:pk1-value:v1") && store.contains("key:pk2-value:v2"));
		assertEquals("delete key = pk1", Server.process("del pk1"));
		assertEquals("get key = pk1 get val = null", Server.process("get pk1"));
		assertEquals("wrong parameter!", Server.process("put pk3"));
		assertEquals("wrong parameter!", Server.process("list"));
	}

	@Test
	public void tcpClientsShareStore() throws Exception {
		int port;
		try(ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		start("ts", port);
		Socket a = null;
		// Up to 51 attempts spaced 100 ms apart give the server about five seconds to start
		// listening.
		for(int i = 0; a == null; i++) {
			try {
				a = new Socket("127.0.0.1", port);
			} catch(Exception e) {
				if(i == 50) throw e;
				Thread.sleep(100);
			}
		}
		try(Socket b = new Socket("127.0.0.1", port)) {
			a.setSoTimeout(5000);
			b.setSoTimeout(5000);
			PrintStream outA = new PrintStream(a.getOutputStream(), true);
			PrintStream outB = new PrintStream(b.getOutputStream(), true);
			BufferedReader inA = new BufferedReader(new InputStreamReader(a.getInputStream()));
			BufferedReader inB = new BufferedReader(new InputStreamReader(b.getInputStream()));
			outA.println("put tk tv");
			assertEquals("put key = tk", inA.readLine());
			outB.println("get tk");
			assertEquals("get key = tk get val = tv", inB.readLine());
			// An empty line must get "No input", after which the server closes this connection, so
			// the next readLine returns null.
			outB.println();
			assertEquals("No input", inB.readLine());
			assertNull(inB.readLine());
		} finally {
			a.close();
		}
	}

	@Test
	public void udpAnswersOn12343() throws Exception {
		int port;
		try(DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		start("us", port);
		InetAddress host = InetAddress.getByName("127.0.0.1");
		try(DatagramSocket client = new DatagramSocket(12343, host)) {
			client.setSoTimeout(200);
			assertEquals("put key = uk", udp(client, host, port, "put uk uv"));
			assertEquals("get key = uk get val = uv", udp(client, host, port, "get uk"));
		}
	}

	private static String udp(DatagramSocket client, InetAddress host, int port, String cmd) throws Exception {
		byte[] send = cmd.getBytes();
		// Replies longer than 1024 bytes would be cut off.
		DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
		// Each retry resends, since a UDP datagram may be lost: 26 tries at a 200 ms timeout
		// before giving up.
		for(int i = 0; ; i++) {
			client.send(new DatagramPacket(send, send.length, host, port));
			try {
				client.receive(answer);
				return new String(answer.getData(), 0, answer.getLength());
			} catch(SocketTimeoutException e) {
				if(i == 25) throw e;
			}
		}
	}
}
