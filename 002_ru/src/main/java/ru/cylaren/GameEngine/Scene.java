/*
 * Owns the physics world, camera and per-frame primitive list of a scene. startFrame obtains a
 * display-list frame and reserves its first primitive for the camera, and update must follow only
 * when it returned true. update fills the camera slot, then appends fading effect sprites, the
 * listed game objects and whatever the HUD callback draws. It then orders everything after the
 * camera by render layer and passes the frame to the renderer. Effect sprites are recycled through
 * a pool, and the doSetCurSprite setters configure only the next dissolve sprite created.
 */
package ru.cylaren.GameEngine;

import android.graphics.Color;

import java.util.ArrayList;


public class Scene {

   GameEngine mEngine;

   public static class Actor {
      public static class CreateData {

         public int type;
         public float x, y, w, h;
         public float z = 0.0f;
         public float mass;
         public float angle = 0.0f;

         public float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f;
         public int renderLayer = 0;
         public float physScale = 1.0f;

      }

      public float x, y, angle;
      public float w, h;
      public float z = 0.0f;
      public int physIndex = -1;
      boolean isSleep = false;
      public int frame = 0;
      boolean isStatic = false;
      int renderLayer = 0;
      public float mass;
      public int color = 0xffffffff;


      public AnimationMgr.Anim anim;
   }

   // parameters
   public static final int CIRCLE = 0;
   public static final int BOX = 1;
   public static final int OVERLAY = 2;
   public static CVar vScreenWCenter = CVar.create("ScreenWCenter", 0.5f, "[0,1] - focus screen point");
   public static CVar vScreenHCenter = CVar.create("ScreenHCenter", 0.18f, "[0,1] - focus screen point");


   public PhysControler mPhysics;

   Scene(GameEngine engine) {
      mPhysics = new PhysControler();
      mEngine = engine;
      mCamera = new Camera();
      // Sort slots are allocated once; update fills one per primitive after the camera, so the 512
      // entries bound a frame's primitive count.
      for (int j = 0; j != mPSorts.length; j++) {
         mPSorts[j] = new PSort();
      }
   }

   //Actor interface
   public Actor createSceneObject(Actor.CreateData data, int userIndex) {
      Actor newObject = new Actor();
      newObject.renderLayer = data.renderLayer;
      newObject.x = data.x;
      newObject.y = data.y;
      newObject.w = data.w;
      newObject.h = data.h;
      newObject.z = data.z;
      newObject.angle = data.angle;
      if (data.type == Scene.BOX) {
         newObject.physIndex = this.mPhysics.createBox(data.x, data.y,
                       data.w * data.physScale, data.h * data.physScale, data.mass, userIndex);
      } else if (data.type == Scene.CIRCLE) {
         // Circles use half the width as radius: w 2 and physScale 0.5 give radius 0.5.
         newObject.physIndex = this.mPhysics.createCircle(data.x, data.y,
                       0.5f * data.w * data.physScale, data.mass, userIndex);
      } else {

         // OVERLAY and any other type get no physics body.
         newObject.physIndex = -1;
      }
      newObject.mass = data.mass;
      // Zero mass marks the actor static.
      newObject.isStatic = data.mass == 0;
      // A body gets an initial angle only when one exists and the angle is non-zero.
      if (newObject.angle != 0.0f && newObject.physIndex != -1) {
         mPhysics.setAngle(newObject.physIndex, newObject.angle);
      }

      return newObject;
   }

   public void setGravity(float x, float y) {
      mPhysics.setGravity(x, y);
   }

   class PSort {

      int key;
      DisplayList.Primitive prim;
   };
   private PSort[] mPSorts = new PSort[512];
   //renderer 
   public Camera mCamera;
   Object[] prims;
   public DisplayList.Frame newFrame;
   DisplayList.Primitive cameraPrim;

   public boolean startFrame() {
      newFrame = this.mEngine.mDisplayList.startPrimitivies();

      // With no frame or list available the caller must skip update, since update writes into
      // newFrame and prims.
      if ((newFrame != null) && (newFrame.mList != null)) {
         newFrame.mNumPrimitives = 0;
         prims = newFrame.mList.toArray();
         newFrame.screenWCenter = vScreenWCenter.fval;
         newFrame.screenHCenter = vScreenHCenter.fval;
         // Slot 0 is kept for the camera and stays first because sorting starts at index 1.
         cameraPrim = (DisplayList.Primitive) prims[newFrame.mNumPrimitives++];
         return true;
      }
      return false;
   }

