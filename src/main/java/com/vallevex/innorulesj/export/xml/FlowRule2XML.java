/*
 * Loads a flow rule with LoadFlowRule and writes its nodes in list order as <node> elements that
 * carry the id and the numeric type. The children of each node depend on its type: ids of the
 * following nodes go in <next-ref>, and expression text goes through replaceXML.
 */
package com.vallevex.innorulesj.export.xml;

import static com.vallevex.innorulesj.export.xml.XMLExporter.replaceXML;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.Expression;
import com.vallevex.innorulesj.repository.FlowRule;
import com.vallevex.innorulesj.repository.jdbc.singlecursor.LoadFlowRule;

import java.sql.Connection;
import java.util.ArrayList;

class FlowRule2XML implements Rule2XML {

 /**
  * The cast in each case assumes that a node's nodetype matches its subclass; a type outside the
  * five cases gets an empty node element.
  */
 public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo) throws RuleRuntimeException {
  FlowRule rule = LoadFlowRule.load(conn,ruleID,versionNo);
  buff.append("<flow-rule>\n");
  final ArrayList nodes = rule.getNodes();
  final int nonodes = nodes.size();
  for (int i = 0; i < nonodes; i++) {
   final FlowRule.Node node = (FlowRule.Node) nodes.get(i);
   final byte nodeType = node.nodetype;
   buff.append("<node id=\"").append(node.id).
    append("\" ").
    append("type=\"").append(nodeType).append("\">\n");
   switch (nodeType) {
    case FlowRule.START: {
     final FlowRule.StartNode sNode = (FlowRule.StartNode)node;
     buff.append("<next-ref>").append(sNode.nextNode.id).append("</next-ref>\n");
     break;
    }
    case FlowRule.ARROW: {
     final FlowRule.ArrowNode aNode = (FlowRule.ArrowNode) node;
     buff.append("<arrow-type>").append(aNode.type).append("</arrow-type>\n");
     // Arrow type 0 has no expression text, so <text> is written only for non-zero types.
     if (aNode.type != 0) {
      buff.append("<text>").append(replaceXML(aNode.expr.text)).append("</text>\n");
     }
     buff.append("<next-ref>").append(aNode.nextNode.id).append("</next-ref>\n");
     break;
    }
    case FlowRule.CONDITION: {
     final FlowRule.ConditionNode cNode = (FlowRule.ConditionNode) node;
     buff.append("<text>").append(replaceXML(cNode.expr.text)).append("</text>\n");
     final ArrayList nextNodes = cNode.nextNodes;
     final int noNext = nextNodes.size();
     // A condition node writes one <next-ref> per branch, in list order.
     for (int j = 0; j < noNext; j++) {
      final FlowRule.NextNode nextNode = (FlowRule.NextNode) nextNodes.get(j);
      buff.append("<next-ref>").append(nextNode.id).append("</next-ref>\n");
     }
     break;
    }
    case FlowRule.RETURN: {
     final FlowRule.ReturnNode rNode = (FlowRule.ReturnNode) node;
     // The return node writes its next reference before its result texts.
     buff.append("<next-ref>").append(rNode.nextNode.id).append("</next-ref>\n");
  //Results...
     final ArrayList results = rNode.results;
     final int noResult = results.size();
     for (int j = 0; j < noResult; j++) {
      final Expression exp = (Expression) results.get(j);
      buff.append("<text>").append(replaceXML(exp.text)).append("</text>\n");
     }
     break;
    }
    case FlowRule.JOINT: {
     final FlowRule.JointNode jNode = (FlowRule.JointNode) node;
     buff.append("<next-ref>").append(jNode.nextNode.id).append("</next-ref>\n");
     break;
    }
   }
   buff.append("</node>\n");
  }
  buff.append("</flow-rule>\n");
 }

}
