/*
 * Builds a DecisionTable rule from an XML version element by reading, in order, condition
 * definitions, return-set conditions, the columns each return set refers to, the rows and an
 * optional default expression. A single long[] table serves two roles at once: indexed by column
 * it holds the column's type, range flags and position within its group, and indexed by definition
 * order it holds the column number in higher bits. Row children carry no column, so each key or
 * rset-key element is matched to its column by its position through that table. Key conditions go
 * into a DecisionTableKey, the others into LinearSearchConditions.
 */
package com.vallevex.innorulesj.suite.decisiontable;

import com.vallevex.innorulesj.repository.Expression;
import com.vallevex.innorulesj.repository.IRepository;

import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

/**
 * Static loader with no state of its own; all working data lives in locals of
 * loadDecisionTableRule.
 */
public class LoadFromXML
{
	// STATIC
	
	private static final QName qDecisionTable      = new QName("decision-table");
	private static final QName qConditions         = new QName("conditions");
	private static final QName qCondition          = new QName("condition");
	private static final QName qText               = new QName("text");
	private static final QName qExecCond           = new QName("execcond");
	private static final QName qColumn             = new QName("column");
	private static final QName qType               = new QName("type");
	private static final QName qIsNullable         = new QName("is-nullable");
	private static final QName qIsNull             = new QName("is-null");
	private static final QName qIsRange            = new QName("is-range");
	private static final QName qIsMaxIncluded      = new QName("is-max-included");
	private static final QName qIsMinIncluded      = new QName("is-min-included");
	private static final QName qReturnSetConditions= new QName("return-set-conditions");
	private static final QName qReturnSetCondition= new QName("return-set-condition");
	private static final QName qReturnSets         = new QName("return-sets");
	private static final QName qReturnSet          = new QName("return-set");
	private static final QName qRefConds           = new QName("ref-conds");
	private static final QName qRowNum             = new QName("rownum");
	private static final QName qRows               = new QName("rows");
	private static final QName qRow                = new QName("row");
	private static final QName qKey                = new QName("key");
	private static final QName qMin                = new QName("min");
	private static final QName qMax                = new QName("max");
	private static final QName qRsetKey            = new QName("rset-key");
	private static final QName qDefaultExpression  = new QName("default-expression");

	/**
	 * Bit fields don't overlap, so one long can carry a column's own flags and the column found at
	 * the same definition index. For example, a string key condition (type 2) at column 3 that is
	 * the second key holds 2 | 0x80 | 1<<16 = 0x10082.
	 */
	private static final long MASK_TYPE			= 0x000000000000000fL;
	private static final long MASK_MIN			= 0x0000000000000010L;
	private static final long MASK_MAX			= 0x0000000000000020L;
	private static final long MASK_RANGE		= 0x0000000000000040L;
	private static final long MASK_KEY			= 0x0000000000000080L;
	private static final long MASK_INDEXINGROUP	= 0x00000000ffff0000L;
	private static final int SHIFT_INDEXINGROUP = 16;
	private static final long MASK_COLUMN		= 0x0000ffff00000000L;
	private static final int SHIFT_COLUMN		= 32;
	
	/**
	 * Doubles the length, starting from the current one, until index fits. For example, length 32
	 * and index 70 give 64, then 128. Old entries are copied and the new ones are zero.
	 */
	private static long[] extend(long[] src, int index) {
		int newlen = src.length * 2;
		while (newlen <= index)
			newlen *= 2;
		long[] newarr = new long[newlen];
		System.arraycopy(src, 0, newarr, 0, src.length);
		return newarr;
	}
	
