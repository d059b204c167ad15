/*
 * Exercises SocketTcpClientModule against a loopback ServerSocket that acts as the peer. Received
 * bytes produce a RECV_HEX event of the raw bytes and a RECV text event, except that a message
 * containing ":1282" is held until it is complete. A send produces SEND and SEND_HEX events. The
 * tests also check three failure paths: a send with no connection rejects and emits ERROR, a
 * connect right after a disconnect survives it, and a refused connect rejects.
 */
package com.mivevik.react.module.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mivevik.react.Host;
import com.mivevik.react.Host.TestPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SocketTcpClientModuleTest {
  @Test
  public void connectsReceivesSendsAndDisconnects() throws Exception {
    Host host = new Host();
    SocketTcpClientModule tcp = host.module("SocketTcpClient");
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      TestPromise connected = new TestPromise();
      // The server listens on an ephemeral loopback port, and the accept() below takes the
      // connection already queued in the backlog.
      tcp.connect("127.0.0.1", server.getLocalPort(), 5, connected);
      assertNull(connected.await().error);
      host.await("SocketTcpClient CONNECT");
      Socket peer = server.accept();
      OutputStream toClient = peer.getOutputStream();

      toClient.write("hi".getBytes(StandardCharsets.UTF_8));
      // "6869" is the hex of "hi", two uppercase digits per byte.
      host.await("SocketTcpClient RECV_HEX 6869");
      host.await("SocketTcpClient RECV hi");

      // A ":1282" message split over two reads is held until "}]}" arrives, then emitted whole.
      toClient.write("{\"c\":1282,\"l\":[{".getBytes(StandardCharsets.UTF_8));
      // Only the hex of the first fragment arrives at this point, with no RECV yet.
      host.await("SocketTcpClient RECV_HEX 7B2263223A313238322C226C223A5B7B");
      toClient.write("}]}".getBytes(StandardCharsets.UTF_8));
      host.await("SocketTcpClient RECV {\"c\":1282,\"l\":[{}]}");
      // There are exactly two RECV events, "hi" and the joined message, so the first fragment was
      // never emitted as text by itself.
      assertEquals(2, host.events().stream().filter(e -> e.startsWith("SocketTcpClient RECV ")).count());

      TestPromise sent = new TestPromise();
      tcp.send("ping", sent);
      assertNull(sent.await().error);
      byte[] received = new byte[4];
      InputStream fromClient = peer.getInputStream();
      // readNBytes blocks until 4 bytes arrive, and they must match the sent text exactly, with
      // nothing ahead of it.
      assertEquals(4, fromClient.readNBytes(received, 0, 4));
      assertEquals("ping", new String(received, StandardCharsets.UTF_8));
      host.await("SocketTcpClient SEND ping");
      host.await("SocketTcpClient SEND_HEX 70696E67");

      tcp.disconnect(new TestPromise());
      host.await("SocketTcpClient DISCONNECT");
    }

    // After disconnect, send rejects and emits this ERROR message.
    TestPromise unsent = new TestPromise();
    tcp.send("late", unsent);
    assertNotNull(unsent.await().error);
    host.await("SocketTcpClient ERROR tcp socket is not connected");
  }

  @Test
  public void aConnectRightAfterADisconnectKeepsItsConnection() throws Exception {
    Host host = new Host();
    SocketTcpClientModule tcp = host.module("SocketTcpClient");
    // A backlog of two holds both connections. The 5 s accept timeout makes a missing connection
    // throw instead of hanging.
    try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
      server.setSoTimeout(5000);
      tcp.connect("127.0.0.1", server.getLocalPort(), 5, new TestPromise());
      server.accept();
      tcp.disconnect(new TestPromise());
      tcp.connect("127.0.0.1", server.getLocalPort(), 5, new TestPromise());
      Socket peer = server.accept();
      // This DISCONNECT belongs to the first connection.
      host.await("SocketTcpClient DISCONNECT");

      peer.getOutputStream().write("again".getBytes(StandardCharsets.UTF_8));
      host.await("SocketTcpClient RECV again");
      TestPromise sent = new TestPromise();
      tcp.send("ok", sent);
      assertNull(sent.await().error);
      // Data flows both ways on the second connection and only one DISCONNECT was emitted, so the
      // disconnect did not close the connection opened after it.
      assertEquals(1, host.events().stream().filter(e -> e.equals("SocketTcpClient DISCONNECT")).count());
    }
  }

  @Test
  public void rejectsARefusedConnect() throws Exception {
    Host host = new Host();
    int port;
    // Binding a port and then closing it leaves nothing listening there, so the connect is
    // refused.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    TestPromise promise = new TestPromise();
    host.<SocketTcpClientModule>module("SocketTcpClient").connect("127.0.0.1", port, 5, promise);
    assertNotNull(promise.await().error);
  }
}
