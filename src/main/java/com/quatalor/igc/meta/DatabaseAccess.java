/*
 * Reads an HTML-like DOM element into public fields and writes it back out as a small field XML
 * fragment. parse copies the id, name, type and value attributes for every tag. Only for iframe
 * and script does it keep src and the text content, and only for select does it collect each child
 * element as an option. toHtml chooses which fields to emit by the same tag name.
 */
package com.quatalor.igc.meta;

import com.quatalor.utility.NodeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Node;

public class DatabaseAccess {

    public String tagName = null;
    public String elementId = null;
    public String elementName = null;
    public String inputType = null;
    public String elementValue = null;
    public String scriptContent = null;
    public String source = null;
    public String label = null;
    /**
     * Stays null unless the tag is select; it then holds one Properties per child element, with
     * keys value and disp.
     */
    public List<Properties> options = null;

    public DatabaseAccess(Node node) {
        parse(node);
    }

    private void parse(Node node) {
        Properties props = NodeUtil.getAttributes(node);
        tagName = NodeUtil.nodeName(node);
        // An absent attribute leaves the field null; toHtml later prints null fields as empty
        // text.
        elementId = props.containsKey("id") ? props.getProperty("id") : null;
        elementName = props.containsKey("name") ? props.getProperty("name") : null;
        inputType = props.containsKey("type") ? props.getProperty("type") : null;
        elementValue = props.containsKey("value") ? props.getProperty("value") : null;
        // tagName is compared directly, so the node must yield a non-null tag name.
        if (tagName.equals("iframe") || tagName.equals("script")) {
            source = props.containsKey("src") ? props.getProperty("src") : null;
            scriptContent = NodeUtil.getTextContent(node);
        } else if (tagName.equals("select")) {
            options = new ArrayList<>();
            // Every child element counts as an option, whatever its tag.
            List<Node> sourceOptions = NodeUtil.childNodes(node);
            int len = sourceOptions.size();
            Properties optionEntry = null;
            for (int i = 0; i < len; i++) {
                optionEntry = new Properties();
                String disp = NodeUtil.getTextContent(sourceOptions.get(i));
                // Missing display text becomes "", so each option always has a disp entry.
                disp = disp == null ? "" : disp;
                optionEntry.put("value", NodeUtil.attributeValue(sourceOptions.get(i), "value"));
                optionEntry.put("disp", disp);
                options.add(optionEntry);
            }
        }
    }

    public String toHtml() {
        StringBuilder buffer = new StringBuilder();
        // Example: an input with only name q gives <field
        // type='input'><name>q</name><type></type><id></id><value></value><label></label></field>.
        buffer.append("<field type='" + tagName + "'>");
        if (tagName.equals("input") || tagName.equals("textarea")) {
            buffer.append("<name>" + (elementName != null ? elementName : "") + "</name>");
            buffer.append("<type>" + (inputType != null ? inputType : "") + "</type>");
            buffer.append("<id>" + (elementId != null ? elementId : "") + "</id>");
            buffer.append("<value>" + (elementValue != null ? elementValue : "") + "</value>");
            buffer.append("<label>" + (label != null ? label : "") + "</label>");
        } else if (tagName.equals("select")) {
            buffer.append("<label>" + (label != null ? label : "") + "</label>");
            buffer.append("<name>" + (elementName != null ? elementName : "") + "</name>");
            buffer.append("<id>" + (elementId != null ? elementId : "") + "</id>");
            buffer.append("<options>");
            if (options != null) {
                int len = options.size();
                for (int i = 0; i < len; i++) {
                    buffer.append("<option value='" + options.get(i).getProperty("value") + "' disp='"
                            + options.get(i).getProperty("disp") + "'></option>");
                }
            }
            buffer.append("</options>");
        } else if (tagName.equals("script")) {
            // Script source and content are wrapped in CDATA, while iframe source below is not.
            buffer.append("<source><![CDATA[" + (source != null ? source : "") + "]]></source>");
            buffer.append("<content><![CDATA[" + (scriptContent != null ? scriptContent : "") + "]]></content>");
        } else if (tagName.equals("iframe")) {
            buffer.append("<source>" + (source != null ? source : "") + "</source>");
        }
        // Tags other than the four handled produce only the opening and closing field element.
        buffer.append("</field>");
        return buffer.toString();
    }
}
