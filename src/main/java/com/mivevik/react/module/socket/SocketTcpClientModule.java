/*
 * Keeps at most one TCP client connection for React Native and reports what happens on it as
 * events tagged with the module name. connect opens the socket on a Wi-Fi network when one is
 * connected, then queues a read loop on a single background thread, while send writes UTF-8 text
 * on the calling thread. The socket and its two streams are shared between the bridge methods,
 * which synchronize on the module, and the loop, which closes the connection only through the
 * identity-checked closeSocket. Incoming bytes are emitted as hex at once and as text once a
 * message is judged complete.
 */
package com.mivevik.react.module.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.mivevik.react.MainEventKit;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * tcp客户端模块
 */
public class SocketTcpClientModule extends ReactContextBaseJavaModule {
    /**
     * Points to the most recently constructed instance; each construction overwrites it.
     */
    private static SocketTcpClientModule self;

    public static SocketTcpClientModule self() {
        return self;
    }

    public SocketTcpClientModule(ReactApplicationContext reactContext) {
        super(reactContext);
        self = this;
    }

    /**
     * A single thread runs read loops one at a time, so a loop queued by a new connect starts only
     * after the previous loop has returned.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    private Socket socket;
    private BufferedInputStream bufferedInputStream;
    private BufferedOutputStream bufferedOutputStream;
    private int messageCode = 0;
    /**
     * Reassembly state written only by the read loop: chunk is the text of the latest read, buffer
     * collects a split message, and state is "分包" while a split message is pending.
     */
    String chunk = "";
    String buffer = "";
    String state = "";


    @Override
    public String getName() {
        return "SocketTcpClient";
    }

