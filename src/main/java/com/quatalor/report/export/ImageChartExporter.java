/*
 * Exports a report's chart region as raw image bytes rather than a paged document. The base
 * exporter drives the run, and writeHeader captures its output stream. After the base drawing,
 * drawChart checks the region and writes either its SVG text or encoded image bytes straight into
 * that stream, so writeHeader must run before drawChart. The footer adds nothing, so the stream
 * holds only image data.
 */
package com.quatalor.report.export;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionResult;
import com.quatalor.model.LayoutItem;
import com.quatalor.model.ReportDefinition;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.rpc.igcServer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageChartExporter extends ReportExporter
{
	private static final Logger logger = LoggerFactory.getLogger(ImageChartExporter.class);

	/**
	 * Requested output format. SVG content passes through as text only when this is exactly "SVG",
	 * compared case-sensitively.
	 */
	private String format = null;
	private ByteArrayOutputStream output = null;

	public ImageChartExporter(igcServer server, String formatType)
	{
		super(server);
		this.format = formatType;
	}
	
	@Override
	public ActionResult exportDocument(RequestHandler loader, UserSession session,
			Map<String, String> parameters, final ReportDefinition reportDef, String file)
			throws GenericException {
		
		return super.exportDocument(loader, session, parameters, reportDef, file);

	}

	@Override
	protected void writeHeader(ReportDefinition definition, Map<String, String> parameters, ByteArrayOutputStream os) throws GenericException {
		// Keeps the base exporter's stream so drawChart can write into it later.
		this.output = os;
	}

	@Override
	protected void linkCells(ReportDefinition def, List<ReportElement> elements) throws GenericException {
		// prepare cells to draw
        super.linkCells(def, elements);
        // Sets scale back to 1 after the base linking, whatever that call left it at.
        scale = 1;
		
	}
	
	@Override
	protected void writeFooter(ByteArrayOutputStream os) {
		// do nothing
	}
	
	@Override
	protected ChartData drawLabel(ReportDefinition definition, ReportElement elem, LayoutItem region, LayoutItem cursor) throws GenericException {

		return super.drawLabel(definition, elem, region, cursor);
	}
	
    @Override
    protected ChartData drawDataGrid(RequestHandler loader, UserSession session, ReportDefinition definition, ReportElement elem,
									 LayoutItem region, LayoutItem cursor, String location) throws GenericException
    {
		return super.drawDataGrid(loader, session, definition, elem, region, cursor, location);
    }


    @Override
    protected ChartData drawChart(ReportDefinition definition, ReportElement elem, LayoutItem region, LayoutItem cursor) throws GenericException
	{

		ChartData chart = super.drawChart(definition, elem, region, cursor);

		try {

		
		// -1 means the region can be written. Codes 1, 2 and 3 mark a missing width, a missing
		// height and empty content; any of them skips the output, but the chart is still returned.
		int error = -1;		
		if(Float.isNaN(region.width) || region.width == 0)
			error = 1;
		if( (error < 0 && Float.isNaN(region.height)) || region.height == 0)
			error = 2;
		
		String imageContent = "";
		String imageType = null;
		
		if(region.getContent() != null){
			
			imageType = region.imageFormat;
			imageContent = region.getContent();
			
		}
		
		// A region without content keeps the empty string set above, which gives error 3.
		if(imageContent.isEmpty())
			error = 3;
			
		byte[] imageBytes = null;
		
		if(error < 0){
			
			if(imageType.equals("svg") && format.equals("SVG")){
			// content bytes			
			imageBytes = ReportExporter.decodeSvg(imageContent).getBytes(java.nio.charset.StandardCharsets.UTF_8);					
			this.output.write(imageBytes);
			
		}else{
				
				imageBytes = encodeImage(imageType, imageContent);				
				this.output.write(imageBytes);				


			}

		}

		}catch(Exception ex){
			// Any failure, including a write before writeHeader has set the stream, is logged and
			// rethrown wrapped in GenericException.
			logger.error("error on image export, xception during draw chart " , ex);
			throw new GenericException(ex);
		}
		

		return chart;
	}

}
