/*
 * Collects drawing primitives into seven per-mode slots and flattens them into arrays. add2 turns
 * mode-5 primitives into separate triangles fanned from their first vertex, files each primitive
 * under its mode and sums per-mode vertex counts. finish then copies each slot's vertex data and
 * four-float color data into positions and colors, takes the first primitive's color as the slot's
 * ambient value, and splits mode-4 quads into triangles appended to mode 3. All add2 calls must
 * come before finish, which releases the primitive lists and the primitives' arrays. The static
 * helpers map values between data ranges and -1..1 when Graph3D.fixedScale is set.
 */
package com.fenrotia.webserver;

import java.util.Vector;

public final class Mesh{
  public static boolean enabled=false;
  /**
   * Vertices per mode slot, summed by add2; after finish it equals the length of positions[mode]
   * divided by 3.
   */
  public int[] counts;
  public int[] indices;
  /**
   * Primitives per mode, filled by add2 and set to null by finish once merged.
   */
  public Vector[] chunks;
  public int[] alphaFlags;
  public int count=0;
  public float[][] positions;
  public float[][] colors;
  public float[][] normals;
  public float[][] texCoords;
  public float[][] ambient;
  public float[] minBounds;
  public float[] maxBounds;
  int[] vertexCounts;
  int currentType;
  int currentIndex;
  /**
   * Nonzero when the last primitive given to add2 had normals data; each merged vertex then
   * carries four color floats.
   */
  public int hasColor;
  public int mode;
  public boolean closed;
  public Object tag;
  public int groupId;
  public String groupKey;
  
  /**
   * Each of the seven slots starts empty, with indices and vertexCounts at -1; groupKey wraps the
   * id in commas, e.g. groupId 7 gives ",7,".
   */
  public Mesh(int groupId, int mode) {
	this.counts = new int[7];
	this.indices = new int[7];
	this.chunks = new Vector[7];
	this.alphaFlags = new int[7];
	this.count = 0;
	this.positions = new float[7][];
	this.colors = new float[7][];
	this.normals = new float[7][];
	this.texCoords = new float[7][];
	this.ambient = new float[7][];
	this.minBounds = new float[3];
	this.maxBounds = new float[3];
	this.vertexCounts = new int[7];
	this.currentType = -1;
	this.currentIndex = 0;
	this.hasColor = 0;
	this.mode = 0;
	this.closed = false;
	this.tag = null;
	this.groupId = groupId;
	this.groupKey = "," + this.groupId + ",";
	this.mode = mode;
	for (int i = 0; i < 7; i++) {
      this.counts[i] = 0;
      this.indices[i] = -1;
      this.chunks[i] = new Vector(100, 100);
      this.vertexCounts[i] = -1;
      this.alphaFlags[i] = 0;
    } 
	for (int i = 0; i < 3; ) {
      this.minBounds[i] = 0.0F;
      this.maxBounds[i] = 0.0F;
      i++;
    } 
  }
  
  /**
   * Returns where value lies between min and max as a fraction, e.g. 5 in 0..10 gives 0.5; values
   * outside the range give results outside 0..1, and equal bounds give 0 instead of dividing by
   * zero.
   */
  public static float inverseLerp(float value, float min, float max) {
    float result = 0.0F;
    if (min != max) {
      float range = max - min;
      result = ((value - min) * 1.0F + 0.0F * range) / range;
    } 
    return result;
  }
  
  /**
   * With Graph3D.fixedScale, maps -1..1 onto offset..offset+size, e.g. 0 with offset 10 and size 4
   * gives 12; otherwise the value is returned unchanged.
   */
  public static float fromNormalized(float value, float offset, float size) {
    if (Graph3D.fixedScale)
      return (float)((1.0F + value) * size * 0.5D + offset); 
    return value;
  }
  
