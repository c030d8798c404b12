package engine7.extend;

import android.opengl.GLES20;

import engine7.adapter.AdaEGL20;
import engine7.common.ObjVector;
import engine7.engine.MemoryManager;
import engine7.engine.ResourceModule;
import engine7.engine.TouchQueue;
import engine7.engine.detail.Mesh;
import engine7.engine.detail.ScriptObj;
import engine7.ext.Matrix;
import engine7.ext.Ray;
import engine7.ext.Vector2;
import engine7.ext.Vector3;

import java.io.DataInputStream;

/**
 * Navigation mesh extension for loading, querying and searching runtime path data.
 */
public class NavMesh {
	public static NavMesh current;
	public static String currentName;
	public static final int[] neighborOffsets = new int[] { 0, 0, -1, 0, 1, 0, 0, -1, 0, 1 };
	public static Vector3 tmpNormal = new Vector3();
	public static Vector3 tmpPoint = new Vector3();
	public static Vector2[] vector2Pool = new Vector2[256];
	public static int vector2PoolIndex = 0;
	public static ObjVector pathPoints = new ObjVector();
	public static Ray pickRay = new Ray();
	public static Matrix projectionMatrix = new Matrix();
	public static Matrix viewMatrix = new Matrix();
	public static int[] viewport = new int[4];
	static {
		for(int i = 0; i < vector2Pool.length; i++) {
			vector2Pool[i] = new Vector2();
		}
	}
	
	public ObjVector trianglePath = new ObjVector();
	public ObjVector openList = new ObjVector();
	public int searchId;
	    
	public Triangle[] triangles;
	public int memorySize;
	public short[] treeNodes;
	public short[] leafTriangles;
	public float rootX;
	public float rootY;
	public float rootWidth;
	public float rootHeight;
	
