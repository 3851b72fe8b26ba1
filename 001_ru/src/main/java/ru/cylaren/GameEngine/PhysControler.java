/*
 * A Java front end to the native library physics3, which is loaded when the class is initialised.
 * Every operation is a native method. createBox and createCircle return an int, and most other
 * methods take an int id. The methods that take arrays read from or fill buffers the caller
 * supplies, with counts and capacities passed alongside. Each constructor call creates a world
 * through the private createWorld.
 */
package ru.cylaren.GameEngine;

public class PhysControler
{
    static
    {
        // Runs once when the class is initialised and before any native method is called. If the
        // library is missing, an UnsatisfiedLinkError is thrown at that point.
        System.loadLibrary("physics3");
    }

    public native void step(float it, int velocityIterations, int positionIterations);
    public native int getNumBodies();
    public native int actorCast(int id);
    public native void setGravity(float gravityX, float gravityY);
    public native void setVelo(final int id, final float velX, final float velY);
    public native void setAngle (final int id,final float angle);
    public native void setForce(final int id,final float velX, final float velY);
    public native void setCollisionType(int id, int categoryType);
    public native void setCollisionLayer(int id, int layer);
    public native void destroyActor(int id);
    public native Object[] getStats();
    public native void clear();
    public native int getCollisionPairs(int[] array, int num);
    public native void getVelo(int id, float[] array);
    public native void getBodyState(int id, float[] array);
    public native void getBodiesState(int num, float[] array);
    public native void getStates(int[] array, int numBodies, float[] statesBuffer);
    public native void addCollisionPair(int id_1, int id_2);
    public native int createBox(float posX, float posY, float width, float height, float mass, int numIndex);
    public native int createCircle(float posX, float posY, float radius, float mass, int numIndex);
    public native void setLimits(int id,float lowerLimit,float upperLimit);
    public native void addLinearImpulse(int id, float velX, float velY);
    public native void addImpulse(int id, float pointX, float pointY, float forceX, float forceY);
    public native int pointFirstCast(float pointX, float pointY, int layer, int layerNot);
    public native int aabbCast(float[] aabb, int num, int layer, int[] array, int capacity);
    public native void addForceMoment(int id, float forceX, float forceY, float centerX, float centerY);
    public native void setCollisionGroup(int id, final int groupIndex);
    /**
     * Private, so the constructor is its only caller here.
     */
    private native void createWorld(float min_x, float min_y, float max_x, float max_y, float gravityX,float gravityY);
		
	public PhysControler()
	{
		// The arguments are min x, min y, max x, max y, then gravity. This gives bounds from (0,
		// 0) to (500, 500) and gravity (0, 9.8), so positive y is the gravity direction.
		this.createWorld(0.0f, 0.0f, 500.0f, 500.0f, 0.0f, 9.8f);
	}
}
