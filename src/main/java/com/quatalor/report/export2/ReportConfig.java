/*
 * Produces a downloadable report in a chosen format from a report definition using JasperReports.
 * generate is the entry point: it writes the report data as a UTF-8 XML file in the temp
 * directory. It then either hands that XML over as the download, or calls loadData to build,
 * compile and fill a template against it, exportFile to convert the filled print, and release to
 * remove intermediate files. The XML path, the builder and the static working directories are
 * shared between these steps, so loadData and exportFile depend on generate setting them first.
 */
package com.quatalor.report.export2;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ReportDefinition;
import com.quatalor.report.export.JasperTemplate;
import com.quatalor.report.export.ReportExporter;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.OSUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRXmlUtils;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Report configuration, loading Jasper template and filling data for output
 */
public class ReportConfig extends ReportExporter {

    private final static Logger LOG14 = LoggerFactory.getLogger(ReportConfig.class);
    private Map<String, Object> parameters = null;
    private String jrxmlPath;
    private JasperTemplate builder;
    /**
     * Static, so every instance sees whichever directories the most recent generate call set;
     * loadData and exportFile use the directories of this instance's own generate run when it has
     * one, and otherwise fall back to these.
     */
    public static String jasperDir = null;
    public static String tempDir = null;
    /** where the images of a run lie: the charts written by writeReportSets and the stored resources */
    public static String resourceDir = null;
    public static String resourceBaseUrl = null;

    private String fileId = null;
    /** directories chosen by this instance's own generate run */
    private String runJasperDir = null;
    private String runTempDir = null;
    /**
     * Set by generate to the data XML written for this run; loadData parses this file and has no
     * other source of data, so it must be set before loadData runs.
     */
    private String xmlPath = null;
    /**
     * constructor
     *
     * @param server Server for configuration
     */
    public ReportConfig(igcServer server) {
        super(server);
        this.parameters = new HashMap<>();
    }