    /**
     * 连接服务端
     *
     * @param hostIp  ip地址
     * @param port    端口号
     * @param timeout 超时时间(秒)
     */
    @ReactMethod
    public synchronized void connect(final String hostIp,
                                     final int port,
                                     final int timeout,
                                     final Promise promise) {
        try {
            // A second connect while a socket exists resolves at once without reconnecting, even
            // if the host or port differs.
            if (socket != null) {
                if (promise != null) {
                    promise.resolve(null);
                }

                return;
            }

            socket = new Socket();
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
            // Reads block for at most 50 ms and then throw SocketTimeoutException, which the loop
            // swallows, so the loop wakes regularly instead of blocking indefinitely.
            socket.setSoTimeout(50);
            bindSocket(socket);
            // The timeout argument is in seconds, so 5 becomes a 5000 ms connect limit; zero means
            // no limit for Socket.connect.
            socket.connect(new InetSocketAddress(hostIp, port), timeout * 1000);

            bufferedInputStream = new BufferedInputStream(socket.getInputStream());
            bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
            // The read loop keeps to this connection, so one that ends late leaves a newer one alone.
            final Socket loopSocket = socket;
            final BufferedInputStream loopInputStream = bufferedInputStream;

            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while (true) {
                            try {
                                // 创建一个缓冲区来接收数据
                                byte[] readBuffer = new byte[4096];
                                // 读取数据到缓冲区。返回参数表示读入缓冲区的总字节数，当到达流末尾时返回-1
                                int bytesRead = loopInputStream.read(readBuffer);

                                // 如果读取到的字节数为-1，表示对端已关闭连接，关闭socket并退出
                                if (bytesRead == -1) {
                                    closeSocket(loopSocket);
                                    // The peer closed the stream, so the loop ends here and emits
                                    // DISCONNECT whether or not this connection is still the
                                    // current one.
                                    emitDisconnectEvent();
                                    return;
                                }

                                // 将读取到的字节转换为16进制字符串，并发出16进制接收事件
                                String hexData = SocketDataKit.bytesToHex(readBuffer, bytesRead);
                                emitRecvHexEvent(hexData);

                                // 将缓冲区的内容追加到ByteArrayOutputStream中
                                baos.write(readBuffer, 0, bytesRead);

                                // baos is reset at the end of every iteration, so completeText
                                // holds only the bytes of this one read, not the whole stream so
                                // far.
                                byte[] completeText = baos.toByteArray();
                                chunk = new String(completeText, "utf-8");

                                // Example: a read containing ":1282" but no "}]}" is stored in
                                // buffer with state "分包"; a following read without ":1282" is
                                // appended, and once buffer contains "}]}" the text up to and
                                // including its first "}]}" is emitted as RECV and anything after
                                // it is dropped.
                                if (chunk.contains(":1282")) { // 非分段数据类型
                                    if (chunk.contains("}]}")) { // 拿到完整数据类型
                                        emitRecvEvent(chunk.substring(0,chunk.indexOf("}]}"))+"}]}");
                                        buffer = "";
                                        state = "";
                                    } else { // 赋值buffer，待后续拼接
                                        buffer = "";
                                        state = "分包";
                                        buffer = new String(completeText, "utf-8");
                                    }
                                } else { // 分段数据类型，并判断拼接状态
                                    if (state.equals("分包")) { // 分段状态
                                        buffer += chunk;
                                        if (buffer.contains("}]}")) { // 拿到完整数据类型
                                            emitRecvEvent(buffer.substring(0,buffer.indexOf("}]}"))+"}]}");
                                            buffer = "";
                                            state = "";
                                        }
                                    } else { // 状态：正常
                                        // With no pending split message, a read without the marker
                                        // is emitted whole as one RECV.
                                        buffer = ""; // 清空缓冲区
                                        state = "";
                                        emitRecvEvent(new String(completeText, "utf-8"));
                                    }
                                }
                                baos.reset();
                            } catch (SocketTimeoutException error) {
                                // 读取超时，继续轮询
                            }
                        }
                    } catch (Throwable error) {
                        error.printStackTrace();
                        emitErrorEvent(error);
                        closeSocket(loopSocket);
                        emitDisconnectEvent();
                    }
                }

            });


            // CONNECT is emitted after the loop is queued, and the promise resolves without
            // waiting for any data.
            emitConnectEvent();
            if (promise != null) {
                promise.resolve(null);
            }
        } catch (Throwable error) {
            error.printStackTrace();

            // A failed setup, such as a refused connection, clears the half-built socket and
            // streams so a later connect can start fresh.
            closeSocket();
            if (promise != null) {
                promise.reject(error);
            }
        }
    }

    /**
     * 断开与服务端的连接
     */
    @ReactMethod
    public synchronized void disconnect(Promise promise) {
        // With no connection, DISCONNECT is emitted here directly; otherwise that event comes from
        // the read loop when its read fails after the close.
        if (socket == null) {
            emitDisconnectEvent();
            if (promise != null) {
                promise.resolve(null);
            }

            return;
        }

        closeSocket();
        if (promise != null) {
            promise.resolve(null);
        }
    }

    /**
     * 发送数据
     */
    @ReactMethod
    public synchronized void send(final String text, final Promise promise) {
        try {
            // Sending without a connection rejects with this error and also emits ERROR.
            if (socket == null) {
                throw new RuntimeException("tcp socket is not connected");
            }

            // 将字符串按utf-8编码为字节数组
            byte[] bytesSend = text.getBytes("utf-8");

            // SEND is emitted before the write, so it appears even when the write then fails;
            // SEND_HEX is emitted only after a successful flush.
            emitSendEvent(text);

            bufferedOutputStream.write(bytesSend);
            bufferedOutputStream.flush();

            String hexData = SocketDataKit.bytesToHex(bytesSend, bytesSend.length);
            emitSendHexEvent(hexData);

            if (promise != null) {
                promise.resolve(null);
            }
        } catch (Throwable error) {
            error.printStackTrace();

            // A failed write emits ERROR and rejects but leaves the socket open; closing is left
            // to disconnect or the read loop.
            emitErrorEvent(error);
            if (promise != null) {
                promise.reject(error);
            }
        }
    }

    /**
     * Not synchronized itself; callers either already hold the module lock or go through
     * closeSocket(Socket). Errors from each close are only printed, and the method ends with the
     * socket and both streams null so the next connect sees no connection.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }

        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (Throwable error) {
                error.printStackTrace();
            }

            bufferedInputStream = null;
        }

        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (Throwable error) {
                error.printStackTrace();
            }

            bufferedOutputStream = null;
        }

        socket = null;
    }

    /**
     * Closes the connection only while it is still the given one.
     */
    private synchronized void closeSocket(Socket loopSocket) {
        // Synchronized because it runs on the loop thread, so the check and the close cannot
        // interleave with connect, disconnect or send.
        if (socket == loopSocket) {
            closeSocket();
        }
    }

    private void bindSocket(Socket socket) throws IOException {
        ConnectivityManager connectivityManager = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        // The first network that is Wi-Fi, available and connected is used; bindProcessToNetwork
        // also routes the rest of the process's new traffic through it. With no such network the
        // socket stays unbound and uses default routing.
        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isAvailable() && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                connectivityManager.bindProcessToNetwork(network);
                network.bindSocket(socket);
                break;
            }
        }
    }

    /**
     * Each emitter builds a map with a type field, plus result for data or error text, and hands
     * it to MainEventKit under the module name SocketTcpClient.
     */
    private void emitConnectEvent() {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "CONNECT");
        MainEventKit.emit(getName(), resultMap);
    }

    private void emitDisconnectEvent() {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "DISCONNECT");
        MainEventKit.emit(getName(), resultMap);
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

    private void emitSendEvent(String text) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "SEND");
        resultMap.putString("result", text);
        MainEventKit.emit(getName(), resultMap);
    }

    private void emitSendHexEvent(String hexData) {
        WritableMap resultMap = Arguments.createMap();
        resultMap.putString("type", "SEND_HEX");
        resultMap.putString("result", hexData);
        MainEventKit.emit(getName(), resultMap);
    }


}
