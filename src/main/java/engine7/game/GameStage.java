/*
 * Script-callable helpers for the game scene: dispatchFunction picks a helper by the
 * String.hashCode of the called name and passes anything unmatched to the base dispatcher. The
 * helpers do 2D and 3D rotation, arrow heads, per-step movement, circle and segment hit tests, a
 * rotation blend between two vectors, date splitting and PointPath graph queries. drawCustom
 * handles two custom draw commands by reading the current model matrix into script arrays. Several
 * helpers return the shared results vector, so each call clears and overwrites what an earlier
 * call returned. setupSlerp fills the fields that interpolate reads, so it must run first.
 */
package engine7.game;

import engine7.adapter.AdaEGL20;
import engine7.common.AppInfo;
import engine7.common.ObjVector;
import engine7.engine.DataTable;
import engine7.engine.GsConfig;
import engine7.engine.GsManager;
import engine7.engine.RenderController;
import engine7.engine.ScriptDispatcher;
import engine7.engine.ScriptVm;
import engine7.engine.detail.DrawCommand;
import engine7.engine.detail.ScriptObj;
import engine7.ext.Matrix;
import engine7.ext.Quaternion;
import engine7.ext.Vector3;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class GameStage extends ScriptDispatcher {

	public GameStage(GsManager manager) {
		super(manager);
		String scene = GsConfig.getString("sceneScript");
		// The scene name comes from config, so the manager has to store it before constructing the
		// stage.
		startScene(scene, 16, 32, 256);
	}

	@Override
	public ScriptObj dispatchFunction(ScriptVm vm, String functionName, ScriptObj[] params) {
		switch (functionName.hashCode()) {
		case -830941865:
			// Queues a custom render command with the script array, passing the boolean as 1 or 0.
			RenderController.emitCustom("getPointData", params[1].getAry(), params[0].getBol() ? 1 : 0, 0, 0, 0, 0, 0, 0);
			return null;
		case -931445273:
			RenderController.emitCustom("getLineData", params[1].getAry(), params[0].getNum(), 0, 0, 0, 0, 0, 0);
			return null;
		case -812246052:
			// Computes p0*p2/p1 in float. A positive result below 1 is raised to 1; anything else
			// is truncated toward zero. For example, 3*1/10 = 0.3 gives 1, 25*4/10 gives 10, and
			// -0.3 gives 0.
			float ratio = 1.0F * params[0].getNum() * params[2].getNum() / params[1].getNum();
			if ((ratio > 0) && (ratio < 1)) {
				resultObj.setNum(1);
			} else {
				resultObj.setNum((int) ratio);
			}
			return resultObj;
		case 870212972:
			// The script passes a percentage, so 50 becomes t = 0.5.
			resultObj.setAry(interpolate(0.01F * params[0].getNum()));
			return resultObj;
		case 1318691376:
			setupSlerp(params[0].getNum(), params[1].getNum(), params[2].getNum(), params[3].getNum(), params[4].getNum(), params[5].getNum());
			return null;
		case -658062426:
			resultObj.setAry(rotatePoint(params[0].getNum(), params[1].getNum(), params[2].getNum()));
			return resultObj;
		case 114682624:
			resultObj.setAry(rotateByLineAngle(params[0].getAry(), params[1].getNum(), params[2].getNum(), params[3].getBol()));
			return resultObj;
		case -953638331:
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			// Formats hundredths with two decimals: 1234 becomes "12.34".
			resultObj.setStr(decimalFormat.format(params[0].getNum() / 100.0F));
			return resultObj;
		case 1774395399:
			resultObj.setAry(getDateTime(params[0].getNum()));
			return resultObj;
		case -1926811200:
			resultObj.setAry(((PointPath) params[0].getObj()).getNodeData(params[1].getNum()));
			return resultObj;
		case 909877675:
			// Builds a new graph from the table that the number selects. The script keeps the
			// object and passes it back to the node-data and path-finding cases.
			resultObj.setObj(new PointPath(DataTable.tablePath(params[0].getNum())));
			return resultObj;
		case 1536943313:
			// The path is written into the referenced array; the returned number is how many
			// values were written.
			resultObj.setNum(((PointPath) params[0].getObj()).findPath(params[1].getNum(), params[2].getNum(), params[3].getRef()));
			return resultObj;
		case 557939154:
			resultObj.setBol(hitTestSegments(params[0].getNum(), params[1].getNum(), params[2].getNum(), params[3].getNum(), params[4].getAry()));
			return resultObj;
		case 783830930:
			resultObj.setAry(arrowPoints(params[0].getNum(), params[1].getNum(), params[2].getNum(), params[3].getNum(), params[4].getNum()));
			return resultObj;
		case -461261028:
			resultObj.setNum(findHitIndex(params[0].getNum(), params[1].getNum(), params[2].getAry()));
			return resultObj;
		case 370198109:
			setStepTo2D(params[0].getAry(), params[1].getNum(), params[2].getNum(), params[3].getNum());
			return null;
		case 370198110:
			setStepTo3D(params[0].getAry(), params[1].getNum(), params[2].getNum(), params[3].getNum(), params[4].getNum());
			return null;
		default:
			return super.dispatchFunction(vm, functionName, params);
		}
	}

	/**
	 * Shared output list. It is cleared and refilled by rotatePoint, arrowPoints,
	 * rotateByLineAngle and interpolate.
	 */
	public ObjVector results;

	{ results = new ObjVector(); }

	/**
	 * angle is in 1/256-degree units, so 23040 means 90 degrees and turns (10, 0) to about (0,
	 * 10). Results are truncated toward zero.
	 */
	public final ObjVector rotatePoint(int x, int y, int angle) {
		double radians = Math.toRadians(0.00390625F * angle);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);

		results.clear();
		ScriptObj item = AppInfo.obtainObj();
		item.setNum((int) (cos * x - sin * y));
		results.append(item);

		item = AppInfo.obtainObj();
		item.setNum((int) (sin * x + cos * y));
		results.append(item);

		return results;
	}

	/**
	 * Scratch vector shared by setupSlerp, interpolate and fillEndpoints. Each of them overwrites
	 * it.
	 */
	public Vector3 startVector;

	public Vector3 endVector;

	public Vector3 axis;

	public Quaternion rotation;
	public Quaternion partialRotation;
	public Matrix rotationMatrix;
	public Vector3 baseDirection;
	public float startLength;
	public float endLength;

	{
		partialRotation = new Quaternion();
		rotationMatrix = new Matrix();
		baseDirection = new Vector3();
	}

	@Override
	public void drawCustom(AdaEGL20 gl, DrawCommand command) {
		// Picks a handler by the hash of the command's target string. Any other target goes to the
		// base class.
		switch (((String) command.target).hashCode()) {
		case -1028901068:
			fillEndpoints(gl, command.arg0, (ObjVector) command.extra);
			return;
		case 1554440868:
			fillModelState(gl, command.arg0 == 1, (ObjVector) command.extra);
			return;
		}
		super.drawCustom(gl, command);
	}

	{ axis = new Vector3(); }
	{ startVector = new Vector3(); }
	{ endVector = new Vector3(); }
	{ rotation = new Quaternion(); }

	/**
	 * The angle is atan2 of the negated dy plus 90 degrees, then truncated. The back point lies
	 * length units behind (x2, y2) along the line. For example, from (0,0) to (10,0) with length 4
	 * the angle is 90 and the result is [90, 270, 6, 0].
	 */
	public final ObjVector arrowPoints(int x1, int y1, int x2, int y2, int length) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		double radianAngle = Math.atan2(-dy, dx);
		int angle = (int) (Math.toDegrees(radianAngle) + 90.0D);

		int ox = (int) (length * Math.sin(Math.toRadians(angle)));
		int oy = (int) (length * Math.cos(Math.toRadians(angle)));

		results.clear();
		ScriptObj item = AppInfo.obtainObj();
		item.setNum(angle);
		results.append(item);

		item = AppInfo.obtainObj();
		item.setNum(angle + 180);
		results.append(item);

		item = AppInfo.obtainObj();
		item.setNum(x2 - ox);
		results.append(item);

		item = AppInfo.obtainObj();
		item.setNum(y2 - oy);
		results.append(item);

		return results;
	}

	/**
	 * outPos layout: 0-2 current position, 3-5 per-step increments, 6 heading, 7 reset to 0, 8
	 * step count. The heading uses only x and z.
	 */
	public final void setStepTo3D(ObjVector outPos, float x, float y, float z, int speed) {
		int fromX = ((ScriptObj) outPos.get(0)).getNum();
		int fromY = ((ScriptObj) outPos.get(1)).getNum();
		int fromZ = ((ScriptObj) outPos.get(2)).getNum();

		float dx = x - fromX;
		float dy = y - fromY;
		float dz = z - fromZ;

		double radianAngle = Math.atan2(-dz, dx);
		int angle = (int) (Math.toDegrees(radianAngle) + 90.0D);

		int steps;
		// A positive speed means distance per step, with the count truncated. Zero or a negative
		// speed is read as a fixed step count of -speed.
		if (speed > 0) {
			steps = (int) (Math.sqrt(dx * dx + dy * dy + dz * dz) / speed);
		} else {
			steps = -speed;
		}

		// A step count of 0 (closer than one step, or speed 0) moves the whole way in one step.
		float scale = steps > 0 ? 1.0F / steps : 1.0F;

		// Increments are truncated, so steps times increment can fall short of the target by up to
		// the step count on each axis.
		int ix = (int) (dx * scale);
		int iy = (int) (dy * scale);
		int iz = (int) (dz * scale);
		((ScriptObj) outPos.get(3)).setNum(ix);
		((ScriptObj) outPos.get(4)).setNum(iy);
		((ScriptObj) outPos.get(5)).setNum(iz);
		((ScriptObj) outPos.get(6)).setNum(angle);
		((ScriptObj) outPos.get(7)).setNum(0);
		((ScriptObj) outPos.get(8)).setNum(steps);
	}

	/**
	 * outPos layout: 0-1 position, 2-3 increments, 4 heading, 5 reset to 0, 6 steps. For example,
	 * (0,0) to (30,40) at speed 10 gives 5 steps of (6, 8).
	 */
	public final void setStepTo2D(ObjVector outPos, float x, float y, int speed) {
		int fromX = ((ScriptObj) outPos.get(0)).getNum();
		int fromY = ((ScriptObj) outPos.get(1)).getNum();
		float dx = x - fromX;
		float dy = y - fromY;

		double radianAngle = Math.atan2(-dy, dx);
		int angle = (int) (Math.toDegrees(radianAngle) + 90.0D);

		int steps;
		if (speed > 0) {
			steps = (int) (Math.sqrt(dx * dx + dy * dy) / speed);
		} else {
			steps = -speed;
		}

		// A step count of 0 (closer than one step, or speed 0) moves the whole way in one step.
		float scale = steps > 0 ? 1.0F / steps : 1.0F;

		int ix = (int) (dx * scale);
		int iy = (int) (dy * scale);
		((ScriptObj) outPos.get(2)).setNum(ix);
		((ScriptObj) outPos.get(3)).setNum(iy);
		((ScriptObj) outPos.get(4)).setNum(angle);
		((ScriptObj) outPos.get(5)).setNum(0);
		((ScriptObj) outPos.get(6)).setNum(steps);
	}

	/**
	 * out must already hold script objects at indices 0-1, and at index 2 when scale is requested.
	 * These receive matrix entries m03 and m23, and the y scale times 100.
	 */
	public final void fillModelState(AdaEGL20 gl, boolean includeScale, ObjVector out) {
		Matrix model = gl.getModelMatrix();

		ScriptObj item = (ScriptObj) out.get(0);
		item.setNum((int) model.m03);

		item = (ScriptObj) out.get(1);
		item.setNum((int) model.m23);

		if (includeScale) {
			Vector3 scale = model.getScale();
			item = (ScriptObj) out.get(2);
			item.setNum((int) (100.0F * scale.y));
		}
	}

	public final void fillEndpoints(AdaEGL20 gl, int halfLength, ObjVector out) {
		Matrix model = gl.getModelMatrix();

		// Transforms (-h,0,0) and (h,0,0) by the model matrix, then writes the x and z of both
		// ends into out[0..3]. This overwrites the slerp scratch vectors.
		startVector.set(-halfLength, 0.0F, 0.0F);
		model.transform(startVector);

		endVector.set(halfLength, 0.0F, 0.0F);
		model.transform(endVector);

		ScriptObj item = (ScriptObj) out.get(0);
		item.setNum((int) startVector.x);

		item = (ScriptObj) out.get(1);
		item.setNum((int) startVector.z);

		item = (ScriptObj) out.get(2);
		item.setNum((int) endVector.x);

		item = (ScriptObj) out.get(3);
		item.setNum((int) endVector.z);
	}

	public final int findHitIndex(int x, int y, ObjVector items) {
		for (int i = 0; i < items.size(); i++) {
			ObjVector entry = ((ScriptObj) items.get(i)).getAry();
			// Entries whose first value has type 0 are skipped.
			if (((ScriptObj) entry.get(0)).type() == 0) {
				continue;
			}
			int ex = ((ScriptObj) entry.get(0)).getNum();
			int ey = ((ScriptObj) entry.get(1)).getNum();
			// The third value is a diameter; integer halving turns 21 into 10.
			int er = ((ScriptObj) entry.get(2)).getNum() / 2;
			int dx = ex - x;
			int dy = ey - y;
			// The box test rejects far points cheaply before the strict circle test. For center
			// (100,100) and radius 10, the point (106,108) gives 36+64 = 100, which is not below
			// 100, so it misses.
			if (Math.abs(dx) < er && Math.abs(dy) < er && dx * dx + dy * dy < er * er) {
				return i;
			}
		}

		return -1;
	}

	public final boolean hitTestSegments(float x1, float y1, float x2, float y2, ObjVector segments) {
		// Only the probe segment is multiplied by 1/256; table segments are used as stored.
		float p1x = x1 * 0.00390625F;
		float p1y = y1 * 0.00390625F;
		float p2x = x2 * 0.00390625F;
		float p2y = y2 * 0.00390625F;

		for (int i = 0; i < segments.size(); i++) {
			ObjVector entry = ((ScriptObj) segments.get(i)).getAry();
			if (((ScriptObj) entry.get(0)).type() == 0) {
				continue;
			}
			float p3x = ((ScriptObj) entry.get(0)).getNum();
			float p3y = ((ScriptObj) entry.get(1)).getNum();
			float p4x = ((ScriptObj) entry.get(2)).getNum();
			float p4y = ((ScriptObj) entry.get(3)).getNum();
			if (segmentsIntersect(p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y)) {
				return true;
			}
		}

		return false;
	}

	public final void setupSlerp(int x1, int y1, int z1, int x2, int y2, int z2) {
		// Both lengths are stored and both vectors become unit vectors. This makes the dot product
		// the cosine of the angle between them.
		startLength = normalize(startVector.set(x1, y1, z1));
		endLength = normalize(endVector.set(x2, y2, z2));

		axis.set(startVector).cross(endVector).normalize();

		float angle = (float) Math.acos(startVector.dot(endVector));
		rotation.fromAngleNormalAxis(angle, axis.x, axis.y, axis.z);
		// A copy of the unit start direction, because interpolate reuses startVector as scratch.
		baseDirection.set(startVector);
	}

	public final ObjVector interpolate(float t) {
		// Blends from the identity quaternion toward the full rotation by t, turns the blend into
		// a matrix and applies it to the base direction.
		partialRotation.set(0, 0, 0, 1).nlerp(rotation, t);
		partialRotation.toRotationMatrix(rotationMatrix);
		rotationMatrix.mult(startVector.set(baseDirection));

		// Length is interpolated linearly: lengths 100 and 200 at t = 0.25 give 125.
		float distance = startLength * (1 - t) + endLength * t;
		startVector.mult(distance);

		results.clear();
		ScriptObj item = AppInfo.obtainObj();
		item.setNum((int) startVector.x);
		results.append(item);

		item = AppInfo.obtainObj();
		item.setNum((int) startVector.y);
		results.append(item);

		item = AppInfo.obtainObj();
		item.setNum((int) startVector.z);
		results.append(item);

		return results;
	}

	public final float normalize(Vector3 vector) {
		float x = vector.x;
		float y = vector.y;
		float z = vector.z;
		float length = x * x + y * y + z * z;
		// A squared length of exactly 0 or 1 leaves the vector unchanged; the value returned is
		// then 0 or 1, which also equals the length.
		if ((length != 1.0F) && (length != 0.0F)) {
			length = (float) Math.sqrt(length);
			float scale = 1.0F / length;
			vector.x *= scale;
			vector.y *= scale;
			vector.z *= scale;
		}

		return length;
	}

	public final ObjVector rotateByLineAngle(ObjVector points, int x, int y, boolean negate) {
		// The line runs from the values at indices 3 and 5 to those at 6 and 8.
		int x1 = ((ScriptObj) points.get(3)).getNum();
		int x2 = ((ScriptObj) points.get(6)).getNum();
		int y1 = ((ScriptObj) points.get(5)).getNum();
		int y2 = ((ScriptObj) points.get(8)).getNum();

		float dx = x2 - x1;
		float dy = y2 - y1;

		double angle = Math.atan2(dy, dx);

		// When negate is false the line's angle changes sign before the point is rotated.
		if (!negate) {
			angle = -angle;
		}

		double sin = Math.sin(angle);
		double cos = Math.cos(angle);

		results.clear();
		ScriptObj item = AppInfo.obtainObj();
		item.setNum((int) (cos * x - sin * y));
		results.append(item);

		item = AppInfo.obtainObj();
		item.setNum((int) (cos * y + sin * x));
		results.append(item);

		return results;
	}

	public final ObjVector getDateTime(int seconds) {
		Calendar calendar = Calendar.getInstance();
		// The 1000L keeps the millisecond product in long arithmetic. Fields come from the default
		// time zone, and the month is shifted from 0-based to 1-based.
		calendar.setTime(new Date(1000L * seconds));

		ObjVector out = new ObjVector();
		out.append(new ScriptObj(calendar.get(Calendar.YEAR)));
		out.append(new ScriptObj(calendar.get(Calendar.MONTH) + 1));
		out.append(new ScriptObj(calendar.get(Calendar.DAY_OF_MONTH)));
		out.append(new ScriptObj(calendar.get(Calendar.HOUR_OF_DAY)));
		out.append(new ScriptObj(calendar.get(Calendar.MINUTE)));
		out.append(new ScriptObj(calendar.get(Calendar.SECOND)));

		return out;
	}

	public final boolean segmentsIntersect(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y, float p4x, float p4y) {
		float dx1 = p2x - p1x;
		float dy1 = p2y - p1y;
		// The second direction runs from p4 to p3. This makes p1 + t1*d1 = p3 + t2*(p4-p3) read
		// t1*d1 + t2*d2 = p3-p1, which Cramer's rule solves.
		float dx2 = p3x - p4x;
		float dy2 = p3y - p4y;
		float determinant = dx1 * dy2 - dx2 * dy1;
		// Parallel or collinear segments give a zero determinant and never count as hits.
		if (determinant == 0.0F) {
			return false;
		} else {
			float dx3 = p3x - p1x;
			float dy3 = p3y - p1y;
			// Both parameters must lie in [0, 1], so touching endpoints count. For (0,0)-(2,2)
			// against (0,2)-(2,0): determinant 8, t1 = t2 = 0.5.
			float t1 = (dy2 * dx3 - dx2 * dy3) / determinant;
			if ((t1 < 0.0F) || (t1 > 1.0F)) {
				return false;
			}

			float t2 = (dx1 * dy3 - dx3 * dy1) / determinant;
			if ((t2 < 0.0F) || (t2 > 1.0F)) {
				return false;
			}

			return true;
		}
	}
}
