/*
 * Drives a remote notebook server over HTTP and a WebSocket, running every code cell of a notebook
 * file in a kernel. connect must come first. It builds the HttpClient, reads cookies and the _xsrf
 * token from the first page, posts the password form, asks the sessions API for a python3 kernel
 * and opens the socket to that kernel's channels. executeNotebook then sends its messages through
 * the socket handler, resetting the cell counters that markCellExecuted advances and clearing the
 * ready flag that disconnect sets again.
 */
package com.quatalor.jupyter;

import com.quatalor.exceptions.GenericException;
import com.quatalor.authorization.WebSocketHandler;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KernelClient {

    private static final Logger LOG = LoggerFactory.getLogger(KernelClient.class);

    /**
     * Paths are appended without a separator, so the value has to end with a slash for baseUrl +
     * "api/sessions" to form a valid path.
     */
    private final String baseUrl;
    private HttpClient httpClient;
    /**
     * Filled by parseCookies from the _xsrf cookie. It is sent as a form field at login and as the
     * X-XSRFToken header on JSON posts.
     */
    private String xsrfToken;
    private String kernelId;
    private String sessionId;
    private String wsUrl;
    private NotebookListener listener;

    private WebSocketClient webSocket;
    private WebSocketHandler handler;
    /**
     * Name to value pairs collected from Set-Cookie headers; a repeated name overwrites the
     * earlier value.
     */
    private final Map< String, String > cookies;

    private final String LOGIN_PATH = "login?next=%2F";
    private final String SESSIONS_PATH = "api/sessions";
    /**
     * MessageFormat pattern: {0} takes the kernel id and {1} this client's session id.
     */
    private final String CHANNELS_PATH = "/api/kernels/{0}/channels?session_id={1}";
    private final String USER_AGENT = "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:17.0) Gecko/20100101 Firefox/17.0";

    /**
     * Cleared by executeNotebook and markNotReady, and set back only by disconnect.
     */
    private boolean ready = true;
    /**
     * executedCells counts completed cells, and totalCells holds the number of code cells loaded
     * by executeNotebook.
     */
    private int executedCells = 0;
    private int totalCells = 0;
    private Notebook notebook;

    private final String password;

    private Session session;
    private String notebookPath;
    /**
     * Applied to every HTTP request this client sends.
     */
    private static final long TIMEOUT_SECONDS = 300;

    public KernelClient(String baseUrl, String password) {

        this.baseUrl = baseUrl;
        this.password = password;
        cookies = new HashMap<>();
        // Generated once per client and reused in every message header and in the socket URL.
        sessionId = com.quatalor.messaging.Message2.generateRequestId();
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Creates a handler only when none exists yet. openSocket later replaces the handler with a
     * new one but passes the same session on, so attaching before connect carries over.
     */
    public void attachSession(Session session) {
        this.session = session;

        if (handler == null)
            handler = new WebSocketHandler(this);

        handler.setClientSession(this.session);
    }

    public void setListener(NotebookListener listener) {
        this.listener = listener;
    }

    public void setNotebookPath(String notebookPath) {
        this.notebookPath = notebookPath;
    }

    public void connect() throws Exception {

        if (httpClient != null)
            httpClient.stop();

        httpClient = new HttpClient();
        // Redirects are followed, so a base URL that redirects still lands on the login page.
        httpClient.setFollowRedirects(true);
        httpClient.start();

        String retVal = null, loginPage = null;
        Document doc = null;

        loginPage = fetchPage(baseUrl);
        doc = parsePage(loginPage);

        Elements l_e = doc.body().select("form");
        // Looks for the element with id password_input inside the page's forms.
        Elements form = l_e != null ? l_e.select("#password_input") : null;

        if (form != null) { // ask for password

            Map< String, String > param = new HashMap<>();
            param.put("_xsrf", xsrfToken);
            // A null password is sent as an empty string.
            param.put("password", password == null ? "" : password);
            retVal = postForm(baseUrl + LOGIN_PATH, param);
        }

        // postJson returns the reply body only on status 200 or 201; the kernel.id of that reply
        // is read below.
        retVal = postJson(baseUrl + SESSIONS_PATH, "{\"path\":\"Untitledn.ipynb\",\"type\":\"notebook\",\"name\":\"\",\"kernel\":{\"id\":null,\"name\":\"python3\"}}");

        JsonNode jn = igcServer.objectMapper.readTree(retVal);
        // Strips the scheme and everything from the first slash on, so a base such as http with
        // host h:8888 and path /x/ leaves just h:8888.
        String host = baseUrl;

        if (host.startsWith("http://"))
            host = host.substring("http://".length());
        else
            host = host.startsWith("https://") ? host.substring("https://".length()) : host;

        if (host.indexOf("/") > -1)
            host = host.substring(0, host.indexOf("/"));

        JsonNode kernel = jn.get("kernel");

        // kernelId is set only when the reply has a kernel node.
        if (kernel != null)
            kernelId = kernel.get("id").asText();

        String path = MessageFormat.format(CHANNELS_PATH, kernelId, sessionId);

        // The socket URL uses the ws scheme, or wss for an https base, with the bare host and the
        // channels path.
        wsUrl = (baseUrl.startsWith("https://") ? "wss://" : "ws://") + host + path;
        openSocket();
    }

    /**
     * Sends a GET and, on status 200 only, returns the body and passes the Set-Cookie value to
     * parseCookies; any other status yields null. Every failure comes out wrapped in
     * GenericException.
     */
    private String fetchPage(String url) throws GenericException {

        try {

            String retVal = null;
            Request req = httpClient.newRequest(baseUrl);
            req.method(HttpMethod.GET);
            req.agent(USER_AGENT);
            req.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            ContentResponse resp = req.send();

            if (resp.getStatus() == 200) {
                retVal = resp.getContentAsString();
                for (String setCookie : resp.getHeaders().getValuesList("Set-Cookie"))
                    parseCookies(setCookie);
            }

            return retVal;

        } catch (Exception exp) {
            throw new GenericException(exp);
        }
    }

    /**
     * Sends the entries as form parameters and returns the body on status 200 or 201, or null
     * otherwise. No XSRF header is added here; the token travels as the _xsrf field.
     */
    public String postForm(String url, Map< String, String > data) throws GenericException {

        String retVal = null;
        Request req = httpClient.newRequest(url);
        req.method(HttpMethod.POST);
        req.agent(USER_AGENT);
        req.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        for (String key : data.keySet()) {

            req.param(key, data.get(key));
        }

        try {
            ContentResponse resp = req.send();
            int sc = resp.getStatus();

            if (sc == 200 || sc == 201) {
                retVal = resp.getContentAsString();
            }

        } catch (Exception exp) {
            throw new GenericException(exp);
        }

        return retVal;
    }

    public String postJson(String url, String json) throws GenericException {

        String retVal = null;
        Request req = httpClient.newRequest(url);
        req.method(HttpMethod.POST);
        req.agent(USER_AGENT);

        // The header is added only after parseCookies has found an _xsrf cookie.
        if (xsrfToken != null && !xsrfToken.isEmpty())
            req.header("X-XSRFToken", xsrfToken);

        req.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        req.content(new StringContentProvider(json), "application/json");

        try {
            ContentResponse resp = req.send();
            int sc = resp.getStatus();

            if (sc == 200 || sc == 201) {
                retVal = resp.getContentAsString();
            }

        } catch (Exception exp) {
            throw new GenericException(exp);
        }

        return retVal;
    }

    /**
     * Starts a new WebSocketClient and a handler bound to this client and the current session. The
     * upgrade request carries the cookies the HTTP login collected.
     */
    private void openSocket() throws Exception {

        if (webSocket != null)
            webSocket.stop();

        webSocket = new WebSocketClient();
        webSocket.start();

        handler = new WebSocketHandler(KernelClient.this);
        handler.setClientSession(session);

        URI uri = new URI(wsUrl);
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        request.setSubProtocols("xsCrossfire");
        request.setCookies(httpClient.getCookieStore().getCookies());

        LOG.info("Connecting to : {}", wsUrl);
        long timeout = webSocket.getConnectTimeout();

        Future< org.eclipse.jetty.websocket.api.Session > fut = webSocket.connect(handler, uri, request);
        // Blocks until the connection completes; a failed connect surfaces here as an exception
        // thrown by get.
        org.eclipse.jetty.websocket.api.Session sess = fut.get();
        LOG.debug("Connected to : {},{}", wsUrl, timeout);
    }

    /**
     * Sends kernel_info_request and comm_info_request, loads the notebook file, and sends one
     * execute_request per code cell in file order. Errors are logged, not thrown, so after a
     * failure ready stays false until disconnect.
     */
    public void executeNotebook() {

        Message2 msg = null;
        ready = false;
        executedCells = 0;
        totalCells = 0;

        try {

            msg = new Message2();
            msg.setHeader(generateSessionId(), "kernel_info_request", sessionId);
            msg.channel = "shell";
            send(msg);

            msg = new Message2();
            msg.setHeader(generateSessionId(), "comm_info_request", sessionId);
            msg.channel = "shell";
            ((ObjectNode) msg.content).put("target_name", "jupyter.widget");
            send(msg);

            // notebookPath must be set through setNotebookPath before this runs.
            File nbFile = new File(notebookPath);
            Notebook nb = igcServer.objectMapper.readValue(nbFile, Notebook.class);
            notebook = nb;
            totalCells = nb.countCodeCells();

            for (int x = 0; x < nb.cells.size(); x++) {

                NotebookCell cell = nb.cells.get(x);

                if (cell.cellType.equals("code")) {

                    // The cell's label and its message id are the same freshly generated value.
                    cell.label = generateSessionId();
                    String code = cell.getSourceText();
                    msg = new Message2();

                    String msgType = "execute_request";

                    if (msgType.equals("execute_input")) {

                        msg.setHeader(cell.label, msgType, sessionId);
                        msg.channel = "iopub";
                        ObjectNode objNode = (ObjectNode) msg.content;
                        objNode.put("code", code);
                        objNode.put("execution_count", 6);
                    } else if (msgType.equals("execute_request")) {

                        msg.setHeader(cell.label, msgType, sessionId);
                        msg.channel = "shell";
                        ObjectNode objNode = (ObjectNode) msg.content;
                        objNode.put("allow_stdin", true);
                        objNode.put("silent", true);
                        objNode.put("stop_on_error", true);
                        objNode.put("store_history", true);
                        objNode.put("code", code);
                    }

                    send(msg);
                }
            }

        } catch (Exception exp) {
            LOG.error("error on executing python notebook", exp);
        }
    }

    /**
     * Returns true exactly when the count reaches totalCells. With 3 code cells the third call
     * returns true and a fourth returns false, since nothing here resets the counter.
     */
    public boolean markCellExecuted() {

        ++executedCells;
        return totalCells == executedCells;
    }

    /**
     * Splits on semicolons and cuts each token at its first equals sign. Tokens without one, such
     * as HttpOnly, are skipped. "_xsrf=abc; Path=/" stores _xsrf as abc and also Path as /.
     */
    private void parseCookies(String cookie) {

        StringTokenizer st = new StringTokenizer(cookie, ";");

        while (st.hasMoreTokens()) {
            String nV = st.nextToken();
            int ct = nV.indexOf("=");

            if (!nV.isEmpty() && ct > -1) {
                String name = nV.substring(0, ct).trim();
                String value = nV.substring(ct + 1).trim();
                cookies.put(name, value);
            }
        }

        if (cookies.containsKey("_xsrf"))
            xsrfToken = cookies.get("_xsrf");
    }

    /**
     * No handler counts as idle.
     */
    public boolean isHandlerIdle() {

        if (handler == null)
            return true;

        if (handler != null)
            return handler.isClosed();

        return false;
    }

    private Document parsePage(String html) {

        // Every "&name;" becomes "**name;" before parsing, e.g. "&amp;" becomes "**amp;", so jsoup
        // never decodes entities. The non-greedy match stops at the first semicolon.
        String page = CommonUtil.regexReplace(html, "&([^;]+?);", "**$1;"); // prefixed with ** other entities.
        Document doc = Jsoup.parse(page);

        Document.OutputSettings settings = new Document.OutputSettings();
        // These output settings affect only how the document is written back out, not the
        // selection done in connect.
        settings.prettyPrint(true);
        settings.escapeMode(Entities.EscapeMode.extended);
        settings.syntax(Document.OutputSettings.Syntax.html);
        doc.outputSettings(settings);
        doc.body();

        return doc;
    }

    public boolean isReady() {
        return ready;
    }

    public void markNotReady() {
        ready = false;
    }

    /**
     * setListener must have been called first, or this throws.
     */
    public void notifyListener() {
        listener.onUpdate();
    }

    /**
     * Marks the client ready again and drops the handler, so a later attachSession creates a new
     * one.
     */
    public void disconnect() {

        ready = true;

        if (handler != null)
            handler.close();

        handler = null;

        // Stopped on a new thread: disconnect runs on a thread of the socket client, which cannot
        // stop its own thread pool.
        WebSocketClient ws = webSocket;
        HttpClient hc = httpClient;
        new Thread(() -> {
            try {
                if (ws != null)
                    ws.stop();

                if (hc != null)
                    hc.stop();
            } catch (Exception exp) {
                LOG.error("error on stopping clients", exp);
            }
        }).start();
    }

    /**
     * Needs a handler from attachSession or connect.
     */
    public void send(Message2 msg) throws GenericException {
        handler.send(msg);
    }

    /**
     * Removes every hyphen from a new request id, e.g. a-b-c becomes abc.
     */
    public static String generateSessionId() {
        return CommonUtil.regexReplace(com.quatalor.messaging.Message2.generateRequestId(), "-", "");
    }
}
