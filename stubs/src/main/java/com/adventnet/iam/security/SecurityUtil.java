// Stand-in for the help-desk server's security framework: XML parsers with external entities off.
package com.adventnet.iam.security;

import com.calvodex.servicedesk.security.VulnerabilityUtil;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance());
    }
}
