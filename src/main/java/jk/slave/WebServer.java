/*
 * Serves the web directory over HTTP with xlightweb, putting this handler first in a chain ahead
 * of a file-service handler rooted at webDir. doGet rewrites default-page requests to /index.htm.
 * For "/vp/" paths it answers directly with the value of query parameter "1" as JSON, and it
 * forwards all other requests to the file handler. open starts the server (run wraps it) and close
 * stops it.
 */
package jk.slave;

import java.io.IOException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.xlightweb.BadMessageException;
import org.xlightweb.FileServiceRequestHandler;
import org.xlightweb.HttpRequestHandler;
import org.xlightweb.HttpResponse;
import org.xlightweb.IHttpExchange;
import org.xlightweb.IHttpRequest;
import org.xlightweb.RequestHandlerChain;
import org.xlightweb.server.HttpServer;
import org.xsocket.WorkerPool;
import org.xsocket.connection.IConnection;

public class WebServer extends HttpRequestHandler implements Runnable {
    private static final Logger log = Logger.getLogger(WebServer.class);

    public final int port;
    public final String webDir;
    private WorkerPool workerPool;
    public String id_;
    private HttpServer server;

    public WebServer(WorkerPool workerPool,int port,String root){
        this.workerPool=workerPool;
        this.port=port;
        webDir=root;
    }

    @Override
    public String toString() {
        // Built once and cached; port and webDir are final, so the cached text stays accurate.
        if (id_ == null) {
            id_ = new ToStringBuilder(this).append(webDir).append(port).toString();
        }
        return this.id_;
    }


    @Override
    public void doGet(IHttpExchange exchange) throws IOException, BadMessageException {
        IHttpRequest req = exchange.getRequest();
        String uri = req.getRequestURI();
        StringBuffer sb = new StringBuffer();
        sb.append("uri=" + uri + "\t");
        sb.append("ctx=" + req.getContextPath() + "\t");
        sb.append("path=" + req.getRequestHandlerPath() + "\t");
        if (log.isDebugEnabled()) {
            log.debug("req...:" + sb.toString() );
        }
        //加载默认页
        if (uri.matches("^/*$") || uri.matches("^/jk/s.*.htm$")) {
            req.setRequestURI("/index.htm");
            exchange.forward(req);
            return;
        } else if (uri.startsWith("/vp/")) {
            String op = req.getParameter("1");
            exchange.send(new HttpResponse(200, "text/json;charset=utf-8",op));
            return;
        } else {
            // Forwarding passes the request to the next handler in the chain, the file service.
            exchange.forward(req);
        }
    }

    public void open() throws Exception{
        RequestHandlerChain hdlrChain = new RequestHandlerChain();
        hdlrChain.addLast(this);

        FileServiceRequestHandler hdlr = new FileServiceRequestHandler(webDir);
        hdlrChain.addLast(hdlr);
        server = new HttpServer(port,hdlrChain);

        // With no pool supplied, the server keeps its own default worker setup.
        if (this.workerPool != null) {
            this.server.setWorkerpool(this.workerPool);
        }
        this.server.setAutoflush(true);
        this.server.setFlushmode(IConnection.FlushMode.ASYNC);
        this.server.start();
        log.info(this + ", 启动成功！端口：" + port);
    }

    public void close() {
        if (this.server != null) {
            this.server.close();
        }
        log.info(this + ", 停止成功!");
    }

    public void run() {
        try {
            this.open();
        } catch (Exception e) {
            String msg = String.format("%s,启动失败", this);
            log.error(msg, e);
            // Rethrown so a thread running this ends with the startup failure instead of
            // continuing silently.
            throw new RuntimeException(msg, e);
        }

    }

    /**
     * Standalone run: serves the "web" directory on port 80 for one minute, then closes.
     */
    public static void main(String[] args) {
        WebServer svr = new WebServer(null,80,"web");
        try {
            svr.open();
        } catch (Exception e) {
            log.error("启动失败:", e);
            return;
        }
        // An interrupt only cuts the wait short; the server is still closed.
        try {Thread.sleep(1*60*1000L);
        } catch (InterruptedException e) {
        }

        svr.close();
    }

}
