/*
 * Builds and serializes drawable primitives, each with a color, a flat xyz vertex array, an
 * optional normal array of four floats per vertex, and a mode giving vertices per face (4 for
 * quads, 3 for triangles). parsePrims reads primitives from a comma-separated command and grows a
 * caller-owned bounding box as it goes. buildAxes creates an arrow along a direction: a quad shaft
 * followed by a triangle head. write converts quads to triangles in place and then queues the
 * positions as an axesPrim message. normalizeVertices works on Mesh objects, not Primitive, and
 * rescales every mesh's positions by one box shared across all of them.
 */
package com.fenrotia.webserver;

import java.lang.reflect.Array;
import java.util.Vector;

public final class Primitive {
    int counter = 0;
    public int index;
    public String indexString;
    /**
     * RGBA color. parsePrims forces alpha to 1, and write sends only the first three components.
     */
    public float[] color;
    /**
     * Number of vertices; vertices holds three floats per vertex, so its length is three times
     * this.
     */
    public int vertexCount;
    public Object tag = null;
    /**
     * Vertices per face. The constructor starts it at 4, and write rewrites any 4 as 3 after
     * splitting each quad into two triangles.
     */
    public int mode;
    /**
     * Holds slices+1 samples, so index i+1 is valid for every slice i and a ring closes without
     * wrapping the index back to 0.
     */
    float[] cosTable = null;
    float[] sinTable = null;
    public int slices;
    /**
     * A nonzero value means normals carries four floats per vertex, with the fourth always 1.
     */
    public int hasNormals = 0;
    public int variant = 0;
    public float[] vertices;
    public float[] normals = null;

    /**
     * Passing slices 0, as parsePrims does, skips the trig tables. indexString wraps the index in
     * commas, so index 7 gives ",7,".
     */
    private Primitive(int slices, float[] color, int index) {
        this.mode = 4;
        this.vertices = null;
        this.color = color;
        this.slices = slices;
        if (this.slices != 0) {
            initTrig(this.slices);
        }
        this.index = index;
        this.indexString = "," + this.index + ",";
    }

    private static float dot(float[] a, float[] b) {
        return (((a[0] * b[0]) + (a[1] * b[1])) + (a[2] * b[2]));
    }

    /**
     * Samples one full turn in equal steps, including the closing angle. For slices 4 the angles
     * are 0, a quarter, a half, three quarters and a full turn, so entries 0 and 4 coincide.
     */
    private void initTrig(int slices) {
        this.slices = slices;
        this.cosTable = new float[(this.slices + 1)];
        this.sinTable = new float[(this.slices + 1)];
        float angle = 0.0f;
        float angleStep = (float) (6.283185307179586d / ((double) this.slices));
        for (int i = 0; i < this.slices + 1; i++) {
            this.cosTable[i] = (float) Math.cos((double) angle);
            this.sinTable[i] = (float) Math.sin((double) angle);
            angle += angleStep;
        }
    }

