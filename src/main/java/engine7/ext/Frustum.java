/*
 * Builds six clipping planes from a 4x4 matrix by adding or subtracting the first three rows to or
 * from the fourth, then normalizes each one. check then tests spheres against them. Each plane is
 * a normal in planes plus an offset at the same index in distances.
 */
package engine7.ext;

public class Frustum
{	public Vector3[] planes=new Vector3[6];
	public float  []distances = new float[6];

	public Frustum()
	{	for(int n=0;n<6;n++){planes[n]=new Vector3();}
	}

	public final void normalizePlane(int i)
	{	Vector3 P=planes[i];
		// Scaling the offset along with the normal makes dot(center)+distance a true signed
		// distance, which check compares with radius.
		float mag = (float)(1/Math.sqrt(P.x*P.x+P.y*P.y+P.z*P.z));
		P.x*=mag;P.y*=mag;P.z*=mag;distances[i]*=mag;
	}

	public boolean check(Vector3 center,float radius)
	{	for(int i=0;i< 6;i++)
		{	float p = planes[i].dot(center)+distances[i];
			// A sphere is rejected only when it lies fully behind some plane. Spheres crossing a
			// plane pass, so the test errs toward keeping objects.
			if(p< -radius)return false;
		}
		return true;
	}

	public void fromMatrix(Matrix matrix)
	{	planes[0].x = matrix.m30+matrix.m20;planes[0].y = matrix.m31+matrix.m21;planes[0].z = matrix.m32+matrix.m22;distances[0] = matrix.m33+matrix.m23;normalizePlane(0);
		planes[1].x = matrix.m30-matrix.m20;planes[1].y = matrix.m31-matrix.m21;planes[1].z = matrix.m32-matrix.m22;distances[1] = matrix.m33-matrix.m23;normalizePlane(1);

		planes[2].x = matrix.m30+matrix.m00;planes[2].y = matrix.m31+matrix.m01;planes[2].z = matrix.m32+matrix.m02;distances[2] = matrix.m33+matrix.m03;normalizePlane(2);
		planes[3].x = matrix.m30-matrix.m00;planes[3].y = matrix.m31-matrix.m01;planes[3].z = matrix.m32-matrix.m02;distances[3] = matrix.m33-matrix.m03;normalizePlane(3);

		planes[4].x = matrix.m30-matrix.m10;planes[4].y = matrix.m31-matrix.m11;planes[4].z = matrix.m32-matrix.m12;distances[4] = matrix.m33-matrix.m13;normalizePlane(4);
		planes[5].x = matrix.m30+matrix.m10;planes[5].y = matrix.m31+matrix.m11;planes[5].z = matrix.m32+matrix.m12;distances[5] = matrix.m33+matrix.m13;normalizePlane(5);
	}
}