    /**
     * setting Jasper library's models, compile template and fill data
     *
     * @param session user session
     * @param path jasper template path
     * @param fileName jasper template name
     * @param reportDatasets data sets
     * @param properties report properties
     * @return true if loading successful
     */
    public boolean loadData(UserSession session, RequestHandler loader, String path, String fileName, List<ReportDataset> reportDatasets, Map<String, ReportDataset> datasetMap, Map<String, String> properties, boolean isExist) throws GenericException {
        this.jrxmlPath = path;

        // A new builder is created on every call and kept, because exportFile later asks it for
        // the report name and release asks it to delete its outputs.
        this.builder = new JasperTemplate(this.runJasperDir != null ? this.runJasperDir : jasperDir, this.runTempDir != null ? this.runTempDir : tempDir, jrxmlPath, fileName, properties);
        this.builder.loadTemplate(session, loader, reportDatasets, datasetMap, properties, isExist);
        this.builder.applyStyles(reportDatasets);

        try {
            Document document;
            document = JRXmlUtils.parse(JRLoader.getLocationInputStream(xmlPath));

            // These are the parameters Jasper's XML data source reads: the parsed document becomes
            // the data, with dates read as yyyy-MM-dd and numbers as #,##0.## under the English
            // locale.
            this.parameters.put("XML_DATA_DOCUMENT", document);
            this.parameters.put("XML_DATE_PATTERN", "yyyy-MM-dd");
            this.parameters.put("XML_NUMBER_PATTERN", "#,##0.##");
            this.parameters.put("XML_LOCALE", Locale.ENGLISH);
            // Only the exact session locale ko_KR selects Korean formatting for the report; any
            // other value, including null, falls back to US.
            if ("ko_KR".equals(session.language)) {
                this.parameters.put("REPORT_LOCALE", Locale.KOREA);
            } else {
                this.parameters.put("REPORT_LOCALE", Locale.US);
            }

            // The template is written before it is compiled and filled with the parsed document
            // and parameters; any failure in these steps is rethrown wrapped in GenericException.
            this.builder.writeTemplate();
            this.builder.compileAndFill(document, this.parameters);
            ReportConfig.LOG14.info(">> Document template is loaded");
            return true;
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }
    /**
     * Does nothing when loadData never created a builder.
     */
    private void release() {
        if (this.builder != null) {
            this.builder.deleteOutputs();
        }
    }

    /**
     * exporting compiled template as PDF, DOCX, etc
     *
     * @param type file type to export
     * @param output file to export
     * @return true if exporting successful
     */
    public boolean exportFile(String type, String output) {
        try {
            // Every format starts from the filled print file named after the builder's report name
            // with a .jrprint extension in tempDir.
            String path = (this.runTempDir != null ? this.runTempDir : tempDir) + this.builder.getReportName() + ".jrprint";

            // The pdf and html branches use the export manager's single-argument form, which
            // writes beside the .jrprint file with the matching extension instead of to output.
            if (type.equals("pdf")) {
                JasperExportManager.exportReportToPdfFile(path);
            }
            else if (type.equals("rtf")) {
                File shapelessFile = new File(path);
                JasperPrint rtfPrint = (JasperPrint) JRLoader.loadObject(shapelessFile);

                // RTF is written beside the .jrprint under the print's own name rather than to
                // output.
                File rtfFile = new File(shapelessFile.getParent(), rtfPrint.getName() + ".rtf");

                JRRtfExporter rtfExporter = new JRRtfExporter();
                rtfExporter.setExporterInput(new SimpleExporterInput(rtfPrint));
                rtfExporter.setExporterOutput(new SimpleWriterExporterOutput(rtfFile));
                rtfExporter.exportReport();
            } else if (type.equals("ppt")) {
                // The ppt type produces PowerPoint Open XML through the PPTX exporter and, like
                // xls, xlsx and docx, writes to output.
                File pptxFile = new File(path);
                File destFile = new File(output);
                JasperPrint xMJasperPrint = (JasperPrint) JRLoader.loadObject(pptxFile);

                JRPptxExporter xMJRPptxExporter = new JRPptxExporter();
                xMJRPptxExporter.setExporterInput(new SimpleExporterInput(xMJasperPrint));
                xMJRPptxExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
                xMJRPptxExporter.exportReport();
            } else if (type.equals("html")) {
                JasperExportManager.exportReportToHtmlFile(path);
            } else if (type.equals("xls")) {
                JasperPrint xMJasperPrint = (JasperPrint) JRLoader.loadObject(new File(path));
                File destFile = new File(output);

                JRXlsExporter xMJRXlsExporter = new JRXlsExporter();
                xMJRXlsExporter.setExporterInput(new SimpleExporterInput(xMJasperPrint));
                xMJRXlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
                xMJRXlsExporter.exportReport();
            } else if (type.equals("xlsx")) {
                JasperPrint xMJasperPrint = (JasperPrint) JRLoader.loadObject(new File(path));
                File destFile = new File(output);

                JRXlsxExporter xMJRXlsExporter = new JRXlsxExporter();
                xMJRXlsExporter.setExporterInput(new SimpleExporterInput(xMJasperPrint));
                xMJRXlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
                xMJRXlsExporter.exportReport();
            } else if (type.equals("docx")) {
                JasperPrint xMJasperPrint = (JasperPrint) JRLoader.loadObject(new File(path));
                File destFile = new File(output);

                JRDocxExporter xMJRXlsExporter = new JRDocxExporter();
                xMJRXlsExporter.setExporterInput(new SimpleExporterInput(xMJasperPrint));
                xMJRXlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFile));
                xMJRXlsExporter.exportReport();
            }
            // An unrecognised type matches no branch and exports nothing but still reaches this
            // log line; an exception is printed and false is returned.
            ReportConfig.LOG14.info("{} file is created", type);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs the whole export synchronously, then returns status complete with the new id as the
     * download URL.
     */
    public ActionResult generate(igcServer server, RequestHandler loader, UserSession session, String path, String fileName, Map<String, String> properties, ReportDefinition reportObj, String cacheKey) throws GenericException {
        this.loader = loader;

        this.fileId = com.quatalor.utility.CommonUtil.newUuidText();

        ActionResult result = new ActionResult();
        Map resultMap = new HashMap();
        result.data = resultMap;
        resultMap.put("status", "complete");
        resultMap.put("downloadurl", fileId);
        
        String basePath = null;
        boolean isExist = false;
        // A non-empty fileName means a stored template is fetched into the temp directory and its
        // location replaces the path argument, with isExist passed on as true; otherwise path is
        // kept and jasperDir points at the jasper directory.
        if (fileName != null && !fileName.isEmpty()) {
            basePath = server.paths.getWorkFolder();
            this.runJasperDir = basePath + "/temp/";
            this.runTempDir = basePath + "/temp/";
            jasperDir = this.runJasperDir;
            tempDir = this.runTempDir;
            path = fetchTempFile(session, loader, this.runJasperDir, fileName, "jrxml");
            isExist = true;
        } else {
            basePath = server.paths.getWorkFolder();
            this.runJasperDir = basePath + "/jasper/";
            this.runTempDir = basePath + "/temp/";
            jasperDir = this.runJasperDir;
            tempDir = this.runTempDir;
        }
        resourceDir = tempDir;
        resourceBaseUrl = tempDir;
        String outDir = server.paths.getExportFolder();

        List<ReportDataset> reportDatasets = new ArrayList<>();
        Map<String, ReportDataset> dataSetSetting = new HashMap<>();

        // Naming the XML after the fresh id keeps separate runs in tempDir from sharing a data
        // file.
        this.xmlPath = this.runTempDir + this.fileId + ".xml";

        File file = new File(xmlPath);
        Map<String, String> prop = new HashMap<>();
        // writeReportSets receives the empty dataset list and maps that loadData uses later; a
        // failure while writing is logged and rethrown, so the steps below do not run.
        try {
            try (FileOutputStream outxml = new FileOutputStream(file)) {
                try (OutputStreamWriter oswriter = new OutputStreamWriter(outxml, StandardCharsets.UTF_8)) {
                    try (BufferedWriter writer = new BufferedWriter(oswriter)) {
                        writeReportSets(this.loader, writer, session, reportObj, reportDatasets, dataSetSetting, prop, this.fileId);
                    }
                }
            }
        } catch (Exception ex) {
            LOG14.error("error on export document jasper", ex);
            throw new GenericException(ex);
        }
        
        String reportName = this.fileId;
        String ftype = "pdf";
        // The type comes from jasper_filetype and defaults to pdf when absent or empty; excel is
        // mapped to xls, so it selects the XLS exporter and a .xls name.
        if (properties.containsKey("jasper_filetype") && !properties.get("jasper_filetype").isEmpty()) {
            ftype = properties.get("jasper_filetype");
            if (ftype.equals("excel"))
                ftype = "xls";
        }

        // For xml the data file itself becomes the download and no template work is done.
        if (ftype.equals("xml")) {
            OSUtil.moveFile(xmlPath, outDir + this.fileId);
        } else {
            // prop, the map handed to writeReportSets, is what reaches loadData as the report
            // properties; the caller's properties only select the file type.
            this.loadData(session, loader, path, reportName, reportDatasets, dataSetSetting, prop, isExist);
            // The stream-based exporters write exactly to this path, which is then moved into the
            // download directory under the bare id, without an extension.
            path = this.runTempDir + reportName + "." + ftype;
            if (!this.exportFile(ftype, path)) {
                this.release();
                throw new GenericException(new IllegalStateException("export to " + ftype + " failed"));
            }
            OSUtil.moveFile(path, outDir + this.fileId);
            // Intermediate files are removed only after the export has been moved out.
            this.release();
        }

        return result;
    }
}
