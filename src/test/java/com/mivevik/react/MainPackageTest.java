/*
 * Checks that MainPackage registers exactly five modules and two view managers under the expected
 * names, and that a module event reaches the host.
 */
package com.mivevik.react;

import static org.junit.Assert.assertEquals;

import com.mivevik.react.module.socket.SocketUdpServerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainPackageTest {
  @Test
  public void registersModulesAndViewsWhoseEventsReachTheHost() {
    Host host = new Host();

    assertEquals(Set.of("SocketTcpClient", "SocketUdpServer", "ExitHandler", "Intent", "Yuv"),
        host.modules.keySet());
    assertEquals(Set.of("RtspPlayer", "Fullscreen"), host.views.keySet());

    // Stopping a UDP server that was never started still emits STOP, with no result. The event
    // arrives before events() is read without any waiting.
    host.<SocketUdpServerModule>module("SocketUdpServer").stop(null);
    assertEquals(List.of("SocketUdpServer STOP"), host.events());
  }
}
