/*
 * Installs a FreeMarker exception handler on an XDocReport template engine, so a template error is
 * written into the generated document as text instead of stopping the render. initialize checks
 * each engine it receives and acts only when the engine's kind is FreeMarker. In that case it
 * replaces the handler on the engine's configuration with the inner writer.
 */
package com.quatalor.report.export;

import fr.opensagres.xdocreport.document.discovery.ITemplateEngineInitializerDiscovery;
import fr.opensagres.xdocreport.template.ITemplateEngine;
import fr.opensagres.xdocreport.template.TemplateEngineKind;
import fr.opensagres.xdocreport.template.freemarker.FreemarkerTemplateEngine;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;

public class FreemarkerErrorHandlerInitializer implements ITemplateEngineInitializerDiscovery {

    public String getId() {
        return FreemarkerErrorHandlerInitializer.class.getName();
    }

    public String getDescription() {
        return null;
    }

    public String getDocumentKind() {
        return null;
    }

    public void initialize(ITemplateEngine templateEngine) {
        // Compares the kind string with the enum constant's name, so the cast below only runs on a
        // FreeMarker engine and other engines are left untouched.
        if (TemplateEngineKind.Freemarker.name().equals(templateEngine.getKind())) {
            // It's FreeMarker template engine
            FreemarkerTemplateEngine engine = (FreemarkerTemplateEngine) templateEngine;
            // Write exception to the document
            engine.getFreemarkerConfiguration().setTemplateExceptionHandler(new ErrorMessageWriter());
        }
    }

    class ErrorMessageWriter implements TemplateExceptionHandler {

        public void handleTemplateException(TemplateException te, Environment env, java.io.Writer out)
                throws TemplateException {
            try {
                // Write error message into the document.
                String message = "[" + te.getMessage() + "](ERROR:)";
                out.write(message);
            } catch (IOException e) {
                // An I/O failure while writing the marker is rethrown as a TemplateException that
                // carries the original exception's text, so FreeMarker reports it through its own
                // error path.
                throw new TemplateException("Failed to print error message. Cause: " + e, env);
            }
        }

    }
}