  /**
   * Inverse of fromNormalized: 12 with offset 10 and size 4 gives 2*2/4 - 1 = 0.
   */
  public static float toNormalized(float value, float offset, float size) {
    if (Graph3D.fixedScale)
      return 2.0F * (value - offset) / size - 1.0F; 
    return value;
  }
  
  /**
   * Merged slots lose their chunk list, so a second call merges nothing; with counts[4] then 0, it
   * returns right after the merge loop.
   */
  final void finish() {
	    // Merge the collected primitives of each type into flat arrays.
	    for (int type = 0; type < 7; type++) {
	      // A slot with no vertices keeps null arrays.
	      if (this.counts[type] != 0 && this.chunks[type] != null) {
	        this.positions[type] = new float[this.counts[type] * 3];
	        if (this.hasColor != 0)
	          this.colors[type] = new float[this.counts[type] * 4];
	        // Default ambient is 0,0,0,1, overwritten below by the first primitive's color.
	        if (this.ambient[type] == null) {
	          this.ambient[type] = new float[4];
	          this.ambient[type][3] = 1.0F;
	        }
	        int positionOffset = 0;
	        int colorOffset = 0;
	        for (int chunk = 0; chunk < this.chunks[type].size(); chunk++) {
	          Primitive primitive = (Primitive)this.chunks[type].elementAt(chunk);
	          System.arraycopy(primitive.vertices, 0, this.positions[type], positionOffset, primitive.vertices.length);
	          positionOffset += primitive.vertices.length;
	          // Each primitive's arrays are released after copying, so the same primitives cannot
	          // be merged again.
	          primitive.vertices = null;
	          if (chunk == 0)
	            System.arraycopy(primitive.color, 0, this.ambient[type], 0, primitive.color.length);
	          if (this.hasColor != 0) {
	            System.arraycopy(primitive.normals, 0, this.colors[type], colorOffset, primitive.normals.length);
	            colorOffset += primitive.normals.length;
	            primitive.normals = null;
	          }
	        }
	        this.chunks[type] = null;
	      }
	    }
	    // Quad vertices come four per quad.
	    int moreCounts = this.counts[4];
	    if (moreCounts == 0) {
	      return;
	    } 
	    // Quads (type 4) are split into two triangles each and appended to the triangles (type 3).
	    int extraCounts = this.counts[3];
	    // Each quad of four vertices becomes six, so one quad plus one triangle (4 + 3 vertices)
	    // gives 4*1.5 + 3 = 9 output vertices.
	    int j = (int)(moreCounts * 1.5 + extraCounts);
	    float[] newPositions = new float[j * 3];
	    float[] newColors = null;
	    if (this.hasColor != 0)
	      newColors = new float[j * 4]; 
	    int position_iterator = 0;
	    int color_iterator = 0;
	    int position_idx = 0;
	    int color_idx = 0;
	    int color_offset = 0;
	    int j_=0;
	    int vertex_iterator=0;
	    // The output first repeats the existing triangle vertices, then handles quads in cycles of
	    // five steps: four steps copy vertices a, b, c and d, and the fifth writes two more.
	    while(vertex_iterator<j){
	      if (vertex_iterator < extraCounts) {
	      for (j_ = 0; j_ < 3; j_++) {
	        newPositions[position_iterator] = this.positions[3][position_iterator];
	        position_iterator++;
	      }
	      if (this.hasColor != 0)
	        for (j_ = 0; j_ < 4; j_++) {
	          newColors[color_iterator] = this.colors[3][color_iterator];
	          color_iterator++;
	        }
	     }else{
	    	  if(color_offset<4){
	    		  color_offset++;
	    		  for(int iteratorBottom=0;iteratorBottom<3;iteratorBottom++){
	    			  newPositions[position_iterator++] = this.positions[4][position_idx++];
	    		  }
	    		  if (this.hasColor != 0)
	    		        for (j_ = 0; j_ < 4; j_++)
	    		          newColors[color_iterator++] = this.colors[4][color_idx++];
	    	  }else{
	    		  // Twelve floats back is vertex a, and once that is written nine floats back is
	    		  // vertex c, so quad a,b,c,d yields triangles (a,b,c) and (d,a,c); colors use 16
	    		  // and 12 for four floats per vertex.
	    		  color_offset=0;
	    		  for (int j_2 = 0; j_2 < 3; j_2++) {
	    		        newPositions[position_iterator] = newPositions[position_iterator - 12];
	    		        position_iterator++;
	    		  }
	    		      if (this.hasColor != 0){
	    		        for (int j_2 = 0; j_2 < 4; j_2++) {
	    		          newColors[color_iterator] = newColors[color_iterator - 16];
	    		          color_iterator++;
	    		        }
	    		        }
	    		      for (int j_2 = 0; j_2 < 3; j_2++) {
	    		        newPositions[position_iterator] = newPositions[position_iterator - 9];
	    		        position_iterator++;
	    		      }
	    		      if (this.hasColor != 0)
	    		        for (int j_2 = 0; j_2 < 4; j_2++) {
	    		          newColors[color_iterator] = newColors[color_iterator - 12];
	    		          color_iterator++;
	    		        }
		    		  // The fifth step emits two vertices, so the counter advances twice.
		    		  vertex_iterator++;
	    	  }
	      }
	      vertex_iterator++;
	   }
	    this.counts[4] = 0;
	    this.counts[3] = j;
	    this.positions[3] = newPositions;
	    this.positions[4] = null;
	    if (this.hasColor != 0) {
	      this.colors[3] = newColors;
	      this.colors[4] = null;
	    } 
	    // The merged triangle slot takes the quad slot's ambient color, replacing any triangle
	    // ambient.
	    this.ambient[3] = this.ambient[4];
	    this.ambient[4] = null;
  }
  