	/**
	 * Loads navigation mesh data from a stream.
	 * @param in stream
	 */
	public NavMesh(DataInputStream in) {
		try {
			searchId = 0;
			
			// Counts are signed shorts, so each table holds at most 32767 entries. A negative
			// count throws NegativeArraySizeException, rethrown unchecked like the EOFException
			// from a truncated stream.
			int count = in.readShort();
			triangles = new Triangle[count];
			for(int i = 0; i < count; i ++) {
				triangles[i] = new Triangle(in);
			}
			// The estimate counts 80 per triangle and 2 per short. For example, 100 triangles, 300
			// nodes and 500 leaf entries give 8000+600+1000 = 9600.
			memorySize += count * 80;
			
			count = in.readShort();
			treeNodes = new short[count];
			for(int i = 0; i < count; i ++) {
				treeNodes[i] = in.readShort();
			}
			memorySize += count * 2;
			
			count = in.readShort();
			leafTriangles = new short[count];
			for(int i = 0; i < count; i ++) {
				leafTriangles[i] = in.readShort();
			}
			memorySize += count * 2;
			
			// Root bounds are a center and half sizes, as findLeaf expects.
			rootX = in.readFloat();
			rootY = in.readFloat();
			rootWidth = in.readFloat();
			rootHeight = in.readFloat();
		} catch(Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Loads and activates the named navigation mesh for later queries.
	 * @param name navigation mesh name
	 */
	public static void load(String name) {
		if(name.equals(currentName)) return;
		Mesh mesh = new Mesh(ResourceModule.load(name).getEffectName());
		if(current != null) {
			// The previous mesh's size goes to addUsage before the new one is reserved.
			MemoryManager.addUsage(current.getMemorySize());
		}
		current = mesh.getExtension();
		MemoryManager.reserve(current.getMemorySize());
		// currentName is set only after the earlier steps succeed, so a failed load is retried on
		// the next call.
		currentName = name;
	}

	/**
	 * Acquires a temporary vector used by path building.
	 * @return vector
	 */
	public static Vector2 acquireVector2() {
		// There is no bounds check: more than 256 acquisitions since the last reset throw
		// ArrayIndexOutOfBoundsException. Pooled vectors are reused, so points in pathPoints hold
		// only until the next findPath or pickPath.
		return vector2Pool[vector2PoolIndex++];
	}

	/**
	 * Finds the triangle that contains the requested point.
	 * @param x world x coordinate to query
	 * @param y world z coordinate to query
	 * @return triangle index, or -1
	 */
	public int findTriangle(float x, float y) {
		int leaf = findLeaf(0, x, y, rootX, rootY, rootWidth, rootHeight);
		if(leaf < 0) return -1;
		//a leaf entry holds its triangle count followed by the triangle indices
		int next = leaf+leafTriangles[leaf]+1;
		while(++leaf < next) {
			// Edges count as inside, so a point on a shared edge goes to whichever triangle the
			// leaf lists first.
			if(triangles[leafTriangles[leaf]].contains(x, y)) return leafTriangles[leaf];
		}
		return -1;
	}

	/**
	 * Refreshes matrices used for screen picking.
	 * @param egl EGL adapter
	 */
	public static void captureMatrices(AdaEGL20 egl) {
		egl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		projectionMatrix.fromMatrix(egl.getProjectionMatrix());
		viewMatrix.fromMatrix(egl.getViewModelMatrix());
	}

	/**
	 * Builds a path to a point on the ground plane.
	 * @param fromX path start x
	 * @param fromY path start z
	 * @param toX path end x
	 * @param toY path end z
	 * @param corner collision corner radius
	 */
	public static void findPath(float fromX, float fromY, float toX, float toY, float corner) {
		pathPoints.clear();
		vector2PoolIndex = 0;
		// pathPoints starts with the target, followed by whatever searchPath appends.
		pathPoints.append(acquireVector2().set(toX, toY));
		current.searchPath(fromX, fromY, toX, toY, corner, pathPoints);
	}

	/**
	 * Picks a point on the ground plane from the latest touch point.
	 * @param fromX path start x
	 * @param fromY path start z
	 * @param corner collision corner radius
	 * @param findPath true to build a path to the picked point
	 * @return true when the ground plane was hit
	 */
	public static boolean pickPath(float fromX, float fromY, float corner, boolean findPath) {
		// Uses the viewport and matrices from the last captureMatrices call.
		pickRay.fromScreen(projectionMatrix, viewMatrix, viewport, TouchQueue.getLastX(), TouchQueue.getLastY());
		vector2PoolIndex = 0;
		Vector2 hit = intersectPlane(pickRay, 0, 0, 0);
		if(hit == null) return false;

		pathPoints.clear();
		pathPoints.append(hit);
		if(findPath) {
			current.searchPath(fromX, fromY, hit.x, hit.y, corner, pathPoints);
		}
		return true;
	}

	/**
	 * Tests whether a point is inside any triangle.
	 * @param x world x coordinate to query
	 * @param y world z coordinate to query
	 * @return true when a triangle contains the point
	 */
	public static boolean contains(float x, float y) {
		// A mesh must be loaded first; current is null until load runs.
		return current.findTriangle(x, y) >= 0;
	}

	/**
	 * Exports the cached path to script objects.
	 * @param ary script array
	 * @return exported script value count
	 */
	public static int exportPath(ScriptObj ary) {
		ObjVector objects = ary.getAry();
		int count = pathPoints.size();
		int index = 0;
		for(int i = 0; i < count; i ++) {
			Vector2 point = (Vector2)pathPoints.get(i);
			// The int cast truncates toward zero: -2.7 becomes -2.
			ensureScriptObj(objects, index++).setNum((int)point.x);
			ensureScriptObj(objects, index++).setNum((int)point.y);
		}
		// The array never shrinks, so entries past this count keep older values.
		return count * 2;
	}

	/**
	 * Intersects a ray with a horizontal plane and returns XZ plane coordinates.
	 * @param ray picking ray
	 * @param planeX plane point x
	 * @param planeY plane point y
	 * @param planeZ plane point z
	 * @return plane hit point, or null when parallel or behind the ray
	 */
	public static Vector2 intersectPlane(Ray ray, float planeX, float planeY, float planeZ) {
		// The normal is fixed at (0,1,0), so only planeY affects the result.
		float denom = tmpNormal.set(0, 1, 0).dot(ray.direction);
		// Rays within float epsilon of parallel return null.
		if(Math.abs(denom) < 1.1920929e-07F) return null;
		float distance = (tmpNormal.dot(tmpPoint.set(planeX, planeY, planeZ)) - tmpNormal.dot(ray.origin)) / denom;
		// A negative distance means the plane lies behind the ray origin.
		if(distance < 0) return null;
		// For origin (3,10,4) and direction (0,-1,0): denom is -1, distance is 10, and the hit
		// (3,0,4) is returned as (3,4). tmpNormal is overwritten here and reset on each call.
		tmpNormal.set(ray.direction).mult(distance).add(ray.origin);
		return acquireVector2().set(tmpNormal.x, tmpNormal.z);
	}

	/**
	 * Ensures a script array contains writable script objects through an index.
	 * @param objects script object vector
	 * @param index required object index
	 * @return writable script object
	 */
	public static ScriptObj ensureScriptObj(ObjVector objects, int index) {
		// Pads with fresh objects; index 5 on a size-3 vector appends three.
		while(objects.size() < index + 1) {
			objects.append(new ScriptObj());
		}
		return (ScriptObj)objects.get(index);
	}
	
	/**
	 * @return estimated memory size
	 */
	public int getMemorySize() {
		return memorySize;
	}
	
	
	/**
	 * Builds and smooths a path between two points.
	 * @param fromX path start x
	 * @param fromY path start z
	 * @param toX path end x
	 * @param toY path end z
	 * @param corner collision corner radius
	 * @param shortPath path point vector
	 */
	public void searchPath(float fromX, float fromY, float toX, float toY, float corner, ObjVector shortPath) {
		int fromId = -1;
		// The pairs test the start point itself, then the point shifted by corner along -x, +x, -z
		// and +z. This lets a start just off the mesh still find a triangle.
		for(int i = 0; i < neighborOffsets.length; i += 2) {
			fromId = findTriangle(fromX+neighborOffsets[i]*corner, fromY+neighborOffsets[i+1]*corner);
			if(fromId >= 0) break;
		}
		// With no start triangle, shortPath keeps only what it already held.
		if(fromId < 0) return;
		int toId = findTriangle(toX, toY);
		Vector2 fromPoint = acquireVector2().set(fromX, fromY);
		Vector2 toPoint = acquireVector2().set(toX, toY);
		// A null target triangle makes aStar end the path at the nearest edge crossing.
		aStar(triangles[fromId], fromPoint, toId < 0 ? null : triangles[toId], toPoint, corner, shortPath);
	}

	/**
	 * Traverses the linear quadtree to find the leaf node index.
	 * @param fetchIdx current tree node index
	 * @param x point x coordinate
	 * @param y point z coordinate
	 * @param bbX quad x center
	 * @param bbY quad z center
	 * @param bbWidth quad half width
	 * @param bbHeight quad half height
	 * @return leaf node index, or -1
	 */
	public final int findLeaf(int fetchIdx, float x, float y, float bbX, float bbY, float bbWidth, float bbHeight) {
		int quadrant = 0;
		if(x >= bbX) {
			quadrant += 1;
		}
		if(y >= bbY) {
			quadrant += 2;
		}
		// treeNodes holds four child slots per node, chosen by quadrant: bit 0 is set when x is at
		// or right of the center, bit 1 when y is at or past it. A negative slot is a leaf,
		// decoded as -idx-1 (-1 gives 0, -6 gives 5). Zero means an empty quadrant and yields -1.
		// A positive slot is the first slot of the child node.
		int idx = treeNodes[fetchIdx+quadrant];
		// Sizes are half sizes, so a child center moves by half of them. Center (0,0) with half
		// width 100 gives the quadrant 1 child at (50,-50) with half width 50.
		float subWidth = bbWidth/2;
		float subHeight = bbHeight/2;
		if(idx < 0) {
			return -idx-1;
		}
		else if(idx > 0) {
			//lu
			if(quadrant == 0) {
				return findLeaf(idx, x, y, bbX-subWidth, bbY-subHeight, subWidth, subHeight);
			}
			//ru
			else if(quadrant == 1) {
				return findLeaf(idx, x, y, bbX+subWidth, bbY-subHeight, subWidth, subHeight);
			}
			//ld
			else if(quadrant == 2) {
				return findLeaf(idx, x, y, bbX-subWidth, bbY+subHeight, subWidth, subHeight);
			}
			//rd
			else if(quadrant == 3) {
				return findLeaf(idx, x, y, bbX+subWidth, bbY+subHeight, subWidth, subHeight);
			}
		}
		return -1;
	}
	
	public void aStar(Triangle fromTriangle, Vector2 fromPoint, Triangle toTriangle, Vector2 toPoint, float corner, ObjVector shortPath) {
		//the given path is within one triangle
		if(fromTriangle == toTriangle) {
			shortPath.append(acquireVector2().set(fromPoint));
			shortPath.append(acquireVector2().set(toPoint));
			return;
		}
		
		openList.clear();
		
		// Incrementing searchId invalidates every triangle's search state at once. A triangle
		// whose visitId differs is treated as unvisited.
		fromTriangle.visitId = ++searchId;
		fromTriangle.parent = null;
		fromTriangle.parentEdge = -1;
		fromTriangle.open = true;
		fromTriangle.fScore = 0;
		fromTriangle.gScore = 0;
		openList.append(fromTriangle);

		Triangle lastTriangle = fromTriangle;
		Vector2 lastPoint = acquireVector2();
		Vector2 tmpPoint = acquireVector2();
		float minDistance = Float.MAX_VALUE;
		int minLimit = 0;
		boolean reach = false;
		boolean gaveUp = false;
		Triangle current = null;
		
		while(openList.size()>0 && !reach) {
			current = popLowest(openList);
			current.open = false;
			
			//test if any edge connects to target point
			if(toTriangle==null && current.intersectEdge(toPoint.x, toPoint.y, tmpPoint)) {
				float endDistance = tmpPoint.distance(toPoint);
				if(endDistance>minDistance) {
					// The search gives up on the fifth hit farther than the best one. minLimit is
					// never reset, so these hits need not be consecutive. An equal distance counts
					// as an improvement.
					if(minLimit++>3) {
						gaveUp = true;
						break;
					}
				}
				else {
					lastPoint.set(tmpPoint);
					lastTriangle = current;
					minDistance = endDistance;
				}
			}

			//check all adjacent edges
			for(int i = 0; i < current.neighbors.length; i ++) {
				if(current.neighbors[i] < 0) continue;
				
				Triangle neighbor = triangles[current.neighbors[i]];
				
				//if the adjacent triangle is the 'to' triangle, then finish the loop directly
				if(neighbor==toTriangle) {
					reach = true;
					neighbor.parent = current;
					neighbor.parentEdge = current.edgeFlags[i];
					current = neighbor;
					break;
				}
				
				// Closed triangles, visited and no longer open, are never reopened.
				if(neighbor.visitId!=searchId || neighbor.open) {
					float pathLen = current.cornerCost(i);
					if(neighbor.visitId!=searchId) {
						neighbor.visitId = searchId;
						neighbor.parent = current;
						neighbor.parentEdge = current.edgeFlags[i];
						neighbor.open = true;
						//triangle's center to the target point as heuristic estimation
						neighbor.heuristic = neighbor.center.distance(toPoint);
						neighbor.fScore = neighbor.heuristic + pathLen;
						neighbor.gScore = pathLen;
						openList.append(neighbor);
					}
					else if(neighbor.open && neighbor.gScore>pathLen) {
						neighbor.parent = current;
						neighbor.parentEdge = current.edgeFlags[i];
						neighbor.fScore = neighbor.heuristic + pathLen;
						neighbor.gScore = pathLen;
					}
				}
			}
		}
		
		//a search that reached the target continues from the target triangle; otherwise from the
		//triangle holding the nearest edge point
		if(reach) {
			lastTriangle = current;
		}
		
		//target outside the mesh: end the path at the nearest edge point found
		if(toTriangle==null) {
			toPoint.set(lastPoint);
		}
		//the target is not reachable, so keep at most the first two path points
		else if(!reach) {
			while(shortPath.size()>2) {
				shortPath.removeLast();
			}
			return;
		}

		buildChain(lastTriangle, true);
		stringPull(fromPoint, toPoint, shortPath);
	}
	
	/**
	 * Removes and returns the node with the lowest total score from the open list.
	 * @param list open list
	 * @return lowest score node
	 */
	public final Triangle popLowest(ObjVector list) {
		int lowestIdx = -1;
		float minScore = Float.MAX_VALUE;
		for(int i = 0, sz = list.size(); i < sz; i ++) {
			Triangle triangle = (Triangle)list.get(i);
			float score = triangle.fScore;
			if(score<minScore) {
				minScore = score;
				lowestIdx = i;
			}
		}
		// The list must be non-empty, or lowestIdx stays -1. Ties keep the earliest entry. The
		// last entry fills the removed slot, so order is not kept.
		Triangle result = (Triangle)list.get(lowestIdx);
		int last = list.size()-1;
		if(lowestIdx < last) {
			list.set(lowestIdx, list.getLast());
		}
		list.removeLast();
		return result;
	}
	
	/**
	 * Restores the parent-linked triangle chain.
	 * @param lastTriangle last triangle in chain
	 * @param reverseOrder true to append the last triangle one extra time
	 */
	public final void buildChain(Triangle lastTriangle, boolean reverseOrder) {
		trianglePath.clear();
		
		// Appending the last triangle twice lets stringPull, walking from size-2 down to 0, treat
		// index 0 as the final portal at toPoint. The start triangle at size-1 has no entry edge
		// and is skipped. The chain S to A to T gives [T, T, A, S].
		if(reverseOrder) {
			trianglePath.append(lastTriangle);
		}
		
		trianglePath.append(lastTriangle);
		Triangle parent = lastTriangle.parent;
		while(parent!=null) {
			trianglePath.append(parent);
			parent = parent.parent;
		}
	}
	
	/**
	 * Smooths triangle portals into the final path points.
	 * @param fromPoint path start point
	 * @param toPoint path end point
	 * @param shortPath output path
	 */
	public final void stringPull(Vector2 fromPoint, Vector2 toPoint, ObjVector shortPath) {
		Vector2 portalApex = acquireVector2().set(fromPoint);
		
		Vector2 portalLeft = null;
		Vector2 portalRight = null;
		boolean recompute = true;
		int leftIndex = 0;
		int rightIndex = 0;
	    
		for(int i = trianglePath.size()-2; i >=0; i--) {
			Triangle current = (Triangle)trianglePath.get(i);
			
			Vector2 left = null;
			Vector2 right = null;
			if(i>0) {
				left = current.vertices[current.parentEdge];
				right = current.vertices[(current.parentEdge+1)%3];
			}
			else {
				right = toPoint;
				left = right;
			}
			
			if(recompute) {
				float apex = portalApex.x;
				//skip portals that touch the apex
				if(apex==left.x && portalApex.y==left.y || apex==right.x && portalApex.y==right.y) {
					continue;
				}
				
				shortPath.append(acquireVector2().set(portalApex));
				// These refer to mesh vertices, not copies, and are only read.
				portalLeft = left;
				portalRight = right;
				leftIndex = i;
				rightIndex = i;
				recompute = false;
			}
			else {
				// A negative value means the new right point crossed over the left side, so the
				// left corner becomes the apex.
				float leftDistance = cross(portalApex, portalLeft, right);
				if(leftDistance<0) {
					portalApex.set(portalLeft);
					// After the loop decrement, the walk resumes at the portal just past the new
					// apex.
					i = leftIndex;
					recompute = true;
					continue;
				}
				float rightDistance = cross(portalApex, portalRight, left);
				if(rightDistance>0) {
					portalApex.set(portalRight);
					i = rightIndex;
					recompute = true;
					continue;
				}
				
				// A side only moves inward: the new point must differ and must not widen the
				// funnel.
				if((portalLeft.x!=left.x || portalLeft.y!=left.y) && cross(portalApex, portalLeft, left)>=0) {
					portalLeft = left;
					leftIndex = i;
				}
				if((portalRight.x!=right.x || portalRight.y!=right.y) && cross(portalApex, portalRight, right)<=0) {
					portalRight = right;
					rightIndex = i;
				}
			}
		}

		shortPath.append(acquireVector2().set(toPoint));
	}
	
	/**
	 * Computes the 2D cross product used by funnel smoothing.
	 * @param apex apex point
	 * @param left left portal point
	 * @param right right portal point
	 * @return signed cross product
	 */
	public final float cross(Vector2 apex, Vector2 left, Vector2 right) {
		return (apex.x - right.x) * (left.y-right.y) - (apex.y-right.y) * (left.x-right.x);
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Rethrows the original throwable unchecked and never returns. The return type lets
		// callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	/**
	 * Navigation mesh triangle with its path search state.
	 */
	public static class Triangle {
		public static final int[] cornerOffsets = new int[] { 0, 0, 2, 1 };
		public static Vector2[] tmpVectors = new Vector2[3];
		static {
			for(int i = 0; i < tmpVectors.length; i ++) {
				tmpVectors[i] = new Vector2();
			}
		}
		
		//path finding data
		public int visitId;
		public Triangle parent;
		public byte parentEdge;
		public float fScore;
		public float gScore;
		public float heuristic;
		public boolean open;
		
		public Vector2[] vertices = new Vector2[3];
		public float[] vertexWeights = new float[3];
		public short[] neighbors = new short[3];
		public byte[] edgeFlags = new byte[3];
		public Vector2 center;
		
		/**
		 * Reads a triangle from a stream.
		 * @param in triangle data
		 */
		public Triangle(DataInputStream in) {
			try {
				for(int i = 0; i < 3; i ++) {
					// Each vertex is read as x, y, weight, neighbor index and edge flag, and the
					// center follows: 53 bytes per triangle.
					vertices[i] = new Vector2(in.readFloat(), in.readFloat());
					vertexWeights[i] = in.readFloat();
					neighbors[i] = in.readShort();
					edgeFlags[i] = in.readByte();
				}
				center = new Vector2(in.readFloat(), in.readFloat());
			} catch(Throwable e) {
				throw sneakyThrow(e);
			}
		}

		public float cornerCost(int baseCorner) {
			// The weight picked depends only on the pair of edges: entry and exit {0,1} pick
			// weight 0, {1,2} weight 1, {0,2} weight 2. The start triangle has no entry edge, so
			// (baseCorner+1)%3 makes it pick the weight at baseCorner.
			int corner = parentEdge < 0 ? (baseCorner+1)%3 : parentEdge;
			corner = cornerOffsets[corner+baseCorner];
			// Costs accumulate: the neighbor's g is this triangle's gScore plus one vertex weight.
			return gScore + vertexWeights[corner];
		}
		
		/**
		 * Intersects the segment from the triangle center to the target point with an edge.
		 * @param x target x coordinate
		 * @param y target z coordinate
		 * @param result output intersection point
		 * @return true when an edge intersection was found
		 */
		public boolean intersectEdge(float x, float y, Vector2 result) {
			float ox = center.x;
			float oy = center.y;
			// This returns the first edge hit in index order, not the nearest. Edge j runs from
			// vertices[j+1] to vertices[j], and edges with a negative flag are skipped.
			for(int j = 0; j < 3; j ++) {
				if(edgeFlags[j]<0) continue;
				
				Vector2 p1 = vertices[(j+1)%3];
				Vector2 p2 = vertices[j];
				float ex = p1.x;
				float ey = p1.y;
				float bx = p2.x;
				float by = p2.y;
				
				float dx = x-ox;
				float dy = y-oy;
				float cx = bx-ex;
				float cy = by-ey;
				float d = (dx * cy) - (cx * dy);
				// A segment parallel to the edge cannot cross it.
				if(d==0) continue;
				float invD = 1f / d;
				float ax = bx - ox;
				float ay = by - oy;
				float cInvd = ((cy * ax) - (cx * ay)) * invD;
				if(cInvd<0) continue;
				if(cInvd>1) continue;
				float dInvd = ((ay * dx) - (ax * dy)) * invD;
				if(dInvd<0) continue;
				if(dInvd>1) continue;
				result.x = ox + dx*cInvd;
				result.y = by + (ey-by)*dInvd;
				return true;
			}
			return false;
		}
		
		/**
		 * Tests whether the point is inside the triangle.
		 * @param x point x coordinate
		 * @param y point z coordinate
		 * @return true when the point is inside
		 */
		public boolean contains(float x, float y) {
			//compute vectors        
	        Vector2 v0 = tmpVectors[0].set(vertices[2]).sub(vertices[0]);
	        // tmpVectors is shared by all triangles, so calls must not overlap across threads.
	        Vector2 v1 = tmpVectors[1].set(vertices[1]).sub(vertices[0]);
	        Vector2 v2 = tmpVectors[2].set(x, y).sub(vertices[0]);
	     
	        //compute dot products
	        float dot00 = v0.dot(v0);
	        float dot01 = v0.dot(v1);
	        float dot02 = v0.dot(v2);
	        float dot11 = v1.dot(v1);
	        float dot12 = v1.dot(v2);
	 
	        //compute barycentric coordinates
	        float invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
	        // A degenerate triangle makes invDenom infinite and u or v NaN or infinite, so the
	        // test returns false.
	        float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
	        float v = (dot00 * dot12 - dot01 * dot02) * invDenom;
	        // check if point is in triangle
	        return  u>=0 && u<=1 && v>=0 && v<=1 && u+v<=1;
		}

		/**
		 * Rethrows any throwable without declaring it.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
	
}
