/*
 * Runs a UDP listener on all local interfaces for React Native and reports its life and traffic as
 * events tagged with the module name. start binds the socket and queues a polling receive loop on
 * a single background thread; stop only raises a flag, and the loop itself closes the socket and
 * emits STOP when it next checks that flag. Each datagram is emitted as hex, then checked against
 * a 12-byte header, and if it passes its body is emitted as UTF-8 text.
 */
package com.mivevik.react.module.socket;

import com.mivevik.react.MainEventKit;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * udp服务端模块
 */
public class SocketUdpServerModule extends ReactContextBaseJavaModule {
    /**
     * Points to the most recently constructed instance.
     */
    private static SocketUdpServerModule self;

    public static SocketUdpServerModule self() {
        return self;
    }

    public SocketUdpServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        self = this;
    }

    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Volatile because stop writes it on the bridge thread while the loop reads it on the executor
     * thread.
     */
    private volatile boolean isPreClosed = false;
    private DatagramSocket socket;

    @Override
    public String getName() {
        return "SocketUdpServer";
    }

    /**
     * 启动服务
     */
    @ReactMethod
    public synchronized void start(final int port, final Promise promise) {
        try {
            // A running or still-stopping listener makes start resolve without binding again; the
            // socket is only cleared once the loop has closed it.
            if (socket != null) {
                if (promise != null) {
                    promise.resolve(null);
                }

                return;
            }

            // Created unbound so reuse of the address can be enabled before bind is called.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            // The 50 ms receive timeout bounds how long the loop waits before rechecking
            // isPreClosed, so a stop takes effect within about that time.
            socket.setSoTimeout(50);

            SocketAddress socketAddress = new InetSocketAddress("0.0.0.0", port);
            socket.bind(socketAddress);

            isPreClosed = false;

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    while (!isPreClosed) {
                        try {
                            // 创建一个缓冲区来接收数据
                            byte[] buffer = new byte[1024];
                            DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);

                            // 接收数据
                            socket.receive(receivePacket);

                            int length = receivePacket.getLength();

                            // 将接收到的字节转换为16进制字符串，并发出16进制接收事件
                            String hexData = SocketDataKit.bytesToHex(buffer, length);
                            emitRecvHexEvent(hexData);

                            // Valid packets are a 12-byte header of three ints at offsets 0, 4 and
                            // 8 followed by the body; example: a 17-byte datagram whose int at
                            // offset 8 is 5 gives bodyEndIndex 17, which matches length, so bytes
                            // 12 to 16 are emitted as text.
                            if (length <= 12) {
                                // 不超过12字节，无效数据
                                continue;
                            }

                            if (SocketDataKit.bytesToInt(buffer, 0) != 0xABBC) {
                                // 首部数据校验不通过，无效数据
                                continue;
                            }

                            if (SocketDataKit.bytesToInt(buffer, 4) != 0xFFFFFFFF) {
                                // 固定无效数据校验不通过，无效数据
                                continue;
                            }

                            int bodyDataLength = SocketDataKit.bytesToInt(buffer, 8);
                            int bodyEndIndex = 12 + bodyDataLength;
                            // A negative or overlong length field fails this equality, so
                            // copyOfRange only ever gets an end index within the received bytes.
                            if (bodyEndIndex != length) {
                                // 有效数据长度不一致，无效数据
                                continue;
                            }

                            // 输出有效数据
                            byte[] bodyData = Arrays.copyOfRange(buffer, 12, bodyEndIndex);
                            emitRecvEvent(new String(bodyData, "utf-8"));
                        } catch (SocketTimeoutException error) {
                            // 接收超时，继续轮询
                        } catch (Throwable error) {
                            error.printStackTrace();
                            emitErrorEvent(error);
                        }
                    }

                    // Reached only after stop sets the flag; the socket is closed here, on the
                    // loop thread, before STOP is emitted.
                    closeSocket();
                    emitStopEvent();
                }
            });

            emitStartEvent();
            if (promise != null) {
                promise.resolve(null);
            }
        } catch (Throwable error) {
            error.printStackTrace();

            closeSocket();
            if (promise != null) {
                promise.reject(error);
            }
        }
    }

    /**
     * 停止服务
     */
    @ReactMethod
    public synchronized void stop(Promise promise) {
        // With no socket STOP is emitted directly; otherwise the promise resolves now, before the
        // loop has closed the socket and emitted STOP.
        if (socket == null) {
            emitStopEvent();
            if (promise != null) {
                promise.resolve(null);
            }

            return;
        }

        isPreClosed = true;
        if (promise != null) {
            promise.resolve(null);
        }
    }

    /**
     * Synchronized because it is called from the loop thread as well as from start's failure path.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable error) {
                error.printStackTrace();
            }

            socket = null;
        }
    }

    private void emitErrorEvent(Throwable error) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "ERROR");
        resultMap.putString("result", error.getMessage());
        MainEventKit.emit(getName(), resultMap);
    }

    private void emitRecvEvent(String text) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "RECV");
        resultMap.putString("result", text);
        MainEventKit.emit(getName(), resultMap);
    }

    private void emitRecvHexEvent(String hexData) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "RECV_HEX");
        resultMap.putString("result", hexData);
        MainEventKit.emit(getName(), resultMap);
    }

    private void emitStartEvent() {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "START");
        MainEventKit.emit(getName(), resultMap);
    }

    private void emitStopEvent() {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "STOP");
        MainEventKit.emit(getName(), resultMap);
    }


}
