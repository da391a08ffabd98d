/*
 * Turns user notebook text plus the first grid result of a data source into a Jupyter notebook and
 * runs it. exportNotebook writes the grid as a gzipped tab-separated file and then builds a
 * notebook whose first cell loads that file with pandas. The csvPath field must be set before
 * buildNotebook runs, because the generated script embeds it. execute then runs the notebook
 * either through a local jupyter nbconvert call or through a pooled KernelClient over websocket.
 * The client pool and the session map are static, so all exporter instances share them.
 */
package com.quatalor.jupyter;

import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.DataSource2;
import com.quatalor.model.ExecutionResult2;
import com.quatalor.model.GridResult;
import com.quatalor.model.ResultRow;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotebookExporter implements NotebookListener {
	
	private final static Logger log = LoggerFactory.getLogger(NotebookExporter.class);
	private final igcServer server;
	/**
	 * Chosen once in the constructor: a python/method setting of "websocket" selects
	 * MODE_WEBSOCKET, and any other value, including a missing one, selects MODE_LOCAL.
	 */
	private final static int MODE_LOCAL = 0, MODE_WEBSOCKET = 1; 
	private final int mode;
	/**
	 * Shared across all exporters; a client is reused only while isReady(), and it is marked not
	 * ready while checked out.
	 */
	public final static List<KernelClient> websocketClients = Collections.synchronizedList(new ArrayList<KernelClient>());
	private final DataSource2 dataSource; 
	private final UserSession context; 
	/**
	 * Stays null until exportNotebook runs, so deleteCsv does nothing before then.
	 */
	private String csvPath;
	private String notebookPath;

	public String getNotebookPath() {
		return notebookPath;
	}

	public NotebookExporter(igcServer server, UserSession context, DataSource2 dataSource) {
		this.server = server;
		this.context = context; 
		this.dataSource = dataSource;
		
		String execMode = server.environment.getValue("python", "method");
		if("websocket".equals(execMode)) {
			mode = MODE_WEBSOCKET;
		} else {
			mode = MODE_LOCAL;
		}
	}
	
	/**
	 * With fileSuffix "42" and temp folder T, the notebook path is T + "ps_42.p" and the data path
	 * is T + "ds_42.gz", joined without adding a separator.
	 */
	public Notebook exportNotebook(String notebookContent, String fileSuffix) throws GenericException {
		
		String folder = server.paths.getTempFolder();
		csvPath = server.paths.getTempFolder(); 
		String notebookFileName = "ps_" + fileSuffix;
		String notebookFilePath = folder + notebookFileName + ".p" ;
		csvPath = csvPath + "ds_" + fileSuffix +".gz"; 
		List<String> columns = null;

		// Only the first GridResult is exported; with no results, columns stays null.
		if (this.dataSource != null && !dataSource.getResults().isEmpty()) {
			columns = writeCsv(csvPath, (GridResult) dataSource.getResults().get(0));
		}
		
		Notebook notebook = buildNotebook(columns, notebookContent, notebookFilePath, notebookFileName);

		// The JSON is saved only when a data source exists, but notebookPath is recorded either
		// way.
		if (dataSource != null) {
			// write the notebook as JSON next to the csv file
			try {
				ObjectMapper om = igcServer.objectMapper;
				log.debug("jupyter file creation: {}", notebookFilePath);
				String notebookJson = om.writeValueAsString(notebook);
				OSUtil.writeToFile(new File(notebookFilePath), notebookJson);
			} catch (Exception ex) {
				throw new GenericException(ex);
			}
		}
		notebookPath = notebookFilePath; 
		return notebook;
	}
	
	/**
	 * Writes the grid to savePath as gzip-compressed tab-separated text: one header line, then one
	 * line per non-fixed row. Failures are logged rather than thrown.
	 */
	public static List<String> writeCsv(String savePath, GridResult grid) {
		
		ArrayList<String> columns = new ArrayList<String>();
		
		try(OutputStream os = new FileOutputStream(new File(savePath)); 
			GZIPOutputStream zos = new GZIPOutputStream(os);){
			
			// write the column names 
			List<ResultRow> data = grid.getTableData();
			
			// Each name joins the non-empty labels of the fixed rows with "_", using rawValues
			// when displayValues is null. Labels "Region" and "East" give "Region_East", and an
			// unlabelled column 3 gives "col3".
			for(int col = 0;col < grid.columnCount ; col++) {
				String colName = null;
				for(int row = 0; row < grid.fixedRowCount; row++) {
					String textId = data.get(row).displayValues[col];
					if(textId == null)
						textId = data.get(row).rawValues[col];
					if(textId != null && !textId.isEmpty()) {
						if(colName == null) 
							colName = textId; 
						else 
							colName = colName + "_" + textId;
					}
				}

				if(colName == null) 
					colName = "";
				if(colName.isEmpty())
					colName = "col" + String.valueOf(col);
				
				if(col > 0)
					zos.write('\t');
				zos.write(colName.getBytes());
			}
			zos.write('\n');
			
			// Data cells come from rawValues; a null cell becomes the text "null".
			for(int row = grid.fixedRowCount ; row < data.size() ; row++) {
				StringBuilder sb = new StringBuilder(); 
				
				for(int col = 0; col < grid.columnCount; col ++) {
					String cell = data.get(row).rawValues[col];
					
					if(col > 0)
						sb.append("\t");
					
					sb.append(cell);
				}
				// The newline goes before every row except the first, so the file has no trailing
				// newline.
				if(row > grid.fixedRowCount)
					zos.write('\n');
				zos.write(sb.toString().getBytes());
			}
			zos.flush();
		} catch (Exception ex) {
			log.error("error on writing csv", ex);
		}
		return columns;
	}
	
	public static final Map<String, String> clientSessionIds = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Local mode deletes the CSV after nbconvert; websocket mode leaves it in place.
	 */
	public void execute(ExecutionResult2 da, String notebookPath, String outputPath, String sessionID) throws Exception {
		if(mode == MODE_WEBSOCKET) {
			executeWebsocket(da, context, notebookPath, sessionID);
		} else {
			executePython(da, notebookPath, outputPath);
			deleteCsv();
		}
	}
	
	/** the kernel ran all cells of the notebook: its data file is no longer needed */
	@Override
	public void onUpdate() {
		deleteCsv();
	}

	public void deleteCsv() {
		if(csvPath != null)
			OSUtil.deleteFile(csvPath);
	}
	
	private void executeWebsocket(ExecutionResult2 da, UserSession userContext, String notebookPath, String sessionID) throws Exception {
		KernelClient kernel = null;
		synchronized(websocketClients) {
		for(int i = 0;i < websocketClients.size(); i++) {
			if(websocketClients.get(i).isReady()) {
				kernel = websocketClients.get(i);
				log.info("checkout websocket instance");
				kernel.markNotReady();
				break;
			}
		}
		}
		log.debug("websocket clients count : {}", websocketClients.size());
		
		String url = server.environment.getValue("python", "url");
		String auth = server.environment.getValue("python", "password");
		
		// A checked-out client whose handler is idle is dropped and replaced by a new connection.
		if(kernel != null && kernel.isHandlerIdle()) {
			websocketClients.remove(kernel);
			kernel.disconnect();
			kernel = null;
		}
		
		// has not ready client
		if(kernel == null) {
			// A password carrying the "{ENC}" prefix is decrypted after those five characters are
			// stripped.
			if(auth != null && auth.startsWith("{ENC}"))
				auth = CommonUtil.decrypt(auth.substring(5));
			
			kernel = new KernelClient(url, auth);
			// Maps the kernel's session id to the caller's sessionID.
			clientSessionIds.put(kernel.getSessionId(), sessionID);
			kernel.setListener(this);
			kernel.attachSession(context.getWebSocket());
			kernel.setNotebookPath(notebookPath);
			try {
				kernel.connect(); 
			} catch (Exception exp) {
				kernel.disconnect();
				throw exp;
			}
			kernel.markNotReady();
			websocketClients.add(kernel);
			log.info("creating websocket instance : {}", websocketClients.size());
		} else {
			kernel.markNotReady();
			kernel.setListener(this);
			kernel.attachSession(context.getWebSocket());
			clientSessionIds.put(kernel.getSessionId(), sessionID);
		}
		kernel.setNotebookPath(notebookPath);
		kernel.executeNotebook();
		da.sessionId = kernel.getSessionId();
	}
	
	/**
	 * Runs nbconvert with a 600-second timeout and stores the encoded HTML in da.output. A missing
	 * path or a failed command leaves the output empty; a missing result file throws.
	 */
	private void executePython(ExecutionResult2 da, String notebookPath, String outputPath) throws GenericException {
		StringBuilder sb = new StringBuilder();
		String cmd = "";
		String[] args = null;
		
		 
		// nbconvert the notebook
		String path = server.environment.getValue("python", "path");
		if(path == null) {
			log.error("python path is not specified on config.igc");
		} else {			
			// "C:\py" becomes "C:/py/", so the command is "C:/py/jupyter".
			if (OSUtil.isWindows()) {
				path = CommonUtil.replace(path, "\\", "/");
			}
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			
			cmd = path + "jupyter";
			args = new String[]{"nbconvert", "--to html", "--ExecutePreprocessor.timeout=600", "--template=basic.tpl", "--execute", notebookPath, "--output", outputPath };
			log.debug(">> python command : {}", Arrays.toString(args));
	
			// run the cmd and read the converted result when it did not report an error
			if (!OSUtil.runCommand(cmd, args, new File(path)).hasError()) {
				File resultFile = new File(outputPath);
				if (resultFile.exists() && resultFile.canRead()) {
					String result = OSUtil.readFile(resultFile);
					sb.append(CommonUtil.encodeBytes(result.getBytes()));
				} else {
					throw new GenericException("python result file failed to create!");
				}
			}
		}
		
		da.output= sb.toString();
	}
	
	private Notebook buildNotebook(List<String> columns, String code, String notebookPath, String fileSuffix) {
		Notebook notebook = new Notebook();
			
		// Builds the parse_dates list: ["a","b"] gives "a","b", and a null list gives nothing.
		String columnString = ""; 
		if(columns != null) {
			for(int i = 0;i < columns.size(); i++) {
				if(i > 0)
					columnString += ",";
				columnString +="\""+ columns.get(i) + "\"";
			}
		}
		
		// pre defined script for read csv
		NotebookCell cellCSV = new NotebookCell();
		StringBuilder preScript = new StringBuilder();
		preScript.append("import pandas as pd\n");
		preScript.append("import time\n");
		// Date columns are read as epoch milliseconds.
		preScript.append("app_dateparser = lambda x: time.localtime(x/1000)\n");
		preScript.append("df = pd.read_csv('"+csvPath.replace("\\", "\\\\")+"', compression='gzip', header=0, sep='\\t', quotechar='\"', date_parser=app_dateparser, parse_dates=["+columnString+"])\n");
		preScript.append("# additioanl options to read csv file \n");
		preScript.append("# parse_dates=['birth_date']\n");
		preScript.append("# usecols=['name', 'birth_date', 'salary']\n");
		preScript.append("# dtype={\"salary\": int}\n");
		cellCSV.setSourceText(preScript.toString());
		notebook.cells.add(cellCSV);
		
		List<RawCell> cells = new ArrayList<RawCell>();
		RawCell current = null;

		// split the notebook input into cells
		int pos1 = 0;
		int pos2; 
		int len = code.length();
		for(; pos1 < len; pos1 = pos2 + 1) {
			// read lines of code on the notebook
			pos2 = code.indexOf("\n", pos1);
			if(pos2 < pos1)
				break;
			String line = code.substring(pos1, pos2);
			
			if(line.startsWith("-----")) {
				String ct = line.substring(5).trim();
				if (ct.equals("markdown") || ct.equals("r") || ct.equals("python")) {
					current = new RawCell();
					current.type = ct; 
					cells.add(current);
				} else {
					current = null;
				}
			} else {
				if(current == null) {
					current = new RawCell();
					current.type = "code"; 
					cells.add(current);
				}
				current.source.append(line + "\n");
			}
			
			
		}
		// Text after the last newline goes to the open cell, or to a new code cell.
		if(pos1 < len) {
			if(current == null) {
				current = new RawCell();
				current.type = "code"; 
				cells.add(current);
			}
			current.source.append(code.substring(pos1));
		}
		
		for(int pos = 0;pos < cells.size() ; pos ++) {
			RawCell cell = cells.get(pos);
			
			NotebookCell nC = new NotebookCell();
			
			// The r and python cells become code cells.
			if(cell.type.equals("markdown"))
				nC.cellType = "markdown";
			else 
				nC.cellType = "code";
			nC.setSourceText(cell.source.toString());
			notebook.cells.add(nC);
		}

		notebook.notebookMetadata.kernelspec.displayName = "Python 3";
		notebook.notebookMetadata.kernelspec.language = "python";
		notebook.notebookMetadata.kernelspec.name = "python3";

		notebook.notebookMetadata.languageInfo.codemirrorMode.put("name", "ipython");
		notebook.notebookMetadata.languageInfo.codemirrorMode.put("version", 3);
		notebook.notebookMetadata.languageInfo.fileExtension = ".py";
		notebook.notebookMetadata.languageInfo.mimetype = "text/x-python";
		notebook.notebookMetadata.languageInfo.name = "python";
		notebook.notebookMetadata.languageInfo.nbconvertExporter = "python";
		notebook.notebookMetadata.languageInfo.pygmentsLexer = "ipython3";
		notebook.notebookMetadata.languageInfo.version = "3.6.1";
		
		return notebook;
	}
	
	public class RawCell {
		public String type = "code";
		public final StringBuilder source = new StringBuilder();
	}
	
}
