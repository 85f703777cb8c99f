/*
 * Loads one version of a callback rule through LoadCallbackRule and appends it to the caller's
 * buffer as a callback-rule element with the escaped service name as its attribute. Inside it come
 * an inputs list, pairing each parameter name with its expression text, and an outputs list of
 * names. The buffer is only appended to, so the caller builds any surrounding document.
 */
package com.vallevex.innorulesj.export.xml;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.CallbackRule;
import com.vallevex.innorulesj.repository.jdbc.LoadCallbackRule;

import java.sql.Connection;
import java.util.ArrayList;

class CallbackRule2XML implements Rule2XML {

  CallbackRule2XML() {
  }

  public void export(StringBuilder buff, Connection conn, String ruleID, short versionNo)
      throws RuleRuntimeException {

    CallbackRule rule = LoadCallbackRule.load(conn, ruleID, versionNo);

    buff.append("<callback-rule service-name=\"").append(XMLExporter.replaceXML(rule.serviceName)).append("\">\n");

    // Inputs
    ArrayList<CallbackRule.InputParam> inputs = rule.inputs;
    int inputCount = inputs.size();
    buff.append("<inputs>\n");
    // The inputs and outputs elements are written even when their lists are empty, leaving an
    // empty wrapper.
    for (int i = 0; i < inputCount; i++) {
      CallbackRule.InputParam input = inputs.get(i);
      buff.append("<input name=\"").append(XMLExporter.replaceXML(input.name)).append("\">")
          .append(XMLExporter.replaceXML(input.expr.text)).append("</input>\n");
    }
    buff.append("</inputs>\n");

    // Output
    ArrayList<String> outputs = rule.outputs;
    int outputCount = outputs.size();
    buff.append("<outputs>\n");
    for (int i = 0; i < outputCount; i++) {
      buff.append("<output>").append(XMLExporter.replaceXML(outputs.get(i))).append("</output>\n");
    }
    buff.append("</outputs>\n");

    buff.append("</callback-rule>\n");
  }

}
