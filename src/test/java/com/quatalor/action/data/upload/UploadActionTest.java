/*
 * Uploads a file the way the servlet's multipart request would and downloads it again, with no
 * servlet container. fake builds dynamic proxies of servlet interfaces that answer from a map
 * keyed by method name. The admin session is put in server.userSessions, so the upload handler,
 * built with a null session, can work with the token that the fake request's getParameter returns.
 * A request with neither a session nor a token must throw. The accepted upload yields a uid that
 * ContentHandler.downloadFile then streams back byte for byte, with a csv content type and the
 * file name in Content-Disposition.
 */
package com.quatalor.action.data.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.TestServer;
import com.quatalor.authorization.ContentHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A file uploaded as the servlet's multipart request (ActionDispatcher.processUpload), then downloaded (handleRequest). */
class UploadActionTest {

	@TempDir
	Path home;

	/** a servlet object whose methods answer the values of their names (null, 0 or false for the others) */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, Map<String, Object> answers) {
		// Each proxied method answers the value stored under its name whatever its arguments, so
		// getParameter returns the same token for any parameter name.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object answer = answers.get(method.getName());
			// A missing answer comes back as null only for object return types, since null cannot
			// be unboxed to a primitive; then boolean gets false, long gets 0L, and other
			// primitives get an Integer 0, which suits int results.
			if (answer != null || !method.getReturnType().isPrimitive()) {
				return answer;
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
		});
	}

	@Test
	void uploadThenDownload() throws Exception {
		igcServer server = TestServer.installed(home, "upload" + System.nanoTime());
		UserSession admin = TestServer.login(server, "Adm1n@Pwd!");
		// Registering the session under its lowercased token lets handlers built without a session
		// reach the admin session by token.
		server.userSessions.put(admin.token.toLowerCase(), admin);
		byte[] text = "quarter,total\nQ1,100\n".getBytes(StandardCharsets.UTF_8);
		Map<String, Object> part = new HashMap<>();
		part.put("getSubmittedFileName", "sales.csv");
		// getSize returns long, so the length is stored as a Long; an Integer here would fail the
		// proxy's conversion of its return value to long.
		part.put("getSize", (long) text.length);
		// The same ByteArrayInputStream is returned on every getInputStream call, so the part's
		// content can be read only once.
		part.put("getInputStream", new ByteArrayInputStream(text));
		Map<String, Object> multipart = new HashMap<>();
		multipart.put("getParts", List.of(fake(Part.class, part)));
		multipart.put("getParameter", admin.token);

		// a request without a session and without a token is refused
		UploadAction anonymous = new UploadAction(server, null, "127.0.0.1", new ActionRequest(), false, null, false);
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			// With an empty answer map, getParts and getParameter return null, so there is neither
			// a file nor a token to find a session by.
			assertThrows(GenericException.class, () -> anonymous.upload(conn, server.paths.getSessionPath(),
					fake(HttpServletRequest.class, new HashMap<>()), null));
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn);
		}

		UploadAction upload = new UploadAction(server, null, "127.0.0.1", new ActionRequest(), false, null, false);
		Connection conn2 = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		List<?> files;
		try {
			files = (List<?>) upload.upload(conn2, server.paths.getSessionPath(), fake(HttpServletRequest.class, multipart), null).data;
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn2, 2);
		}
		// After the upload, the handler holds the token it read from the fake request.
		assertEquals(admin.token, upload.token);
		String luid = (String) ((Map<?, ?>) files.get(0)).get("uid");

		ActionRequest download = new ActionRequest();
		download.params = new HashMap<>();
		download.params.put("value", luid);
		download.parameters = new HashMap<>();
		download.parameters.put("value", "sales.csv");
		download.parameters.put("mtype", "import");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> headers = new HashMap<>();
		Map<String, Object> out = new HashMap<>();
		// Only write(int) is overridden, so bulk writes fall back to OutputStream's byte-by-byte
		// default and still end up in body.
		out.put("getOutputStream", new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					// setHeader records its header name and setContentType records Content-Type,
					// each keeping its last argument as the value; every other call answers from
					// out, which holds only getOutputStream.
					if (method.getName().equals("setHeader") || method.getName().equals("setContentType")) {
						headers.put(method.getName().equals("setHeader") ? (String) args[0] : "Content-Type", args[args.length - 1]);
					}
					return out.get(method.getName());
				});
		// The third argument here is the admin's token, where the other handlers take an address.
		ContentHandler handler = new ContentHandler(server, null, admin.token, download, false, null, false);
		assertTrue(handler.downloadFile(fake(HttpServletRequest.class, new HashMap<>()), response));
		assertArrayEquals(text, body.toByteArray());
		assertTrue(((String) headers.get("Content-Type")).startsWith("text/csv"));
		assertTrue(((String) headers.get("Content-Disposition")).contains("sales.csv"));
	}
}