   //(AnimationMgr.Anim, frame, x, y, z, w, h)
   public void doSprite(AnimationMgr.Anim anim, int frame,
                float x, float y, float z,
                float w, float h, int layer, int color) {
      DisplayList.Primitive prim = (DisplayList.Primitive) prims[newFrame.mNumPrimitives++];
      prim.x = x;
      prim.y = y;
      prim.z = z;
      prim.w = w;
      prim.h = h;
      prim.angle = curSfxAngle;
      int fragmentIndex = anim.frames[frame];
      AnimationMgr.Fragment fragment = mEngine.animMgr.mFragments[fragmentIndex];
      prim.tex = fragment.tex;
      prim.tex2 = fragment.tex2;
      prim.text = null;
      prim.frame = fragmentIndex;
      prim.isOverlay = this.isOverlay;
      prim.color = color;
      prim.renderLayer = layer;
      // Overlay sprites give position and size as fractions of the camera's width and height.
      if (isOverlay) {
         prim.x *= mCamera.w;
         prim.y *= mCamera.h;
         prim.w *= mCamera.w;
         prim.h *= mCamera.h;
      }
      // Overlay mode and angle are one-shot and revert after each sprite.
      this.isOverlay = false;
      this.curSfxAngle = 0f;
   }
   boolean isOverlay = false;

   public static class SfxSprite {

      public float curTime = -1.0f;

      public float timeStep = 0.033333335f;
      public float x, y, z;
      float size;
      float aspect = 1.0f, scale = 1.0f, scaleSpeed = 1.0f;
      public AnimationMgr.Anim anim;
      public int frame = 0;
      int layer;
      boolean is2d = false;
      float angle = 0.0f;
      int color = 0xffffffff;
   }
   ArrayList<SfxSprite> sfxSprites = new ArrayList<SfxSprite>();
   ArrayList<SfxSprite> sfxSpritesPool = new ArrayList<SfxSprite>();

   void doSfxSprites(float dtime) {
      int len = sfxSprites.size();
      for (int i = 0; i < len; i++) {
         SfxSprite s = sfxSprites.get(i);
        
         if (s.curTime < 0.0f) {
            // Swap-remove: the last sprite replaces the expired one and i is stepped back to visit
            // it, so list order is not kept.
            len--;
            SfxSprite end = sfxSprites.get(len);
             sfxSprites.set(i, end);
             sfxSprites.remove(len);
            sfxSpritesPool.add(s);
            i--;
         } else {
            float x = s.x, y = s.y, z = s.z;
            // Opacity falls linearly with time: curTime 0.25 gives alpha 191.
            int alpha = (int) (255.0f * (1.0f - s.curTime));
            float scaleTime = s.curTime * s.scaleSpeed;
            scaleTime = (scaleTime > 1.0f) ? 1.0f : scaleTime;
            // Size grows from size toward size*scale, capped once scaleTime reaches 1: scale 2,
            // scaleSpeed 2 and curTime 0.25 give 1.5 times size.
            float w = s.size * (1.0f + scaleTime * (s.scale - 1.0f));
            isOverlay = s.is2d;
            curSfxAngle = s.angle;
            int color = s.color;
            // Each channel is multiplied by alpha/255: red 200 at alpha 191 becomes 149.
            doSprite(s.anim, s.frame, x, y, z,
                          w, w * s.aspect, s.layer, Color.argb(alpha * Color.alpha(color) / 255,
                          alpha * Color.red(color) / 255,
                          alpha * Color.green(color) / 255,
                          alpha * Color.blue(color) / 255));
            s.curTime += s.timeStep;
            // An expired sprite is marked -1 and moved to the pool on the next update, so from
            // time 0 with the default step it draws for roughly 30 updates.
            if (s.curTime > 1.0f) {
               s.curTime = -1.0f;
            }
         }
      }
   }

   int curSfxFrame = 0;
   float curSfxAngle = 0.0f;
   float curSfxTime = 0.0f;
   int curSfxColor = 0xffffffff;
   float curSfxTimeStep = 0.033333335f;

   public void doSetCurSpriteFrame(int frame) {
      curSfxFrame = frame;
   }

   public void doSetCurSpriteAngle(float angle) {
      curSfxAngle = angle;
   }

   public void doSetCurSpriteTime(float time) {
      curSfxTime = time;
   }

   public void doSetCurSpriteTimeStep(float dtime) {
      curSfxTimeStep = dtime;
   }

   public void doSetCurSpriteColor(int color) {
      curSfxColor = color;
   }

   SfxSprite createDSprite_() {
      // Reuses the pool's last sprite, allocating one when the pool is empty.
      int last = sfxSpritesPool.size() - 1;
      if (last == -1) {
         sfxSpritesPool.add(new SfxSprite());
         last = 0;
      }
      SfxSprite ss = sfxSpritesPool.get(last);
      sfxSprites.add(ss);
      sfxSpritesPool.remove(last);
      // Past 256 active sprites it only logs; creation still succeeds.
      if (sfxSprites.size() > 256) {
         DebugLog.e("SFX", "Too much sfx: " + sfxSprites.size());
      }

      return ss;
   }

   public SfxSprite doDissolveSprite(AnimationMgr.Anim anim,
                float x, float y, float z,
                float w, float h, int layer) {
      SfxSprite ss = createDSprite_();

      ss.anim = anim;
      ss.x = x;
      ss.y = y;
      ss.z = z;
      // The pending settings are copied in and then reset, so a setter call applies to one sprite
      // only.
      ss.curTime = curSfxTime;
      ss.timeStep = curSfxTimeStep;
      ss.size = w;
      ss.aspect = h / w;//h/w
      ss.scale = 1.0f;
      ss.scaleSpeed = 1.0f;
      ss.layer = layer;
      ss.is2d = false;
      ss.frame = curSfxFrame;
      ss.angle = curSfxAngle;
      ss.color = curSfxColor;

      curSfxFrame = 0;
      curSfxAngle = 0.0f;
      curSfxTime = 0.0f;
      curSfxTimeStep = 0.033333335f;
      curSfxColor = 0xffffffff;
      return ss;
   }

