/*
 * Holds one mesh's transform state for a Graph3D owner and rebuilds its world matrix from the
 * parent matrix, a camera translation and an optional uniform scale. The constructor seeds the
 * matrices from the owner's first mesh, so meshes created later start with that mesh's transforms.
 * updateWorldMatrix reads owner.focusMesh and the static Graph3D.fixedScale flag.
 */
package com.fenrotia.webserver;

import java.util.Vector;

public final class GraphMesh
{
    public float originX;
    public float originY;
    public float originZ;
    public Graph3D owner;
    public String name;
    public Vector children = null;
    public float[] translation = new float[3];
    public float[] rotation = new float[3];
    public float[] scale = new float[3];
    public float[] alpha = new float[1];
    public String texturePath = null;
    public String meshPath = null;
    public boolean visible = false;
    public float[] localMatrix = new float[16];
    public float[] worldMatrix = new float[16];
    public float[] pivot = new float[3];
    public float[] offset = new float[3];
    public Vector subItems = new Vector(12, 10);
    public Vector listeners = null;
    public Vector tracks = null;
    public Vector events = null;
    public float[] parentMatrix = new float[16];
    public float[] color = new float[4];
    public int layer = 1;
    public float[] opacity = new float[1];
    public float scaleFactor = 0.0F;
    public float[] cameraPosition =
	{ 0.0F, 0.0F, 0.0F };
    public boolean dirty = false;

    public GraphMesh(Graph3D owner, String name)
    {
	this.owner = owner;
	this.name = name;
	this.opacity[0] = 0.0F;
	// The first mesh starts from identity matrices. Later meshes take copies of mesh 0's matrices,
	// and only those meshes get its localMatrix instead of a zero-filled one.
	if (owner.meshes.size() == 0)
	{
	    Matrix.setIdentity(this.parentMatrix);
	    Matrix.setIdentity(this.worldMatrix);
	}
	else
	{
	    GraphMesh m = (GraphMesh) owner.meshes.elementAt(0);
	    this.parentMatrix = Matrix.copyMatrix(m.parentMatrix);
	    this.worldMatrix = Matrix.copyMatrix(m.worldMatrix);
	    this.localMatrix = Matrix.copyMatrix(m.localMatrix);
	}
    }

    /**
     * Rebuilds worldMatrix from scratch: identity, then a translation when yz is true, combined
     * with parentMatrix. The translation uses the focus mesh's cameraPosition unless fixedScale is
     * on or there is no focus mesh; in those cases it uses this mesh's own cameraPosition.
     */
    public final void updateWorldMatrix(boolean scale, boolean yz)
    {
	Matrix.setIdentity(this.worldMatrix);

	if (yz)
	{
	    if ((!Graph3D.fixedScale) && (this.owner.focusMesh != null))
	    {
		Matrix.translateMatrix(this.worldMatrix,
			this.owner.focusMesh.cameraPosition[0],
			this.owner.focusMesh.cameraPosition[1],
			this.owner.focusMesh.cameraPosition[2], null);
	    }
	    else
	    {
		Matrix.translateMatrix(this.worldMatrix,
			this.cameraPosition[0], this.cameraPosition[1],
			this.cameraPosition[2], null);
	    }
	}
	Matrix.multiplyMatrix(this.parentMatrix, this.worldMatrix,
		this.worldMatrix);
	// Multiplies elements 0-2, 4-6, 8-10 and 12-14 by scaleFactor and leaves 3, 7, 11 and 15
	// alone; while scaleFactor is still at its initial 0, those twelve elements become zero.
	if ((scale) && (Graph3D.fixedScale))
	{
	    this.worldMatrix[0] *= this.scaleFactor;
	    this.worldMatrix[1] *= this.scaleFactor;
	    this.worldMatrix[2] *= this.scaleFactor;
	    this.worldMatrix[4] *= this.scaleFactor;
	    this.worldMatrix[5] *= this.scaleFactor;
	    this.worldMatrix[6] *= this.scaleFactor;
	    this.worldMatrix[8] *= this.scaleFactor;
	    this.worldMatrix[9] *= this.scaleFactor;
	    this.worldMatrix[10] *= this.scaleFactor;
	    this.worldMatrix[12] *= this.scaleFactor;
	    this.worldMatrix[13] *= this.scaleFactor;
	    this.worldMatrix[14] *= this.scaleFactor;
	}
    }
}
