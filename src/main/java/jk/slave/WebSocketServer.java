/*
 * Serves a WebSocket endpoint on xlightweb's HttpServer. Every text message is only logged at
 * debug level and is answered with JkSlaver.site.zl serialized to JSON, whatever its content. run
 * builds and starts the server on the given port and uses the supplied worker pool when it is not
 * null. A startup failure is logged and rethrown.
 */
package jk.slave;

import java.io.IOException;

import jk.JkSlaver;

import org.apache.log4j.Logger;
import org.xlightweb.IWebSocketConnection;
import org.xlightweb.IWebSocketHandler;
import org.xlightweb.TextMessage;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;

/**
 * WebSocket服务：每条文本消息以全部机组数据(Json)应答。
 */
public class WebSocketServer implements IWebSocketHandler, Runnable {
    private static final Logger log = Logger.getLogger(WebSocketServer.class);

    public final int port;
    private WorkerPool workerPool;
    private HttpServer server;

    public WebSocketServer(WorkerPool workerPool, int port) {
        this.workerPool = workerPool;
        this.port = port;
    }

    public void onConnect(IWebSocketConnection con) throws IOException {
        log.info("WebSocket连接:" + con.getRemoteAddress());
    }

    public void onMessage(IWebSocketConnection con) throws IOException {
        TextMessage msg = con.readTextMessage();
        if (log.isDebugEnabled()) {
            log.debug("WebSocket<--:" + msg);
        }
        // The reply holds whatever values the RS485 thread had stored when serialization happened.
        con.writeMessage(new TextMessage(JkSlaver.jsonMapperMini.writeValueAsString(JkSlaver.site.zl)));
    }

    public void onDisconnect(IWebSocketConnection con) throws IOException {
    }

    public void run() {
        try {
            server = new HttpServer(port, this);
            // With no pool given, the server keeps its own default.
            if (this.workerPool != null) {
                this.server.setWorkerpool(this.workerPool);
            }
            this.server.start();
            log.info("WebSocket服务启动成功！端口：" + port);
        } catch (Exception e) {
            String msg = String.format("WebSocket服务启动失败:%d", port);
            log.error(msg, e);
            // Rethrowing ends run with the failure instead of leaving a silently missing server.
            throw new RuntimeException(msg, e);
        }
    }
}