	/**
	 * Requires decision-table and rows children, or it fails with a NullPointerException; id is
	 * used only in error messages.
	 */
	public static Object loadDecisionTableRule(IRepository repo, String id, OMElement nodeVersion) {
		DecisionTable dr = new DecisionTable();

		OMElement nodeDecisionTable = nodeVersion.getFirstChildWithName(qDecisionTable);
		OMElement nodeConditions = nodeDecisionTable.getFirstChildWithName(qConditions);
		
		long[] flags = new long[32]; 	// used as an index conversion table and condition flags
										// by column:
										//		bits 0~3:	type
										//		bits 4~7:	min included / max included / range / key
										//		bits 16~31:	index in group (key, non-key or return-set condition)
										// by index:
										//		bits 32~47:	column
		
		short ptrByIndex = 0; 			// index conversion table pointer (index -> column)
		// Each counter is both the number of conditions in its group and the index given to the
		// next one.
		short keyCondCount = 0;
		short nonKeyCondCount = 0;
		short rsetCondCount = 0;
		
		// load conditions

		if (nodeConditions != null) {
			for (Iterator<?> itr = nodeConditions.getChildrenWithName(qCondition); itr.hasNext(); ) {
				OMElement nodeCondition = (OMElement) itr.next();
				// The type is the first character's digit, so "2" gives 2; rows accept only 1
				// (double) and 2 (string).
				short column = Short.parseShort(nodeCondition.getAttributeValue(qColumn));
				int type = nodeCondition.getAttributeValue(qType).charAt(0) - '0';
				boolean isNullable = Boolean.parseBoolean(nodeCondition.getAttributeValue(qIsNullable));
				boolean isRange = Boolean.parseBoolean(nodeCondition.getAttributeValue(qIsRange));
				// Inclusion flags are read only for range conditions and are false otherwise.
				boolean isMaxIncluded = isRange ? Boolean.parseBoolean(nodeCondition.getAttributeValue(qIsMaxIncluded)) : false;
				boolean isMinIncluded = isRange ? Boolean.parseBoolean(nodeCondition.getAttributeValue(qIsMinIncluded)) : false;
				String text = nodeCondition.getFirstChildWithName(qText).getText();
				OMElement nodeExecCond = nodeCondition.getFirstChildWithName(qExecCond);
				
				// The slot is grown before writing at this column; extend keeps existing bits.
				if (flags.length <= column)
					flags = extend(flags, column);
				
				// store to flags array
				long flag = type;				
				// A condition that is nullable, a range, or has an execcond is non-key and matched
				// by search; only the rest form the exact key.
				if (isNullable || isRange || (nodeExecCond != null)) {
					dr.addNonkeyExpression(column, text, nodeExecCond != null ? nodeExecCond.getText() : null);
					if (isRange) {
						flag |= MASK_RANGE;
						if (isMaxIncluded)
							flag |= MASK_MAX;
						if (isMinIncluded)
							flag |= MASK_MIN;
					}
					flag |= (long) nonKeyCondCount << SHIFT_INDEXINGROUP;
					nonKeyCondCount++;
				} else {
					dr.addKeyExpression(column, text);
					flag |= MASK_KEY;
					flag |= (long) keyCondCount << SHIFT_INDEXINGROUP;
					keyCondCount++;
				}
				// OR, not assignment, because this slot may already hold a column number written
				// for its index role.
				flags[column] |= flag;
				
				// index conversion table
				// index -> column
				if (flags.length <= ptrByIndex)
					flags = extend(flags, ptrByIndex);
				// Records the column at this definition position; e.g. the third condition at
				// column 5 sets flags[2] |= 5L << 32.
				flags[ptrByIndex] |= (long) column << SHIFT_COLUMN;
				ptrByIndex++;
				
			}
		}
		
		// load return-set-conditions
		
		int[] arr = null;
		
		{
			// Return-set conditions share the table but get no key or range bits, number their own
			// group, and continue ptrByIndex so they follow the conditions in index order.
			OMElement nodeReturnSetConditions = nodeDecisionTable.getFirstChildWithName(qReturnSetConditions);
			if (nodeReturnSetConditions != null) {
				for (Iterator<?> itr = nodeReturnSetConditions.getChildrenWithName(qReturnSetCondition); itr.hasNext(); ) {
					OMElement nodeReturnSetCondition = (OMElement) itr.next();
					int column = Integer.parseInt(nodeReturnSetCondition.getAttributeValue(qColumn));
					int type = nodeReturnSetCondition.getAttributeValue(qType).charAt(0) - '0';
					String text = nodeReturnSetCondition.getText();
					
					if (flags.length <= column)
						flags = extend(flags, column);
					
					// store to flags array
					long flag = type;				
					flag |= (long) rsetCondCount << SHIFT_INDEXINGROUP;
					flags[column] |= flag;
					
					// index conversion table
					// index -> column
					if (flags.length <= ptrByIndex)
						flags = extend(flags, ptrByIndex);
					flags[ptrByIndex] |= (long) column << SHIFT_COLUMN;
					
					dr.addReturnSetExpression(column, text);
					rsetCondCount++;	
					ptrByIndex++;
				}
				
				// Scratch buffer for converting ref-conds, sized to the number of return-set
				// conditions.
				arr = new int[rsetCondCount];
			}
		}
		
		// load return-sets

		int rsetCount = 0;
		{
			OMElement nodeReturnSets = nodeDecisionTable.getFirstChildWithName(qReturnSets);
			// A table without return-set columns is exported without the element.
			for (Iterator<?> itr = nodeReturnSets == null ? new java.util.ArrayList<Object>().iterator() : nodeReturnSets.getChildrenWithName(qReturnSet); itr.hasNext(); ) {
				// ref-conds is a comma list of columns, each turned into its return-set-condition
				// index; if column 4 is index 0 and column 7 index 1, "7,4" gives {1, 0}.
				String s = ((OMElement) itr.next()).getAttributeValue(qRefConds);
				int cnt = 0;
				for (StringTokenizer tok = new StringTokenizer(s, ","); tok.hasMoreTokens(); ) {
					arr[cnt] = (int) ((flags[Short.parseShort(tok.nextToken())] & MASK_INDEXINGROUP) >> SHIFT_INDEXINGROUP);
					cnt++;
				}
				
				// Copies out exactly cnt entries because arr is reused for every return set.
				int[] rsetIndexes = new int[cnt];
				for (int i = cnt - 1; i >= 0; i--)
					rsetIndexes[i] = arr[i];
				
				dr.addRsetRefCols(rsetIndexes);
				
				// Counts return sets so each row's expression array gets the same length.
				rsetCount++;
			}
		}

		// load rows
		
		OMElement nodeRows = nodeDecisionTable.getFirstChildWithName(qRows);

		for (Iterator<?> itrRows = nodeRows.getChildrenWithName(qRow); itrRows.hasNext(); ) {
			OMElement nodeRow = (OMElement) itrRows.next();
			DecisionTableRow row = new DecisionTableRow(Integer.parseInt(nodeRow.getAttributeValue(qRowNum)));

			// return-set
			Expression[] expr = new Expression[rsetCount];
			int rsetIndex = 0;
			// Return-set expressions are kept in document order, one slot per return set.
			for (Iterator<?> itrRowReturnSets = nodeRow.getChildrenWithName(qReturnSet); itrRowReturnSets.hasNext(); rsetIndex++)
				expr[rsetIndex] = new Expression(((OMElement) itrRowReturnSets.next()).getText());

			// keys
			DecisionTableKey key = new DecisionTableKey(keyCondCount);
			Object[] keyarr = key.arr;
			
			LinearSearchConditions nonkey = new LinearSearchConditions(nonKeyCondCount);
			Object[] nonkeyarr = nonkey.arr;
			
			int keyIndex = 0;
			int nonkeyIndex = 0;
			
			int condIndex = 0;
			// condIndex is the element's position among the row's keys, which must follow
			// condition definition order; the table maps it to a column, whose own slot then gives
			// type and flags.
			for (Iterator<?> itrKeys = nodeRow.getChildrenWithName(qKey); itrKeys.hasNext(); condIndex++) {
				OMElement nodeKey = (OMElement) itrKeys.next();
				short column = (short) ((flags[condIndex] & MASK_COLUMN) >> SHIFT_COLUMN);
				long flag = flags[column];
				boolean isKey = (flag & MASK_KEY) != 0;
				int type = (int) (flag & MASK_TYPE);
				
				if (isKey) {
					String data = nodeKey.getText();
					switch (type) {
					case 1:		// double
						keyarr[keyIndex] = Double.valueOf(data);
						break;
					case 2:		// string
						keyarr[keyIndex] = data;
						break;
					default:
						throw new RuntimeException("Unexpected type. Rule ID: " + id);
					}
					keyIndex++;
				} else {
					String isNull = nodeKey.getAttributeValue(qIsNull);
					
					// An explicit null leaves the slot null but still advances nonkeyIndex,
					// keeping later values in their positions.
					if (isNull != null && Boolean.parseBoolean(isNull))
						; // do nothing
					else {
						boolean isRange = (flag & MASK_RANGE) != 0;
						if (isRange) {
							// A missing min or max gives a null limit, leaving that side of the
							// range open; the inclusion flags pick the limit class.
							OMElement nodeMin = nodeKey.getFirstChildWithName(qMin);
							OMElement nodeMax = nodeKey.getFirstChildWithName(qMax);
							
							boolean isMinNull = (nodeMin == null);
							boolean isMaxNull = (nodeMax == null);
							
							boolean isMinIncluded = (flag & MASK_MIN) != 0;
							boolean isMaxIncluded = (flag & MASK_MAX) != 0;
							
							Limit minLimit;
							Limit maxLimit;
							switch (type) {
							case 1:		// double
								minLimit = isMinNull ? null : (isMinIncluded ? new LowerLimitIncluded(Double.valueOf(nodeMin.getText())) : new LowerLimitExcluded(Double.valueOf(nodeMin.getText())));
								maxLimit = isMaxNull ? null : (isMaxIncluded ? new HigherLimitIncluded(Double.valueOf(nodeMax.getText())) : new HigherLimitExcluded(Double.valueOf(nodeMax.getText())));
								break;
								
							case 2:		// string
								minLimit = isMinNull ? null : (isMinIncluded ? new LowerLimitIncluded(nodeMin.getText()) : new LowerLimitExcluded(nodeMin.getText()));
								maxLimit = isMaxNull ? null : (isMaxIncluded ? new HigherLimitIncluded(nodeMax.getText()) : new HigherLimitExcluded(nodeMax.getText()));
								break;
							default:
								throw new RuntimeException("Unexpected type. Rule ID: " + id);
							}
							
							nonkeyarr[nonkeyIndex] = new Range(minLimit, maxLimit);
						} else {						
							String data = nodeKey.getText();
							switch (type) {
							case 1:		// double
								nonkeyarr[nonkeyIndex] = Double.valueOf(data);
								break;
							case 2:		// string
								nonkeyarr[nonkeyIndex] = data;
								break;
							default:
								throw new RuntimeException("Unexpected type. Rule ID: " + id);
							}
						}
					}
					
					nonkeyIndex++;
				}
			}
			
			// return-set-keys
			Object[] rsetKeyArr = new Object[rsetCondCount];
			int rsetKeyIndex = 0;
			// condIndex carries on from the key loop, so rset-key elements line up with the
			// return-set conditions stored after the conditions.
			for (Iterator<?> itrRsetKeys = nodeRow.getChildrenWithName(qRsetKey); itrRsetKeys.hasNext(); condIndex++, rsetKeyIndex++) {
				OMElement nodeRsetKey = (OMElement) itrRsetKeys.next();
				short column = (short) ((flags[condIndex] & MASK_COLUMN) >> SHIFT_COLUMN);
				long flag = flags[column];
				int type = (int) (flag & MASK_TYPE);
				
				switch (type) {
				case 1:		// double
					rsetKeyArr[rsetKeyIndex] = Double.valueOf(nodeRsetKey.getText());
					break;
				case 2:		// string
					rsetKeyArr[rsetKeyIndex] = nodeRsetKey.getText();
					break;
				default:
					throw new RuntimeException("Unexpected type. Rule ID: " + id);
				}
			}
			
			// The row's fields are assigned before countNullConditions runs and before the row is
			// stored under its key.
			row.lSearch = nonkey;
			row.returnSets = expr;
			row.returnSetConditions = rsetKeyArr;
			row.countNullConditions();
			dr.addRow(key, row);
		}
		
		// Called once, after all rows have been added.
		dr.trimToSize();

		// The default expression is optional; without it defaultExpression is left unset here.
		OMElement nodeDefaultExpression = nodeDecisionTable.getFirstChildWithName(qDefaultExpression);
		if (nodeDefaultExpression != null) {
			dr.defaultExpression = new Expression(nodeDefaultExpression.getText());
		}
		
		return dr;
		
	}
	
}
