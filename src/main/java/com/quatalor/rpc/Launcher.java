package com.quatalor.rpc;

import com.quatalor.jdbc.PolicyServer;
import com.quatalor.utility.ApplPropertyGroup;
import com.quatalor.utility.OSUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Starts the server on embedded Jetty: the application home is the first argument, the APP_HOME
 * system property or apphome/; the port is [APPLICATION]/[[server]]/port of its
 * config/quatalor.properties. The RPC servlet (igcRpc) answers at servlet/krcp, the installer at
 * servlet/install, and the websocket endpoints at websocket/endpoint and websocket/collaborate; the
 * socket policy server answers on its port beside them.
 */
public class Launcher {

	/** the installer's servlet: its start initializes InstallerService, a POST is an installer action */
	public static class InstallerServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		public void init() throws ServletException {
			InstallerService.getInstance().init(getServletContext());
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			InstallerService.getInstance().rejectDirectAccess(request, response);
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			InstallerService.getInstance().handlePost(request, response);
		}
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : System.getProperty("APP_HOME", "apphome")).join();
	}

	/** starts the server on the application home and answers it running */
	public static Server start(String home) throws Exception {
		home = new File(home).getAbsolutePath() + "/";
		ApplPropertyGroup server = OSUtil.readProperties(new File(home, "config/quatalor.properties"))
				.getPropertyGroup("APPLICATION").getPropertyGroup("server");

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setInitParameter("APP_HOME", home);
		ServletHolder rpc = context.addServlet(igcRpc.class, "/servlet/krcp");
		rpc.setInitOrder(1);
		context.addServlet(InstallerServlet.class, "/servlet/install");
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> {
			container.addEndpoint(MainEndpoint.class);
			container.addEndpoint(CollaborateEndpoint.class);
		});

		PolicyServer policy = new PolicyServer();
		policy.setDaemon(true);
		policy.start();

		Server jetty = new Server(server.getInt("port", 8080));
		jetty.setHandler(context);
		jetty.start();
		return jetty;
	}
}