    /**
     * Scans tokens for any containing drawPrim and reads the fields after it in this order: index,
     * vertex count, mode, normals flag, variant, r, g, b. Then come x,y,z per vertex, followed by
     * three normal values when the flag is nonzero. A nonzero setBounds widens minBound and
     * maxBound with every vertex read, and each parsed primitive is appended to prims.
     */
    static void parsePrims(String cmd, Vector prims, float[] minBound, float[] maxBound, int setBounds) {
        int i = 0;
        String[] tok = cmd.split(",");
        int[] k = new int[1];
        int nt = tok.length;
        while (i < nt) {
            int p = i + 1;
            // The token is trimmed and matched by substring, so any token containing drawPrim
            // starts a primitive, and tokens before the first match are skipped one by one.
            if (tok[i].trim().indexOf("drawPrim") != -1) {
                k[0] = p;
                // Recomputed for each primitive. Only when prims is still empty does the state
                // become 2, which makes this primitive's first vertex overwrite the bounds instead
                // of being compared with them.
                if (setBounds != 0) {
                    if (prims.size() == 0) {
                        setBounds = 2;
                    } else {
                        setBounds = 1;
                    }
                }
                int tp = k[0];
                float[] color = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
                int primIndex = Integer.parseInt(tok[tp++].trim());
                int vertices = Integer.parseInt(tok[tp++].trim());
                int mode = Integer.parseInt(tok[tp++].trim());
                int normals = Integer.parseInt(tok[tp++].trim());
                int variant = Integer.parseInt(tok[tp++].trim());
                color[0] = Float.parseFloat(tok[tp++].trim());
                color[1] = Float.parseFloat(tok[tp++].trim());
                color[2] = Float.parseFloat(tok[tp++].trim());
                color[3] = 1.0f;
                int valuesPerVertex = normals != 0 ? 6 : 3;
                // Rejects a count that the remaining tokens cannot supply. For example, with
                // normals and 13 tokens left the limit is 13/6 = 2, so a count of 3 throws before
                // any array is sized.
                if (vertices < 0 || vertices > (nt - tp) / valuesPerVertex) {
                    throw new IllegalArgumentException("Invalid vertex count: " + vertices);
                }
                Primitive prim = new Primitive(0, color, primIndex);
                prim.vertexCount = vertices;
                prim.mode = mode;
                prim.hasNormals = normals;
                prim.variant = variant;
                // Normals are widened to four floats per vertex, with the w slot set to 1 below,
                // matching the layout that write copies.
                float[] newVertices = new float[(vertices * 3)];
                float[] newNormals = null;
                if (normals != 0) {
                    newNormals = new float[(vertices * 4)];
                }
                int ci = 0;
                int vi = 0;
                for (int t2 = 0; t2 < vertices; t2++) {
                    newVertices[ci] = Float.parseFloat(tok[tp++].trim());
                    newVertices[ci + 1] = Float.parseFloat(tok[tp++].trim());
                    newVertices[ci + 2] = Float.parseFloat(tok[tp++].trim());
                    if (normals != 0) {
                        newNormals[vi] = Float.parseFloat(tok[tp++].trim());
                        newNormals[vi + 1] = Float.parseFloat(tok[tp++].trim());
                        newNormals[vi + 2] = Float.parseFloat(tok[tp++].trim());
                        newNormals[vi + 3] = 1.0f;
                    }
                    // When the state is 2, only the t2 == 0 vertex seeds all three axes; each
                    // later vertex is compared against the bounds.
                    if (setBounds != 0) {
                        for (int ti = 0; ti < 3; ti++) {
                            float f = newVertices[ci + ti];
                            // the very first vertex of the first primitive seeds the bounds
                            if (setBounds == 2 && t2 == 0) {
                                maxBound[ti] = f;
                                minBound[ti] = f;
                            } else {
                                if (f > maxBound[ti]) {
                                    maxBound[ti] = f;
                                }
                                if (f < minBound[ti]) {
                                    minBound[ti] = f;
                                }
                            }
                        }
                    }
                    ci += 3;
                    vi += 4;
                }
                prim.vertices = newVertices;
                prim.normals = newNormals;
                // Parsing resumes at the token just after this primitive's last value, so vertex
                // numbers are never scanned as commands.
                k[0] = tp;
                i = k[0];
                prims.add(prim);
            } else {
                i = p;
            }
        }
    }

