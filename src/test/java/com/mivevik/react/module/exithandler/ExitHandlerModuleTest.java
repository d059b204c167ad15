/*
 * Opens a real TCP connection to a loopback listener and starts the UDP server on a free port. It
 * then calls exit() and checks that the promise resolves without error, that both modules emit
 * their closing events and that the host activity is finishing.
 */
package com.mivevik.react.module.exithandler;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevik.react.Host;
import com.mivevik.react.Host.TestPromise;
import com.mivevik.react.module.socket.SocketTcpClientModule;
import com.mivevik.react.module.socket.SocketUdpServerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ExitHandlerModuleTest {
  @Test
  public void closesTheConnectionsAndTheScreen() throws Exception {
    Host host = new Host();
    // A backlog of one is enough, because the connection is only queued and never accepted.
    try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      host.<SocketTcpClientModule>module("SocketTcpClient")
          .connect("127.0.0.1", peer.getLocalPort(), 5, new TestPromise());
      // Port 0 lets the system choose a free port.
      host.<SocketUdpServerModule>module("SocketUdpServer").start(0, new TestPromise());
      // Waits for both events, so exit() has live connections to close.
      host.await("SocketTcpClient CONNECT");
      host.await("SocketUdpServer START");

      TestPromise promise = new TestPromise();
      host.<ExitHandlerModule>module("ExitHandler").exit(promise);
      assertNull(promise.await().error);
      host.await("SocketTcpClient DISCONNECT");
      host.await("SocketUdpServer STOP");
      assertTrue(host.activity.isFinishing());
    }
  }
}