   public SfxSprite doDissolveSprite2d(AnimationMgr.Anim anim,
                float x, float y,
                float w, float h, int layer, float scale, float scaleSpeed) {
      SfxSprite ss = createDSprite_();
      ss.anim = anim;
      ss.x = x;
      ss.y = y;
      ss.z = 0.0f;
      ss.curTime = curSfxTime;
      ss.timeStep = curSfxTimeStep;
      ss.size = w;
      ss.aspect = h / w;//h/w
      ss.scale = scale;
      ss.scaleSpeed = scaleSpeed;
      ss.layer = layer;
      // 2d sprites are drawn as overlays, sized relative to the camera by doSprite.
      ss.is2d = true;
      ss.frame = curSfxFrame;
      ss.angle = curSfxAngle;
      ss.color = curSfxColor;

      curSfxFrame = 0;
      curSfxAngle = 0.0f;
      curSfxTime = 0.0f;
      curSfxTimeStep = 0.033333335f;
      curSfxColor = 0xffffffff;
      return ss;
   }

   /**
    * Ascending insertion sort on key; strict comparisons keep equal keys in their original order.
    * Keys [2,0,1] become [0,1,2].
    */
   public static void sort2(PSort[] list, int length) {
      for (int firstOutOfOrder = 1; firstOutOfOrder < length; firstOutOfOrder++) {
         if (list[firstOutOfOrder].key < list[firstOutOfOrder - 1].key) {
            PSort temp = list[firstOutOfOrder];

// Move it as far down the list as it needs to go.
            int location = firstOutOfOrder;
            do {
               list[location] = list[location - 1];
               location -= 1;
            } while (location > 0 && (list[location - 1].key > temp.key));
            list[location] = temp;
         }
      }
   }

   public int update(float dtime, Object[] objs, int[] indexList, int numObjects) {
      cameraPrim.x = mCamera.x; //x,y
      cameraPrim.y = mCamera.y; //x,y
      cameraPrim.z = mCamera.z;
      // The camera primitive carries the focus distance in its angle field.
      cameraPrim.angle = mCamera.focusDist;
      cameraPrim.w = mCamera.w; //x,y
      cameraPrim.h = mCamera.h; //x,y
      cameraPrim.text = null;
      doSfxSprites(dtime);
      for (int i = 0; i < numObjects; i++) {
         int gameIndex = indexList[i];
         GameObject gameObject = (GameObject) objs[gameIndex];
         Actor obj = gameObject.mSceneObj;
         DisplayList.Primitive prim = ((DisplayList.Primitive) prims[newFrame.mNumPrimitives++]);
         prim.x = obj.x; //x,y
         prim.y = obj.y; //x,y
         prim.w = obj.w; //x,y
         prim.h = obj.h; //x,y
         prim.angle = obj.angle; //dir
         prim.z = obj.z;
         int frameIndex = obj.frame;

         // Every listed object must have an anim whose frames hold its current frame index.
         int fragmentIndex = obj.anim.frames[frameIndex];
         AnimationMgr.Fragment fragment = mEngine.animMgr.mFragments[fragmentIndex];
         prim.tex = fragment.tex;
         prim.tex2 = fragment.tex2;
         prim.text = null;
         prim.frame = fragmentIndex;
         prim.isOverlay = false;
         prim.renderLayer = obj.renderLayer;
         prim.color = obj.color;
      }
      mEngine.hud.context.frame = newFrame;
      mEngine.hud.context.prims = prims;
      // The HUD draws after scene objects, and the listener's return value is passed back to the
      // caller.
      int ms = mEngine.mListener.ENGOnHUD(mEngine.hud);
      // Input events are cleared after the HUD pass, so a tap no button consumed is dropped.
      mEngine.hud.context.wasPressed = false;
      mEngine.hud.context.wasKeyBack = false;
      // sort primitives after the camera one by render layer
      for (int i = 1; i < newFrame.mNumPrimitives; i++) {
         DisplayList.Primitive prim = (DisplayList.Primitive) prims[i];
         // Negative and positive layers of equal magnitude share a key; equal keys keep draw
         // order.
         mPSorts[i - 1].key = Math.abs(prim.renderLayer);
         mPSorts[i - 1].prim = prim;
      }
      sort2(mPSorts, newFrame.mNumPrimitives - 1);
      for (int i = 1; i < newFrame.mNumPrimitives; i++) {
         DisplayList.Primitive prim = mPSorts[i - 1].prim;
         prims[i] = prim;
      }
      mEngine.renderer.render(newFrame);
      return ms;
   }

   public void clear() {
      mPhysics.clear();
      sfxSprites.clear();
      // The pool is emptied too, so later effect sprites are newly allocated.
      sfxSpritesPool.clear();
   }
}