    /**
     * Rescales every Mesh in prims (each element is cast to Mesh) into one shared frame built from
     * min and max. It also writes center, scale and radius back through their one-element or
     * three-element arrays.
     */
    static void normalizeVertices(Vector prims, float[] min, float[] max, float[] center, float[] scale, float[] radius) {
        scale[0] = max[0] - min[0];
        radius[0] = scale[0] * scale[0];
        // radius first gathers the squared extents of all three axes.
        for (int i = 1; i < 3; i++) {
            float h = max[i] - min[i];
            radius[0] = radius[0] + (h * h);
            if (h > scale[0]) {
                scale[0] = h;
            }
        }
        radius[0] = (float) Math.sqrt((double) radius[0]);
        // scale ends equal to the box diagonal. For extents 3, 4 and 0 the sum is 9+16+0 = 25,
        // giving radius 5 and scale 5.
        scale[0] = radius[0];
        for (int i2 = 0; i2 < 3; i2++) {
            center[i2] = (float) (((double) (min[i2] + max[i2])) * 0.5d);
            center[i2] = Mesh.toNormalized(center[i2], min[i2], scale[0]);
        }
        // A running vertex offset across all meshes and all seven type slots, in list order.
        int index = 0;
        for (int m = 0; m < prims.size(); m++) {
            Mesh mesh = (Mesh) prims.elementAt(m);
            // currentType receives the offset at which this mesh starts, while currentIndex sums
            // this mesh's own vertex count.
            mesh.currentType = index;
            mesh.currentIndex = 0;
            // Reset once per mesh, so each mesh's bounds are seeded by its first vertex in any
            // type slot.
            int firstPrim = 1;
            for (int t = 0; t < 7; t++) {
                if (mesh.counts[t] != 0) {
                    // Records where slot t of this mesh begins in the shared vertex sequence.
                    mesh.vertexCounts[t] = index;
                    mesh.currentIndex += mesh.counts[t];
                    index += mesh.counts[t];
                    // The normal array is allocated only when missing, at four floats per vertex,
                    // and its fourth value is set to 1 below.
                    if (Mesh.enabled && mesh.normals[t] == null) {
                        mesh.normals[t] = new float[(mesh.counts[t] * 4)];
                    }
                    int n = 0;
                    int ti = 0;
                    for (int v = 0; v < mesh.counts[t]; v++) {
                        for (int i3 = 0; i3 < 3; i3++) {
                            float p = mesh.positions[t][n + i3];
                            if (Mesh.enabled) {
                                mesh.normals[t][ti++] = Mesh.inverseLerp(p, min[i3], max[i3]);
                            }
                            p = Mesh.toNormalized(p, min[i3], scale[0]);
                            mesh.positions[t][n + i3] = p;
                            // The flag is cleared only after all three components, so the first
                            // vertex seeds x, y and z together.
                            if (firstPrim != 0) {
                                mesh.minBounds[i3] = p;
                                mesh.maxBounds[i3] = p;
                            } else {
                                if (p < mesh.minBounds[i3]) {
                                    mesh.minBounds[i3] = p;
                                }
                                if (p > mesh.maxBounds[i3]) {
                                    mesh.maxBounds[i3] = p;
                                }
                            }
                        }
                        firstPrim = 0;
                        if (Mesh.enabled) {
                            mesh.normals[t][ti++] = 1.0f;
                        }
                        n += 3;
                    }
                }
            }
        }
    }

    /**
     * Scales v to unit length in place. A zero vector is left unchanged rather than divided by
     * zero.
     */
    private static void normalize(float[] v) {
        double r = Math.sqrt((double) (((v[0] * v[0]) + (v[1] * v[1])) + (v[2] * v[2])));
        if (r != 0.0d) {
            float recip = (float) (1.0d / r);
            v[0] = v[0] * recip;
            v[1] = v[1] * recip;
            v[2] = v[2] * recip;
        }
    }

    /**
     * Writes v1 × v2 into cp. cp must be a different array, because cp[0] is written while v1 and
     * v2 are still being read.
     */
    private static void cross(float[] v1, float[] v2, float[] cp) {
        cp[0] = (v1[1] * v2[2]) - (v2[1] * v1[2]);
        cp[1] = -((v1[0] * v2[2]) - (v2[0] * v1[2]));
        cp[2] = (v1[0] * v2[1]) - (v2[0] * v1[1]);
    }

