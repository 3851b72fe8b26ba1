package ru.cylaren.GameEngine;

/**
 * JNI wrapper over the native library "physics3", loaded once when the class initialises. If the
 * library is missing, an UnsatisfiedLinkError is thrown.
 */
public class PhysControler {

   static {
      System.loadLibrary("physics3");
   }

   public PhysControler() {
      // World bounds run from (0,0) to (500,500), with gravity of 9.8 along positive y.
      createWorld(0.0f, 0.0f, 500.0f, 500.0f, 0.0f, 9.8f);
   }
   /**
    * The returned index is the handle for every other per-body call. objIndex is the caller's own
    * index, passed through.
    */
   public native int createBox(float x, float y, float w, float h, float mass, int objIndex);

   public native int createCircle(float x, float y, float radius, float mass, int objIndex);

   public native void destroyActor(int index);

   public native void clear();

   public native void step(float deltaTime, int velocityIterationCount, int positionIterationCount);

   public native void getBodyState(int index, float[] state);

   public native void getBodiesState(int index, float[] state);

   public native void getStates(int[] indexList, int numObj, float[] state);

   public native void getVelo(int index, float[] state);

   private native void createWorld(float x1, float y1, float x2, float y2, float gx, float gy);

   public native void setGravity(float gx, float gy);

   public native int getNumBodies();

   public native Object[] getStats();

   public native void setForce(int index, float fx, float fy);

   public native void addForceMoment(int index, float fx, float fy, float x, float y);

   public native void addImpulse(int index, float ix, float iy, float x, float y);

   public native void addLinearImpulse(int index, float ix, float iy);

   public native void setLimits(int index, float min, float max);
   
  public native void setVelo(int index, float vx, float vy);

   public native void setAngle(int index, float val);
   
   public native void setCollisionGroup(int index, int group);
   
   public native void setCollisionLayer(int index, int layer);

   public native void setCollisionType(int index, int type);
   
   public native int actorCast(int index);

   public native int aabbCast(float[] box, int type, int layer, int[] outIndices, int maxIndCount);
   
   public native int pointFirstCast(float x, float y, int type, int layer);
   
   public native void addCollisionPair(int col1, int col2);

   public native int getCollisionPairs(int[] collisionList, int pairCount);

}
