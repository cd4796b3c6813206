/*
 * Parses XML strings into a DOM tree through XmlDomEngine and reads values out of it. getInterval
 * checks only the root's direct children for an ok element and returns its interval attribute.
 * getResult walks the whole tree recursively and fills a Result_str: text inside error, resultNum
 * and resultNumDesc becomes fields, and each userpl subtree goes to a second walker that turns
 * every pltab element into a HashMap appended to Get_list_pl. That second walker keeps the map it
 * is filling in the instance field map, which its recursive calls share.
 */
package com.dradeza.sdx.xml;

import android.util.Log;

import com.dradeza.sdx.obj.Result_str;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 通过DOM解析XML数据
 */
public class DomPaserXML {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DomPaserXML paserXML = null;
	/**
	 * Row for the pltab element currently being read; it is replaced at each pltab and filled from
	 * text found anywhere under it.
	 */
	HashMap<String, String> map;//存储数据
	LinkedList<HashMap<String, String>> list = new LinkedList<HashMap<String, String>>();
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private DomPaserXML() {

	}

	/** 创建DomPaserXML对象 */
	public static DomPaserXML getInstance() {
		// 判断实例是否为空
		if (paserXML == null) {
			// 为空则new
			paserXML = new DomPaserXML();
		}
		// 返回实例
		return paserXML;
	}
	
	
	/** 返回ok节点的interval值 */
	public String getInterval(String content, String inputEncoding){
		// Stays empty if no direct child of the root is named ok; with several ok children the
		// last one wins because the loop never stops early.
		String interval="";
		InputStream isGlobal=new ByteArrayInputStream(content.getBytes());
		XmlDomEngine dom=new XmlDomEngine();
		Document document = dom.getDocument(isGlobal);
		Element root=document.getDocumentElement();
		// Only direct children of the root are checked, so an ok element nested deeper is not
		// found.
		NodeList nl = root.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			Node node = nl.item(i);
			if(node.getNodeName().equals("ok")){
				interval=node.getAttributes().getNamedItem("interval").getNodeValue();
			}
			
		}
		return interval;
	}
	
	
	
	/** 遍历XMl内容返回数据对象 */
	public Result_str getResult(String content, String inputEncoding){
		Result_str result_str=new Result_str();
		ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(content.getBytes());
		XmlDomEngine dom=new XmlDomEngine();
		Document document = dom.getDocument(byteArrayInputStream);
		Element root=document.getDocumentElement();
		
		// The walk starts at the root itself, so a root named userpl or resultNum is handled like
		// any deeper element.
		parseElement_Result_str(root,result_str);
		
	    return result_str;
	}
	
	/**
	 * Depth-first walk where a text child sets a field chosen by its parent's tag, e.g.
	 * <resultNum>3</resultNum> sets resultNum to "3"; a later element with the same name
	 * overwrites the earlier value.
	 */
	private void parseElement_Result_str(Element element,Result_str result_str) {
		String tagName = element.getNodeName();
		// After the userpl walker runs, the loop below still descends into the same subtree, so
		// error or resultNum elements inside userpl are also read.
		if(tagName.equals("userpl")){
			parseElement_Result_str_userpl(element,result_str);
		}
		
		//取出子节点
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			short NodeType = node.getNodeType();
			if (NodeType == Node.ELEMENT_NODE) {
				parseElement_Result_str((Element) node,result_str);
			}
			// Whitespace text between elements also arrives here, but it is stored only when the
			// parent tag is one of the three names.
			if (NodeType == Node.TEXT_NODE) {
				if(tagName.equals("error")){
					result_str.error=node.getNodeValue();
				}
				else if(tagName.equals("resultNum")){
					result_str.resultNum=node.getNodeValue();
				}
				else if(tagName.equals("resultNumDesc")){
					result_str.resultNumDesc=node.getNodeValue();
				}
				
			}
     	}
	}
	

	/**
	 * Recursive walk over a userpl subtree that builds one map per pltab and appends it only after
	 * that pltab's subtree has been fully read.
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked", "static-access" })
	private void parseElement_Result_str_userpl(Element element,Result_str result_str) {
		String tagName = element.getNodeName();
		
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			short NodeType = node.getNodeType();
			Log.i("TAG", "Node:"+node.getNodeName());
			if (NodeType == Node.ELEMENT_NODE) {
				if(node.getNodeName().equals("pltab")){//插入对象
					// The map is replaced before recursing so text under this pltab lands in it;
					// nested elements that are not pltab keep writing into whichever map is
					// current.
					map=new HashMap<String, String>();
					parseElement_Result_str_userpl((Element) node,result_str);
					result_str.Get_list_pl.add(map);
				}
				else{
					parseElement_Result_str_userpl((Element) node,result_str);
				}
			}
			else if (NodeType == Node.TEXT_NODE) {
				// tagName is the parent of this text node, so <id>7</id> inside a pltab stores
				// id=7 in the current map; a key repeated within one pltab keeps the last value.
				if(tagName.equals("id")){
					Log.i("TAG", "id");
					map.put("id", node.getTextContent());
				}
				if(tagName.equals("pltxt")){
					Log.i("TAG", "pltxt");
					map.put("pltxt", node.getTextContent());
				}
				if(tagName.equals("img")){
					Log.i("TAG", "img");
					map.put("img", node.getNodeValue());
				}
				if(tagName.equals("userimg")){
					Log.i("TAG", "userimg");
					map.put("userimg", node.getNodeValue());
				}
				if(tagName.equals("pltime")){
					Log.i("TAG", "pltime");
					map.put("pltime", node.getNodeValue());
				}
				if(tagName.equals("usercode")){
					Log.i("TAG", "usercode");
					map.put("usercode", node.getNodeValue());
				}
				if(tagName.equals("username")){
					Log.i("TAG", "username");
					map.put("username", node.getNodeValue());
				}
			}
     	}
	}


}
