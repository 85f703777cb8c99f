package com.vallevex.innorulesj.repository;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A flow rule: a graph of nodes from the start node, through arrows, conditions and joints, to the
 * return nodes that give the result.
 */
public class FlowRule {

	public static final byte START = 0;
	public static final byte ARROW = 1;
	public static final byte CONDITION = 2;
	public static final byte RETURN = 3;
	public static final byte JOINT = 4;

	private final ArrayList<Node> nodes = new ArrayList<Node>();
	private final HashMap<Integer, Node> byId = new HashMap<Integer, Node>();

	public ArrayList<Node> getNodes() {
		return nodes;
	}

	private <T extends Node> T add(T node) {
		nodes.add(node);
		byId.put(Integer.valueOf(node.id), node);
		return node;
	}

	public void addStartNode(int id, int nextId) {
		add(new StartNode(id, nextId));
	}

	public void addArrowNode(int id, int nextId, byte arrowType, String text) {
		add(new ArrowNode(id, nextId, arrowType, text));
	}

	public ConditionNode addConditionNode(int id, String text) {
		return add(new ConditionNode(id, text));
	}

	public ReturnNode addReturnNode(int id, int nextId) {
		return add(new ReturnNode(id, nextId));
	}

	public void addJointNode(int id, int nextId) {
		add(new JointNode(id, nextId));
	}

	/**
	 * Resolves the next-node IDs into the nodes, once every node is added.
	 */
	public void constructNodeRelation() {
		for (int i = 0; i < nodes.size(); i++) {
			Node node = nodes.get(i);
			if (node instanceof LinkedNode) {
				LinkedNode linked = (LinkedNode) node;
				linked.nextNode = byId.get(Integer.valueOf(linked.nextId));
				if (linked.nextNode == null) linked.nextNode = new NextNode(linked.nextId);
			}
		}
	}

	/**
	 * @return the node of that ID, or null
	 */
	public Node getNode(int id) {
		return byId.get(Integer.valueOf(id));
	}

	public static class Node {
		public final byte nodetype;
		public final int id;

		Node(byte nodetype, int id) {
			this.nodetype = nodetype;
			this.id = id;
		}
	}

	/**
	 * A node with one next node.
	 */
	public static class LinkedNode extends Node {
		final int nextId;
		/**
		 * The next node; a NextNode when no node has its ID.
		 */
		public Node nextNode;

		LinkedNode(byte nodetype, int id, int nextId) {
			super(nodetype, id);
			this.nextId = nextId;
		}
	}

	public static class StartNode extends LinkedNode {
		StartNode(int id, int nextId) {
			super(START, id, nextId);
		}
	}

	public static class JointNode extends LinkedNode {
		JointNode(int id, int nextId) {
			super(JOINT, id, nextId);
		}
	}

	/**
	 * An arrow: type 0 has no text, type 2 passes only when its condition holds, type 1 carries a
	 * text that is not evaluated.
	 */
	public static class ArrowNode extends LinkedNode {
		public final byte type;
		public final Expression expr;

		ArrowNode(int id, int nextId, byte type, String text) {
			super(ARROW, id, nextId);
			this.type = type;
			this.expr = new Expression(text);
		}
	}

	/**
	 * A condition: the first of its next nodes that can be passed is taken.
	 */
	public static class ConditionNode extends Node {
		public final Expression expr;
		public final ArrayList<NextNode> nextNodes = new ArrayList<NextNode>();

		ConditionNode(int id, String text) {
			super(CONDITION, id);
			this.expr = new Expression(text);
		}

		public void addNextNode(int id) {
			nextNodes.add(new NextNode(id));
		}
	}

	public static class ReturnNode extends LinkedNode {
		public final ArrayList<Expression> results = new ArrayList<Expression>();

		ReturnNode(int id, int nextId) {
			super(RETURN, id, nextId);
		}

		public void addResult(String text) {
			results.add(new Expression(text));
		}
	}

	/**
	 * A reference to a node by its ID.
	 */
	public static class NextNode extends Node {
		NextNode(int id) {
			super((byte) -1, id);
		}
	}
}