    /**
     * Appends two primitives to prims. The first is a 30-slice shaft of radius 0.003 and length
     * 0.056 starting at headPoint along headDir. The second is a cone of base radius 0.009 and
     * height 0.024 placed at the shaft's far end.
     */
    static void buildAxes(float[] headPoint, float[] headDir, float[] color, Vector prims) {
        float[] tailPoint = new float[3];
        // Normalizes the caller's headDir array in place, so the caller sees the unit vector
        // afterwards.
        normalize(headDir);
        Primitive ax0 = new Primitive(30, color, 0);
        float[][] m = (float[][]) Array.newInstance(Float.TYPE, new int[]{3, 3});
        float[][] I = new float[][]{new float[]{1.0f, 0.0f, 0.0f}, new float[]{0.0f, 1.0f, 0.0f}, new float[]{0.0f, 0.0f, 1.0f}};
        float[] u = new float[3];
        float[] front = new float[3];
        float[] side = new float[3];
        float[] p0 = new float[3];
        float[] p1 = new float[3];
        float[] p2 = new float[3];
        float[] p3 = new float[3];
        normalize(headDir);
        copyVector(headDir, u);
        // pick a vector perpendicular to the axis direction
        if (u[0] != 0.0f) {
            // Sets two components of front and solves the third so that dot(u, front) = 0. For u =
            // (0.6, 0.8, 0), front becomes (-1.333, 1, 0), whose dot product with u is 0.
            front[1] = 1.0f;
            front[2] = 0.0f;
            front[0] = (((-u[1]) * front[1]) - (u[2] * front[2])) / u[0];
        } else if (u[1] != 0.0f) {
            front[0] = 1.0f;
            front[2] = 0.0f;
            front[1] = (((-u[0]) * front[0]) - (u[2] * front[2])) / u[1];
        } else if (u[2] != 0.0f) {
            front[0] = 1.0f;
            front[1] = 0.0f;
            front[2] = (((-u[0]) * front[0]) - (u[1] * front[1])) / u[2];
        } else {
            // With a zero direction, front and side stay zero, so every matrix column is zero and
            // all vertices land on headPoint.
            ServerConfig.logError("Zero vector given for cylinder drawing");
        }
        normalize(front);
        cross(u, front, side);
        // Column 0 of m is u, column 1 is front and column 2 is side. transform therefore maps
        // local x onto the axis and local y and z onto the perpendicular plane.
        m[0][0] = dot(u, I[0]);
        m[1][0] = dot(u, I[1]);
        m[2][0] = dot(u, I[2]);
        m[0][1] = dot(front, I[0]);
        m[1][1] = dot(front, I[1]);
        m[2][1] = dot(front, I[2]);
        m[0][2] = dot(side, I[0]);
        m[1][2] = dot(side, I[1]);
        m[2][2] = dot(side, I[2]);
        // shaft: one quad per slice
        ax0.mode = 4;
        // 30 slices × 4 corners gives 120 vertices, or 360 floats.
        ax0.vertexCount = ax0.slices * ax0.mode;
        ax0.vertices = new float[(ax0.vertexCount * 3)];
        int n = 0;
        for (int i = 0; i < ax0.slices; i++) {
            // Each quad runs base at angle i, far end at angle i, far end at angle i+1, then base
            // at angle i+1, so consecutive quads share edges around the ring.
            u[0] = 0.0f;
            u[1] = 0.003f * ax0.cosTable[i];
            u[2] = 0.003f * ax0.sinTable[i];
            transform(u, m, p0);
            u[0] = 0.055999998f;
            transform(u, m, p1);
            u[1] = 0.003f * ax0.cosTable[i + 1];
            u[2] = 0.003f * ax0.sinTable[i + 1];
            transform(u, m, p2);
            u[0] = 0.0f;
            transform(u, m, p3);
            ax0.vertices[n++] = p0[0] + headPoint[0];
            ax0.vertices[n++] = p0[1] + headPoint[1];
            ax0.vertices[n++] = p0[2] + headPoint[2];
            ax0.vertices[n++] = p1[0] + headPoint[0];
            ax0.vertices[n++] = p1[1] + headPoint[1];
            ax0.vertices[n++] = p1[2] + headPoint[2];
            ax0.vertices[n++] = p2[0] + headPoint[0];
            ax0.vertices[n++] = p2[1] + headPoint[1];
            ax0.vertices[n++] = p2[2] + headPoint[2];
            ax0.vertices[n++] = p3[0] + headPoint[0];
            ax0.vertices[n++] = p3[1] + headPoint[1];
            ax0.vertices[n++] = p3[2] + headPoint[2];
        }
        prims.add(ax0);
        // The head starts 0.056 along the unit direction, where the shaft ends.
        copyVector(headPoint, tailPoint);
        tailPoint[0] = tailPoint[0] + (0.055999998f * headDir[0]);
        tailPoint[1] = tailPoint[1] + (0.055999998f * headDir[1]);
        tailPoint[2] = tailPoint[2] + (0.055999998f * headDir[2]);
        Primitive tail = new Primitive(30, color, 0);
        float[][] m2 = (float[][]) Array.newInstance(Float.TYPE, new int[]{3, 3});
        float[][] I2 = new float[][]{new float[]{1.0f, 0.0f, 0.0f}, new float[]{0.0f, 1.0f, 0.0f}, new float[]{0.0f, 0.0f, 1.0f}};
        float[] u2 = new float[3];
        float[] front2 = new float[3];
        float[] side2 = new float[3];
        float[] q0 = new float[3];
        float[] q1 = new float[3];
        float[] q2 = new float[3];
        // Builds a second frame from the same direction, which yields the same u, front and side
        // as the shaft's frame.
        normalize(headDir);
        copyVector(headDir, u2);
        if (u2[0] != 0.0f) {
            front2[1] = 1.0f;
            front2[2] = 0.0f;
            front2[0] = (((-u2[1]) * front2[1]) - (u2[2] * front2[2])) / u2[0];
        } else if (u2[1] != 0.0f) {
            front2[0] = 1.0f;
            front2[2] = 0.0f;
            front2[1] = (((-u2[0]) * front2[0]) - (u2[2] * front2[2])) / u2[1];
        } else if (u2[2] != 0.0f) {
            front2[0] = 1.0f;
            front2[1] = 0.0f;
            front2[2] = (((-u2[0]) * front2[0]) - (u2[1] * front2[1])) / u2[2];
        } else {
            ServerConfig.logError("Zero vector given for cylinder drawing");
        }
        normalize(front2);
        cross(u2, front2, side2);
        m2[0][0] = dot(u2, I2[0]);
        m2[1][0] = dot(u2, I2[1]);
        m2[2][0] = dot(u2, I2[2]);
        m2[0][1] = dot(front2, I2[0]);
        m2[1][1] = dot(front2, I2[1]);
        m2[2][1] = dot(front2, I2[2]);
        m2[0][2] = dot(side2, I2[0]);
        m2[1][2] = dot(side2, I2[1]);
        m2[2][2] = dot(side2, I2[2]);
        // arrow head: one triangle per slice
        tail.mode = 3;
        // 30 slices × 3 gives 90 vertices.
        tail.vertexCount = tail.slices * tail.mode;
        tail.vertices = new float[(tail.vertexCount * 3)];
        int n3 = 0;
        for (int i2 = 0; i2 < tail.slices; i2++) {
            // Each triangle joins two neighboring base-ring points to the tip, which lies 0.024
            // along the axis.
            u2[0] = 0.0f;
            u2[1] = 0.009f * tail.cosTable[i2];
            u2[2] = 0.009f * tail.sinTable[i2];
            transform(u2, m2, q0);
            u2[0] = 0.024f;
            u2[1] = 0.0f;
            u2[2] = 0.0f;
            transform(u2, m2, q1);
            u2[0] = 0.0f;
            u2[1] = 0.009f * tail.cosTable[i2 + 1];
            u2[2] = 0.009f * tail.sinTable[i2 + 1];
            transform(u2, m2, q2);
            tail.vertices[n3++] = q0[0] + tailPoint[0];
            tail.vertices[n3++] = q0[1] + tailPoint[1];
            tail.vertices[n3++] = q0[2] + tailPoint[2];
            tail.vertices[n3++] = q1[0] + tailPoint[0];
            tail.vertices[n3++] = q1[1] + tailPoint[1];
            tail.vertices[n3++] = q1[2] + tailPoint[2];
            tail.vertices[n3++] = q2[0] + tailPoint[0];
            tail.vertices[n3++] = q2[1] + tailPoint[1];
            tail.vertices[n3++] = q2[2] + tailPoint[2];
        }
        prims.add(tail);
    }

