// Stand-in for the help-desk server's persistence framework: reads persistence-configurations.xml,
// <configuration name=".." value=".."> elements with optional <property name=".." value=".."/> children.
package com.adventnet.persistence;

import com.calvodex.servicedesk.security.VulnerabilityUtil;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final HashMap<String, String> values = new HashMap<>();
    private final HashMap<String, Properties> props = new HashMap<>();

    public ConfigurationParser(String fileName) throws Exception {
        Document doc = VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance()).parse(new File(fileName));
        NodeList confs = doc.getElementsByTagName("configuration");
        for (int i = 0; i < confs.getLength(); i++) {
            Element conf = (Element) confs.item(i);
            String name = conf.getAttribute("name");
            if (conf.hasAttribute("value")) {
                values.put(name, conf.getAttribute("value"));
            }
            NodeList children = conf.getElementsByTagName("property");
            if (children.getLength() > 0) {
                Properties p = new Properties();
                for (int j = 0; j < children.getLength(); j++) {
                    Element prop = (Element) children.item(j);
                    p.setProperty(prop.getAttribute("name"), prop.getAttribute("value"));
                }
                props.put(name, p);
            }
        }
    }

    /** Configuration name to its value. */
    public HashMap getConfigurationValues() {
        return values;
    }

    /** Configuration name to its properties, for those that have any. */
    public HashMap getConfigurationProps() {
        return props;
    }
}
