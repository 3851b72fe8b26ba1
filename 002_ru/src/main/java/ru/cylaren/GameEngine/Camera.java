/*
 * Tracks camera position and view size in game units: width from CameraWidth, height width*aspect,
 * and focusDist (fov*width/2) as the z gap behind the target. update re-reads these each frame,
 * adds a brief damped shake and eases toward the followed actor.
 */
package ru.cylaren.GameEngine;

import android.util.FloatMath;

public class Camera
{
	public static CVar vCamWidth = CVar.create( "CameraWidth", 60.0f, "visual game scaling" ); // ширина экрана в игровых единицах
	private static CVar vCamFov = CVar.create( "CameraFov", 1.6f, "field of view - effect of depth" );
	public static CVar vCamFollow_x = CVar.create( "CamFollow_x", 2.0f, "follow speed x" );
	private static CVar vCamFollow_y = CVar.create( "CamFollow_y", 6.0f, "follow speed y" );
	private static CVar vCamFollow_z = CVar.create( "CamFollow_z", 3.0f, "follow speed z" );

	public float x, y, z, w, h;
	public float aspect = 1.0f;
	private Scene.Actor mTarget = null;
	public float focusDist;

	Camera()
	{
		init();
		// Defaults give w=h=60 and focusDist=1.6*60/2=48.
		x = w / 2;
		y = h / 2;
		z = -focusDist;
	}

	void calcAspect( float w, float h )
	{
		// Height over width: 800x480 gives 0.6, so h becomes 36.
		aspect = h / w;
		init(); 
	}

	private void init()
	{
		w = vCamWidth.fval;
		h = vCamWidth.fval * aspect;
		focusDist = vCamFov.fval * w / 2.0f;	
	}

	public void setFollow( Scene.Actor a ){ mTarget = a; }

	boolean force = false;
	float mTargetX;
	float mTargetZ;
	public void forceTarget(float tx, float tz)
	{
		mTargetX = tx;
		mTargetZ = tz;
		force = true;
	}

	private float shakeA = 0;
	private float shakeT = 00;
	private final float shakeF = 50;
	
	public void shake( float val )
	{
		shakeA = val*shakeF;
		shakeT = 0;
	}

	public void update( float dt )
	{
		init();

		if( shakeT < 0.1F )
		{
			// Runs while shakeT<0.1s, using phase-shifted cosines of amplitude val*50 damped by
			// 1/(t+1.5).
			float dx = shakeA*FloatMath.cos( 0+shakeT*shakeF)/(shakeT+1.5F);
			float dy = shakeA*FloatMath.cos( 0.3F+shakeT*shakeF)/(shakeT+1.5F);
			float dz = shakeA*FloatMath.cos( -1.7F+shakeT*shakeF)/(shakeT+1.5F);

			x += dx*dt;
			y += dy*dt;
			z += dz*dt;

			shakeT += dt;
		}

		if( mTarget != null )
		{
			float tx = ( force )? mTargetX: mTarget.x;
			float ty = mTarget.y;
			float tz = 
				( force )?
				mTargetZ - focusDist:
				mTarget.z - focusDist;


			// Each step closes speed*dt of the gap: 2*0.016 is 3.2% per frame, and speed*dt above
			// 2 diverges.
			x += vCamFollow_x.fval * ( tx - x )*dt;
			y += vCamFollow_y.fval * ( -y + ty )*dt;
			z += vCamFollow_z.fval * ( -z + tz )*dt;
			
			// A forced target lasts one update; with no target the flag stays set.
			force = false;
		}
	}

}