    /**
     * Computes res = m·v. res must not be v, because v is read after res[0] is written.
     */
    private static void transform(float[] v, float[][] m, float[] res) {
        res[0] = ((m[0][0] * v[0]) + (m[0][1] * v[1])) + (m[0][2] * v[2]);
        res[1] = ((m[1][0] * v[0]) + (m[1][1] * v[1])) + (m[1][2] * v[2]);
        res[2] = ((m[2][0] * v[0]) + (m[2][1] * v[1])) + (m[2][2] * v[2]);
    }

    private static void copyVector(float[] src, float[] dest) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    /**
     * Converts this object from quads to triangles in place before sending. Because mode becomes
     * 3, a second call skips the conversion.
     */
    final void write(CtrlWin host, Graph3D g) {
        // quads are converted to triangle pairs before sending
        if (this.mode == 4) {
            this.mode = 3;
            int oldVertexCount = this.vertexCount;
            if (oldVertexCount != 0) {
                // Each quad of 4 vertices becomes 6, so 120 vertices become 180. A count that is
                // not a multiple of 4 leaves a partial quad at the end.
                int newVertexCount = (int) (((double) oldVertexCount) * 1.5d + 0.0d);
                float[] newVertices = new float[(newVertexCount * 3)];
                float[] newNormals = null;
                if (this.hasNormals != 0) {
                    newNormals = new float[(newVertexCount * 4)];
                }
                int ci = 0;
                int ni = 0;
                int nvi = 0;
                int nci = 0;
                int quadPos = 0;
                // For quad a,b,c,d the output is a,b,c,d,a,c, forming triangles (a,b,c) and
                // (d,a,c).
                for (int v = 0; v < newVertexCount; v++) {
                    if (quadPos < 4) {
                        quadPos++;
                        for (int c = 0; c < 3; c++) {
                            newVertices[ci++] = this.vertices[nvi++];
                        }
                        if (this.hasNormals != 0) {
                            for (int c = 0; c < 4; c++) {
                                newNormals[ni++] = this.normals[nci++];
                            }
                        }
                    } else {
                        quadPos = 0;
                        // repeat the quad's first vertex
                        for (int c = 0; c < 3; c++) {
                            // Twelve floats back is four vertices back, which is a.
                            newVertices[ci] = newVertices[ci - 12];
                            ci++;
                        }
                        if (this.hasNormals != 0) {
                            for (int c = 0; c < 4; c++) {
                                // Normals use a stride of four, so sixteen floats back is the same
                                // vertex a.
                                newNormals[ni] = newNormals[ni - 16];
                                ni++;
                            }
                        }
                        // repeat the quad's third vertex
                        for (int c = 0; c < 3; c++) {
                            // After a has been appended, nine floats back is three vertices back,
                            // which is c.
                            newVertices[ci] = newVertices[ci - 9];
                            ci++;
                        }
                        if (this.hasNormals != 0) {
                            for (int c = 0; c < 4; c++) {
                                newNormals[ni] = newNormals[ni - 12];
                                ni++;
                            }
                        }
                        // The else branch fills two output vertices, so v advances an extra step.
                        v++;
                    }
                }
                this.vertexCount = newVertexCount;
                this.vertices = newVertices;
                if (this.hasNormals != 0) {
                    this.normals = newNormals;
                }
            }
        }
        // The header mirrors parsePrims' layout but puts the graph id in the index position. Only
        // positions follow; normals and alpha are not sent.
        String to = "axesPrim," + g.graphId + "," + this.vertexCount + "," + this.mode + "," + this.hasNormals + "," + this.variant + "," + this.color[0] + "," + this.color[1] + "," + this.color[2];
        int i = 0;
        for (int vert = 0; vert < this.vertexCount; vert++) {
            StringBuilder append = new StringBuilder(String.valueOf(to)).append(",");
            append.append(this.vertices[i++]).append(",");
            append.append(this.vertices[i++]).append(",");
            to = append.append(this.vertices[i++]).toString();
        }
        // The message ends with a comma and a tab before it is queued for the host.
        RequestDispatcher.queueMessage(host, new StringBuilder(String.valueOf(to)).append(",\t").toString());
    }
}
