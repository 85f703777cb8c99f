/*
 * Exposes a rule-cache policy over JMX by forwarding attribute reads, limit changes and unload
 * requests to a RecentFirstListCachePolicy delegate. The cache list is converted into open-type
 * CompositeData rows so a generic JMX client can show it. Notification metadata is declared here,
 * and the overridden description, parameter-name and impact hooks give readable metadata per
 * operation name. Once destroy has cleared the delegate, every forwarding call fails with a
 * NullPointerException.
 */
package com.vallevex.innorulesj.repository;

import com.vallevex.utility.jmx.NotificationEmitterStandardMBean;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

class RecentFirstListCachePolicyMxBeanImpl
    extends NotificationEmitterStandardMBean
    implements RecentFirstListCachePolicyMxBean {

  /* STATIC */

  private static final CompositeType TYPE_LISTELEMENT;

  static {
    // A failure to build the type is rethrown unchecked, so class initialization fails instead of
    // leaving the constant unset.
    try {
      // Item names and order must match the names array in list, and each element row must hold a
      // String then an Integer, or CompositeDataSupport rejects it.
      TYPE_LISTELEMENT =
          new CompositeType
          ("ListElement",
           "Type of list element of the cache.",
           new String[] {"id", "refcnt"},
           new String[] {"Rule ID", "Reference count"},
           new OpenType[] {SimpleType.STRING, SimpleType.INTEGER}
           );
    }
    catch (OpenDataException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Declares the two notification types "shrink" and "overloaded"; getNotificationInfo hands out
   * this shared array.
   */
  private static final MBeanNotificationInfo[] NOTIS = {
      new MBeanNotificationInfo(new String[] {"shrink",
                                "overloaded"}, "queue-notifications",
                                "Notification related to the queue status")};

  /* DYNAMIC */

  private RecentFirstListCachePolicy delegate;

  /* METHODS */

  RecentFirstListCachePolicyMxBeanImpl(RecentFirstListCachePolicy delegate) throws
      NotCompliantMBeanException {
    // Passing the interface makes the bean's attributes and operations come from
    // RecentFirstListCachePolicyMxBean.
    super(RecentFirstListCachePolicyMxBean.class);
    this.delegate = delegate;
  }

  void destroy() {
    this.delegate = null;
  }

  /* ATTRIBUTES */

  public int getUpperLimit() {
    return delegate.getUpperLimit();
  }

  public int getLowerLimit() {
    return delegate.getLowerLimit();
  }

  /**
   * Both values go to the delegate unchanged; any ordering or range rule between lower and upper
   * is left to it.
   */
  public void setLimits(int lower, int upper) {
    delegate.setLimits(lower, upper);
  }

  /* OPERATIONS */

  public CompositeData[] list() {
    try {
      final String[] names = {"id", "refcnt"};
      // Each entry must be an Object[] in {id, refcnt} order; an empty result gives an empty
      // array.
      final Object[][] results = delegate.getListElements();
      final int len = results.length;
      final CompositeData[] arr = new CompositeData[len];
      for (int i = 0; i < len; i++) {
        arr[i] = new CompositeDataSupport(TYPE_LISTELEMENT, names, results[i]);
      }
      return arr;
    }
    catch (OpenDataException e) {
      // A row that doesn't fit TYPE_LISTELEMENT surfaces to the JMX caller as a RuntimeException.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public boolean clear() {
    return delegate.clear();
  }

  public boolean unloadRule(String id) {
    return delegate.unload(id);
  }

  public boolean[] unloadRules(String[] ids) {
    // The result array is sized to ids and filled by the delegate, so result i belongs to ids[i].
    final boolean results[] = new boolean[ids.length];
    delegate.unload(ids, results);
    return results;
  }

  /* NOTIFICATIONS */

  public MBeanNotificationInfo[] getNotificationInfo() {
    return NOTIS;
  }

  /* MBEAN INTERNAL DESCRIPTIONS */

  @Override
  protected String getDescription(MBeanInfo info) {
    return "This bean manages the RecentFirstListCachePolicy cache policy.";
  }

  @Override
  protected String getDescription(MBeanAttributeInfo info) {
    final String name = info.getName();
    // Attribute names are the getter names without "get", so UpperLimit matches getUpperLimit.
    if (name.equals("UpperLimit")) {
      return "The upper limit of the cache queue.";
    }
    if (name.equals("LowerLimit")) {
      return "The lower limit of the cache queue. If the size of the queue reaches the upper limit, it tries to shrink its size to the lower limit.";
    }
    return super.getDescription(info);
  }

  @Override
  protected String getDescription(MBeanOperationInfo info) {
    final String name = info.getName();
    if (name.equals("list")) {
      return "Returns the elements of the cache queue.";
    }
    if (name.equals("unloadRule")) {
      return "Unloads the rule if it can be unloaded.";
    }
    if (name.equals("unloadRules")) {
      return "Unloads the rules if they can be unloaded.";
    }
    if (name.equals("setLimits")) {
      return "Sets the limits factor of the queue.";
    }
    return super.getDescription(info);
  }

  @Override
  protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
    final String opname = op.getName();
    if (opname.equals("unloadRule")) {
      return "ruleId";
    }
    if (opname.equals("unloadRules")) {
      return "arrRuleIds";
    }
    if (opname.equals("setLimits")) {
      // Parameter 0 is the lower limit, matching setLimits(lower, upper).
      return sequence == 0 ? "lowerLimit" : "upperLimit";
    }
    return super.getParameterName(op, param, sequence);
  }

  @Override
  protected int getImpact(MBeanOperationInfo info) {

    final String name = info.getName();
    // list only reads state, so it is INFO; the three mutating operations are ACTION.
    if (name.equals("list")) {
      return MBeanOperationInfo.INFO;
    }
    if (name.equals("unloadRule") || name.equals("unloadRules") || name.equals("setLimits")) {
      return MBeanOperationInfo.ACTION;
    }
    return super.getImpact(info);
  }

  @Override
  protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
    final String opname = op.getName();
    if (opname.equals("unloadRule")) {
      return "The rule Id to be unloaded.";
    }
    if (opname.equals("unloadRules")) {
      return "The array of rule Ids to be unloaded.";
    }
    if (opname.equals("setLimits")) {
      return sequence == 0 ? "The lower limit of queue size." : "The upper limit of queue size.";
    }
    return super.getParameterName(op, param, sequence);
  }
}
