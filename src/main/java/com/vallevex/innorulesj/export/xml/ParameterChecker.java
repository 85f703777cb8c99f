/*
 * acceptsTag picks out the params element; configure then walks its param children and writes
 * defaults into the shared Properties only where a name has no value yet.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.utility.initializer.Initializer;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Κλάση που ορίζει τις προεπιλεγμένες τιμές των παραμέτρων που δεν έχουν τιμή,
 * από στοιχεία της μορφής
 * &lt;params&gt;&lt;param name="..." default="..."/&gt;...
 */
public class ParameterChecker implements Initializer {
 public boolean acceptsTag(String tag) {
  return tag.equals("params");
 }
 /**
  * Existing values win: with env a=1 and params a default 2 and b default 3, a stays 1 and b
  * becomes 3. A param with no name or no default changes nothing, and a later duplicate cannot
  * replace an earlier default.
  */
 public void configure(OMElement node, Properties env) throws Exception {
  final QName qName = new QName("name");
  final QName qDefault = new QName("default");
  Iterator itr = node.getChildrenWithName(new QName("param"));
  while (itr.hasNext()) {
   OMElement nodeParam = (OMElement) itr.next();
   final String name = nodeParam.getAttributeValue(qName);
   final String def = nodeParam.getAttributeValue(qDefault);
   if (name == null) continue;
   String value = env.getProperty(name);
   if (def != null && value == null) {
    env.setProperty(name,def);
   }
  }
 }
 public void destroy() {
 }
}
