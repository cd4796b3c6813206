/*
 * Wraps the platform DOM parser: getDocument builds a Document from a stream with DOCTYPE
 * declarations disallowed where the parser supports that, and getNodeAttribute reads a single
 * attribute value. Both log failures and return null or an empty string instead of throwing.
 */
package com.dradeza.sdx.xml;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlDomEngine {
	private final String TAG = "XmlDomEngine";
	
	public Document getDocument (InputStream is) {
		Document document = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
            // If the parser does not support the feature, the factory keeps its defaults.
            try {
                // 禁止DOCTYPE声明，防止外部实体注入
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // 解析器不支持该特性时忽略
            }
            DocumentBuilder db = dbf.newDocumentBuilder();    
            document = db.parse(is);
        } catch (Exception e) {
               Log.e(TAG, getClass().getName() + ".getDocument().e="+e.toString());
        }
        return document;      
    }
	public static String getNodeAttribute(Node node,String attribute){
		String AttributeStr="";
		try{
			// A missing attribute makes getNamedItem return null, and the NullPointerException
			// that follows is caught below, so the empty string is returned.
			AttributeStr= node.getAttributes().getNamedItem(attribute).getNodeValue();
		}catch(Exception e){
			Log.e("DOM", "XmlDomEngine.getNodeAttribute().e="+e.toString());
		}
		return AttributeStr;
	}
}
