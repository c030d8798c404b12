/*
 * Loads a graph of 3D points from a data table and finds routes through it with an A* search. Edge
 * cost and heuristic are straight-line distances. Each node keeps its search bookkeeping inside
 * itself. The searchId stamp marks a node as touched in the current search, so nodes need no reset
 * between searches. A found route is traced back through parent links and then written start to
 * end as flat x, y, z integers into a script array.
 */
package engine7.game;

import engine7.common.ObjVector;
import engine7.engine.DataTable;
import engine7.engine.ErrorCodeException;
import engine7.engine.detail.ScriptObj;
import engine7.ext.Vector3;

public class PointPath {
	public PathNode[] nodes;
	public ObjVector path;
	public ObjVector openList;
	/**
	 * Incremented once per search. A node whose visitId differs from it is treated as unvisited.
	 */
	public int searchId;

	{
		path = new ObjVector();
		openList = new ObjVector();
		searchId = 0;
	}

	public class PathNode {
		public int[] neighbors;
		public float[] edgeCosts;
		public Vector3 position;
		public int radius;

		public int visitId;
		public PathNode parent;
		public float heuristic;
		public float costSoFar;
		public float totalCost;
		public boolean inOpenList;

		public PathNode(Vector3 position, int radius, int[] neighbors) {
			this.neighbors = neighbors;
			this.edgeCosts = new float[neighbors.length];
			this.position = position;
			this.radius = radius;
		}

		public void computeEdgeCosts() {
			for (int i = 0; i < edgeCosts.length; i++) {
				PathNode neighbor = nodes[neighbors[i]];
				edgeCosts[i] = position.distance(neighbor.position);
			}
		}

		public float  costThrough(int neighborIndex) { return costSoFar + edgeCosts[neighborIndex]; }
	}

	public PointPath(String tablePath) {
		DataTable table	 = DataTable.getTable(tablePath);
		int numRows = table.itemCount();
		// Row i becomes node i, so slot 0 stays null and valid node indices run from 1 to numRows.
		nodes = new PathNode[numRows + 1];

		ObjVector data = new ObjVector();

		try {
			for (int i = 1; i < numRows + 1; i++) {
				table.loadRows(i, data, false);
				// Column 1 holds "x,y,z,radius" and column 2 holds the comma-separated neighbor
				// indices.
				int[] xyzr = parseInts(((ScriptObj) ((ScriptObj) data.get(0)).getAry().get(1)).getStr());
				int[] neighbors = parseInts(((ScriptObj) ((ScriptObj) data.get(0)).getAry().get(2)).getStr());

				nodes[i] = new PathNode(new Vector3(xyzr[0], xyzr[1], xyzr[2]), xyzr[3], neighbors);
			}

			// Edge costs need every neighbor's position, so they are computed only after all nodes
			// exist.
			for (int i = 1; i < numRows + 1; i++) {
				nodes[i].computeEdgeCosts();
			}
		}
		catch (Exception e) {
			// Any failure while loading becomes error code 4, whether from parsing, a missing
			// column or a neighbor index without a node.
			throw new ErrorCodeException(4, "Don't load PointPath " + tablePath);
		}
	}

	public final int[] parseInts(String s) {
		// Entries must be plain integers without spaces. An empty string also fails, because it
		// splits into one empty word.
		String[] words = s.split(",");
		int length = words.length;
		int[] array = new int[length];
		for (int i = 0; i < length; i++)
			array[i] = Integer.parseInt(words[i]);
		return array;
	}

	public int findPath(int from, int to, ScriptObj returnObj) {
		return searchPath(nodes[from], nodes[to], returnObj);
	}

	public ObjVector getNodeData(int node) {
		Vector3 position = nodes[node].position;

		ObjVector out = new ObjVector();
		out.append(new ScriptObj((int) position.x));
		out.append(new ScriptObj((int) position.y));
		out.append(new ScriptObj((int) position.z));
		out.append(new ScriptObj(nodes[node].radius));

		return out;
	}

	public final int searchPath(PathNode begin, PathNode end, ScriptObj returnObj) {
		// A route to the same node returns 0 and writes nothing.
		if (begin == end)
			return 0;

		PathNode node = null;

		boolean success = false;
		openList.clear();
		begin.visitId = ++searchId;
		begin.parent = null;
		begin.inOpenList = true;
		begin.totalCost = begin.costSoFar = 0;
		openList.append(begin);

		while (openList.size() > 0 && !success) {
			node = popLowest(openList);
			node.inOpenList = false;
			for (int i = 0; i < node.neighbors.length; i++) {
				int neighborIndex = node.neighbors[i];
				PathNode successor = nodes[neighborIndex];
				// The search stops as soon as end appears as a neighbor of the node being
				// expanded, before end's cost is compared with any other route.
				if (successor == end) {
					successor.parent = node;
					node = successor;
					success = true;
					break;
				}

				// Skips closed nodes: those touched in this search that have already left the open
				// list.
				if (successor.visitId == searchId && !successor.inOpenList)
					continue;

				float cost = node.costThrough(i);

				if (successor.visitId != searchId) {
					successor.visitId = searchId;
					successor.parent = node;
					successor.inOpenList = true;
					successor.heuristic = successor.position.distance(end.position);
					successor.totalCost = cost + successor.heuristic;
					successor.costSoFar = cost;
					openList.append(successor);
				} else if (successor.inOpenList && successor.costSoFar > cost) {
					successor.parent = node;
					successor.totalCost = cost + successor.heuristic;
					successor.costSoFar = cost;
				}
			}
		}

		// An end that cannot be reached also returns 0 and leaves returnObj untouched.
		if (!success)
			return 0;

		buildPath(node);

		return writePath(returnObj);
	}

	/**
	 * Linear scan for the lowest total cost, keeping the first on ties. The last element then
	 * fills the gap, so list order is not preserved. Callers only use it on a non-empty list.
	 */
	public final PathNode popLowest(ObjVector list) {
		int count = list.size();
		float low = Float.MAX_VALUE;
		int index = -1;
		for (int i = 0; i < count; i++) {
			PathNode node = (PathNode) list.get(i);
			if (node.totalCost < low) {
				low = node.totalCost;
				index = i;
			}
		}

		PathNode lowest = (PathNode) list.get(index);

		int lastIndex = count - 1;
		if (index < lastIndex)
			list.set(index, list.getLast());
		list.removeLast();
		return lowest;
	}

	/**
	 * Follows parents from end back to begin, so path runs end-first.
	 */
	public final void buildPath(PathNode iter) {
		path.clear();
		path.append(iter);
		while (iter.parent != null) {
			iter = iter.parent;
			path.append(iter);
		}
	}

	/**
	 * Appends empty script objects until index exists.
	 */
	public final ScriptObj getOrCreate(ObjVector out, int index) {
		while (out.size() < index + 1)
			out.append(new ScriptObj());
		return (ScriptObj) out.get(index);
	}

	public final int writePath(ScriptObj returnObj) {
		int count = 0;
		ObjVector out = returnObj.getAry();
		int pathSize = path.size();
		// Walks path backward so the output starts at begin. A three-node path writes 9 values and
		// returns 9; entries left from a longer earlier path stay beyond that count.
		for (int i = pathSize - 1; i >= 0; i--) {
			Vector3 pos = ((PathNode) path.get(i)).position;
			getOrCreate(out, count++).setNum((int) pos.x);
			getOrCreate(out, count++).setNum((int) pos.y);
			getOrCreate(out, count++).setNum((int) pos.z);
		}

		return pathSize * 3;
	}
}
