package com.galsavex.privacy.minihttp;

import com.galsavex.privacy.ui.UiConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.SocketProcessor;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;

public class MiniHttpServer {

    private static Logger log = LogManager.getLogger(MiniHttpServer.class);
    private final Certificate certificate;
    private final Connection connection;
    private final SocketAddress address;
    private final SocketProcessor server;

    /**
     * Creates a default localhost mini http.
     *
     * @param container The container to use.
     * @throws IOException
     */
    public MiniHttpServer(Container container) throws IOException {
        this(container, "local.agent.example", UiConstants.SRV_PORT, null, 10);
    }

    /**
     * Creates a mini http over the specified http host.
     *
     * @param container The Container to use for Http Dispatch.
     * @param host      The http host.
     * @throws IOException
     */
    public MiniHttpServer(Container container, String host) throws IOException {
        this(container, host, UiConstants.SRV_PORT, null, 10);
    }

    /**
     * Creates a mini http on the specified host and port.
     *
     * @param container The Container to use for Http Dispatch.
     * @param host      The http host.
     * @param port      The port to listen on.
     * @throws IOException
     */
    public MiniHttpServer(Container container, String host, int port)
            throws IOException {
        this(container, host, port, null, 10);
    }


    public MiniHttpServer(Container container, String host, int port, Certificate certificate)
            throws IOException {
        this(container, host, port, certificate, 10);
    }

    /**
     * Creates a mini http on the specified host and port with an optional SSL Certificate to run with.
     * If no certificate specified, defaults to HTTP.
     * The server listens on the loopback address only, where the http host resolves.
     *
     * @param container   The Container to use for Http Dispatch.
     * @param host        The http host.
     * @param port        The port to listen on.
     * @param certificate The certificate to use if SSL is desired.
     * @param threads     The number of threads to use when dealing with connections.
     * @throws IOException
     */
    public MiniHttpServer(Container container, String host, int port, Certificate certificate, int threads)
            throws IOException {
        this.server = new ContainerSocketProcessor(container, threads);
        this.connection = new SocketConnection(server);
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        this.certificate = certificate;
    }

    /**
     * Connect and start listening for events.
     *
     * @throws IOException for Network Errors.
     */
    public void start() throws IOException {
        log.info("Starting MiniHttpd");
        if (certificate != null) {
            log.info("Using SSL: Ciphers => " + certificate.getCipherSuites());
            SSLContext context = certificate.getContext();
            connection.connect(address, context);
        } else {
            connection.connect(address);
        }
        log.info("MiniHttpd Started");
    }

    public void stop() throws IOException {
        connection.close();
    }

}