  /**
   * A mode-5 primitive with n vertices becomes n-2 triangles (v0, v(t+1), v(t+2)), e.g. 5 vertices
   * give 3 triangles and 9 vertices; the primitive is changed in place and filed under mode 3.
   */
  final void add2(Primitive primitive) {
	int triangleCount;
    if (primitive.mode == 5){
      primitive.mode = 3;
      int j = primitive.vertexCount;
      // A primitive with no vertices only has its mode changed.
      if (j != 0) {
        triangleCount = j - 2;
        j = triangleCount * 3;
        float[] newVertices = new float[j * 3];
        float[] newColors = null;
        if (primitive.hasNormals != 0)
          newColors = new float[j * 4]; 
        for (int triangle = 0;triangle < triangleCount;triangle++) {
          int dst = triangle * 9;
          int src = triangle * 3;
          System.arraycopy(primitive.vertices, 0, newVertices, dst, 3);
          System.arraycopy(primitive.vertices, src + 3, newVertices, dst + 3, 3);
          System.arraycopy(primitive.vertices, src + 6, newVertices, dst + 6, 3);
          if (primitive.hasNormals != 0) {
            int colorDst = triangle * 12;
            int colorSrc = triangle * 4;
            System.arraycopy(primitive.normals, 0, newColors, colorDst, 4);
            System.arraycopy(primitive.normals, colorSrc + 4, newColors, colorDst + 4, 4);
            System.arraycopy(primitive.normals, colorSrc + 8, newColors, colorDst + 8, 4);
           } 
        } 
        primitive.vertexCount = j;
        primitive.vertices = newVertices;
        if (primitive.hasNormals != 0)
          primitive.normals = newColors; 
       } 
     } 
    this.chunks[primitive.mode].add(primitive);
    this.counts[primitive.mode] = this.counts[primitive.mode] + primitive.vertexCount;
    // hasColor follows the last primitive added, so that primitive alone decides whether finish
    // merges color data.
    this.hasColor = primitive.hasNormals;
  }
}
