/*
 * Sends four datagrams to the UDP server and checks that all four produce a RECV_HEX event, while
 * only the two well-formed ones produce a RECV carrying their body. frame() builds a 12-byte
 * little-endian header, made of a marker, 0xFFFFFFFF and a declared length, followed by the UTF-8
 * body.
 */
package com.mivevik.react.module.socket;

import static org.junit.Assert.assertEquals;

import com.mivevik.react.Host;
import com.mivevik.react.Host.TestPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SocketUdpServerModuleTest {
  /**
   * For example, frame(0xABBC, 5, "hello") gives BC AB 00 00, FF FF FF FF, 05 00 00 00, then the
   * five body bytes, 17 bytes in all.
   */
  static byte[] frame(int marker, int length, String body) {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(12 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(marker).putInt(0xFFFFFFFF).putInt(length).put(bytes).array();
  }

  @Test
  public void emitsTheBodiesOfValidFramesOnly() throws Exception {
    Host host = new Host();
    SocketUdpServerModule udp = host.module("SocketUdpServer");
    int port;
    // Binds port 0 to learn a free port, then releases it for the server.
    try (DatagramSocket free = new DatagramSocket(0)) {
      port = free.getLocalPort();
    }
    udp.start(port, new TestPromise());
    host.await("SocketUdpServer START");

    try (DatagramSocket sender = new DatagramSocket()) {
      for (byte[] datagram : new byte[][] {
          frame(0xABBC, 5, "hello"), frame(0xABBD, 5, "other"), frame(0xABBC, 9, "wrong"), frame(0xABBC, 3, "end")}) {
        sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
      }
    }
    List<String> events = host.await("SocketUdpServer RECV end");
    // Index 1 is checked because index 0 holds the START event.
    assertEquals("SocketUdpServer RECV_HEX BCAB0000FFFFFFFF0500000068656C6C6F", events.get(1));
    assertEquals(List.of("SocketUdpServer RECV hello", "SocketUdpServer RECV end"),
        events.stream().filter(e -> e.startsWith("SocketUdpServer RECV ")).collect(Collectors.toList()));
    assertEquals(4, events.stream().filter(e -> e.startsWith("SocketUdpServer RECV_HEX ")).count());

    udp.stop(new TestPromise());
    host.await("SocketUdpServer STOP");
  }
}
